/*
 * Read-only accessors for a track's statistics: 2D and 3D distance, ascent and descent, altitude
 * range, moving and stopped time, speeds, and its current track point.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;

public interface TrackInfo {

    int getDistance2d();

    int getDistance3d();

    double getAscent();

    TrackPoint getTrackPoint();

    double getMinAltitude();

    double getDescent();

    long getMovingTime();

    float getCurrentSpeed();

    float getMinSpeed();

    float getAverageSpeed();

    double getMaxAltitude();

    long getStoppedTime();

    float getMaxSpeed();

}
