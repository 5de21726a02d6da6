/*
 * Downloads the raster map tiles that cover an adventure's or a route's buffered bounds, as a
 * foreground service with a progress notification. onStartCommand checks the intent, map source
 * and network, registers the stop receiver, sets running and calls loadLevels. loadLevels builds
 * TileLevels on a background thread and hands them to the main thread through onLevelsReady.
 * onLevelsReady starts a once-per-second progress loop and two worker chains; each worker fetches
 * one tile, writes it to the disk cache and starts a fresh thread for the next. The static running
 * flag is read by every worker and progress tick and is cleared in stopDownloads, which
 * finishService and onDestroy both call.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.BitmapUtils;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.utils.NotificationHelper;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.text.NumberFormat;

public class AdventureTileDownloadService extends Service {

    /**
     * Set true only in onStartCommand just before loadLevels and cleared in stopDownloads;
     * workers, scheduleDownload, updateProgress and onLevelsReady all check it before doing more
     * work.
     */
    private static boolean running = false;

    /**
     * Receives the broadcast sent by the notification's stop action, records the stop in
     * preferences, then tears the service down through finishService.
     */
    protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Preferences.getInstance().setDownloadStopped(true);
            finishService();
        }
    };

    private enum Source {
        Adventure,
        Route
    }

    /**
     * Misses (no levels, no network, or no next tile) from all workers add to the same attempts
     * counter, which is never reset, so the second miss of any kind ends the service.
     */
    private final int maxAttempts = 2;
    private int attempts = 0;
    private int notificationId;
    private String stopAction;
    private NotificationCompat.Builder notificationBuilder;
    private Adventure adventure;
    private Route route;
    private Source source;
    private TileLevels tileLevels;
    private Preferences preferences;
    private NumberFormat numberFormat;
    private GeoBounds boundary;
    private Shared.MapFormat mapFormat;
    private MapInfo mapSource;
    private HttpTileSource tileFetcher;
    private TileDiskCache tileStore;

    /**
     * Public ctor
     */
    public AdventureTileDownloadService() {
    }

    /**
     * The running check, miss counting and nextTile call happen under the service lock, while the
     * slow download runs outside it. Returns true only when a download was started; returning
     * false ends this worker's thread chain without scheduling another.
     */
    private boolean downloadNextTile() {
        TileId tileId;
        synchronized (this) {
            if (!running)
                return false;
            // Without levels or network the first miss just ends this worker, and reaching
            // maxAttempts finishes the whole service.
            if (tileLevels == null || preferences.canUseNetwork() == false) {
                attempts += 1;
                if (attempts >= maxAttempts)
                    return finishService();
                return false;
            }
            tileId = tileLevels.nextTile();
            // A null tile means nothing is left to hand out; at maxAttempts finishOrClear decides
            // between finishing and dropping incomplete levels.
            if (tileId == null) {
                attempts += 1;
                if (attempts >= maxAttempts)
                    return finishOrClear(true);
                return false;
            }
        }
        downloadTile(tileId);
        return true;
    }

    /**
     * Makes up to five tries per tile. The fetch, getData and requestCompleted steps share one
     * lock because both workers use the same tileFetcher, whose data belongs to the last fetch.
     * The next tile is scheduled whether or not this one succeeded.
     */
    private void downloadTile(TileId tileId) {
        if (tileId == null) {
            scheduleDownload(tileId);
            return;
        }
        byte[] tileArray = null;
        // The zoom is narrowed to a byte for the Tile constructor.
        org.oscim.core.Tile mapTile = new org.oscim.core.Tile(tileId.getX(), tileId.getY(), (byte) tileId.getZoom());
        for (int i = 0; i < 5; i++) {
            try {
                synchronized (tileFetcher) {
                    tileFetcher.fetch(mapTile, false);
                    tileArray = tileFetcher.getData();
                    tileFetcher.requestCompleted(true);
                }
                // A null payload, one shorter than 0x200 bytes, or an IOException counts as a
                // failed try and leads to another.
                if (tileArray != null && tileArray.length >= 0x200)
                    break;
            } catch (IOException ignored) {
            }
        }
        // Only accepted payloads are written, keyed by map id, zoom, x and y. scheduleDownload
        // ignores its argument, so the chain goes on after a failed tile as well.
        if (tileArray != null && tileArray.length >= 0x200)
            tileStore.writeTile(tileArray, mapSource.getMapId(), tileId.getZoom(), tileId.getX(), tileId.getY());
        else
            tileId = null;
        scheduleDownload(tileId);
    }

    /**
     * A null intent maps to First; a missing extra passes code 0 to fromCode.
     */
    private TileLevels.StartCommand getStartCommand(Intent intent) {
        if (intent == null)
            return TileLevels.StartCommand.First;
        int value = intent.getIntExtra("start_command", 0);
        return TileLevels.StartCommand.fromCode(value);
    }

    private PendingIntent createMapPendingIntent() {
        Intent notifyIntent = new Intent(this, ActivityMap.class);
        return PendingIntent.getActivity(this, 0, notifyIntent, 0);
    }

    /**
     * The action string matches the IntentFilter registered for stopReceiver, so tapping Stop
     * reaches that receiver.
     */
    private PendingIntent createStopPendingIntent() {
        Intent stopIntent = new Intent(stopAction);
        return PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Update the notification displayed in the status bar
     *
     * @param max progress maximum - 0 = 'initializing'
     * @param percent progress value
     * @param msgCode text code (existing)
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void updateNotification(final int max, final int percent, final int msgCode, boolean forceNew) {
        // Max 0 without forceNew leaves the foreground state and drops the builder, so a new
        // notification with a fresh timestamp is built; onStartCommand takes this path through
        // loadLevels.
        if (max == 0 && !forceNew) {
            stopForeground(true);
            notificationBuilder = null;
        }
        // The builder is created once and reused by later progress updates. Its title is the
        // application text when regions are enabled, and the app name otherwise.
        if (notificationBuilder == null) {
            long notifyWhen = new DateTime().getMillis();
            notificationBuilder = NotificationHelper.createBuilder(this)
                    .setLargeIcon(BitmapUtils.loadAppIcon(this))
                    .setSmallIcon(R.drawable.ic_notify_download)
                    .setContentTitle(Shared.AppConfig.isHasRegions() ? Shared.AppConfig.getApplicationText() : super.getString(R.string.app_name))
                    .setContentIntent(createMapPendingIntent())
                    .addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download), createStopPendingIntent())
                    .setWhen(notifyWhen)
                    .setAutoCancel(false);
        }
        // Max 0 shows an indeterminate bar and (re)enters the foreground. Otherwise, the text
        // takes loaded count then total size as format arguments.
        if (max == 0) {
            final String statusText = super.getString(msgCode);
            notificationBuilder.setContentText(statusText);
            notificationBuilder.setProgress(0, 0, true);
            super.startForeground(notificationId, notificationBuilder.build());
        } else {
            // numberFormat shows no fraction digits, so a total of 1234 appears as "1,234" in an
            // English locale.
            String size = numberFormat.format(tileLevels.getTotalSize());
            String loaded = numberFormat.format(tileLevels.getLoadedCount());
            final String statusText = super.getString(msgCode, loaded, size);
            notificationBuilder.setContentText(statusText);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(statusText));
            notificationBuilder.setProgress(max, percent, false);
            // Progress updates repost the existing notification id rather than calling
            // startForeground again.
            NotificationHelper.postNotification(this, notificationId, notificationBuilder);
        }
    }

    /**
     * Indicate if the service is running
     *
     * @return bool
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Each call starts one new thread that runs a single downloadNextTile, so a chain uses one
     * thread per tile. Returns false and starts nothing once running is cleared.
     */
    private boolean scheduleDownload(TileId tileId) {
        if (!running)
            return false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadNextTile();
            }
        });
        thread.start();
        return true;
    }

    /**
     * Called by progressUpdater on the handler's thread. Before levels arrive it shows the init
     * text with an indeterminate bar; after that it shows the levels' percent out of 100.
     * Exceptions are swallowed so the loop keeps going, and it returns false only when the service
     * is no longer running, which ends the loop.
     */
    private boolean updateProgress() {
        if (!running)
            return false;
        try {
            TileLevels levels = tileLevels;
            if (levels == null)
                updateNotification(0, 0, R.string.service_download_map_tiles_init, true);
            else
                updateNotification(100, levels.getPercent(), R.string.service_download_map_tiles, true);
        } catch (Exception err) {
        }
        return true;
    }

    /**
     * Starts the progress loop at once and two parallel worker chains that share tileLevels,
     * tileFetcher and attempts.
     */
    private void startDownloadThreads() {
        handler.postDelayed(progressUpdater, 0);
        for (int index = 0; index < 2; index++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadNextTile();
                }
            });
            thread.start();
        }
    }

    /**
     * Shows the init notification first, then builds the levels off the main thread. Tiles are
     * marked from the adventure or the route only when the new levels are not already complete. A
     * null boundary ends the thread without delivering anything.
     */
    private void loadLevels(GeoBounds boundary, int zoomCutoff, int maxZoom, TileLevels.StartCommand startCommand, boolean forceNew) {
        updateNotification(0, 0, R.string.service_download_map_tiles_init, forceNew);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (boundary == null)
                    return;
                TileLevels levels = new TileLevels(boundary, zoomCutoff, maxZoom, startCommand);
                if (!levels.isComplete()) {
                    if (source == Source.Adventure)
                        levels.markAdventureTiles(adventure);
                    else
                        levels.markRouteTiles(route);
                }
                deliverLevels(levels);
            }
        });
        thread.start();
    }

    /**
     * Posting to the main looper makes the tileLevels assignment and the worker start run on the
     * main thread.
     */
    private void deliverLevels(TileLevels levels) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable update = new Runnable() {
            @Override
            public void run() {
                onLevelsReady(levels);
            }
        };
        mainHandler.post(update);
    }

    /**
     * Levels that arrive after the service has stopped are discarded; null levels finish the
     * service.
     */
    private void onLevelsReady(TileLevels levels) {
        if (!running)
            return;
        if (levels == null)
            finishService();
        else {
            tileLevels = levels;
            startDownloadThreads();
        }
    }

    /**
     * Clears running first so workers and the progress loop stop at their next check.
     * stopForeground and unregisterReceiver are wrapped because this method runs from both
     * finishService and onDestroy, and unregistering a receiver twice throws.
     */
    private void stopDownloads() {
        running = false;
        MapDownloader.cancel();
        handler.removeCallbacks(progressUpdater);
        try {
            super.stopForeground(true);
        } catch (Exception err) {}
        try {
            super.unregisterReceiver(stopReceiver);
        } catch (Exception err) {}
    }

    /**
     * Complete levels mean every tile has been handed out, so the service ends.
     */
    private boolean finishOrClear(boolean force) {
        if (tileLevels.isComplete())
            return finishService();
        // When the levels are incomplete they are dropped. The scheduled call then takes the
        // null-levels path, which ends the service once the misses reach maxAttempts.
        tileLevels = null;
        return scheduleDownload(null);
    }

    private boolean finishService() {
        stopDownloads();
        super.stopSelf();
        return true;
    }

    private Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms for as long as updateProgress returns true.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (updateProgress())
                handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopDownloads();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Sites app type without a region download override stops at once; every early exit
        // returns START_STICKY_COMPATIBILITY.
        if (Shared.AppConfig.getAppType() == Shared.AppType.Sites && !Shared.AppConfig.isMapOverrideRegionDownload()) {
            super.stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }
        // Installs the app logger as the default handler for uncaught exceptions on all threads,
        // including the worker threads.
        Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());
        DownloadQuota.setEnabled(true, 0);
        // The adventure id wins; route_command is read only when adv_command is 0, and if both are
        // 0 the service stops.
        long sourceId = intent.getLongExtra("adv_command", 0);
        if (sourceId == 0) {
            sourceId = intent.getLongExtra("route_command", 0);
            source = Source.Route;
        } else {
            source = Source.Adventure;
        }
        if (sourceId == 0) {
            super.stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }
        //-- pick the map
        MapSourceRegistry sourceRegistry = MapSourceRegistry.getInstance();
        mapSource = sourceRegistry.getSource(Preferences.getCurrentTileSource());
        // Only raster sources are downloaded tile by tile; any other map type stops the service.
        if (mapSource.getMapType() != Shared.MapType.Raster) {
            super.stopSelf();
            return Service.START_STICKY_COMPATIBILITY;

        }
        mapFormat = Shared.AppConfig.getMapFormat();
        preferences = Preferences.getInstance();
        if (!preferences.canUseNetwork()) {
            super.stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }
        if (source == Source.Adventure)
            adventure = new Adventure(sourceId);
        else
            route = new Route(sourceId);
        // The notification id comes from the application tag id. stopAction embeds it, so the stop
        // broadcast is tied to this service's notification.
        notificationId = Shared.AppConfig.getApplicationTagId() + 0x1003 + 2;
        stopAction = "stopDownload" + Integer.toString(notificationId);
        if (source == Source.Adventure)
            boundary = adventure.getBoundary();
        else
            boundary = route.getBounds();
        if (boundary == null || !boundary.isValid()) {
            super.stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }
        // Downloads cover the buffered bounds rather than the raw adventure or route bounds.
        boundary = boundary.buffered();
        numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(0);

        tileFetcher = new HttpTileSource(mapSource);
        tileStore = new TileDiskCache();

        //-- setup stop receiver
        super.registerReceiver(stopReceiver, new IntentFilter(stopAction));

        //-- run
        running = true;

        loadLevels(boundary, mapSource.getZoomCutoff(), mapSource.getMaxZoom(), getStartCommand(intent), false);

        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return Service.START_NOT_STICKY;
    }

}
