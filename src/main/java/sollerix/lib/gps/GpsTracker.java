/*
 * Runs location tracking on Android: startTracking registers for GPS fixes, for network fixes when
 * the coarse preference is set, for satellite status through a GnssStatus or GpsStatus relay, and
 * for raw NMEA through an NmeaSession; stopTracking removes them. Each location passes a provider
 * timeout filter, may get a geoid-corrected altitude and a speed, is published as a TrackPoint
 * and, unless it repeats the previous point, sent to the TrackerListener. NMEA sentences feed
 * shared state: GGA sets the geoid separation, RMC the speed and fix loss, GSA the DOP values that
 * become a GpsFix for the FixListener.
 */
package sollerix.lib.gps;

import sollerix.lib.AppBase;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.text.NumberFormat;
import java.util.Locale;

public class GpsTracker implements GpsEvent, LocationListener, NmeaReceiver
{
    /**
     * Snapshot of fix quality. The defaults of 140 for PDOP and 99 for HDOP and VDOP mean no
     * value, as does -1 for an empty GSA field, and isValid() needs all three between them. Time
     * -1, speed -1 and altitude Double.MIN_VALUE also mark unset values.
     */
    public static class GpsFix
    {
        private long time = -1;
        public double pdop = 140;
        public double vdop = 99;
        public double hdop = 99;
        
        public double speed = -1;
        public double altitude = Double.MIN_VALUE;
        
        public int fixType = 0;
        
        private GpsFix()
        {
        }
        
        private GpsFix(long time, double pdop, double vdop, double hdop, double speed, double altitude, int fixType)
        {
            this.time = time;
            this.pdop = pdop;
            this.vdop = vdop;
            this.hdop = hdop;
            this.speed = speed;
            this.altitude = altitude;
            this.fixType = fixType;
        }
        
        public double getAltitude()
        {
        	return altitude;
        }
        
        /**
         * Caps at the no-value default, so a larger parsed value reads as 99; the -1 of an empty
         * field passes through, as it does in getVdop and getPdop.
         */
        public double getHdop()
        {
            return Math.min(hdop, 99);
        }

        public double getPdop()
        {
            return Math.min(pdop, 140);
        }

        public double getSpeed()
        {
        	return speed;
        }
        public long getTime()
        {
            return time;
        }

        public double getVdop()
        {
            return Math.min(vdop, 99);
        }
        
        public boolean hasPdop()
        {
            return pdop >= 0 && pdop < 140;
        }
        
        /**
         * One empty or out-of-range field makes the fix invalid, e.g. PDOP 1.8, HDOP 1.0 and VDOP
         * -1 fail.
         */
        public boolean isValid()
        {
            return hasPdop() && hdop >= 0 && hdop < 99 && vdop >= 0 && vdop < 99;
        }
        
        public void setAltitude(double altitude)
        {
            this.altitude = altitude;
        }
        
        public void setHdop(double hdop)
        {
            this.hdop = hdop;
        }
        
        public void setPdop(double pdop)
        {
            this.pdop = pdop;
        }
        
        public void setSpeed(double speed)
        {
            this.speed = speed;
        }
        
        public void setTime(long time)
        {
            this.time = time;
        }
        
        public void setVdop(double vdop)
        {
            this.vdop = vdop;
        }
    }
    
    /**
     * Receives a GpsFix after each GSA sentence with all fields present, and onFixLost when an RMC
     * status is not A.
     */
    public interface FixListener
    {
        public void onFixReceived(GpsFix fix);
        public void onFixLost();
    }
    
    /**
     * Used below API 24: on every status event it queries the manager's current GpsStatus and
     * forwards its satellites; a query that throws or returns null is dropped.
     */
    private static class GpsStatusRelay implements GpsStatus.Listener
    {
        private GpsTracker tracker;
        private LocationManager manager;
        GpsStatusRelay(GpsTracker tracker, LocationManager manager)
        {
            this.tracker = tracker;
            this.manager = manager;
        }

