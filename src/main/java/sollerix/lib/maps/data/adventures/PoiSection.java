/*
 * One section of a POI list, built either from a POI group, with its key, name and icon, or from a
 * category string resource with an empty key. It holds its POIs, keeps them sorted by its current
 * sort order and tracks whether it is selected.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;

public class PoiSection {

    private Pois pois;
    /**
     * Group sections get the position passed in; category sections use the category resource id.
     */
    private int index;
    private int category;
    private int labelRes;
    private String key;
    private String title;
    private boolean isCategory;
    private String icon;
    private String iconDrawableName;
    private int iconResId;
    private Pois.SortOrder sortOrder = Pois.SortOrder.Category;
    private boolean selected;

    public PoiSection(PoiGroup group, int index) {
        super();
        key = group.getKey();
        title = group.getName();
        // The icon name is lowercased and prefixed to form the drawable name looked up in
        // getIconResId.
        icon = group.getIcon().toLowerCase(LocaleSupport.getDefaultLocale());
        iconDrawableName = "ic_pois_" + icon;
        this.index = index;
        isCategory = false;
        pois = new Pois();
    }

    public PoiSection(int category, int labelRes) {
        super();
        key = "";
        title = "";
        this.category = category;
        this.labelRes = labelRes;
        this.index = category;
        isCategory = true;
        pois = new Pois();
    }

    public int getLabelRes() {
        return labelRes;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Looks the drawable up by name in the app's package and caches it. Because 0 means not found,
     * a missing icon is looked up again on each call.
     */
    public int getIconResId(Context c) {
        if (iconResId == 0) {
            try {
                iconResId = c.getResources().getIdentifier(iconDrawableName, "drawable", c.getPackageName());
            } catch (Exception e) {
                // no icon available
            }
        }
        return iconResId;
    }

    public String getKey() {
        return key;
    }

    public Pois getPois() {
        return pois;
    }

    /**
     * Category sections fill their empty title from the category resource on the first call with a
     * context. A non-empty title gets the POI count, as in "Beaches (4)", while an empty one stays
     * empty.
     */
    public String getDisplayTitle(Context context) {
        if (title.length() == 0 && context != null)
            title = context.getString(category);
        return title + (title.length() > 0 ? " (" + pois.size() + ")" : "");
    }

    public int getCategory() {
        return category;
    }

    /**
     * Bearings change with the current point, so the POIs are re-sorted afterwards.
     */
    public void updateBearings(TrackPoint currentPoint) {
        for (Poi poi : pois) {
            poi.initBearing(currentPoint);
        }
        pois.sort(sortOrder);
    }

    public boolean isCategory() {
        return isCategory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setSortOrder(Pois.SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        pois.sort(sortOrder);
    }

}
