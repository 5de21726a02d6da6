/*
 * Builds a flat list of rows in a fixed section order: sites (Sites apps only), POIs, adventures
 * (all other apps), waypoints, tracks and routes. Each section adds a header row, then either its
 * items as payload rows or a single message row when it has none. In nearby mode each section
 * keeps only items within radiusMeters of origin; otherwise it shows favorites. rowCounter is
 * pre-incremented, so row ids run 1, 2, 3 in insertion order. updateBearings can later refresh POI
 * and site bearings for a new origin.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;

import android.content.Context;

import java.util.ArrayList;

public class NearbyItemList extends ArrayList<ListItem> {

    private Context context;
    private TrackPoint origin;
    private boolean nearbyOnly;
    private int radiusMeters;
    /**
     * The last id handed out; it starts at 0, so the first row gets 1.
     */
    private int rowCounter;

    public NearbyItemList(Context context, TrackPoint origin, int radiusMeters) {
        this.context = context;
        this.origin = origin;
        this.radiusMeters = radiusMeters;

        // Nearby mode needs both an origin and a positive radius. Otherwise sections load their
        // favorite lists with no distance filter.
        nearbyOnly = (origin != null && radiusMeters > 0);

        if (Shared.AppConfig.getAppType() == Shared.AppType.Sites)
            addSites();

        addPois();

        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites)
            addAdventures();

        addWaypoints();

        addTracks();

        addRoutes();
    }

    /**
     * In nearby mode a new TrackList is filtered with isPointNear; otherwise every favorite track
     * is listed. The counter decides whether the no-tracks message follows the header.
     */
    private void addTracks() {
        TrackList trackList = nearbyOnly ? new TrackList() : TrackList.loadFavorites();
        int insertCount = 0;
        addHeader(context.getString(R.string.label_data_tracks));
        for (Track track :
                trackList) {
            if (nearbyOnly && !track.isPointNear(origin, radiusMeters))
                continue;
            addItem(track);
            ++insertCount;
        }
        if (insertCount == 0)
            addEmptyMessage(R.string.label_no_tracks);
    }

    /**
     * In nearby mode every adventure is tested with isNear using Search, and negative results are
     * skipped; otherwise only favorites are kept.
     */
    private void addAdventures() {
        AdventureList adventureList = new AdventureList(false, !nearbyOnly);
        int insertCount = 0;
        addHeader(context.getString(R.string.label_adventures));
        for (Adventure adventure : adventureList) {
            // Near me tests the whole route, as ActivityMap.searchNearbyAdventures does: the info is
            // loaded first, and only where the bounds grown by the radius hold the origin.
            if (nearbyOnly && (adventure.getBoundary() == null
                    || adventure.getBoundary().expandMeters(radiusMeters).containsPoint(origin)))
                adventure.loadInfo(false);
            if (nearbyOnly ? adventure.isNear(origin, radiusMeters, Adventure.NearType.Search) < 0
                    : !adventure.isFavorite())
                continue;
            addItem(adventure);
            ++insertCount;
        }
        if (insertCount == 0)
            addEmptyMessage(R.string.label_no_adventures);
    }

    /**
     * Message rows use the header constructor, so they are not selectable.
     */
    private void addEmptyMessage(int r) {
        super.add(new ListItem(++rowCounter, context.getString(r), true));
    }

    private void addItem(Object item) {
        super.add(new ListItem(++rowCounter,item));
    }

    private void addHeader(String label) {
        super.add(new ListItem(++rowCounter, label));
    }

    /**
     * In nearby mode a POI is kept only when its distance from origin is strictly between 0 and
     * the radius. With a radius of 500, distances of 0 and 500 are dropped and 499.9 is kept. The
     * remaining POIs are sorted by distance.
     */
    private void addPois() {
        Pois poiList = new Pois();
        poiList.load(!nearbyOnly);
        addHeader(context.getString(R.string.menu_pois));
        if (nearbyOnly) {
            Pois nearbyPois = new Pois();
            for (Poi poi : poiList) {
                poi.initBearing(origin);
                float distance = poi.getDistance();
                if (distance > 0.0f && distance < radiusMeters)
                    nearbyPois.add(poi);
            }
            poiList = nearbyPois;
        }
        if (poiList.size() == 0) {
            addEmptyMessage(R.string.label_no_pois);
            return;
        }
        poiList.sort(Pois.SortOrder.Distance);
        for (Poi poi : poiList) {
            addItem(poi);
        }
    }

    /**
     * Applies the same filter as addPois to sites, including dropping a distance of exactly 0,
     * then sorts the result by distance.
     */
    private void addSites() {
        SiteList siteList = SiteList.loadSites(!nearbyOnly);
        addHeader(context.getString(R.string.action_sites));
        if (nearbyOnly) {
            SiteList nearbySites = new SiteList();
            for (Site site : siteList) {
                site.initBearing(origin);
                float distance = site.getDistance();
                if (distance > 0.0f && distance < radiusMeters)
                    nearbySites.add(site);
            }
            siteList = nearbySites;
        }
        if (siteList.size() == 0) {
            addEmptyMessage(R.string.label_no_pois);
            return;
        }
        siteList.sortBy(Pois.SortOrder.Distance);
        for (Site site : siteList) {
            addItem(site);
        }
    }

    /**
     * Unlike POIs, waypoints are measured with distanceTo and checked only against the upper
     * bound, so a waypoint exactly at origin is kept. Nearby results are sorted by distance, while
     * favorites keep their loaded order. The header is added only after the list is built.
     */
    private void addWaypoints() {
        WaypointList list;
        if (nearbyOnly) {
            WaypointList allList = new WaypointList();
            list = WaypointList.empty();
            for (Waypoint item :
                    allList) {
                item.measureFrom(origin);
                TrackPoint point = item.toTrackPoint();
                if (point.distanceTo(origin) < radiusMeters)
                    list.add(item);
            }
            list.sortByDistance();
        } else {
            list = WaypointList.loadFavorites();
        }
        addHeader(context.getString(R.string.label_data_points));
        if (list.size() == 0) {
            addEmptyMessage(R.string.label_no_waypoints);
            return;
        }

        for (Waypoint waypoint : list) {
            addItem(waypoint);
        }
    }


    /**
     * Nearby mode loads all routes and keeps those that isNear reports; otherwise the favorite
     * routes are listed.
     */
    private void addRoutes() {
        ArrayList<Route> routeList = nearbyOnly ? RouteLoader.loadAll() : RouteLoader.loadFavorites();
        int insertCount = 0;
        addHeader(context.getString(R.string.label_routes));
        for (Route route : routeList) {
            if (nearbyOnly && !route.isNear(origin, radiusMeters))
                continue;
            addItem(route);
            ++insertCount;
        }
        if (insertCount == 0)
            addEmptyMessage(R.string.label_no_routes);
    }

    /**
     * Header and message rows have a null payload and are skipped. Only POI and site payloads get
     * their bearing recomputed for the new origin, and the list keeps the order it was built in.
     */
    public void updateBearings(TrackPoint updatedOrigin) {
        for (ListItem item :
                this) {
            Object data = item.getPayload();
            if (data != null && data instanceof Poi) {
                ((Poi)data).initBearing(updatedOrigin);
                continue;
            }
            if (data != null && data instanceof Site)
                ((Site)data).initBearing(updatedOrigin);
        }
    }
}
