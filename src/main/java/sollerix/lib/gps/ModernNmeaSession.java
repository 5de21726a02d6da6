/*
 * NMEA session for API 24 and above: the constructor registers the tracker for GPS updates with
 * zero interval and distance and adds an OnNmeaMessageListener that hands each sentence to the
 * receiver, swapping the callback's (message, timestamp) order to the receiver's (timestamp,
 * message). stop() undoes both.
 */
package sollerix.lib.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

public class ModernNmeaSession extends NmeaSession
{
    private NmeaReceiver sink;
    private LocationManager locationManager;
    /**
     * Held in a final field so stop() removes the same instance that was added.
     */
    private final OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener()
    {
        @Override
        public void onNmeaMessage(String message, long timestamp)
        {
            if (sink == null)
            {
                return;
            }
            sink.onNmeaReceived(timestamp, message);
        }
    };

    private GpsTracker tracker;
    
    @SuppressLint("MissingPermission")
    ModernNmeaSession(GpsTracker tracker, NmeaReceiver sink)
    {
        this.tracker = tracker;
        this.sink = sink;
        
        // Set up NMEA redirection
        locationManager = (LocationManager) tracker.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, tracker);
        locationManager.addNmeaListener(nmeaListener);
    } 

    @Override
    public void stop()
    {
        if (locationManager == null)
        {
            return;
        }
        locationManager.removeUpdates(this.tracker);
        locationManager.removeNmeaListener(nmeaListener);
    }
}
