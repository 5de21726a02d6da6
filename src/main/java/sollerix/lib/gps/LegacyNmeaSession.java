/*
 * NMEA session for API levels below 24: the constructor registers the tracker for GPS updates with
 * zero interval and distance, then calls LocationManager's addNmeaListener through reflection to
 * attach a listener that passes each sentence and its timestamp to the receiver. stop() removes
 * both the same way.
 */
package sollerix.lib.gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class LegacyNmeaSession extends NmeaSession
{
    private NmeaReceiver sink;
    private LocationManager locationManager;

    /**
     * Held in a final field so stop() removes the same instance that was added.
     */
    private final GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener()
    {
        @Override
        public void onNmeaReceived(long timestamp, String message)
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
    LegacyNmeaSession(GpsTracker tracker, NmeaReceiver sink)
    {
        this.tracker = tracker;
        this.sink = sink;
        locationManager = (LocationManager) tracker.getContext().getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, tracker);

        // Older versions before API level 24
        try
        {
            // Looked up by name at run time; if the method is missing or throws, the exception is
            // ignored and no sentences arrive.
            Method addNmeaListener = LocationManager.class.getMethod("addNmeaListener", GpsStatus.NmeaListener.class);
            addNmeaListener.invoke(locationManager, nmeaListener);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void stop()
    {
        if (locationManager == null)
        {
            return;
        }

        // Older versions before API level 24
        locationManager.removeUpdates(this.tracker);
        try
        {
            // Failures here are ignored too, after the location updates have already been removed.
            Method removeNmeaListener = LocationManager.class.getMethod("removeNmeaListener", GpsStatus.NmeaListener.class);
            removeNmeaListener.invoke(locationManager, nmeaListener);
        }
        catch (Exception e)
        {
        }
    }
}
