package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

/**
 * State at one position along a track: surrounding points and arcs, measured values, and at most
 * one nearby photo or POI.
 */
public class TrackSnapshot {
    private Arc startArc;
    private Arc endArc;
    private int index;
    private int id;
    private TrackPoint currentPoint;
    private TrackPoint startPoint;
    private TrackPoint endPoint;
    private TrackPoint lastPoint;
    private double ratio;
    private long time;
    private float altitude;
    private float speed;
    private double distance;
    private AdventurePhoto photo;
    private Poi poi;

    public TrackSnapshot(int index, int id, TrackPoint point, TrackPoint prev, TrackPoint pStart,
                         double dist, TrackPoint res, double ratio, float speed, double distance,
                         float altitude, Arc arc1, Arc arc2, AdventurePhoto photo, Poi poi) {
        this.index = index;
        this.id = id;
        this.currentPoint = point;
        startPoint = prev;
        endPoint = pStart;
        lastPoint = res;
        this.time = (long)ratio;
        this.speed = speed;
        this.altitude = altitude;
        this.distance = distance;
        this.ratio = dist;
        startArc = arc1;
        endArc = arc2;
        // When both a photo and a POI are given, only the one nearer to pStart is kept; on a tie
        // the POI wins. pStart must be non-null in this case. With one or neither given, both are
        // stored as passed.
        if (photo != null && poi != null) {
            TrackPoint tp = new TrackPoint(photo.getY(), photo.getX());
            if (pStart.distanceTo(tp) < pStart.distanceTo(poi.getPoint())) {
                this.photo = photo;
                this.poi = null;
            } else {
                this.photo = null;
                this.poi = poi;
            }
        } else {
            this.photo = photo;
            this.poi = poi;
            }
    }
    public int getId() {
        return id;
    }
    public Arc getEndArc() {
        return startArc;
    }
    public double getRatio() {
        return ratio;
    }
    public Arc getStartArc() {
        return endArc;
    }
    public float getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public TrackPoint getCurrentPoint() {
        return lastPoint;
    }

    public float getAltitude() {
        return altitude;
    }

    public double getDistance() {
        return distance;
    }

    public AdventurePhoto getPhoto() {
        return photo;
    }

    public Poi getPoi() {
        return poi;
    }

    public TrackPoint getStartPoint() {
        return startPoint;
    }

    public int getIndex() {
        return index;
    }

    public TrackPoint getLastPoint() {
        return endPoint;
    }
}
