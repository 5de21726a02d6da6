/*
 * Runs a background service that owns the GPS tracker, passes each fix to registered listeners
 * and, while recording, queues fixes and writes them to the temporary database in batches. A fix
 * arrives through onPointUpdated, goes through addTrackPoint (filter, bearing, queue, notify) and
 * reaches storage through commitPoints and savePoints. startGps must have created gpsTracker
 * before beginTracking sets trackingRequest, shows the foreground notification and calls
 * beginRecording; stopRecording undoes this. The flags recording, paused, gpsStarted and charging,
 * the activeClients list and the smart-GPS preference decide whether GPS runs at the profile,
 * normal or idle rate, or stops. A static instance lets refreshInstance and resumeInstance reach
 * the running service.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.BitmapUtils;
import sollerix.lib.utils.NotificationHelper;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class TrackingService extends Service implements TrackerListener, GpsTracker.FixListener {
    /**
     * Callbacks sent to every registered listener. Each call is wrapped, so a throwing listener is
     * logged (onGpsDisabled errors are dropped) and the remaining listeners still run.
     */
    public interface TrackingListener {
        void onTrackPoint(TrackPoint p);
        void onGpsStatus(GpsTracker.GpsFix fix);
        void onLocation(SatelliteList satellites);
        void onGpsDisabled();
    }

    // Public methods
    public void startAdventure(ActivityProfile profile, long id) {
        // The adventure is set first because beginRecording copies its id, type and difficulty
        // into the new track. If recording is already on, beginTracking returns early, but this
        // field is still replaced.
        adventure = new Adventure(id);
        startTracking(profile);
    }

    /**
     * Only the first call after creation, or after resetTrackingData, starts the 5 s notification
     * refresh. Later calls just swap the data the next refresh reads.
     */
    public void setTrackingData(TrackingData tData) {
        trackingData = tData;
        if (dataBound) return;
        dataBound = true;
        refreshNotification();
    }

    public void addTrackPoint(TrackPoint point) {
        if (point == null) return;
        // While recording, a fix must be accurate and pass pointFilter. When not recording, every
        // non-null fix goes on unfiltered.
        if (recording) {
            if (!point.isAccurate()) return;
            if (!pointFilter.shouldAccept(point)) return;
        }

        //Calculate bearing if possible
        if (lastPoint == null) {
            if (point.hasBearing()) bearing = point.getBearing();
        } else {
            // A repeat of the previous fix is dropped here, before lastPoint changes and before
            // any listener hears of it.
            if (lastPoint.isSameFix(point)) return;
            float newBearing = lastPoint.bearingTo(point);
            if (newBearing == 0) newBearing = point.getBearing(); //fall back to the fix's own bearing
            // A 0 from both sources never overwrites the held bearing, so the last non-zero
            // bearing is carried forward. The very first fix keeps its own bearing untouched.
            if (newBearing != 0) bearing = newBearing;
            point.setBearing(bearing);
        }
        lastPoint = point;

        // The fix is queued before listeners are told: at an adventure's end they stop and save
        // the track, which takes the queued points.
        if (recording && !paused) {
            if (pendingPoints == null) pendingPoints = new TrackPointList();
            pendingPoints.add(point);
        }

        // Listeners are told even when paused or not recording. Only the storage depends on
        // those flags.
        notifyPointListeners(point);

        // Paused or non-recording fixes are never committed here. flushPoints or stopRecording
        // drain the queue instead.
        if ((!recording) || paused) return;
        if (pendingPoints == null || pendingPoints.size() < 25) return; //points are saved in batches of 25
        commitPoints(false);
    }

    /**
     * After this, onBind returns null, so a later bind gets no LocalBinder.
     */
    public void clearBinder() {
        binder = null;
    }

    public TrackPoint getLastPoint() {
        return lastPoint;
    }

    public Track getTrack() {
        return currentTrack;
    }

    /**
     * Only stops GPS and never ends a recording. stopGps refuses while recording or while any
     * client is registered.
     */
    public void stopTracking(boolean force) {
        stopGps(force);
    }

    public void startTracking(ActivityProfile profile) {
        beginTracking(profile, null);
    }

    public void startTrackingWithTrack(ActivityProfile profile, Track track) {
        beginTracking(profile, track);
    }

    public void startAdventureWithTrack(ActivityProfile profile, long id, Track track) {
        adventure = new Adventure(id);
        startTrackingWithTrack(profile, track);
    }

    public void stopTrackingAll() {
        stopTracking(true);
    }

    /**
     * On a running tracker this only resets the normal preference rate, and only when not
     * recording. Otherwise a new tracker is created and started.
     */
    public void restartGps() {
        startGps();
    }

    /**
     * Does nothing before onStartCommand has set instance or after onDestroy has cleared it.
     */
    public static void refreshInstance() {
        if (instance == null) return;
        instance.updateTrackingState();
    }

    public static void resumeInstance() {
        if (instance == null) return;
        instance.resumePointCollection();
    }

    /**
     * Paused fixes still reach listeners and still update lastPoint and bearing, but they are not
     * queued or saved.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isRecording() {
        return recording;
    }

    public void addListener(TrackingListener l) {
        listeners.add(l);
    }

    public void removeListener(TrackingListener l) {
        listeners.remove(l);
    }

    /**
     * Queued points are dropped without being saved. A later recorded fix recreates the queue.
     */
    public void clearTrack() {
        currentTrack = null;
        pendingPoints = null;
    }

    public void flushPoints() {
        commitPoints(false);
    }

    /**
     * stopRecording saves queued points on this thread first. A null notificationViews makes the
     * running refresh loop skip updates, and a false dataBound lets the next setTrackingData bind
     * again.
     */
    public void resetTrackingData() {
        stopRecording();
        notificationViews = null;
        dataBound = false;
    }

    /**
     * Each class name is kept once. While any client is registered, stopGps leaves GPS running,
     * even when forced.
     */
    public synchronized void addClient(Class<?> cls) {
        for (String name : activeClients) {
            if (name.equals(cls.getName())) return;
        }
        activeClients.add(cls.getName());
    }

    /**
     * An unknown class is ignored. Because addClient never adds duplicates, at most one entry is
     * removed.
     */
    public synchronized void removeClient(Class<?> cls) {
        int index = -1;
        for (int i = 0; i < activeClients.size(); i++) {
            if (activeClients.get(i).equals(cls.getName())) { index = i; break; }
        }
        if (index < 0) return;
        activeClients.remove(index);
    }

    // Manage point collection
    private void resumePointCollection() {
        // Acts only after collection was suspended. The last known fix is sent through
        // addTrackPoint again, then the tracker restarts and, if a profile is set, switches to
        // that profile's intervals.
        if (!suspended) return;
        suspended = false;
        if (lastPoint != null) addTrackPoint(lastPoint);
        if (gpsTracker != null) {
            gpsTracker.startTracking(this);
            if (trackingRequest != null) gpsTracker.startWithInterval(trackingRequest.getTimeInterval(), trackingRequest.getDistanceInterval());
        }
    }

    /**
     * With useCallingThread, the save blocks the caller, which stopRecording needs before the
     * queue is replaced. Otherwise the current list is saved on a new thread and a fresh list
     * replaces it right away, so later fixes go to the new list. An empty or null queue saves
     * nothing and starts no thread.
     */
    public synchronized void commitPoints(boolean useCallingThread) {
        if (pendingPoints == null || pendingPoints.size() == 0) return;
        final TrackPointList pl = pendingPoints;
        if (useCallingThread) {
            pendingPoints = null;
            savePoints(pl);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                savePoints(pl);
            }
        }).start();
        pendingPoints = new TrackPointList();
    }

    /**
     * One database handle serves the whole batch and is closed after the last point is written.
     */
    private void savePoints(TrackPointList pl) {
        DatabaseWrapper db = Databases.getTempReadable();
        for (TrackPoint p : pl) {
            p.saveToDatabase(db, 0L);
        }
        db.close();
    }

    private void setRecording(boolean enable) {
        beginRecording(enable, null);
    }

    /**
     * Applied only while recording. It rejects network-provider fixes beyond a small count since
     * the last reset. It also rejects a fix less accurate than lastPoint that lies too far from it
     * for the time that passed.
     */
    private class PointFilter {
        private final TrackPointList points = new TrackPointList();
        private int networkSkips;

        public void reset() {
            points.clear();
            networkSkips = 0;
        }

        public boolean shouldAccept(TrackPoint point) {
            if (!recording) return true;
            // networkSkips is checked before it is incremented. Network fixes one to four pass,
            // and the fifth and later ones are rejected until reset.
            if (networkSkips > 3 && "network".equals(point.getProvider())) return false;
            if ("network".equals(point.getProvider())) networkSkips++;
            // The distance test runs only when the new fix has a larger accuracy radius than the
            // previous one. trackingRequest is set by beginTracking before recording becomes true.
            if (lastPoint != null && point.getAccuracy() > lastPoint.getAccuracy()) {
                int distanceInterval = trackingRequest.getDistanceInterval();
                if (distanceInterval > 0) {
                    long delta = (point.getTime() - lastPoint.getTime()) / 1000;
                    // delta is in whole seconds, and distanceInterval / delta is integer division.
                    // With a 10 m interval and fixes 3 s apart, the limit is 10/3 = 3 m, so a
                    // worse fix more than 3 m away is dropped. Fixes under 1 s apart skip the
                    // test.
                    if (delta > 0 && (double) point.distanceTo(lastPoint) > distanceInterval / delta) return false;
                }
            }
            return true;
        }
    }

    /**
     * Returned by onBind so a client in the same process can call the service directly.
     */
    public class LocalBinder extends Binder {
        public TrackingService getService() {
            return TrackingService.this;
        }
    }

    private void onBatteryStatus(int state) {
        // Only STATUS_CHARGING counts. Full, discharging, or the -1 the receiver uses when the
        // extra is missing all count as not charging.
        charging = (state == BatteryManager.BATTERY_STATUS_CHARGING);
        updateTrackingState();
    }

    /**
     * Registers only with smart GPS on. ACTION_BATTERY_CHANGED is sticky, so the current battery
     * state arrives soon after registering. A failed registration leaves the flag false so a later
     * call can retry.
     */
    private void registerBatteryReceiver() {
        if (!Preferences.getInstance().isSmartGps()) return;
        if (batteryReceiverRegistered) return;
        try {
            super.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            batteryReceiverRegistered = true;
        } catch (Exception e) { /* ignore */ }
    }

    private void startGps() {
        Preferences prefs = Preferences.getInstance();
        if (gpsStarted) {
            if (!recording) gpsTracker.startWithInterval(prefs.getGpsTimeInterval(), prefs.getGpsDistanceInterval()); //return GPS to "normal" state
            return;
        }
        LocationManager locMan = (LocationManager)super.getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider is only reported to listeners. The tracker is still created and
        // started.
        if (locMan != null && !locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            for (TrackingListener l : listeners) {
                try {l.onGpsDisabled();} catch (Exception e) { /* ignore */ }
            }
        }
        gpsTracker = new GpsTracker(this);
        gpsTracker.setFixListener(this);
        // Starts at the idle time interval. beginTracking later switches to the profile's
        // intervals.
        gpsTracker.startTrackingWithInterval(this, prefs.getGpsIdleTimeInterval(), prefs.getGpsDistanceInterval());
        // Seeds lastPoint so the first live fix can get a bearing from it.
        lastPoint = gpsTracker.getTrackPoint();
        gpsStarted = true;
    }

    /**
     * The handler is made with the service, on the main thread, and runs the refresh there.
     * refreshNotification calls this first, so the 5 s refresh keeps repeating even when there is
     * nothing to show.
     */
    private void scheduleNotificationUpdate() {
        notificationHandler.removeCallbacks(notificationRefresh);
        notificationHandler.postDelayed(notificationRefresh, 5000);
    }

    private final Runnable notificationRefresh = new Runnable() {
        @Override
        public void run() {
            refreshNotification();
        }
    };
    private final Handler notificationHandler = new Handler();

    /**
     * No-op while recording. gpsTracker must already exist, so startGps has to run first.
     * trackingRequest is set before beginRecording reads its color and width, and
     * startNotification runs first so notificationViews exists for the refresh loop.
     */
    private void beginTracking(ActivityProfile profile, Track track) {
        if (recording) return;
        if (track != null) currentTrack = track;
        paused = false;
        trackingRequest = profile;
        gpsTracker.startWithInterval(profile.getTimeInterval(), profile.getDistanceInterval());
        startNotification();
        beginRecording(true, track);
    }

    private void unregisterBatteryReceiver() {
        if (!batteryReceiverRegistered) return;
        try {
            super.unregisterReceiver(batteryReceiver);
        } catch (Exception e) { /* ignore */ }
        batteryReceiverRegistered = false;
    }

    private void stopGps(boolean forced) {
        // A registered client or an active recording keeps GPS on whatever the force flag says.
        if (activeClients.size() > 0) return;
        if (recording) return;
        if (!gpsStarted) return;
        if (!forced) {
            // Unforced and charging: GPS stays at its current rate.
            if (charging) return;
            if (!Preferences.getInstance().isSmartGps()) {
                //keep GPS running at a slow idle rate
                gpsTracker.startWithInterval(30, 15.0F);
                return;
            }
        }
        // Reached when forced, or when smart GPS is on and the device is not charging.
        gpsTracker.stopTracking();
        gpsStarted = false;
    }

    /**
     * The rate goes back to the normal preference values, and the queue is saved on this thread
     * before recording is cleared. beginRecording(false) replaces pendingPoints with an empty
     * list, so saving later would lose the points.
     */
    private void stopRecording() {
        if (!recording) return;
        Preferences prefs = Preferences.getInstance();
        gpsTracker.startWithInterval(prefs.getGpsTimeInterval(), prefs.getGpsDistanceInterval());
        commitPoints(true);
        setRecording(false);
        pointFilter.reset();
        super.stopForeground(true);
    }

    private void beginRecording(boolean enable, Track track) {
        if (enable) {
            if (pointFilter == null) pointFilter = new PointFilter();
            pointFilter.reset();
            if (track == null) { 
                currentTrack = new Track();
            } else {
                currentTrack = track;
                pendingPoints = track.getPoints();
                flushPoints();
            }
            // Activity and adventure types come from the preferences at first, with difficulty 1.
            // An adventure, if set, overrides both types and the difficulty.
            TrackingActivity.ActivityType activityType = Preferences.getInstance().getActivityType();
            currentTrack.setActivityType(activityType.getCode());
            currentTrack.setAdventureType(Adventure.ActivityType.fromTrackType(activityType).getCode());
            currentTrack.setTrackTypeDif(1);
            currentTrack.setColor(trackingRequest.getColor());
            currentTrack.setWidth(trackingRequest.getWidth());
            if (adventure != null) {
                currentTrack.setAdventure(adventure.getId());
                Adventure.ActivityType activityType2 = adventure.getType();
                currentTrack.setActivityType(TrackingActivity.ActivityType.fromAdventureType(activityType2).getCode());
                currentTrack.setAdventureType(activityType2.getCode());
                currentTrack.setTrackTypeDif(adventure.getDifficulty());
            }
        } else {
            // Stopping forgets the adventure, so the next recording is plain unless startAdventure
            // sets one again.
            adventure = null;
        }
        pendingPoints = new TrackPointList();
        recording = enable;
    }

    private void notifyPointListeners(TrackPoint point) {
        for (TrackingListener l : listeners) {
            try {l.onTrackPoint(point);} catch (Exception e) { AppBase.getInstance().getLogger().logException(e); }
        }
    }

    /**
     * With smart GPS, GPS is left as it is, and the charging state the battery receiver supplies
     * governs unforced stops. Without it, GPS is started if needed and the receiver is removed.
     */
    private void updateTrackingState() {
        if (Preferences.getInstance().isSmartGps()) {
            if (!batteryReceiverRegistered) registerBatteryReceiver();
        } else {
            if (!gpsStarted) startGps();
            if (batteryReceiverRegistered) unregisterBatteryReceiver();
        }
    }

    private PendingIntent createMapIntent() {
        Intent intent = new Intent(this, ActivityMap.class);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Splits seconds into hours, minutes and seconds. For example, 3725 gives sd = 5, dm = 62, md
     * = 2 and hd = 1, formatted as 1, 2, 5. The format string is loaded once and cached.
     */
    private String formatDuration(long duration) {
        if (durationFormat == null) durationFormat = super.getString(R.string.label_duration_time);
        int sd = (int)(duration % 60);
        long dm = (duration - sd) / 60;
        int md = (int)(dm % 60);
        int hd = (int)((dm - md) / 60);
        return String.format(durationFormat, hd, md, sd);
    }

    private void refreshNotification() {
        scheduleNotificationUpdate();
        if (trackingData == null) return;
        if (notificationViews == null) return;
        double distance = trackingData.getDistance2d();
        try {
            // Under 1000 m the distance uses formatAltitude, and from 1000 m on it uses the
            // long-distance format. For example, 850 m goes to the first and 1200 m to the second.
            notificationViews.setTextViewText(R.id.txtLength, (distance < 1000)? TrackingData.formatAltitude(distance) : TrackingData.formatLongDistanceWithUnit(distance, false));
            notificationViews.setTextViewText(R.id.txtTime, formatDuration(trackingData.getDuration()));
            notificationViews.setTextViewText(R.id.txtAlt, TrackingData.formatWholeDistance(trackingData.getCurrentAltitude()));
        } catch (Exception e) {
            /* ignore */
        }
        try {
            // Id 4097 matches startForeground, so each post replaces the foreground notification
            // instead of adding another.
            NotificationHelper.postNotification(this, 4097, notificationBuilder);
        } catch (Exception e) {
            /* ignore */
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void startNotification() {
        // Any earlier foreground notification is dropped first. The fields show zero values until
        // the first refresh fills them from trackingData.
        stopForeground(true);
        String text = super.getString(R.string.menu_tracking_notification);
        notificationViews = new RemoteViews(getPackageName(), R.layout.tracking_service_notification);
        notificationBuilder = NotificationHelper.createBuilder(this, NotificationCompat.VISIBILITY_PRIVATE, NotificationManager.IMPORTANCE_MAX, NotificationCompat.PRIORITY_MAX)
                .setLargeIcon(BitmapUtils.loadAppIcon(this))
                .setSmallIcon(R.drawable.ic_notify_tracking)
                .setContentTitle(Shared.AppConfig.isHasRegions()? Shared.AppConfig.getApplicationText() : super.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(notificationViews)
                .setCustomHeadsUpContentView(notificationViews)
                .setContentIntent(createMapIntent())
                .setAutoCancel(false);
        notificationViews.setTextViewText(R.id.txtLength, TrackingData.formatLongDistanceWithUnit(0, false));
        notificationViews.setTextViewText(R.id.txtTime, formatDuration(0));
        notificationViews.setTextViewText(R.id.txtAlt, TrackingData.formatWholeDistance(0));
        super.startForeground(4097, notificationBuilder.build());
    }

    // Callbacks
    @Override
    public void onPointUpdated(GpsEvent event, TrackPoint point) {
        // While suspended, fixes from the tracker are ignored entirely.
        if (suspended) return;
        addTrackPoint(point);
    }

    @Override
    public void onFixLost() { /* ignore */ }

    @Override
    public void onFixReceived(GpsTracker.GpsFix fix) {
        for (TrackingListener l : listeners) {
            try {l.onGpsStatus(fix);} catch (Exception e) { AppBase.getInstance().getLogger().logException(e); }
        }
    }

    @Override
    public void onSatellitesUpdated(SatelliteList satellites) {
        for (TrackingListener l : listeners) {
            try {l.onLocation(satellites);} catch (Exception e) { AppBase.getInstance().getLogger().logException(e); }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Null after clearBinder.
        return binder;
    }

    @Override
    public void onDestroy() {
        // A live recording is stopped first, so its queued points are saved on this thread. GPS
        // then stops with force. Removing the callback ends the 5 s refresh loop.
        if (recording) resetTrackingData();
        stopTracking(true);
        try {
            stopForeground(true);
        } catch (Exception e) { /* ignore */ }
        unregisterBatteryReceiver();
        notificationHandler.removeCallbacks(notificationRefresh);
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command installs a new point filter. START_STICKY asks the system to
        // recreate the service after it is killed.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
        pointFilter = new PointFilter();
        return START_STICKY;
    }

    @Override
    public void onSourceStatus(GpsEvent event, String source, int status, Bundle extras) { /* ignore */ }

    @Override
    public void onSourceEnabled(GpsEvent event, String source) { /* ignore */ }

    @Override
    public void onSourceDisabled(GpsEvent event, String source) { /* ignore */ }

    // Variables
    private GpsTracker gpsTracker;
    private Track currentTrack;
    private boolean recording;
    private PointFilter pointFilter;
    /**
     * Fixes waiting to be saved. It is null until a fix is queued, and again after clearTrack or a
     * calling-thread commit.
     */
    private TrackPointList pendingPoints;
    /**
     * Last non-zero bearing, applied to each new fix after the first.
     */
    private float bearing = 0;
    private TrackPoint lastPoint;
    /**
     * Profile of the current or most recent recording. It supplies intervals to the filter and to
     * resumePointCollection.
     */
    private ActivityProfile trackingRequest;
    private String durationFormat;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationViews;
    private boolean charging;
    private TrackingData trackingData;
    /**
     * True once setTrackingData has started the refresh loop.
     */
    private boolean dataBound;
    private Adventure adventure;
    private final ArrayList<String> activeClients = new ArrayList<>();
    private boolean gpsStarted;
    private boolean paused;
    /**
     * While true, onPointUpdated drops fixes, and resumePointCollection restarts collection.
     */
    private boolean suspended = false;
    private boolean batteryReceiverRegistered;
    private LocalBinder binder = new LocalBinder();
    private final ArrayList<TrackingListener> listeners = new ArrayList<>();
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            onBatteryStatus(status);
        }
    };
    /**
     * Set by onStartCommand and cleared by onDestroy. The static helpers check it for null.
     */
    private static TrackingService instance;
}
