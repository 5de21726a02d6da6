package sollerix.lib.adapters;

import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.tracking.WaypointSymbols;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Adapter which shows waypoints
 */
public class PointAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private NumberFormat numberFormat;
    /**
     * Package-private so the popup listener classes in this package can read the context and
     * labels.
     */
    Context context;
    String addFavoriteLabel;
    String removeFavoriteLabel;
    String infoLabel;
    private WaypointSymbols iconResolver;
    private WaypointList points;
    private PointActionListener listener;
    private int layoutResId;
    private boolean compact;

    /**
     * Creates adapter over list of waypoints
     * @param context current context
     * @param points list of waypoints
     * @param compact use simple row layout
     */
    public PointAdapter(Context context, WaypointList points, boolean compact) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Whole-number format in the default locale, used only for the debug id text; with
        // grouping, 12345 may show as "12,345".
        this.numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(0);
        // The labels are resolved once here and reused by every popup menu this adapter opens.
        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        infoLabel = context.getString(R.string.action_info);
        this.points = points;
        this.iconResolver = new WaypointSymbols(context, false);
        this.compact = compact;
        // Compact rows use the simple layout, and only the type, name, comment and info views are
        // looked up for them.
        this.layoutResId = compact ? R.layout.list_item_point_simple : R.layout.list_item_point;
    }

    /**
     * Handle click on check box control
     * @param point related point
     */
    private void onCheckClick(Waypoint point) {
        // Without a listener the click is ignored and no redraw is requested.
        if(listener == null) return;
        listener.onCheckToggled(point);
        // Redraw after the listener has run, so the row shows the new state.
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
        // The in-memory flag is flipped first, and the statement writes this new value, so memory
        // and database stay in step.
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
     * @param position point position in adapter
     */
    final void onInfoClick(Waypoint point, int position) {
        if(listener == null) return;
        listener.onLocate(point, position);
    }


    /**
     * Gets number of points in adapter
     * @return number of points
     */
    @Override
    public int getCount() { return points.size(); }

    /**
     * Gets point
     * @param position point position in adapter
     * @return related point
     */
    @Override
    public Object getItem(int position) { return points.get(position); }

    /**
     * Gets point id
     * @param position point position in adapter
     * @return point id in database
     */
    @Override
    public long getItemId(int position) {
        return points.get(position).getDbId();
    }

    /**
     * Gets point view
     * @param position point position in adapter
     * @param convertView optionally passed view
     * @param parent optionally passed parent
     * @return point row
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        PointViewHolder holder = null;
        View vew = convertView;
        // The point is fetched before any reuse check, because the recycled row is kept only if it
        // was built for this same point.
        final Waypoint wpt = points.get(position);
        if(vew != null) {
            // Any convertView must carry a PointViewHolder tag, as rows made below do.
            holder = (PointViewHolder)vew.getTag();
            // A row built for another point is dropped, and a fresh one is inflated.
            if (holder.pointId != wpt.getDbId()) {
                vew = null;
                holder = null;
            }
        }
        if(vew == null) {
            vew = inflater.inflate(layoutResId, null);
            holder = new PointViewHolder();
            holder.typeIcon = vew.findViewById(R.id.imgType);
            holder.nameView = vew.findViewById(R.id.txtName);
            holder.commentView = vew.findViewById(R.id.txtComment);
            holder.infoIcon = vew.findViewById(R.id.imgInfo);
            if(!compact) {
                holder.checkedIcon = vew.findViewById(R.id.imgChecked);
                holder.visibilityIcon = vew.findViewById(R.id.imgView);
                holder.favoriteIcon = vew.findViewById(R.id.imgFavorite);
                holder.menuIcon = vew.findViewById(R.id.imgMenu);
                // The id view is looked up only when the debug flag is on, and it is filled below
                // under the same flag.
                if(DebugFlags.isIds()) {
                    holder.idView = vew.findViewById(R.id.txtId);
                }
            }
            holder.pointId = wpt.getDbId();
            vew.setTag(holder);
        }
        // Final copy for the click handlers, which are set again on every bind so they always
        // act on the point and position shown.
        final Waypoint point = wpt;
        int resId = iconResolver.getDrawable(wpt.getSymbol());
        // A symbol with no drawable (0) leaves the icon with whatever image it had before.
        if(resId != 0) holder.typeIcon.setImageResource(resId);
        holder.nameView.setText(wpt.getName());
        holder.commentView.setText(wpt.getComment());
        if(compact) {
            holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoClick(point, position);
                }
            });
        }
        else {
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
            // A layout without a menu button gives info and favorite their own click handlers;
            // otherwise one popup offers both.
            if(holder.menuIcon == null) {
                holder.infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onInfoClick(point, position);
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
                holder.menuIcon.setOnClickListener(new PointPopupListener(this, point, position));
            }
            if (DebugFlags.isIds()) {
                holder.idView.setText(numberFormat.format(wpt.getDbId()));
            }
        }
        return vew;
    }

    /**
     * Gets points source
     * @return list of points shown by adapter
     */
    public WaypointList getPoints() {
        return this.points;
    }
    /**
     * Remove point from adapter
     * @param pointId database id of the point
     */
    public void removePoint(long pointId) {
        int i;
        int pos = -1;
        // A linear search that removes only the first point with this id.
        for(i=0; i < points.size(); i+=1) {
            if(points.get(i).getDbId() == pointId) {
                pos = i;
                break;
            }
        }
        // An unknown id changes nothing and triggers no redraw.
        if(pos < 0) return;
        points.remove(pos);
        super.notifyDataSetChanged();
    }

    /**
     * Points cached list item.
     */
    private class PointViewHolder {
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

    /**
     * Point action handler
     */
    public interface PointActionListener {
        void onCheckToggled(Waypoint point);
        void onVisibilityToggled(Waypoint point);
        void onLocate(Waypoint point, int position);
    }

    /**
     * Subscribe caller for points events
     * @param listener listener to handle
     */
    public void setListener(PointActionListener listener) {
        this.listener = listener;
    }

}
