package sollerix.lib.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointSymbols;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Adapter for waypoints grouped by projects
 */
public class GroupedPointAdapter extends BaseExpandableListAdapter {
    private ProjectList groups;
    private LayoutInflater inflater;
    private NumberFormat numberFormat;
    private WaypointSymbols iconResolver;
    private PointAdapter.PointActionListener listener;
    /**
     * Package-private so the group popup listener classes can read the context and labels.
     */
    Context context;
    String addFavoriteLabel;
    String removeFavoriteLabel;
    String infoLabel;

    /**
     * Creates adapter over list of projects
     * @param context current context
     * @param points list of projects; only those with points are shown
     */
    public GroupedPointAdapter(Context context, ProjectList points) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Whole-number format in the default locale, used only for the debug id text.
        this.numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        infoLabel = context.getString(R.string.action_info);
        // Only projects with at least one point are kept, so an empty source list gives zero
        // groups; the source list itself is not changed.
        this.groups = ProjectList.create();
        for(Project pe : points) {
            if(pe.getWaypoints().size() > 0) {
                groups.add(pe);
            }
        }
        iconResolver = new WaypointSymbols(context, false);
    }

    /**
     * Handle click on check box control
     * @param point related point
     */
    private void onCheckClick(Waypoint point) {
        if(listener == null) return;
        listener.onCheckToggled(point);
        super.notifyDataSetChanged();
    }

    /**
     * Handle click on visibility button
     * @param point related point
     */
    private void onVisibilityClick(Waypoint point) {
        if(listener == null) return;
        listener.onVisibilityToggled(point);
        super.notifyDataSetChanged();
    }

    /**
     * Set/clear point favorite status and save it
     * @param point related point
     */
    final void toggleFavorite(Waypoint point) {
        // The flag is flipped in memory first, and the statement writes that new value.
        point.setFavorite(!point.isFavorite());
        DatabaseWrapper dw = Databases.getMainReadable();
        dw.execSql("update wpoints set favorite = " + (point.isFavorite() ? "1" : "0") +
                " where " + "_id" + " = " + point.getDbId());
        // The wrapper is closed right after the single statement.
        dw.close();
        super.notifyDataSetChanged();
    }

    /**
     * Handle click on "point info" button
     * @param point related point
     * @param position point position in its group
     */
    final void onInfoClick(Waypoint point, int position) {
        // Here position is the index within the point's group, not a flat list index.
        if(listener == null) return;
        listener.onLocate(point, position);
    }

    /**
     * Gets group child (point)
     * @param groupPosition position of the group owning the child
     * @param childPosition position of the child
     * @return related waypoint
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are the points of the project's getWaypoints() list.
        return groups.get(groupPosition).getWaypoints().get(childPosition);
    }

    /**
     * Gets child's id
     * @param groupPosition position of the group owning the child
     * @param childPosition position of the child
     * @return child id in database
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getWaypoints().get(childPosition).getDbId();
    }

    /**
     * Gets point view
     * @param groupPosition position of the group owning the child
     * @param childPosition position of the child
     * @param isLastChild flag indicates this child is last in list
     * @param convertView optionally passed view
     * @param parent optionally passed parent
     * @return point row
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View vew = convertView;
        GroupedPointViewHolder holder = null;
        // The point is fetched before the reuse check; a recycled row is kept only if it was built
        // for this point.
        final Waypoint wpt = groups.get(groupPosition).getWaypoints().get(childPosition);
        if(vew != null) {
            // Any convertView must carry a GroupedPointViewHolder tag, as rows made below do.
            holder = (GroupedPointViewHolder)vew.getTag();
            if (holder.pointId != wpt.getDbId()) {
                vew = null;
                holder = null;
            }
        }
        if(vew == null) {
            // Grouped rows always use the full layout; there is no compact mode.
            vew = inflater.inflate(R.layout.list_item_point, null);
            holder = new GroupedPointViewHolder();
            holder.typeIcon = vew.findViewById(R.id.imgType);
            holder.nameView = vew.findViewById(R.id.txtName);
            holder.commentView = vew.findViewById(R.id.txtComment);
            holder.infoIcon = vew.findViewById(R.id.imgInfo);
            holder.checkedIcon = vew.findViewById(R.id.imgChecked);
            holder.visibilityIcon = vew.findViewById(R.id.imgView);
            holder.favoriteIcon = vew.findViewById(R.id.imgFavorite);
            holder.menuIcon = vew.findViewById(R.id.imgMenu);
            // The id view exists only with the debug flag on, and it is filled below under the
            // same flag.
            if(DebugFlags.isIds()) {
                holder.idView = vew.findViewById(R.id.txtId);
            }
            holder.pointId = wpt.getDbId();
            vew.setTag(holder);
        }
        // Final copy for the click handlers, which are set again on every bind so they act on the
        // point shown.
        final Waypoint point = wpt;
        int resId = iconResolver.getDrawable(wpt.getSymbol());
        // A symbol with no drawable (0) leaves the previous icon in place.
        if(resId != 0) {
            holder.typeIcon.setImageResource(resId);
        }
        holder.nameView.setText(wpt.getName());
        holder.commentView.setText(wpt.getComment());
        holder.visibilityIcon.setImageResource(wpt.isVisible() ? R.drawable.ic_btn_show : R.drawable.ic_btn_hide);
        holder.visibilityIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onVisibilityClick(point);
                }
        });
        holder.checkedIcon.setImageResource(wpt.isChecked() ? R.drawable.ic_btn_check_on : R.drawable.ic_btn_check_off);
        holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckClick(point);
            }
        });
        holder.favoriteIcon.setImageResource(wpt.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        // Without a menu button, info and favorite get direct handlers; otherwise one popup offers
        // both.
        if(holder.menuIcon == null) {
            holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoClick(point, childPosition);
                }
            });
            holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavorite(point);
                }
            });
        }
        else {
            // The child position is passed on, so onLocate receives the index within the group.
            holder.menuIcon.setOnClickListener(new GroupPointPopupListener(this, point, childPosition));
        }
        if(DebugFlags.isIds()) {
            holder.idView.setText(numberFormat.format(wpt.getDbId()));
        }
        return vew;
    }

    /**
     * Gets number of points in group
     * @param groupPosition position of the group to test
     * @return number of points
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getWaypoints().size();
    }

    /**
     * Gets group by position
     * @param groupPosition position of the group
     * @return related group
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Gets number of groups in adapter.
     * @return number of groups in view
     */
    @Override
    public int getGroupCount() { return groups.size(); }

    /**
     * Gets id of group
     * @param groupPosition position of the group to test
     * @return group id
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groups.get(groupPosition).getId();
    }

    /**
     * Gets view for group
     * @param groupPosition position of the group to test
     * @param isExpanded flag indicates group is expanded
     * @param convertView optional instance of previous view
     * @param parent parent view
     * @return view to show
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View vew = convertView;
        GroupHeaderHolder holder = null;
        final Project group = groups.get(groupPosition);
        if(vew != null) {
            holder = (GroupHeaderHolder)vew.getTag();
            if (holder.groupId != group.getId()) {
                vew = null;
                holder = null;
            }
        }
        if(vew == null) {
            vew = inflater.inflate(R.layout.list_item_header_track, null);
            holder = new GroupHeaderHolder();
            holder.groupId = group.getId();
            holder.titleView = vew.findViewById(R.id.txtName);
            holder.expandIcon = vew.findViewById(R.id.imgExpand);
            vew.setTag(holder);
        }
        holder.titleView.setText(group.getName());
        // The arrow image follows the expanded state on every bind.
        holder.expandIcon.setImageResource(isExpanded ? R.drawable.ic_list_expand_on : R.drawable.ic_list_expand_off);
        return vew;
    }

    /**
     * Gets flag if adapter is composed of stable ids
     * @return false
     */
    @Override
    public boolean hasStableIds() {
        // Reports ids as not stable to the list view.
        return false;
    }

    /**
     * Detects if child is selectable
     * @param groupPosition position of the group
     * @param childPosition position of the child
     * @return always true
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every point row can be selected.
        return true;
    }

    /**
     * Gets points source
     * @return list of projects holding the shown points
     */
    public ProjectList getGroups() {
        return this.groups;
    }

    /**
     * Remove point from adapter
     * @param pointId database id of the point
     */
    public void removePoint(long pointId) {
        int j;
        int pos = -1;
        Project group = null;
        // The break leaves only the inner loop, so if the id is in several groups, the match in
        // the last such group is removed.
        for(Project grp : groups) {
            for(j=0; j < grp.getWaypoints().size(); j+=1) {
                if(grp.getWaypoints().get(j).getDbId() == pointId) {
                    group = grp;
                    pos = j;
                    break;
                }
            }
        }
        // An unknown id changes nothing and triggers no redraw; a group left empty stays listed.
        if(pos < 0) return;
        group.getWaypoints().remove(pos);
        super.notifyDataSetChanged();
    }

    /**
     * Subscribe caller for points events
     * @param listener listener to handle
     */
    public void setListener(PointAdapter.PointActionListener listener) {
        this.listener = listener;
    }

    /**
     * Project header cached list item.
     */
    private class GroupHeaderHolder {
        public TextView titleView;
        public ImageView expandIcon;
        public long groupId;
    }

    /**
     * Points cached list item.
     */
    private class GroupedPointViewHolder {
        public ImageView typeIcon;
        public TextView nameView;
        public TextView commentView;
        public ImageView checkedIcon;
        public ImageView visibilityIcon;
        public ImageView infoIcon;
        public ImageView favoriteIcon;
        public TextView idView;
        public ImageView menuIcon;
        public long pointId;
    }
}
