package sollerix.lib.gps;

import android.location.LocationManager;

public class ProviderTimeout
{
    private long lastGpsTime = 0;
    private long timeoutMs = 20000;
    
    public void extendTimeout(long additionalMs)
    {
        this.timeoutMs = 20000 + additionalMs;
    }
    
    /**
     * Returns true when a location should be dropped: a non-GPS fix within 20 s plus the extension
     * after the last GPS fix. Example: a 5 s interval drops network fixes for 25 s.
     */
    public boolean shouldDropLocation(String provider, long now)
    {
        if (LocationManager.GPS_PROVIDER.equals(provider))
        {
            // gps provider observed
            lastGpsTime = now;
        }
        // decide if a location from the lesser provider should be dropped
        else if (now < (lastGpsTime + timeoutMs))
        {
            // gps was seen within the timeout, drop it
            return true;
        }
        return false;
    }
}
