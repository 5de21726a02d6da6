/*
 * Runs a foreground trip-computer service that binds to TrackingService, listens to its fixes and
 * folds them into one TrackingData, saving a Trip every 25 accepted points. onStartCommand shows
 * the notification, binds, and registers receivers for two action strings specific to this app.
 * onServiceConnected then adds this service as listener and client and restarts GPS. The
 * notification's reset button saves and zeroes the running trip. Its stop button unbinds, saves,
 * opens the trip computer and stops the service. tripCallback, if set, sees each accepted point
 * and each reset.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.statusbar.StatusBarHelper;
import sollerix.lib.utils.NotificationHelper;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class TripService extends Service implements TrackingService2, TrackingService.TrackingListener, ServiceConnection {
    // Public methods
    @Override
    public boolean isRecording() {
        // Always false for this service.
        return false;
    }

    @Override
    public void start() {
        // Does nothing until onServiceConnected has set trackingService. Exceptions from the
        // tracking service are swallowed.
        if (trackingService == null) return;
        try {
            trackingService.addClient(TripService.class);
            trackingService.restartGps();
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    public void stop() {
        if (trackingService == null) return;
        try {
            trackingService.removeClient(TripService.class);
            trackingService.stopTracking(false);
        } catch (Exception e) { /* ignore */ }
    }

    public class TripBinder extends Binder {
    }

    @Override
    public void setCallback(TrackingCallback callback) {
        tripCallback = callback;
    }

    @Override
    public TrackingData getTrack() {
        return tripData;
    }

    @Override
    public TrackPoint getLastPoint() {
        // Read from tripData, not from the tracking service.
        return tripData.getTrackPoint();
    }

    public static TripService getInstance() {
        // Null before onStartCommand and after onDestroy.
        if (instance == null) return null;
        return instance;
    }

    // Private methods
    private void handleStop() {
        if (trackingService != null) trackingService.removeListener(this);
        // unbindService does not trigger onServiceDisconnected, so trackingService is still set
        // when stop() runs below and can remove the client. Unregistering a receiver that is not
        // registered throws, which is ignored.
        super.unbindService(this);
        try {
            super.unregisterReceiver(stopReceiver);
        } catch (Exception e) { /* ignore */ }
        try {
            super.unregisterReceiver(resetReceiver);
        } catch (Exception e) { /* ignore */ }
        stop();
        saveDistance();
        Intent intent = new Intent(this, ActivityTripComputer.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("no_anim", true);
        super.startActivity(intent);
        super.stopForeground(true);
        super.stopSelf();
        try {
            StatusBarHelper.setStatusBarExpanded(this, false);
        } catch (Exception e) { /* ignore */ }
    }

    private void handleReset() {
        // The finished trip is saved under the value held in distance before that value is zeroed.
        saveDistance();
        // The next trip gets its own row.
        distance = 0;
        pointCount = 0;
        tripData.refreshSettingsState();
        if (tripCallback != null) tripCallback.onFinish();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void startTripNotification() {
        stopForeground(true);
        // The builder and its views are built once and reused by later calls.
        if (notificationBuilder == null) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_trip_service_colapsed);

            views.setOnClickPendingIntent(R.id.imgReset, createResetIntent());
            views.setOnClickPendingIntent(R.id.imgStop, createStopIntent());

            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification_trip_service_expanded);
            // Both the collapsed and the expanded layout get the reset and stop buttons.
            expandedView.setOnClickPendingIntent(R.id.imgReset, createResetIntent());
            expandedView.setOnClickPendingIntent(R.id.imgStop, createStopIntent());

            notificationBuilder = NotificationHelper.createBuilder(this, NotificationCompat.VISIBILITY_PRIVATE, NotificationManager.IMPORTANCE_MAX, NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(R.drawable.ic_notify_tripping)
                    .setContentTitle(Shared.AppConfig.isHasRegions()? Shared.AppConfig.getApplicationText() : super.getString(R.string.app_name))
                    .setContentIntent(createComputerIntent())
                    .setCustomContentView(views)
                    .setCustomBigContentView(expandedView)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setAutoCancel(false);
        }
        // Id 4101 differs from TrackingService's 4097, so both notifications can show together.
        super.startForeground(4101, notificationBuilder.build());
    }

    private PendingIntent createComputerIntent() {
        Intent intent = new Intent(this, ActivityTripComputer.class);
        intent.putExtra("no_anim", true);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createResetIntent() {
        // Reset and stop share request code 0 but differ in action, so the system keeps them as
        // two separate PendingIntents.
        return PendingIntent.getBroadcast(this, 0, new Intent(resetAction), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent createStopIntent() {
        return PendingIntent.getBroadcast(this, 0, new Intent(stopAction), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private synchronized void saveDistance() {
        // distance holds what saveWithId last returned and is passed back in, so repeated saves
        // within one trip go through the same value. Synchronized so two saves never run at once.
        distance = new Trip(tripData).saveWithId(distance);
    }

    // Callbacks
    @Override
    public void onGpsStatus(GpsTracker.GpsFix fix) { /* ignore */ }

    @Override
    public void onLocation(SatelliteList satellites) { /* ignore */ }

    @Override
    public void onGpsDisabled() { /* ignore */ }

    @Override
    public synchronized void onTrackPoint(TrackPoint p) {
        // Points that tripData rejects are neither passed on nor counted.
        if (!tripData.addPoint(p)) return;
        if (tripCallback != null) tripCallback.onPoint(p, tripData);
        pointCount++;
        // Every 25th accepted point saves the trip and restarts the count, for example after
        // points 25, 50 and 75.
        if (pointCount < 25) return;
        saveDistance();
        pointCount = 0;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be TrackingService's LocalBinder, otherwise the cast throws.
        trackingService = ((TrackingService.LocalBinder)service).getService();
        trackingService.addListener(this);
        start();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (trackingService == null) return;
        trackingService.removeListener(this);
        // TrackingService then returns null from onBind.
        trackingService.clearBinder();
        trackingService = null;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onDestroy() {
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
        // Adding the app's tag id makes the action strings differ between apps built from this
        // code.
        int tag = Shared.AppConfig.getApplicationTagId() + 4099;
        resetAction = "resetTrip" + tag;
        stopAction = "stopTrip" + tag;
        startTripNotification();
        // BIND_AUTO_CREATE creates TrackingService if it is not running. The listener is added
        // only once onServiceConnected fires.
        super.bindService(AppBase.getInstance().createTrackingIntent(), this, BIND_AUTO_CREATE);
        // A resetAction broadcast reaches stopReceiver, which runs handleReset. A stopAction
        // broadcast reaches resetReceiver, which runs handleStop.
        // From API 33 a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.registerReceiver(stopReceiver, new IntentFilter(resetAction), Context.RECEIVER_NOT_EXPORTED);
            super.registerReceiver(resetReceiver, new IntentFilter(stopAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            super.registerReceiver(stopReceiver, new IntentFilter(resetAction));
            super.registerReceiver(resetReceiver, new IntentFilter(stopAction));
        }
        return START_STICKY;
    }

    // Variables
    private NotificationCompat.Builder notificationBuilder;
    private TrackingCallback tripCallback;
    private TrackingService trackingService = null;
    private TripBinder binder = new TripBinder();
    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleStop();
        }
    };
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleReset();
        }
    };
    private TrackingData tripData = new TrackingData();
    /**
     * Value returned by the last saveWithId, zeroed on reset.
     */
    private long distance;
    private String resetAction, stopAction;
    private static TripService instance;
    /**
     * Accepted points since the last save, from 0 to 24.
     */
    private int pointCount;
}
