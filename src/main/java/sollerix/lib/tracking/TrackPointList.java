/*
 * List of track points that can be filled from a database cursor or turned into map GeoPoints in
 * the same order.
 */
package sollerix.lib.tracking;

import android.database.Cursor;

import java.util.ArrayList;

public class TrackPointList extends ArrayList<TrackPoint> {
    /**
     * Convert track points to the map library's point type.
     * @return point list
     */
    public ArrayList<org.oscim.core.GeoPoint> toPoints() {
        ArrayList<org.oscim.core.GeoPoint> pts = new ArrayList<>();
        for (TrackPoint tp : this) {
            pts.add(tp.toGeoPoint());
        }
        return pts;
    }

    public void load(Cursor cursor, long trackId) {
        // Existing points are dropped, then rows are read from the cursor's current position
        // onward. The cursor is not closed here.
        super.clear();
        while (cursor.moveToNext()) {
            super.add(new TrackPoint(cursor, trackId));
        }
    }
}
