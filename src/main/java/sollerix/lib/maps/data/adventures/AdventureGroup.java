/*
 * Holds a titled group of adventures with a lowercase slug, and works out one icon for the whole
 * group from its adventures' type codes. getIcon tries, in order, the nature or geology ranges,
 * then a single shared type code, then a trail-sign asset named after the slug. sortBy appends an
 * adventure count and total distance to the title, orders the list, and sets the selected flag
 * from the region filter stored in preferences.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.LocaleSupport;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;

public class AdventureGroup {

    private String title = "";
    private String slug;
    private boolean hidden;
    private boolean selected;
    private int index;
    private AdventureList adventures;

    /**
     * A null name gives an empty title, and a missing slug falls back to the trimmed title. The
     * slug is lowercased in the app's default locale, and any slug containing either of the two
     * checked spellings is reduced to "spay".
     */
    public AdventureGroup(String name, String slugParam) {
        if (name == null) {
            name = "";
        }
        title = name.trim();
        // Stays -1 until setIndex is called.
        index = -1;
        adventures = AdventureList.createEmpty();
        if (slugParam == null || slugParam.length() == 0) {
            slugParam = title;
        }
        slug = slugParam.toLowerCase(LocaleSupport.getDefaultLocale());
        if ((slug.contains("σπαυ")) || (slug.contains("spay"))) {
            slug = "spay";
        }
    }

    /**
     * Builds the asset path from the slug. A missing asset throws IOException, which is swallowed,
     * so the result is null. The stream is closed in finally on both paths.
     */
    private Bitmap loadSignBitmap() {
        AssetManager manager = AppBase.getInstance().getAssets();
        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = manager.open("trailsigns/simansi_" + slug + ".png");
            if (stream != null) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (IOException e) {
        } finally {

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        return (bitmap);
    }

    /**
     * Bounds are inclusive, and an empty group passes; getIcon checks isNature first, so an empty
     * group gets the nature icon.
     */
    public boolean isInRange(int start, int end) {
        for (Adventure advn : adventures) {
            int code = advn.getType().getCode();
            if ((code < start) || (code > end)) {
                return (false);
            }
        }
        return (true);
    }

    public AdventureList getAdventures() {
        return (adventures);
    }

    /**
     * The first loop ends true only for a non-empty group whose adventures are all marked for
     * children; such a group gets 999.
     */
    public int getTypeCode() {
        boolean allChildren = false;
        for (Adventure advn : adventures) {
            if (!advn.getChildren()) {
                allChildren = false;
                break;
            }
            allChildren = true;
        }
        if (allChildren) {

            // groups made only of children's adventures
            return (999);
        }

        int code = 0;
        int difficulty = 1;
        for (Adventure advn : adventures) {
            int advnCode = advn.getType().getCode();
            if (advnCode != 0) {
                // difficulty keeps the last one other than 1, e.g. difficulties 1, 3, 1 leave 3.
                if ((code != advnCode) & (code != 0)) {
                    return (0);
                }
                code = advnCode;
            }
            int advnDifficulty = advn.getDifficulty();
            if (advnDifficulty != 1) {
                difficulty = advnDifficulty;
            }
        }
        if (code == 0) {
            return (0);
        }
        // For codes 31 or 32, difficulty stays 1 only if no adventure has any other difficulty,
        // and then the group reports 999, the same as a children-only group.
        if ((code == 31) || (code == 32)) {
            if (difficulty == 1) {
                return (999);
            }
        }
        return (code);
    }

    public Bitmap getIcon() {
        String typeIcon = null;
        if (isNature() == true) {
            typeIcon = "ic_nature";
        } else if (isGeology() == true) {
            typeIcon = "ic_geology";
        }
        if (typeIcon == null) {
            int code = getTypeCode();
            if (code != 0) {
                return SvgBitmap.adventureBitmap(code, 1, SvgBitmap.ViewType.Medium);
            }
        }
        // Only reached when no range icon matched and the type code is 0; the sign bitmap may be
        // null if no asset exists for the slug.
        if (typeIcon == null) {
            return (loadSignBitmap());
        }
        return (SvgBitmap.bitmapFromAsset("types/" + typeIcon, SvgBitmap.ViewType.Medium));
    }

    public String getSlug() {
        return (slug);
    }

    public String getTitle() {
        return (title);
    }

    public boolean isHidden() {
        return (hidden);
    }

    public boolean isGeology() {
        return (isInRange(71, 79));
    }

    public boolean isNature() {
        return (isInRange(91, 99));
    }

    public boolean isSelected() {
        return (selected);
    }

    public void setHidden(boolean value) {
        hidden = value;
    }

    public void setIndex(int value) {
        index = value;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    /**
     * The suffix is added to the current title rather than rebuilt, so each call extends it again.
     * An empty title gets no suffix.
     */
    public void sortBy(Adventure.SortType sortType) {
        // update title
        if (adventures == null) {
            return;
        }
        double length = 0;
        for (Adventure advn : adventures) {
            length += advn.getLength();
        }
        if ((title != null) && (title.length() > 0)) {
            title += " (" + adventures.size() + " ";
            title += AppBase.getContext().getString(
                    adventures.size() == 1 ? R.string.label_advetures_one : R.string.label_advetures_many);
            // A total length of 0 leaves out the distance part. Otherwise it is shown with one
            // decimal in the default number format, for example 4200 + 8100 gives "12.3" followed
            // by the unit.
            if (length > 0) {
                title += ", ";

                NumberFormat format = NumberFormat.getInstance();
                format.setMinimumFractionDigits(1);
                format.setMaximumFractionDigits(1);
                title += format.format(length / 1000) + TrackingData.getLongDistanceUnit();
            }
            title += ")";
        }

        // apply sort
        switch (sortType) {
            // Region and Difficulty both use the stored sort field. SortType values not listed
            // here leave the order as it is.
            case Region:
            case Difficulty:
                adventures.sortByOrder();
                break;
            case RegionName:
                adventures.sortByName();
                break;
            case Distance:
                adventures.sortByLength();
                break;
        }

        // update selection status
        Preferences preferences = Preferences.getInstance();
        String current = preferences.getAdventureRegionFilter();
        // Selected when no region filter is stored, or when the stored filter ends with this
        // group's slug.
        selected = (current.equals("") || current.endsWith(slug));
    }

}
