/*
 * Wraps a TrackPoint as a balloon item at the track point's position, with empty title and
 * description.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.maps.providers.BalloonItem;

import org.oscim.core.GeoPoint;

public class TrackPointLocation extends BalloonItem {
    private TrackPoint trackPoint;
    public TrackPointLocation(TrackPoint trackPoint) {
        // trackPoint must be non-null, since its position is read before anything is stored.
        super("", "", trackPoint.toGeoPoint());
        this.trackPoint = trackPoint;
    }

    @Override
    public GeoPoint getPoint() {
        // Returns the position fixed at construction.
        return super.getPoint();
    }
}