        @Override
        public void onGpsStatusChanged(int event)
        {
            GpsStatus status = null;
            try
            {
                status = manager.getGpsStatus(null);
            }
            catch (Exception e)
            {
                return;
            }
            
            if (status == null)
            {
                return;
            }
            SatelliteList listSatellites = new SatelliteList(status.getSatellites().iterator());
            tracker.notifySatellites(listSatellites);
        }
    }
    
    /**
     * Forwards GNSS satellite status (API 24+, where apps targeting API 31+ may no longer use
     * GpsStatus) to the tracker's listener.
     */
    private static class GnssStatusRelay extends GnssStatus.Callback
    {
        private GpsTracker tracker;
        GnssStatusRelay(GpsTracker tracker)
        {
            this.tracker = tracker;
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status)
        {
            tracker.notifySatellites(new SatelliteList(status));
        }
    }

    private GnssStatusRelay gnssRelay;
    private GpsStatusRelay gpsRelay;
    /**
     * Interval and minimum distance for the next startTracking call; startTrackingWithInterval
     * sets them, while startTracking alone keeps the previous ones.
     */
    private long intervalMs = 0;
    private float minDistance = 0;
    /**
     * Drops non-GPS locations while GPS fixes keep arriving; startTracking sets its window to 20 s
     * plus the interval.
     */
    private final ProviderTimeout timeout = new ProviderTimeout();
    private Context context;
    
    /**
     * GGA geoid separation; Double.MIN_VALUE means none and turns the altitude correction off.
     */
    private double geoidOffset = Double.MIN_VALUE;
    /**
     * Latest accepted RMC speed in m/s, or -1 when unknown or rejected; copied into locations that
     * have no speed.
     */
    private double lastSpeed = -1;
    /**
     * Timestamp of the last parsed RMC speed, -1 before the first; the acceleration check needs
     * it.
     */
    private long lastNmeaTime = -1;
    private int fixType = 0;
    
    /**
     * US locale so a dot is read as the decimal separator whatever the device locale.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private Location lastLocation;
    private NmeaSession nmeaSession;

    /**
     * Static, so shared by all trackers: currentFix() returns it, a lost RMC fix replaces it with
     * a blank one, and GSA sets it only while a FixListener is set.
     */
    private static GpsFix lastFix = null;
    
    /**
     * Stay at the no-value defaults until the first complete GSA sentence, then hold its parsed
     * values, with -1 for empty fields.
     */
    private static double lastPdop = 140;
    private static double lastVdop = 99;
    private static double lastHdop = 99;

    private boolean running;

    private FixListener fixListener;
    private final LocationManager gpsManager;
    private final LocationManager networkManager;
    private TrackerListener listener;
    /**
     * Any sample faster than 0.138 m/s sets inMotion; 20 slower or speedless samples in a row
     * clear it.
     */
    private boolean inMotion = false;
    private int lowSpeedCount = 0;
    
    public GpsTracker(Context context)
    {
        this.context = context;
        // Both fields get the same LOCATION_SERVICE; GPS and network requests are made on them
        // separately, and both are removed in stopTracking.
        this.gpsManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.networkManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static GpsFix createFix()
    {
        return new GpsFix();
    }
    
	/**
	 * Never null: when nothing is stored yet, a new blank fix with the no-value defaults is
	 * returned.
	 */
	public static GpsFix currentFix()
    {
        return lastFix != null ? lastFix : GpsTracker.createFix();
    }

    private boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        if (currentBestLocation == null)
        {
            return true;
        }
    
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Beyond 30 s either way the age alone decides; inside that window accuracy and provider
        // decide.
        boolean isSignificantlyNewer = timeDelta > 30000;
        boolean isSignificantlyOlder = timeDelta < -30000;
        boolean isNewer = timeDelta > 0;
    
        if (isSignificantlyNewer)
        {
            // New fix is significantly newer, it's better
            return true;
        }
        else if (isSignificantlyOlder)
        {
            // The new fix is significantly older, it must be worse
            return false;
        }
        
        // The cast truncates toward zero, so a fix less than 1 m worse counts as equally accurate,
        // e.g. 5.9 against 5.0 gives 0.
        int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
    
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = sameProvider(location.getProvider(),
                                                      currentBestLocation.getProvider());
    
        // Rule order: a more accurate fix wins even if up to 30 s older; a newer one wins if not
        // less accurate, or if it is at most 200 m less accurate and from the same provider.
        // Example: 10 s newer, 50 m worse and same provider is accepted; 250 m worse is not.
        if (isMoreAccurate)
        {
            return true;
        }
        else if (isNewer && !isLessAccurate)
        {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            return true;
        }
        
        return false;
    }

