/*
 * Shows a mixed list of saved points, tracks, waypoints, adventures, routes and sites, plus header
 * rows, all held in a NearbyItemList, with a separate layout and holder for each kind. getView
 * picks a binder by payload class. Each binder fills its views and attaches a favorite button.
 * That button flips the item's flag, writes it to the matching database table and calls
 * notifyDataSetChanged so the row redraws. Distance and bearing arrows read the shared trackPoint
 * and heading fields, which setTrackPoint and setHeading update before refreshing. POI rows either
 * show favorite and info buttons directly or, when their layout has a menu symbol, open a
 * PoiMenuListener popup that reads this adapter's context and labels.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.routing.Route;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointSymbols;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;

/**
 * Adapter for list of favorites.
 */
public class FavoritesAdapter extends BaseAdapter {

    /**
     * Receives a POI when its info button is pressed; while null, such presses do nothing.
     */
    private OnPoiCenterListener listener;

    public interface OnPoiCenterListener {
        void onPoiCenter(Poi poi);
    }

    /**
     * Holders keep the id of the item they were inflated for. The header, POI, route, site, track
     * and waypoint binders set it; getView compares it with the current item's id.
     */
    private abstract class BaseHolder {
        public long id;
    }

    private class AdventureHolder extends BaseHolder {
        public ImageView typeView;
        public ImageView signView;
        public ImageView directionView;
        public TextView nameView;
        public TextView lengthView;
        public TextView timeView;
        public TextView ascentView;
        public TextView descentView;
        public ImageView favoriteView;
    }

    /**
     * menuView is null in layouts without a menu symbol, and bindPoiView uses that to choose
     * between a popup menu and separate favorite and info buttons.
     */
    private class PoiHolder extends BaseHolder {
        public TextView nameView;
        public TextView distanceView;
        public ImageView typeView;
        public ImageView bearingView;
        public ImageView menuView;
        public ImageView favoriteView;
        public ImageView infoView;
    }

    private class WaypointHolder extends BaseHolder {
        public ImageView typeView;
        public TextView nameView;
        public TextView commentView;
        public ImageView favoriteView;
    }

    private class TrackHolder extends BaseHolder {
        public ImageView typeView;
        public TextView nameView;
        public TextView lengthView;
        public TextView ascentView;
        public ImageView colorView;
        public ImageView favoriteView;
    }

    private class HeaderHolder extends BaseHolder {
        public TextView titleView;
    }

    private class EmptyHeaderHolder extends BaseHolder {
        public TextView titleView;
    }

    private class RouteHolder extends BaseHolder {
        ImageView typeView;
        TextView nameView;
        TextView lengthView;
        TextView timeView;
        ImageView colorView;
        ImageView favoriteView;
    }

    private class SiteHolder extends BaseHolder {
        ImageView iconView;
        TextView nameView;
        TextView regionView;
        ImageView bearingView;
        TextView distanceView;
        ImageView favoriteView;
    }

    /**
     * Package-visible so PoiMenuListener can label its popup entries and anchor the popup; all
     * labels are resolved once in the constructor.
     */
    String addFavoriteLabel, removeFavoriteLabel;
    String showOnMapLabel;
    private String lengthLabel;
    private String durationLabel;
    private String ascentLabel;
    private LayoutInflater inflater;
    private NearbyItemList items;
    /**
     * Stays null until setTrackPoint receives a non-null point; while null, POI and site rows hide
     * their distance and bearing views.
     */
    private TrackPoint trackPoint;
    /**
     * Subtracted from each item's bearing before the arrow is rotated, so both are in degrees;
     * starts at 0.
     */
    private float heading;


    Context context;
    private NumberFormat numberFormat;
    private WaypointSymbols iconResolver;

    /**
     * The trackPoint is passed only to NearbyItemList, which builds the items; this adapter's own
     * trackPoint field is left null here, and sizeLimited is passed on unchanged.
     */
    public FavoritesAdapter(Context context, TrackPoint trackPoint, int sizeLimited) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new NearbyItemList(context, trackPoint, sizeLimited);

