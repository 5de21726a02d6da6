/*
 * List of points that can be built from a JSON object of point objects or from a compact text
 * form. It converts to map GeoPoints, to tracking points, or back to that text form. The text form
 * joins entries with '#', and each entry is an index, X and Y separated by commas.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class PointList extends ArrayList<Point> {

    public PointList() {
    }

    public PointList(final JSONObject object) {
        if (object == null) {
            return;
        }

        // Values that fail to parse as points are skipped.
        for (String key : new JsonKeys(object.keys())) {
            try {
                super.add(new Point(object.getJSONObject(key)));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The leading index of each entry is ignored, and entries with fewer than three parts are
     * dropped. For example, "0,24.5,60.1#1,24.6,60.2" gives two points, built from (24.5, 60.1)
     * and (24.6, 60.2).
     */
    public PointList(final String encoded) {
        String[] points = encoded.split("#");

        for (String point : points) {
            String[] parts = point.split(",");

            if (parts.length > 2) {
                double lng = parseCoordinate(parts[1]);
                double lat = parseCoordinate(parts[2]);
                add(new Point(lng, lat));
            }
        }
    }

    /**
     * An unparseable coordinate becomes 0 instead of dropping the point.
     */
    private double parseCoordinate(String value) {
        try {
            return Double.parseDouble(value);
        }

        catch (Exception ex) {
            return 0;
        }
    }

    public ArrayList<GeoPoint> toGeoPoints() {
        ArrayList<GeoPoint> points = new ArrayList<>();

        for (Point point : this) {
            // Y is passed as latitude and X as longitude.
            points.add(new GeoPoint(point.getY(), point.getX()));
        }

        return points;
    }

    public TrackPointList toTrackPoints() {
        TrackPointList points = new TrackPointList();

        for (Point point : this) {
            points.add(new TrackPoint(point));
        }

        return points;
    }

    @Override
    public String toString() {
        String encoded = "";

        for (int i = 0; i < super.size(); i++) {
            Point point = super.get(i);
            encoded += i + "," + point.getX() + "," + point.getY() + "#";
        }

        // Removes the trailing '#'; an empty list gives the empty string.
        if (encoded.length() > 0) {
            encoded = encoded.substring(0, encoded.length() - 1);
        }

        return encoded;
    }
}