    private boolean sameProvider(String provider1, String provider2)
    {
        if (provider1 == null)
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    
    private void notifySatellites(SatelliteList listSatellites)
    {
        if (listener == null) 
        { 
            return; 
        }
        listener.onSatellitesUpdated(listSatellites);
    }
    
    /**
     * Passes the current listener field as the argument, so the listener survives the stopTracking
     * call in startTracking that clears the field.
     */
    public boolean startWithInterval(int intervalSecs, float minDistance)
    {
        return startTrackingWithInterval(listener, intervalSecs, minDistance);
    }

    public Context getContext()
    {
        return context;
    }
    
    public Location getLastLocation()
    {
        return lastLocation;
    }
    
    public TrackPoint getTrackPoint()
    {
        if (lastLocation == null)
        {
            return null;
        }
        return new TrackPoint(lastLocation);
    }
    
    public boolean isRunning()
    {
        return running;
    }

    public void setFixListener(FixListener listener)
    {
        this.fixListener = listener;
    }
    
    public boolean startTracking(TrackerListener listener)
    {
        // Removes earlier registrations first, so calling start again replaces the registrations
        // instead of adding a second set.
        stopTracking();
        this.listener = listener;
        
        // The window grows with the interval, e.g. a 5 s interval keeps network fixes suppressed
        // for 25 s after each GPS fix.
        timeout.extendTimeout(intervalMs);
        gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs, minDistance, this);
    
        // Register for GPS status updates
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            gnssRelay = new GnssStatusRelay(this);
            gpsManager.registerGnssStatusCallback(gnssRelay);
        }
        else
        {
            gpsRelay = new GpsStatusRelay(this, gpsManager);
            gpsManager.addGpsStatusListener(gpsRelay);
        }
    
        // Picks the session for the API level; it also requests GPS updates for this tracker and
        // routes NMEA sentences to onNmeaReceived.
        nmeaSession = NmeaSession.create(this, this);
    
        // Add network listener if enabled
        if (Preferences.getInstance().isGpsUseCoarse())
        {
            networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs, minDistance, this);
            if (lastLocation == null)
            {
                // Seeds the comparison base with the network provider's cached fix when nothing is
                // known yet; this may still be null.
                lastLocation = gpsManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        running = true;
        return true;
    }

    public boolean startTrackingWithInterval(TrackerListener listener, int intervalSecs, float minDistance)
    {
        // Multiplied in int before widening, so more than 2,147,483 seconds wraps to a negative
        // value.
        intervalMs = intervalSecs * 1000;
        this.minDistance = minDistance;
        return startTracking(listener);
    }

    public void stopTracking()
    {
        // Every step is null-checked, so this also runs before any start; because it clears the
        // TrackerListener, the next start needs one passed in.
        if (nmeaSession != null)
        {
            nmeaSession.stop();
            nmeaSession = null;
        }
        if (gpsManager != null)
        {
            gpsManager.removeUpdates(this);
            if (gnssRelay != null)
            {
                gpsManager.unregisterGnssStatusCallback(gnssRelay);
                gnssRelay = null;
            }
            if (gpsRelay != null)
            {
                gpsManager.removeGpsStatusListener(gpsRelay);
                gpsRelay = null;
            }
        }
        if (networkManager != null)
        {
            networkManager.removeUpdates(this);
        }
        if (listener != null)
        {
            listener = null;
        }
        running = false;
    }
    
