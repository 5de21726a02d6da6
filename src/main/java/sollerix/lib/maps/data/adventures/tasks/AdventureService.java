package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.download.DataVersionChecker;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.utils.BitmapUtils;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.utils.NotificationHelper;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Service that runs the adventure downloads in the foreground and reports progress through a
 * single notification.
 */
public abstract class AdventureService extends Service implements TimeReceiver.TimeListener, AdventureDownloader.DownloadCallback {

    /**
     * Static so that isRunning can be checked without binding to the service.
     */
    private static boolean running;

    private int notificationId;
    private int notificationTextRes = 0;
    private NotificationCompat.Builder notification;

    private AdventureDownloader downloader;
    private boolean showMap, photosOnly;

    private final IBinder binder = new LocalBinder(this);

    /**
     * Creates the content intent for the notification.
     *
     * @return the content intent
     */
    private PendingIntent createContentIntent() {
        Intent noteIntent = new Intent(this, ActivityMap.class);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, 0, noteIntent, flags);
    }

    /**
     * Update or create the application notification.
     *
     * @param queued    Progress bar maximum
     * @param done      Progress bar position
     * @param messageId String resource of the notification text
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void updateNotification(int queued, int done, int messageId) {

        // A queued count of 0 drops foreground state and the builder, so a new notification with a
        // fresh timestamp is built below.
        if (queued == 0) {
            stopForeground(true);
            notification = null;
        }

        if (notification == null) {
            notification = NotificationHelper.createBuilder(this)
                    .setLargeIcon(BitmapUtils.loadAppIcon(this))
                    .setSmallIcon(R.drawable.ic_notify_download)
                    .setContentTitle(Shared.AppConfig.isHasRegions() ? Shared.AppConfig.getApplicationText() : super.getString(R.string.app_name))
                    .setContentText(super.getString(messageId))
                    .setContentIntent(createContentIntent())
                    .setWhen(new DateTime().getMillis())
                    .setAutoCancel(false);
        }

        // notificationTextRes starts at 0, so the first call always sets the text. Later calls
        // rebuild the text and style only when the message resource changes.
        if (this.notificationTextRes != messageId) {
            String message = super.getString(messageId);
            notification.setContentText(message);
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            this.notificationTextRes = messageId;
        }
        // Queued counts below 1 show an indeterminate bar and (re)enter the foreground. Larger
        // counts post a determinate bar under the same id, which replaces the shown
        // notification.
        if (queued < 1) {
            notification.setProgress(0, 0, true);
            startForeground(this.notificationId, this.notification.build());
        } else {
            notification.setProgress(queued, done, false);
            NotificationHelper.postNotification(this, this.notificationId, this.notification);
        }
    }

    /**
     * Whether the service is running.
     *
     * @return the running
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Clears the running flag, shuts down and drops the downloader, and leaves the foreground. Any
     * exception from stopForeground is ignored.
     */
    private void stopDownloads() {
        running = false;
        if (downloader != null) {
            downloader.shutdown();
            downloader = null;
        }
        try {
            stopForeground(true);
        } catch (Exception ex) {}
    }

    /**
     * The download timestamp is saved only for full runs, not photo-only runs. The default service
     * is toggled only when the provider is not Api and SKIP_MAP was not set.
     */
    @Override
    public void onFinished() {

        // Complete service
        super.stopSelf();

        // Save timestamp
        if (!photosOnly) {
            DataVersionChecker.saveData();
        }
        running = false;
        ActivityStart.refreshAppMenu();

        // Show map
        if (Shared.AppConfig.getProvider() != Shared.ProviderType.Api && showMap)
            AppBase.toggleService(AppBase.getInstance().createDefaultServiceIntent(), true);
    }

    @Override
    public void onPoisProgress(int queued, int done) {
        updateNotification(queued, done, R.string.service_download_adventure_pois);
    }

    @Override
    public void onFilesProgress(int queued, int done) {
        updateNotification(queued, done, R.string.service_download_adventure_files);
    }

    @Override
    public void onAdventuresProgress(int queued, int done) {
        // Skipped whenever the second argument is larger than the first.
        if (done > queued) return;
        updateNotification(queued, done, R.string.service_download_adventures);
    }

    @Override
    public void onPhotosProgress(int queued, int done) {
        updateNotification(queued, done, R.string.service_download_photos);
    }

    @Override
    public void stopIfIdle() {
        // Stops only when there is no downloader or it reports nothing pending.
        if (downloader == null || !downloader.hasPending()) {
            stopDownloads();
            super.stopSelf();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        stopDownloads();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LocaleSupport.initApplication(super.getApplication());

        // Get arguments
        if (intent != null) {
            // With a null intent, showMap and photosOnly keep their values from the previous
            // start.
            showMap = !intent.getBooleanExtra("SKIP_MAP", false);
            photosOnly = intent.getBooleanExtra("photos", false);
        }

        // Load existing data if any
        AdventureList adventures = null;
        if (!photosOnly) {
            adventures = new AdventureList();
            // An empty adventure list turns the run into a photo-only run, except for the Sites
            // app type.
            if (adventures.size() == 0 && Shared.AppConfig.getAppType() != Shared.AppType.Sites) {
                photosOnly = true;
            }
        }

        // Setup exception handling and notifications
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
        // All updates use this one id so they replace the same notification.
        this.notificationId = Shared.AppConfig.getApplicationTagId() + 4098;

        this.downloader = AdventureDownloader.getInstance();
        downloader.setCallback(this);
        // Counters are reset before start or cancel so totals from an earlier run do not carry
        // over.
        downloader.reset();

        // cancel skips the adventure info phase and begins at the photo phase.
        if (photosOnly)
            downloader.cancel();
        else
            downloader.start(adventures);

        // A queued count of 0 puts the service into the foreground with an indeterminate bar
        // before any progress arrives.
        updateNotification(0, 0, photosOnly ? R.string.service_download_photos : R.string.service_download_adventures);
        running = true;
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * Holds the service instance. onBind always returns this same binder.
     */
    public class LocalBinder extends Binder {

        private AdventureService service;

        public LocalBinder(AdventureService service) {
            this.service = service;
        }
    }

}
