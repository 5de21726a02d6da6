/*
 * Value object describing a position on a route: the segment being followed, the point snapped
 * onto it, the next node with its distance and turn, the current and next arc, and at most one
 * nearby photo or POI. All fields are set once in the constructor and are only read through
 * getters afterwards.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

public class TrackSnapshot {
    private Arc currentArc;
    private Arc nextArc;
    private int index;
    private int id;
    private TrackPoint segmentStart;
    private TrackPoint segmentEnd;
    private TrackPoint snapPoint;
    private TrackPoint nodePoint;
    /**
     * routeDistance and nodeDistance keep full double precision, unlike segmentEndDistance.
     */
    private double routeDistance;
    private long segmentEndDistance;
    private float nodeTurn;
    private float segmentEndTurn;
    private double nodeDistance;
    private AdventurePhoto photo;
    private Poi poi;

    public TrackSnapshot(int index, int id, TrackPoint segmentStart, TrackPoint segmentEnd,
                         TrackPoint snapPoint, double routeDistance, TrackPoint nodePoint,
                         double segmentEndDistance, float segmentEndTurn, double nodeDistance,
                         float nodeTurn, Arc currentArc, Arc nextArc, AdventurePhoto photo, Poi poi) {
        this.index = index;
        this.id = id;
        this.segmentStart = segmentStart;
        this.segmentEnd = segmentEnd;
        this.snapPoint = snapPoint;
        this.nodePoint = nodePoint;
        // The double passed in is truncated toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
        this.segmentEndDistance = (long)segmentEndDistance;
        this.segmentEndTurn = segmentEndTurn;
        this.nodeTurn = nodeTurn;
        this.nodeDistance = nodeDistance;
        this.routeDistance = routeDistance;
        this.currentArc = currentArc;
        this.nextArc = nextArc;
        // When both a photo and a POI are given, only the one nearer to snapPoint is kept; on a tie
        // the POI wins. snapPoint must be non-null in this case. With one or neither given, both are
        // stored as passed.
        if (photo != null && poi != null) {
            // A TrackPoint is built from the photo's Y then X, so both candidates are measured
            // with TrackPoint.distanceTo from snapPoint.
            TrackPoint tp = new TrackPoint(photo.getY(), photo.getX());
            // Example: a distance of 15 to the photo and 30 to the POI keeps the photo and drops
            // the POI.
            if (snapPoint.distanceTo(tp) < snapPoint.distanceTo(poi.getPoint())) {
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
    public Arc getCurrentArc() {
        return currentArc;
    }
    public double getRouteDistance() {
        return routeDistance;
    }
    public Arc getNextArc() {
        return nextArc;
    }
    public float getSegmentEndTurn() {
        return segmentEndTurn;
    }

    public long getSegmentEndDistance() {
        return segmentEndDistance;
    }

    public TrackPoint getNodePoint() {
        return nodePoint;
    }

    public float getNodeTurn() {
        return nodeTurn;
    }

    public double getNodeDistance() {
        return nodeDistance;
    }

    public AdventurePhoto getPhoto() {
        return photo;
    }

    public Poi getPoi() {
        return poi;
    }

    public TrackPoint getSegmentEnd() {
        return segmentEnd;
    }

    public int getIndex() {
        return index;
    }

    public TrackPoint getSnapPoint() {
        return snapPoint;
    }
}