    @Override
    public void onLocationChanged(Location location)
    {
        if (location == null)
        { 
            return; 
        }
        // A GPS location refreshes the timeout; a location from any other provider is dropped
        // while the last GPS one is within the window.
        if (timeout.shouldDropLocation(location.getProvider(), System.currentTimeMillis()))
        { 
            return; 
        }
        
        // Check if we have geoid separation and subtract it
        if (location != lastLocation && Preferences.getInstance().isGpsGeoidFix() && geoidOffset != Double.MIN_VALUE)
        {
            // A positive or negative offset is subtracted. The MIN_VALUE sentinel, set when GGA
            // has no separation, leaves altitude unchanged. The last location, dispatched again on
            // a speed change, has it subtracted already.
            location.setAltitude(location.getAltitude() - geoidOffset);
        }
        
        // Check if speed is available
        if (!location.hasSpeed())
        {
            // Without a provider speed, the last NMEA speed is copied in. When that speed is 0
            // or unknown (-1), a value is derived from the distance to the previous location instead.
            if (lastSpeed <= 0)
            {
                if (lastLocation != null)
                {
                    // Calculate speed
                    long deltaTimeMs = location.getTime() - lastLocation.getTime();
                    // Example: 50 m in 10 s gives 5 m/s. Equal timestamps divide by zero, giving
                    // Infinity, or NaN when the points coincide.
                    double speed = lastLocation.distanceTo(location) / (deltaTimeMs / 1000.0);
                    location.setSpeed((float)speed);
                }
            }
            else
            {
                location.setSpeed((float)lastSpeed);
            }
        }
        
        // Published app-wide before the duplicate check, so AppBase also receives repeated
        // positions.
        TrackPoint pt = new TrackPoint(location);
        AppBase.setLastTrackPoint(pt);
        
        if (lastLocation != null)
        {
            // Check for duplicate data
            if (pt.matchesLocation(lastLocation)) 
            { 
                // A duplicate returns before the motion counter and the listener, so neither sees
                // it.
                return;
            }
            
            // Check if new point, despite worse accuracy, is better
            if (isBetterLocation(location, lastLocation))
            {
                // A location judged worse is still sent to the listener below; it only does not
                // become the comparison base.
                lastLocation = location;
            }
        }
        else
        {
            lastLocation = location;
        }
        
        boolean moving = (location.hasSpeed() && location.getSpeed() > 0.138f);
        if (moving)
        {
            inMotion = true;
            lowSpeedCount = 0;
        }
        else
        {
            if (++lowSpeedCount >= 20)
            {
                lowSpeedCount = 0;
                inMotion = false;
            }
        }
        
        if (listener != null)
        {
            listener.onPointUpdated(this, pt);
        }
    }

