/*
 * Holds POI activities parsed from a JSON object, one per key, and searches the POIs they contain.
 * getPhotoFiles collects a cache entry for every POI photo, and findNearestPoi returns the POI
 * closest to a track point within a distance limit.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.cache.CachedFile;
import sollerix.lib.cache.CachedFileList;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiActivityList extends ArrayList<PoiActivity> {

    public PoiActivityList() {
        super();
    }

    public PoiActivityList(JSONObject jo) {
        super();
        if (jo == null)
            return;
        for (Object key : new JsonKeys(jo.keys())) {
            try {
                PoiActivity pa = new PoiActivity(jo.getJSONObject((String) key));
                super.add(pa);
            } catch (Exception ex) {
                // malformed entries are skipped
            }
        }
    }

    /**
     * The cache name is the part after the last slash, so ".../img/a.jpg" gives "a.jpg"; a slash
     * only at position 0 keeps the whole string. The same photo on several POIs gives several
     * entries.
     */
    public CachedFileList getPhotoFiles() {
        CachedFileList list = new CachedFileList();
        for (PoiActivity act : this) {
            for (Poi poi : act.getPois()) {
                String photo = poi.getPhoto();
                if (photo != null && photo.length() > 0) {
                    int k = photo.lastIndexOf("/");
                    String s = null;
                    if (k > 0)
                        s = photo.substring(k + 1);
                    else
                        s = photo;
                    CachedFile cf = new CachedFile(s);
                    cf.setUrl(photo);
                    list.add(cf);
                }
            }
        }
        return list;
    }

    public Poi findNearestPoi(TrackPoint point) {
        // The search radius is twice the tracker's wide distance.
        double max_distance = Tracker.wideDistance * 2;
        return findNearestPoiWithin(point, max_distance);
    }

    /**
     * Returns null when no POI is closer than max_distance. NaN distances are ignored, and the
     * first of equally near POIs wins.
     */
    public Poi findNearestPoiWithin(TrackPoint point, double max_distance) {
        double min_distance = Double.MAX_VALUE;
        Poi nearest_poi = null;
        for (PoiActivity act : this) {
            for (Poi poi : act.getPois()) {
                double distance = point.distanceTo(poi.getPoint());
                if (!Double.isNaN(distance) && distance < min_distance && distance < max_distance) {
                    min_distance = distance;
                    nearest_poi = poi;
                }
            }
        }
        return nearest_poi;
    }

}
