package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

/**
 * Read access to the current tracking state: position, fix quality and movement values.
 */
public interface TrackInfo {

    int getStatus();

    int getSatelliteCount();

    double getDistance();

    TrackPoint getTrackPoint();

    double getAltitude();

    double getHeading();

    long getTime();

    float getAccuracy();

    float getVerticalAccuracy();

    float getBearingAccuracy();

    double getSpeed();

    long getElapsed();

    float getClimb();

}
