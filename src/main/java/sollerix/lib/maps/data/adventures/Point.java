/*
 * Represents a geographic point, with x as longitude and y as latitude (as the TrackPoint
 * constructor and getPoint show), an optional altitude z and time, and annotations (arc, corine,
 * category, distance, track type) that callers set. Only time, x, y and z are mapped to JSON keys.
 * Distances use the spherical law of cosines on a sphere whose radius is the equatorial radius in
 * meters. The GeoPoint form is built lazily and cached.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.location.Location;

import org.json.JSONObject;

import org.oscim.core.GeoPoint;

public class Point extends JsonDataObject {
    /**
     * Equatorial radius in meters; every distance this class returns is scaled by it.
     */
    public static final int RADIUS_EARTH_METERS = 6378137;
    /**
     * Float approximations of pi/180 and 180/pi; using the float value slightly reduces precision
     * in every conversion.
     */
    public static final float DEG2RAD = 0.017453292F;
    public static final float RAD2DEG = 57.29578F;
    @JsonProperty(Name = "d")
    private Long time;
    @JsonProperty(Name = "x")
    private double x;
    @JsonProperty(Name = "y")
    private double y;
    @JsonProperty(Name = "z")
    private double z;
    private Arc arc;
    private GeoPoint geoPoint;
    private int corine;
    private int category;
    private double distance;
    private TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.None;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Point(TrackPoint tp) {
        this.x = tp.getLongitude();
        this.y = tp.getLatitude();
        this.z = tp.getAltitude();
    }

    public Point(JSONObject json) {
        load(json);
    }

    /***
     * Returns distance in meters.
     */
    public static double distance(double lat1, double lon1, double lat2,
                                  double lon2) {
        double radLat1 = lat1 * DEG2RAD;
        double radLon1 = lon1 * DEG2RAD;
        double radLat2 = lat2 * DEG2RAD;
        double radLon2 = lon2 * DEG2RAD;
        double cosLat1 = Math.cos(radLat1);
        double cosLat2 = Math.cos(radLat2);

        // The first two terms equal cosLat1*cosLat2*cos(lon1-lon2), so the whole argument is the
        // cosine of the central angle. It is clamped to [-1, 1] because rounding can push it just
        // outside that range, where acos would return NaN. Example: (0,0) to (0,1) gives acos(cos
        // 1°) ≈ 0.017453 rad × 6378137 ≈ 111319 m.
        return Math.acos(Math.max(-1.0, Math.min(1.0, Math.cos(radLon1) * cosLat1 * cosLat2 * Math.cos(radLon2)
                + cosLat1 * Math.sin(radLon1) * cosLat2 * Math.sin(radLon2)
                + Math.sin(radLat1) * Math.sin(radLat2))))
                * RADIUS_EARTH_METERS;
    }

    @Override
    public Point clone() {
        // Starts from an empty Point and lets the base class copy fields onto it.
        return (Point) super.copyFieldsTo(new Point());
    }

    /**
     * Takes latitude first, then longitude, matching the static distance's argument order.
     */
    public double distanceTo(double y1, double x1) {
        return Point.distance(y, x, y1, x1);
    }

    public double distanceTo(Point point1) {
        return Point.distance(y, x, point1.y, point1.x);
    }

    public double distanceTo(TrackPoint point1) {
        return Point.distance(y, x, point1.getLatitude(), point1.getLongitude());
    }

    public Arc getArc() {
        return arc;
    }

    public int getCategory() {
        return category;
    }

    public int getCorine() {
        return corine;
    }

    public double getDistance() {
        return distance;
    }

    public Location getLocation() {
        return Tracker.toTrackPoint(this);
    }

    public GeoPoint getPoint() {
        // Created once from the coordinates at first use. Later calls to setX or setY do not
        // refresh the cached GeoPoint.
        if (geoPoint == null) {
            geoPoint = new GeoPoint(y, x);
        }
        return geoPoint;
    }

    public Long getTime() {
        return time;
    }

    public TrackType.TrackTypeEnum getTrackType() {
        return trackType;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public void initedComplete() {

    }

    public boolean isValid() {
        // A zero in either coordinate counts as unset, so a point lying exactly on the equator or
        // the prime meridian is reported as invalid.
        return x != 0 && y != 0;
    }

    public void setArc(Arc arc) {
        this.arc = arc;
    }

    public void setCategory(int value) {
        this.category = value;
    }

    public void setCorine(int value) {
        this.corine = value;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setTrackType(TrackType.TrackTypeEnum trackType) {
        this.trackType = trackType;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

}
