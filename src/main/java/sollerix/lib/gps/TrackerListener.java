/*
 * Callbacks a GpsTracker sends: each new track point, satellite updates, and provider disabled,
 * enabled and status changes, with the tracker passed as sender.
 */
package sollerix.lib.gps;

import sollerix.lib.tracking.TrackPoint;

import android.os.Bundle;

public interface TrackerListener
{
    // Location events
    void onPointUpdated(GpsEvent sender, TrackPoint pt);
    
    // Satellite events
    void onSatellitesUpdated(SatelliteList list);
    
    // Source events   
    void onSourceDisabled(GpsEvent sender, String name);
    void onSourceEnabled(GpsEvent sender, String name);
    void onSourceStatus(GpsEvent sender, String name, int status, Bundle extras);
}