    @Override
    public void onNmeaReceived(long timestamp, String nmea)
    {
        // Unrecognised sentence types are ignored; GGA, RMC and GSA each update different shared
        // fields.
        NmeaData data = new NmeaData(nmea);
        if (data.getType() == NmeaData.NmeaType.Unknown)
        {
            return;
        }
        
        String[] parts = data.getFields();
        if (data.getType() == NmeaData.NmeaType.GGA)
        {
            // Block with essential data
            if (parts.length >= 11)
            {
                // Field 10 is the geoid separation; an empty or unparsable value resets it to the
                // sentinel, and a GGA with fewer than 11 fields leaves the old value.
                if (parts[10].length() > 0)
                {
                    try
                    {
                        geoidOffset = Double.parseDouble(parts[10]);
                    }
                    catch (Exception e)
                    {
                        geoidOffset = Double.MIN_VALUE;
                    }
                }
                else
                {
                    geoidOffset = Double.MIN_VALUE;
                }
            }
        }
        else if (data.getType() == NmeaData.NmeaType.RMC)
        {
            if (parts.length > 1)
            {
                // Any status other than A resets the shared fix to a blank one and reports the
                // loss, yet the speed below is still parsed.
                if (parts[1].compareTo("A") != 0)
                {
                    // Fix lost
                    lastFix = GpsTracker.createFix();
                    
                    if (fixListener != null)
                    {
                        fixListener.onFixLost();
                    }
                }

                if (parts.length > 6)
                {
                    // Calculate speed from this NMEA block
                    if (parts[6].length() > 0)
                    {
                        try
                        {
                            // Knots to meters per second
                            Number value = numberFormat.parse(parts[6]);
                            if (value == null)
                            {
                                return;
                            }
                            
                            double speed = value.doubleValue();
                            // Example: 10 knots is 18.52 km/h, which divided by 3.6 is about 5.14
                            // m/s.
                            speed = (speed * 1.852) / 3.6;
                            
                            if (lastNmeaTime > -1)
                            {
                                double dt = (timestamp - lastNmeaTime) / 1000.0;
                                // Clamped to 1 ms so equal or reversed timestamps cannot divide by
                                // zero; a speed change above 0.03 m/s then exceeds the 30 m/s²
                                // limit.
                                if (dt < 0.001)
                                {
                                    dt = 0.001;
                                }
                                
                                // Calc acceleration
                                double acc = Math.abs( (speed-lastSpeed)/dt );
                                
                                // Accept only plausible acceleration values
                                if (acc < 30)
                                {
                                    // Check and reset last speed
                                    boolean changed = (lastSpeed != speed);
                                    // Accepted below 30 m/s², e.g. going from 5 to 10 m/s in 1 s
                                    // is 5 m/s².
                                    lastSpeed = speed;
                                    
                                    if (changed)
                                    {
                                        // Get last fix and call onLocationChanged() event
                                        Location lastLocation = getLastLocation();
                                        if (lastLocation != null)
                                        {
                                            // Feeds the stored location back through
                                            // onLocationChanged; because it is the same object as
                                            // lastLocation, it skips the geoid subtraction there.
                                            onLocationChanged(lastLocation);
                                        }
                                    }
                                }
                                else
                                {
                                    // A rejected jump leaves -1 as the base, e.g. 5 m/s one second
                                    // later gives 6 m/s² and is accepted.
                                    lastSpeed = -1;
                                }
                            }
                            else
                            {
                                lastSpeed = speed;
                            }
                            // Only a parsed speed updates the timestamp and returns; a missing or
                            // empty field, or a parse error, falls through to mark the speed
                            // unknown.
                            lastNmeaTime = timestamp;
                            return;
                                
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                lastSpeed = -1;
            }
        }
        else if (data.getType() == NmeaData.NmeaType.GSA)
        {
            // Make sure all GSA fields are present
            if (parts == null || parts.length < 17)
            {
                // A GSA sentence with fewer than 17 fields changes nothing, not even the fix type.
                return;
            }
            
            // The fix type (1 none, 2 for 2D, 3 for 3D) comes from field 1 when present; otherwise
            // the previous one is kept.
            if (parts[1].length() > 0)
            {
                fixType = Integer.parseInt(parts[1]);
            }
            // PDOP, HDOP and VDOP follow the mode, the fix type and the 12 satellite fields; newer
            // receivers add a system id after them.
            lastPdop = NmeaData.parseDoubleOrNegative(parts[14]);		// PDOP
            lastHdop = NmeaData.parseDoubleOrNegative(parts[15]);		// HDOP
            lastVdop = NmeaData.parseDoubleOrNegative(parts[16]);		// VDOP
            
            // Notify listener
            if (fixListener != null)
            {
                // Built only while a FixListener is set; its altitude slot receives the geoid
                // separation and its time the last RMC speed timestamp.
                lastFix = new GpsFix(lastNmeaTime, lastPdop, lastVdop, lastHdop, lastSpeed, geoidOffset, fixType);
                fixListener.onFixReceived(lastFix);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // Provider events reach the TrackerListener only while one is set; startTracking installs
        // it and stopTracking clears it.
        if (listener == null)
        {
            return;
        }
        
        listener.onSourceDisabled(this, provider);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (listener == null)
        {
            return;
        }
        
        listener.onSourceEnabled(this, provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (listener == null)
        {
            return;
        }
        
        listener.onSourceStatus(this, provider, status, extras);
    }
}