        addFavoriteLabel = context.getString(R.string.action_favorites_add);
        removeFavoriteLabel = context.getString(R.string.action_favorites_remove);
        showOnMapLabel = context.getString(R.string.action_show_to_map);
        lengthLabel = context.getString(R.string.label_length);
        durationLabel = context.getString(R.string.label_duration_time);
        ascentLabel = context.getString(R.string.label_ascent_time);
        // With no fraction digits, a track distance such as 1234.7 is shown rounded to a whole
        // number, grouped per the default locale.
        numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);
        iconResolver = new WaypointSymbols(context, false);
    }

    /**
     * The in-memory flag is flipped first so the SQL writes the new value, e.g. a favorite
     * adventure is stored as 0. The row is matched by getDbId, while the map layer is told getId
     * together with the new favorite and done state.
     */
    private void toggleAdventureFavorite(Adventure adventure) {
        adventure.setFavorite(!adventure.isFavorite());

        DatabaseWrapper db = Databases.getMainReadable();
        String query = "update adventures set favorite = " + (adventure.isFavorite() ? "1" : "0")
                + " where " + BaseColumns._ID +  " = " + adventure.getDbId();
        db.execSql(query);
        db.close();
        notifyDataSetChanged();
        ActivityMap.updateAdventureLayer(adventure.getId(), adventure.isFavorite(), adventure.isDone());
    }

    /**
     * Chooses on the current flag, so each call reverses the last state.
     */
    private void togglePoiFavorite(Poi poi) {
        if (poi.isFavorite())
            removePoiFavorite(poi);
        else
            addPoiFavorite(poi);
    }

    /* Toggle favorite state of route */
    private void toggleRouteFavorite(Route route) {
        route.setFavorite(!route.isFavorite());
        DatabaseWrapper db = Databases.getMainReadable();
        // Route rows are matched by getId, whereas adventures, sites and waypoints use getDbId and
        // tracks use getTrackId.
        String query = "update routes set favorite = " + (route.isFavorite() ? "1" : "0")
                + " where " + BaseColumns._ID +  " = " + route.getId();
        db.execSql(query);
        db.close();
        notifyDataSetChanged();
    }

    /* Toggle favorite state of site */
    private void toggleSiteFavorite(Site site) {
        // Sites live in a separate database. When getSitesReadable returns null nothing changes,
        // not even the in-memory flag, which is set only after the write.
        DatabaseWrapper db = Databases.getSitesReadable();
        if (db == null)
            return;

        boolean changeTo = !site.isFavorite();
        String query = "update sites set favorite = " + (changeTo ? "1" : "0")
                + " where " + BaseColumns._ID +  " = " + site.getDbId();
        db.execSql(query);
        db.close();
        site.setFavorite(changeTo);
        notifyDataSetChanged();
    }

    // Add adventure point to favorites.
    final void addPoiFavorite(Poi data) {
        // The flag is set before the null check; when no database is returned, the method ends
        // without storing or redrawing.
        data.setFavorite(true);
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            return;
        db.execSql("update pois set favorite = 1 where _id = " + data.getId());
        db.close();

        notifyDataSetChanged();
    }

    /* Displays duration time formatted. */
    private String formatDuration(long secondsAll) {
        // Splits seconds into hours, minutes and seconds: 3725 gives 5 seconds, 62 total minutes,
        // then 2 minutes and 1 hour, passed to durationLabel as 1, 2, 5.
        int seconds = (int)(secondsAll % 60);
        long minutesAll = secondsAll / 60;
        int minutes = (int) (minutesAll % 60);
        int hours = (int) (minutesAll / 60);
        return String.format(durationLabel, hours, minutes, seconds);
    }

    /* Formats seconds as minutes and seconds. */
    private String formatAscentTime(long secondsAll) {
        // There is no hour part, so minutes can exceed 59: 3725 seconds gives 62 minutes and 5
        // seconds.
        int seconds = (int)(secondsAll % 60);
        int minutes = (int) (secondsAll / 60);
        return String.format(ascentLabel,  minutes, seconds);
    }

    /* Toggle favorite state of track and store it in the main database. */
    private void toggleTrackFavorite(Track track) {
        // The flag is flipped before the null check, and the row is matched by getTrackId.
        track.setFavorite(!track.isFavorite());
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            return;

        String query = "update tracks set favorite = " + (track.isFavorite() ? "1" : "0")
                + " where " + BaseColumns._ID +  " = " + track.getTrackId();
        db.execSql(query);
        db.close();
        notifyDataSetChanged();
    }

    private void toggleWaypointFavorite(Waypoint data) {
        // Flipped first, then stored in the wpoints table by the waypoint's database id.
        data.setFavorite(!data.isFavorite());
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            return;

        String query = "update wpoints set favorite = " + (data.isFavorite() ? "1" : "0")
                + " where " + BaseColumns._ID +  " = " + data.getDbId();
        db.execSql(query);
        db.close();
        notifyDataSetChanged();
    }

    /* Pass the POI to the listener to center on it. */
    final void centerOnPoi(Poi poi) {
        // Without a listener the press is ignored.
        if (listener == null)
            return;
        listener.onPoiCenter(poi);
    }

    /* Remove one adventure point from favorites. */
    final void removePoiFavorite(Poi poi) {
        // Mirrors addPoiFavorite: the flag is cleared before the null check, and nothing is stored
        // or redrawn when no database is returned.
        poi.setFavorite(false);
        DatabaseWrapper db = Databases.getMainReadable();
        if (db == null)
            return;
        db.execSql("update pois set favorite = 0 where _id = " + poi.getId());
        db.close();

        notifyDataSetChanged();
    }

    /* Set favorite state of the listed adventure with given id. */
    public void setAdventureFavoriteById(long id, boolean active) {
        // Only the listed object changes and the list redraws; nothing is written to the database.
        // It matches on getId, stops at the first match and requests no redraw when nothing
        // matches.
        for (ListItem item : items) {
            Object o = item.getPayload();
            if (!(o instanceof Adventure))
                continue;

            Adventure adventure = (Adventure)o;
            if (adventure.getId() != id)
                continue;

            adventure.setFavorite(active);
            notifyDataSetChanged();
            break;
        }
    }

    /* Set favorite state of the listed point with given id. */
    public void setPoiFavoriteById(long id, boolean active) {
        // Same as setAdventureFavoriteById, but for POI payloads.
        for (ListItem item : items) {
            Object o = item.getPayload();
            if (!(o instanceof Poi))
                continue;

            Poi poi = (Poi)o;
            if (poi.getId() != id)
                continue;

            poi.setFavorite(active);
            notifyDataSetChanged();
            break;
        }
    }

    public void setListener(OnPoiCenterListener listener) {
        this.listener = listener;
    }

    public void setHeading(float newHeading) {
        // Float.MIN_VALUE is treated as having no heading and is ignored, so the last heading
        // stays in use.
        if (newHeading == Float.MIN_VALUE)
            return;
        heading = newHeading;
        notifyDataSetChanged();
    }

    public void setTrackPoint(TrackPoint trackPoint) {
        // A null point is ignored, keeping the last point and bearings.
        if (trackPoint == null)
            return;
        this.trackPoint = trackPoint;
        // The item list updates its bearings for the new point before the redraw reads them
        // through getBearing.
        items.updateBearings(trackPoint);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the list item's own id, the same value getView compares with a recycled holder's
        // id.
        return items.get(position).getId();
    }

    // Choose and bind live view.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        View view = convertView;
        // Each check discards the recycled view unless its holder is of the named header type and
        // carries this item's id.
        if (view != null) {
            BaseHolder holder = (BaseHolder) view.getTag();
            if (!(holder instanceof HeaderHolder) || holder.id != item.getId())
                view = null;
            if (!(holder instanceof EmptyHeaderHolder) || holder.id != item.getId())
                view = null;
        }
        // Selectable items are drawn with the header layout and show their label in txtName. Items
        // flagged as header use the no-favorites layout with txtTitle.
        if (item.isSelectable()) {
            HeaderHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_header, null);
                holder = new HeaderHolder();
                holder.id = item.getId();
                holder.titleView = view.findViewById(R.id.txtName);
                view.setTag(holder);
            } else {
                holder = (HeaderHolder) view.getTag();
            }
            holder.titleView.setText(item.getLabel());
        } else if (item.isHeader()) {
            EmptyHeaderHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_no_favorites, null);
                holder = new EmptyHeaderHolder();
                holder.id = item.getId();
                holder.titleView = view.findViewById(R.id.txtTitle);
                view.setTag(holder);
            } else {
                holder = (EmptyHeaderHolder) view.getTag();
            }
            holder.titleView.setText(item.getLabel());
        } else {
            // Other rows are dispatched by payload class. Each binder inflates its own layout when
            // view is null and otherwise takes the holder from the view's tag.
            if (item.getPayload() instanceof Poi)
                view = bindPoiView(view, (Poi) item.getPayload());
            else if (item.getPayload() instanceof Track)
                view = bindTrackView(view, (Track) item.getPayload());
            else if (item.getPayload() instanceof Waypoint)
                view = bindWaypointView(view, (Waypoint) item.getPayload());
            else if (item.getPayload() instanceof Adventure)
                view = bindAdventureView(view, (Adventure) item.getPayload());
            else if (item.getPayload() instanceof Route)
                view = bindRouteView(view, (Route) item.getPayload());
            else if (item.getPayload() instanceof Site)
                view = bindSiteView(view, (Site) item.getPayload());
        }
        return view;
    }

    /**
     * A non-null view must carry an AdventureHolder in its tag, or the cast fails. The holder's id
     * is not set here.
     */
    public View bindAdventureView(View view, final Adventure adventure) {
        AdventureHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_adventure_short, null);
            holder = new AdventureHolder();
            holder.typeView = view.findViewById(R.id.imgType);
            holder.signView = view.findViewById(R.id.imgSign);
            holder.directionView = view.findViewById(R.id.imgAdventureDirectionBig);
            holder.nameView = view.findViewById(R.id.txtName);
            holder.lengthView = view.findViewById(R.id.txtLength);
            holder.timeView = view.findViewById(R.id.txtTime);
            holder.ascentView = view.findViewById(R.id.txtAscent);
            holder.descentView = view.findViewById(R.id.txtDescent);
            holder.favoriteView = view.findViewById(R.id.imgFavorite);
            view.setTag(holder);
        } else {
            holder = (AdventureHolder) view.getTag();
        }

        holder.nameView.setText(adventure.getName());
        // Length goes through formatAltitude, and ascent time goes through formatAscentTime as
        // minutes and seconds.
        holder.lengthView.setText(TrackingData.formatAltitude(adventure.getLength()));
        holder.timeView.setText(formatAscentTime(adventure.getAscentTime()));
        holder.typeView.setImageBitmap(SvgBitmap.markerBitmap(adventure, SvgBitmap.ViewType.Big));
        holder.signView.setImageDrawable(TrailSignLoader.getSign(adventure.getMarker()));
        holder.directionView.setImageResource(adventure.getLoop().getIcon());

        // The ascent and descent views may be absent from the layout. Descent is shown as an
        // absolute value, so -250 displays like 250.
        if (holder.ascentView != null)
            holder.ascentView.setText(TrackingData.formatWholeDistance(adventure.getAscent()));
        if (holder.descentView != null)
            holder.descentView.setText(TrackingData.formatWholeDistance(Math.abs(adventure.getDescent())));

        holder.favoriteView.setImageResource(adventure.getFavoriteIcon());
        // A new listener is attached on every bind, because a reused row may now show a different
        // adventure.
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleAdventureFavorite(adventure);
            }
        });

        return view;
    }

    public View bindPoiView(View view, final Poi poi) {
        PoiHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_poi, null);
            holder = new PoiHolder();
            holder.id = poi.getId();
            holder.typeView = view.findViewById(R.id.imgType);
            holder.nameView = view.findViewById(R.id.txtName);
            holder.bearingView = view.findViewById(R.id.imgBearing);
            holder.distanceView = view.findViewById(R.id.txtDistance);
            holder.menuView = view.findViewById(R.id.imgMenu);
            holder.favoriteView = view.findViewById(R.id.imgFavorite);
            holder.infoView = view.findViewById(R.id.imgInfo);
            // Button backgrounds are set once, at inflation: on the menu symbol when present,
            // otherwise on the favorite and info buttons.
            if (holder.menuView != null) {
                holder.menuView.setBackgroundResource(R.drawable.button_background_transparent);
            } else {
                holder.favoriteView.setBackgroundResource(R.drawable.button_background_transparent);
                holder.infoView.setBackgroundResource(R.drawable.button_background_transparent);
            }
            view.setTag(holder);
        } else {
            holder = (PoiHolder) view.getTag();
        }

        holder.typeView.setImageResource(poi.getImage());
        holder.nameView.setText(poi.getName());

        if (trackPoint == null) {
            // INVISIBLE keeps the views' space, so the row keeps its size.
            holder.bearingView.setVisibility(View.INVISIBLE);
            holder.distanceView.setVisibility(View.INVISIBLE);
        } else {
            // Thresholds apply to getDistance: above 100000 a plain arrow, above 50000 green,
            // above 1000 blue, otherwise red. For example, exactly 100000 is green and 1000 is
            // red.
            float distance = poi.getDistance();
            // arrows are colored according to distance to point
            if (distance > 100000)
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow);
            else if (distance > 50000)
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_green);
            else if (distance > 1000)
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_blue);
            else
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_red);

            holder.distanceView.setText(TrackingData.formatLongDistance(distance));
            holder.distanceView.setVisibility(View.VISIBLE);
            // Subtracting the heading turns the arrow relative to the device: a bearing of 90 with
            // a heading of 30 rotates it by 60 degrees.
            holder.bearingView.setRotation(poi.getBearing() - heading);
            holder.bearingView.setVisibility(View.VISIBLE);
        }
        // layouts without a menu symbol show favorite and info buttons instead
        boolean pane = holder.menuView == null;
        // Pane layouts get big favorite icons and their own favorite and info handlers. Menu
        // layouts show a small favorite icon and send actions through the popup.
        if (pane) {
            holder.favoriteView.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
            holder.favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    togglePoiFavorite(poi);
                }
            });
            holder.infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    centerOnPoi(poi);
                }
            });
        } else {
            holder.favoriteView.setImageResource(poi.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            holder.menuView.setOnClickListener(new PoiMenuListener(this, poi));
        }
        return view;
    }

    /* Setup/update list item of route. */
    public View bindRouteView(View view, final Route route) {
        RouteHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_route_fav, null);
            holder = new RouteHolder();
            holder.id = route.getId();
            holder.typeView = view.findViewById(R.id.imgType);
            holder.nameView = view.findViewById(R.id.txtName);
            holder.lengthView = view.findViewById(R.id.txtLength);
            holder.timeView = view.findViewById(R.id.txtTime);
            holder.colorView = view.findViewById(R.id.imgColor);
            holder.favoriteView = view.findViewById(R.id.imgFavorite);
            view.setTag(holder);
        } else {
            holder = (RouteHolder) view.getTag();
        }

        holder.typeView.setBackgroundResource(route.getType().getIconRes());
        holder.nameView.setText(route.getName());
        holder.colorView.setBackgroundColor(route.getColor());
        holder.lengthView.setText(TrackingData.formatLongDistance(route.getLength()));
        // Duration goes through formatAscentTime, so hours appear as minutes: 5400 seconds shows
        // 90 minutes and 0 seconds.
        holder.timeView.setText(formatAscentTime(route.getDuration()));
        holder.favoriteView.setImageResource(route.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleRouteFavorite(route);
            }
        });
        return view;
    }

    /* Update view for site item. */
    public View bindSiteView(View view, final Site site) {
        SiteHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_site, null);
            holder = new SiteHolder();
            holder.id = site.getDbId();
            holder.iconView = view.findViewById(R.id.imgSite);
            holder.nameView = view.findViewById(R.id.txtName);
            holder.regionView = view.findViewById(R.id.txtRegion);
            holder.bearingView = view.findViewById(R.id.imgBearing);
            holder.distanceView = view.findViewById(R.id.txtDistance);
            holder.favoriteView = view.findViewById(R.id.imgFavorite);
            view.setTag(holder);
        } else {
            holder = (SiteHolder) view.getTag();
        }

        holder.iconView.setImageDrawable(site.getDrawable());
        holder.nameView.setText(site.getName());
        final String[] region = site.getSubRegion();
        // Subregions are joined in reverse order, so {"A","B","C"} becomes "C, B, A"; an empty
        // array leaves the text empty.
        String details = "";
        for (int i = region.length - 1; i >= 0; --i) {
            if (details.length() > 0)
                details += ", ";
            details += region[i];
        }
        holder.regionView.setText(details);
        holder.favoriteView.setImageResource(site.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleSiteFavorite(site);
            }
        });

        if (trackPoint == null) {
            // Unlike the POI row, GONE also removes the space of the hidden views.
            holder.bearingView.setVisibility(View.GONE);
            holder.distanceView.setVisibility(View.GONE);
        } else {
            float distance = site.getDistance();
            // arrows are colored according to distance to point
            if (distance > 100000)
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow);
            else if (distance > 50000)
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_green);
            else if (distance > 1000)
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_blue);
            else
                holder.bearingView.setImageResource(R.drawable.ic_bearing_arrow_red);

            // Below 500 the distance uses formatAltitude, e.g. 320; from 500 up, e.g. 800, it uses
            // formatLongDistance.
            if (distance < 500)
                holder.distanceView.setText(TrackingData.formatAltitude(distance));
            else
                holder.distanceView.setText(TrackingData.formatLongDistance(distance));
            holder.distanceView.setVisibility(View.VISIBLE);
            holder.bearingView.setRotation(site.getBearing() - heading);
            holder.bearingView.setVisibility(View.VISIBLE);
        }
        return view;
    }


    public View bindTrackView(View view, final Track track) {
        TrackHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_track_fav, null);
            holder = new TrackHolder();
            holder.typeView = view.findViewById(R.id.imgType);
            holder.nameView = view.findViewById(R.id.txtName);
            holder.lengthView = view.findViewById(R.id.txtLength);
            holder.ascentView = view.findViewById(R.id.txtAscent);
            holder.colorView = view.findViewById(R.id.imgColor);
            holder.favoriteView = view.findViewById(R.id.imgFavorite);
            holder.favoriteView.setBackgroundResource(R.drawable.button_background_transparent);
            holder.id = track.getTrackId();
            view.setTag(holder);
        } else {
            holder = (TrackHolder) view.getTag();
        }

        // An adventure type of 0 falls back to the activity type to pick the icon.
        int type = track.getAdventureType();
        if (type == 0)
            type = track.getActivityType();
        holder.typeView.setImageBitmap(SvgBitmap.adventureBitmap(type, track.getTrackTypeDif(), SvgBitmap.ViewType.Big));
        holder.nameView.setText(track.getName());
        // The rounded distance string fills lengthLabel's placeholder.
        holder.lengthView.setText(String.format(lengthLabel, numberFormat.format(track.getDistance())));
        // The ascent view shows the track's duration as hours, minutes and seconds through
        // formatDuration.
        holder.ascentView.setText(formatDuration(track.getDuration()));
        holder.favoriteView.setImageResource(track.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleTrackFavorite(track);
            }
        });
        holder.colorView.setBackgroundColor(track.getColor());

        return view;
    }


    /* Update favorite list item. */
    public View bindWaypointView(View view, final Waypoint data) {
        WaypointHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_point_fav, null);
            holder = new WaypointHolder();
            holder.typeView = view.findViewById(R.id.imgType);
            holder.nameView = view.findViewById(R.id.txtName);
            holder.commentView = view.findViewById(R.id.txtComment);
            holder.favoriteView = view.findViewById(R.id.imgFavorite);
            holder.favoriteView.setBackgroundResource(R.drawable.button_background_transparent);
            holder.id = data.getDbId();
            view.setTag(holder);
        } else {
            holder = (WaypointHolder) view.getTag();
        }

        // A zero resource id means no drawable matches the symbol, and the image is left as it
        // was.
        int resId = iconResolver.getDrawable(data.getSymbol());
        if (resId != 0)
            holder.typeView.setImageResource(resId);
        holder.nameView.setText(data.getName());
        holder.commentView.setText(data.getComment());
        holder.favoriteView.setImageResource(data.isFavorite() ? R.drawable.ic_favorite_on_big : R.drawable.ic_favorite_off_big);
        holder.favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toggleWaypointFavorite(data);
            }
        });

        return view;
    }


}
