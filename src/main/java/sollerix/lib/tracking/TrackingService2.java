package sollerix.lib.tracking;

import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.TrackInfo;

/**
 * Contract for a recording service. Callbacks registered through setCallback receive location,
 * point, GPS fix and finish events.
 */
public interface TrackingService2 {

    void start();
    void stop();
    boolean isRecording();
    void setCallback(TrackingCallback cb);
    TrackPoint getLastPoint();
    TrackInfo getTrack();

    interface TrackingCallback {

        void onFinish();

        void onLocation(SatelliteList satellites);
        void onPoint(TrackPoint tp, TrackInfo track);
        void onGpsFix(GpsTracker.GpsFix fix);

    }

}
