/*
 * List of adventure photos built from a JSON object whose values are photo objects. It keeps the
 * source JSON as text and can find the photo nearest to a track point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdventurePhotoList extends ArrayList<AdventurePhoto> {
    /**
     * Stays "{}" when the list is built empty or from null, so getJson never returns null.
     */
    private String json = "{}";

    public AdventurePhotoList() {
    }

    public AdventurePhotoList(final JSONObject object) {
        if (object == null) {
            return;
        }

        json = object.toString();

        // A value that fails to parse as a photo is skipped, so the list may be shorter than the
        // key count.
        for (String key : new JsonKeys(object.keys())) {
            try {
                super.add(new AdventurePhoto(object.getJSONObject(key)));
            } catch (Exception ignored) {
            }
        }
    }

    public String getJson() {
        return json;
    }

    public AdventurePhoto nearest(TrackPoint point) {
        return nearestWithin(point, Tracker.wideDistance);
    }

    /**
     * Returns the closest photo strictly under the given distance, or null when none qualifies,
     * and ignores NaN distances. For example, with photos at 40 m and 15 m and a limit of 20, the
     * 15 m photo wins; with a limit of 10 the result is null.
     */
    public AdventurePhoto nearestWithin(TrackPoint point, double meters) {
        AdventurePhoto nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (AdventurePhoto photo : this) {
            double distance = point.distanceTo(new TrackPoint(photo.getY(), photo.getX()));

            if (!Double.isNaN(distance) && distance < nearestDistance && distance < meters) {
                nearest = photo;
                nearestDistance = distance;
            }
        }

        return nearest;
    }

    public void refreshFilenames() {
        for (AdventurePhoto photo : this) {
            photo.setFilename();
        }
    }
}
