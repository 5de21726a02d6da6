/*
 * Chooses the NMEA source by API level: the reflective legacy session below 24, otherwise the
 * modern one.
 */
package sollerix.lib.gps;

import android.os.Build;

public abstract class NmeaSession
{
    public static NmeaSession create(GpsTracker tracker, NmeaReceiver sink)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return new LegacyNmeaSession(tracker, sink);
        }
        return new ModernNmeaSession(tracker, sink);
    }
    
    public abstract void stop();
}
