/*
 * Backs an expandable list in which each AdventureGroup is a header row and its adventures are
 * child rows. It also sums length, ascent and descent over every adventure for the Lengthy
 * interface. On a child row, the favorite icon calls toggleFavorite and the more icon opens an
 * AdventureMenuListener; choices from that popup come back through MenuItemClickListener to
 * toggleDone or fireItemAction. Each toggle first flips the in-memory Adventure, then writes the
 * same flag to the adventures table by database id, refreshes the list, and passes the new
 * favorite and done state to ActivityMap by adventure id. The eye icon on a group header calls
 * toggleGroup, which reports real visibility changes to the ItemActionListener.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureGroup;
import sollerix.lib.maps.data.adventures.AdventureGroupList;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.utils.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;

public class AdventureListAdapter2 extends BaseExpandableListAdapter
        implements Lengthy {

    /**
     * AdventureMenuListener reads this as the popup menu's context, and it reads the three labels
     * below as the titles of the menu items.
     */
    Context context;

    String addLabel;
    String removeLabel;
    String downloadLabel;

    private AdventureGroupList adventureGroups;
    private LayoutInflater inflater;
    /**
     * The constructor sets this to zero fraction digits; it is used only to print the database id
     * when DebugFlags.isIds() is on.
     */
    private NumberFormat numberFormat;
    /**
     * Header icon for groups whose own icon is null. It stays null when the variant is not the
     * application tag and no cached SVG exists, so such headers show no bitmap.
     */
    private Bitmap defaultBitmap;

    private String timeFormat;
    private String noCategoryLabel;

    /**
     * Optional: fireItemAction and toggleGroup check it for null before calling it.
     */
    private ItemActionListener listener;


    /**
     * Tag of a group header view. The position records which group index the view was built for,
     * because the eye click handler is bound to that group only when the view is inflated.
     */
    private static class GroupViewHolder {
        TextView nameText;
        ImageView expandImage;
        ImageView colorImage;
        ImageView viewImage;
        long position;
    }

    /**
     * Tag of a child row view. The dbId records which adventure the view was filled for, so
     * getChildView can refuse to reuse the view for a different adventure.
     */
    private static class AdventureViewHolder {
        TextView nameText;
        TextView lengthText;
        ImageView signImage;
        ImageView typeImage;
        ImageView directionImage;
        TextView timeText;
        TextView ascentText;
        TextView descentText;
        ImageView favoriteImage;
        ImageView moreImage;
        TextView idText;
        long dbId;
    }

    /**
     * Called from MenuItemClickListener for the download choice; without a listener the call does
     * nothing.
     */
    final void fireItemAction(long itemId) {
        if (listener == null)
            return;
        listener.onItemAction(itemId);
    }

    /**
     * Receives the adventure id of a download request, and a signal when group visibility has
     * really changed.
     */
    public interface ItemActionListener {
        void onItemAction(long itemId);

        void onGroupsChanged();
    }


    /**
     * Reads the labels and the formats once up front, so binding a row does no resource lookups.
     * The given group list is kept by reference, so later changes to it show after a notify.
     */
    public AdventureListAdapter2(Context context, AdventureGroupList groups) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        timeFormat = context.getString(R.string.label_ascent_time);
        noCategoryLabel = context.getString(R.string.label_no_category);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        addLabel = context.getString(R.string.action_done_add);
        removeLabel = context.getString(R.string.action_done_remove);
        downloadLabel = context.getString(R.string.action_map_download);

        adventureGroups = groups;

        // When the variant name matches the application tag, the app icon is the default.
        // Otherwise an SVG named after the variant is looked up in the file cache and drawn at the
        // small size.
        String pictureName = AppBase.getInstance().getVariantName();
        if (Shared.AppConfig.getApplicationTag().equalsIgnoreCase(pictureName)) {
            defaultBitmap = BitmapUtils.loadAppIcon(context);
        } else {
            CachedFile bitmapFile = new CachedFile(pictureName + ".svg",
                    "http://vendor.example/topoguide_apps/app_mapping/icons/");
            File iconFile = new File(bitmapFile.getLocalPath());
            // Only a file already on disk is used; nothing here downloads it, so a missing file
            // leaves defaultBitmap null.
            if (iconFile.exists()) {
                byte[] data = CachedFile.readStrippingHeader(iconFile);
                InputStream stream = new ByteArrayInputStream(data);
                defaultBitmap = SvgBitmap.bitmapFromStream(stream, SvgBitmap.ViewType.Small);
                // The stream wraps a byte array, so a failure on close is ignored.
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Splits seconds into whole minutes and leftover seconds for the label_ascent_time pattern.
     * For example, 125 gives minutes (125 - 5) / 60 = 2 and seconds 125 - 120 = 5. Zero is shown
     * as a dash.
     */
    private String formatAscentTime(long ascentTimeSeconds) {
        if (ascentTimeSeconds == 0)
            return "-";
        long minutes = (ascentTimeSeconds - (ascentTimeSeconds % 60)) / 60;
        long seconds = ascentTimeSeconds - (60 * minutes);
        return String.format(timeFormat, minutes, seconds);
    }

    /**
     * Flips the done flag and saves it as 0 or 1 to is_done for the row with the adventure's
     * database id. It then closes the database, redraws the rows so the done background changes,
     * and hands both flags to the map layer. The in-memory flag is set before the SQL is built, so
     * the statement writes the new value.
     */
    final void toggleDone(Adventure adventure) {
        adventure.setDone(!adventure.isDone());
        DatabaseWrapper database = Databases.getMainReadable();
        String sql = "update adventures set is_done = "
                + (adventure.isDone() ? "1" : "0")
                + " where _id"
                + " = " + adventure.getDbId();
        database.execSql(sql);
        database.close();
        super.notifyDataSetChanged();

        ActivityMap.updateAdventureLayer(adventure.getId(),
                adventure.isFavorite(),
                adventure.isDone());
    }

    /**
     * Follows the same sequence as toggleDone, but for the favorite column. After the notify, the
     * icon set in getChildView shows the new value, and the map layer receives the current done
     * flag along with it.
     */
    private void toggleFavorite(Adventure adventure) {
        adventure.setFavorite(!adventure.isFavorite());
        DatabaseWrapper database = Databases.getMainReadable();
        String sql = "update adventures set favorite = "
                + (adventure.isFavorite() ? "1" : "0")
                + " where _id"
                + " = " + adventure.getDbId();
        database.execSql(sql);
        database.close();

        super.notifyDataSetChanged();

        ActivityMap.updateAdventureLayer(adventure.getId(),
                adventure.isFavorite(),
                adventure.isDone());
    }

    /**
     * The list is refreshed and the map's adventures reloaded whether or not applyGroupVisibility
     * reports a change; only a reported change reaches onGroupsChanged.
     */
    private void toggleGroup(AdventureGroup group) {
        boolean changed = adventureGroups.applyGroupVisibility(group);
        super.notifyDataSetChanged();
        ActivityMap.reloadAdventuresInstance();
        if (!changed)
            return;
        if (listener != null)
            listener.onGroupsChanged();
    }

    /**
     * Adds each adventure's descent as stored. Child rows display the absolute value, but here a
     * negative stored descent keeps its sign.
     */
    @Override
    public int getTotalDescent() {
        int total = 0;
        for (AdventureGroup group : adventureGroups) {
            for (Adventure adventure : group.getAdventures()) {
                total += adventure.getDescent();
            }
        }
        return total;
    }

    @Override
    public int getTotalAscent() {
        int total = 0;
        for (AdventureGroup group : adventureGroups) {
            for (Adventure adventure : group.getAdventures()) {
                total += adventure.getAscent();
            }
        }
        return total;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return adventureGroups.get(groupPosition).getAdventures().get(childPosition);
    }

    /**
     * Child ids are the adventure ids, but hasStableIds returns false, so the list does not rely
     * on them across changes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return adventureGroups.get(groupPosition).getAdventures().get(childPosition).getId();
    }

    /**
     * Binds one adventure row, rebuilding the view unless the recycled one was last filled for
     * this same database id.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        AdventureViewHolder holder = null;
        final Adventure adventure = adventureGroups.get(groupPosition).getAdventures().get(childPosition);
        long dbId = adventure.getDbId();
        if (convertView != null) {
            holder = (AdventureViewHolder) convertView.getTag();
            // A recycled view from a different adventure is dropped and a fresh one inflated, so
            // each row view stays tied to one dbId.
            if (holder.dbId != dbId) {
                holder = null;
                convertView = null;
            }
        }
        if (convertView == null) {
            holder = new AdventureViewHolder();
            convertView = inflater.inflate(R.layout.list_item_adventure_short, null);
            holder.moreImage = convertView.findViewById(R.id.imgMore);
            holder.typeImage = convertView.findViewById(R.id.imgType);
            holder.signImage = convertView.findViewById(R.id.imgSign);
            holder.directionImage = convertView.findViewById(R.id.imgAdventureDirectionBig);
            holder.nameText = convertView.findViewById(R.id.txtName);
            holder.lengthText = convertView.findViewById(R.id.txtLength);
            holder.timeText = convertView.findViewById(R.id.txtTime);
            holder.ascentText = convertView.findViewById(R.id.txtAscent);
            holder.descentText = convertView.findViewById(R.id.txtDescent);
            holder.favoriteImage = convertView.findViewById(R.id.imgFavorite);
            // The id text is looked up only in debug-id mode; the binding further down checks the
            // same flag before using idText.
            if (DebugFlags.isIds()) {
                holder.idText = convertView.findViewById(R.id.txtId);
            }
        }
        holder.nameText.setText(adventure.getName());
        holder.lengthText.setText(TrackingData.formatAltitude(adventure.getLength()));
        holder.timeText.setText(formatAscentTime(adventure.getAscentTime()));
        Bitmap typeIcon = SvgBitmap.markerBitmap(adventure, SvgBitmap.ViewType.Big);
        holder.typeImage.setImageBitmap(typeIcon);
        holder.signImage.setImageDrawable(TrailSignLoader.getSign(adventure.getMarker()));
        holder.directionImage.setImageResource(adventure.getLoop().getIcon());

        // The ascent and descent views are null-checked because findViewById returns null when the
        // layout lacks them.
        if (holder.ascentText != null) {
            holder.ascentText.setText(TrackingData.formatWholeDistance(adventure.getAscent()));
        }
        if (holder.descentText != null) {
            holder.descentText.setText(TrackingData.formatWholeDistance(Math.abs(adventure.getDescent())));
        }

        holder.favoriteImage.setImageResource(adventure.getFavoriteIcon());
        // Click handlers are set again on every bind, so they capture the adventure this row now
        // shows.
        holder.favoriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite(adventure);
            }
        });

        // Done adventures get the done background and the others a transparent one; this is what
        // the notify in toggleDone refreshes.
        convertView.setBackgroundResource(adventure.isDone() ? R.drawable.button_background_done
                : R.drawable.button_background_transparent);

        holder.moreImage.setOnClickListener(new AdventureMenuListener(this, adventure));

        if (DebugFlags.isIds()) {
            holder.idText.setText(numberFormat.format(dbId));
        }

        // Recording the dbId and retagging the view lets a later call reuse it only for the same
        // adventure.
        holder.dbId = dbId;
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return adventureGroups.get(groupPosition).getAdventures().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return adventureGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return adventureGroups.size();
    }

    /**
     * Group ids are just positions, so they change if groups are reordered.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Binds a group header, reusing a view only when it was built for this same position.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupHolder = null;
        final AdventureGroup group = adventureGroups.get(groupPosition);

        if (convertView != null) {
            groupHolder = (GroupViewHolder) convertView.getTag();
            // A view with no holder, or one built for another position, is discarded, because its
            // eye click handler is bound to the group captured when it was inflated.
            if (groupHolder == null || groupHolder.position != groupPosition) {
                groupHolder = null;
                convertView = null;
            }
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_header_poi, null);
            groupHolder = new GroupViewHolder();
            groupHolder.position = groupPosition;
            groupHolder.expandImage = convertView.findViewById(R.id.imgExpand);
            groupHolder.viewImage = convertView.findViewById(R.id.imgView);
            groupHolder.colorImage = convertView.findViewById(R.id.imgColor);
            groupHolder.nameText = convertView.findViewById(R.id.txtName);
            convertView.setTag(groupHolder);

            // Bound once per inflated view to the group at this position, which is why reuse is
            // limited to the same position.
            groupHolder.viewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleGroup(group);
                }
            });
        }

        String name = group.getTitle();
        // A null or empty title is shown as the no-category label.
        if (name == null || name.length() == 0)
            name = noCategoryLabel;
        groupHolder.nameText.setText(name);

        groupHolder.expandImage.setImageResource(
                isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);

        // With a single group, the eye toggle is hidden. INVISIBLE rather than GONE keeps its
        // space in the row layout.
        if (getGroupCount() == 1) {
            groupHolder.viewImage.setVisibility(View.INVISIBLE);
        } else {
            groupHolder.viewImage.setVisibility(View.VISIBLE);
            groupHolder.viewImage.setImageResource(
                    group.isSelected() ? R.drawable.ic_btn_show_white : R.drawable.ic_btn_hide_white);
        }

        // Falls back to the default icon built in the constructor, which can itself be null.
        Bitmap bitmap = group.getIcon();
        if (bitmap == null)
            bitmap = defaultBitmap;
        groupHolder.colorImage.setImageBitmap(bitmap);

        return convertView;
    }

    /**
     * Sums the adventure lengths of every group into a long.
     */
    @Override
    public long getLength() {
        long length = 0;
        for (AdventureGroup group : adventureGroups) {
            for (Adventure adventure :
                    group.getAdventures()) {
                length += adventure.getLength();
            }
        }
        return length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Joins the adventure ids of all groups, in list order, with commas and no spaces. For
     * example, ids 4 and 9 give "4,9", and no adventures give an empty string.
     */
    public String getAdventureIdsCsv() {
        String csv = "";
        for (AdventureGroup group : adventureGroups) {
            for (Adventure adventure : group.getAdventures()) {
                if (csv.length() > 0)
                    csv = csv + ",";
                csv = csv + Long.toString(adventure.getId());
            }
        }
        return csv;

    }

    /**
     * Copies done and favorite from the updated copy onto the first adventure in the list with the
     * same id, then refreshes the list and updates the map layer. An id that is not in the list
     * changes nothing.
     */
    public void updateAdventure(Adventure updated) {
        for (AdventureGroup group : adventureGroups) {
            for (Adventure adventure : group.getAdventures()) {
                if (adventure.getId() != updated.getId())
                    continue;
                adventure.setDone(updated.isDone());
                adventure.setFavorite(updated.isFavorite());
                super.notifyDataSetChanged();
                ActivityMap.updateAdventureLayer(updated.getId(),
                        updated.isFavorite(),
                        adventure.isDone());
                return;
            }
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Selects every group and marks every adventure visible, both in memory and in the visible
     * column. It uses one database connection, closed after the loop, then refreshes the list and
     * reloads the map's adventures.
     */
    public void markAllVisible() {
        DatabaseWrapper database = Databases.getMainReadable();
        for (AdventureGroup group : adventureGroups) {
            group.setSelected(true);
            for (Adventure adventure : group.getAdventures()) {
                adventure.setVisible(true);
                database.execSql("update adventures set visible = 1 where _id = " + adventure.getDbId());
            }
        }
        database.close();
        super.notifyDataSetChanged();
        ActivityMap.reloadAdventuresInstance();
    }
}
