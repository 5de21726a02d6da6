package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.AppBase;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.cache.CachedFileList;
import sollerix.lib.download.UserFileStore;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.settings.Preferences;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads adventure data, external POIs, photos and files for the selected adventures.
 */
public class AdventureDownloader {

    /**
     * Pool size is twice the processor count, e.g. 4 processors give 8 threads.
     */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private static AdventureDownloader instance;

    private final int threadCount = cpuCount * 2;
    private ExecutorService executor;

    private ArrayList<AdventureListener> listeners = new ArrayList<AdventureListener>();
    private AdventureList adventures;
    private int adventuresQueued, adventuresDone;
    private int photosQueued, photosDone;
    private int poisQueued, poisDone;
    private CachedFileList photoSource;
    private DownloadCallback callback;
    private boolean stopRequested;

    public interface AdventureListener {
        public void onAdventureLoaded(Adventure adventure);
    }

    /**
     * Receives download progress and completion events.
     * Each progress method receives the queued count first and the completed count second.
     */
    public interface DownloadCallback {

        /**
         * Called when all downloads are complete.
         */
        public void onFinished();

        /**
         * Called when the external POI download progress has changed.
         */
        public void onPoisProgress(int queued, int done);

        /**
         * Called when the file download progress has changed.
         */
        public void onFilesProgress(int queued, int done);

        /**
         * Called when the photo download progress has changed.
         */
        public void onPhotosProgress(int queued, int done);

        /**
         * Called when the adventure download progress has changed.
         */
        public void onAdventuresProgress(int queued, int done);

    }

    /**
     * Instantiates a new adventure downloader.
     */
    private AdventureDownloader() {
        // Creates the pool immediately, so an executor exists before any task is queued.
        ensureExecutor();
    }

    /**
     * Starts downloading POI files.
     */
    private void startPoiDownloads() {
        ArrayList<UserFileStore.UserFile> fileSources = UserFileStore.loadUserFiles();
        // With no user files the POI-file phase is skipped and finishing is scheduled directly.
        if (fileSources == null || fileSources.size() == 0) {
            scheduleFinish();
        } else {
            poisQueued = fileSources.size();
            poisDone = 0;
            for (UserFileStore.UserFile fileSource : fileSources) {
                FileDownloadTask task = new FileDownloadTask(fileSource);
                executor.execute(task);
            }
        }
    }

    /**
     * Build list of photos to download.
     *
     * @param adventure the adventure
     */
    private void collectPhotos(Adventure adventure) {

        // Single-level file list
        initPhotoSource();

        // Adventure photos
        for (AdventurePhoto photo : adventure.getPhotos()) {
            photoSource.add(new CachedFile(photo));
        }

        // Activity photos
        for (CachedFile cachedFile : adventure.getActivities().getPhotoFiles()) {
            photoSource.add(cachedFile);
        }
    }

    /**
     * Starts downloading adventure photos, if any.
     * If no photos to download, proceeds with external POIs (startExtPoiDownloads).
     */
    private void startPhotoDownloads() {

        initPhotoSource();
        // Without photos the run moves on to the external POI phase.
        if (photoSource == null || photoSource.size() == 0) {
            startExtPoiDownloads();
        } else {

            // Init progress
            photosQueued = photoSource.size();
            photosDone = 0;

            for (CachedFile photo : photoSource) {
                PhotoDownloadTask task = new PhotoDownloadTask(photo);
                executor.execute(task);
            }
        }
    }

    /**
     * Starts downloading external POIs of the adventures, if any.
     * If there are no adventures, proceeds with POI files (startPoiDownloads).
     */
    private void startExtPoiDownloads() {
        // adventuresDone restarts at 0 while adventuresQueued keeps the info-phase total. The
        // external POI phase counts against the same total; e.g. 3 adventures end the info phase
        // at 3/3 and this phase restarts at 0/3.
        if (adventures == null || adventures.size() == 0) {
            startPoiDownloads();
        } else {
            adventuresDone = 0;
            for (Adventure adventure : adventures) {
                ExtPoisTask task = new ExtPoisTask(adventure);
                executor.execute(task);
            }
        }
    }

    public static void dispatchMessage(int code, Adventure adventure, CachedFile photo) {
        // Requires the instance to exist. Called by the task handlers to route results here.
        instance.handleMessage(code, adventure, photo);
    }

    /**
     * Initialize the download manager.
     */
    public static void init() {
        instance = new AdventureDownloader();
    }

    private void initPhotoSource() {
        // Fetched from the data manager once, then reused.
        if (photoSource != null) return;
        photoSource = AppBase.getInstance().getDataManager();
    }

    /**
     * Gets the single instance of AdventureDownloader.
     *
     * @return single instance of AdventureDownloader
     */
    public static AdventureDownloader getInstance() {
        // Created lazily on first call.
        if (instance == null) init();
        return instance;
    }

    /**
     * Notify adventure load listeners.
     *
     * @param adventure the adventure
     */
    private void notifyListeners(Adventure adventure) {
        for (AdventureListener listener : listeners) {
            listener.onAdventureLoaded(adventure);
        }
    }

    /**
     * Notify adventure download progress.
     */
    private void notifyAdventuresProgress() {
        // Callback exceptions are swallowed so a failing receiver does not stop the counting.
        if (callback == null) return;
        try {
            callback.onAdventuresProgress(adventuresQueued, adventuresDone);
        } catch (Exception e) {
        }
    }

    /**
     * Notify POI file download progress.
     */
    private void notifyFilesProgress() {
        if (callback == null) return;
        try {
            callback.onFilesProgress(poisQueued, poisDone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notify photo download progress.
     */
    private void notifyPhotosProgress() {
        if (callback == null) return;
        try {
            callback.onPhotosProgress(photosQueued, photosDone);
        } catch (Exception e) {
        }
    }

    /**
     * Notify external POI download progress.
     */
    private void notifyPoisProgress() {
        // Reports the external POI phase, which uses the adventure counters, through
        // onPoisProgress.
        if (callback == null) return;
        try {
            callback.onPoisProgress(adventuresQueued, adventuresDone);
        } catch (Exception e) {
        }
    }

    /**
     * Schedule finish.
     */
    private void scheduleFinish() {
        // Without a callback nothing is scheduled. onFinished runs 1000 ms later on the calling
        // thread's looper. A Handler created on a thread without a looper throws, which is caught
        // here.
        if (callback == null) return;
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished();
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ensure that the thread pool is initialized.
     */
    private void ensureExecutor() {
        // A shut-down pool rejects new tasks, so a new one is created after shutdown.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(threadCount);
        }
    }

    /**
     * Schedule loading an adventure.
     *
     * @param adventure the adventure
     */
    public void queueAdventure(Adventure adventure) {
        ensureExecutor();
        // Counted before execution so a fast completion cannot get ahead of the total.
        adventuresQueued++;
        AdventureInfoTask task = new AdventureInfoTask(adventure);
        executor.execute(task);
    }

    /**
     * Start the download process, which begins by downloading
     * adventure data then photos and files as needed.
     *
     * @param adventures the adventures
     */
    public void start(AdventureList adventures) {

        this.adventures = adventures;
        // An empty list skips the info phase and continues with photos, then the later phases.
        if (adventures.size() == 0) {
            ensureExecutor();
            startPhotoDownloads();
        } else {
            for (Adventure adventure : adventures) {
                queueAdventure(adventure);
            }
        }
    }

    /**
     * Adds the adventure listener.
     *
     * @param listener the listener
     */
    public void addListener(AdventureListener listener) {
        listeners.add(listener);
    }

    public void cancel() {
        stopRequested = true;
        ensureExecutor();
        startPhotoDownloads();
    }

    /**
     * Handle download task messages/results.
     *
     * @param code       Message type
     * @param adv        Adventure
     * @param cachedFile Photo to download
     */
    public void handleMessage(int code, Adventure adv, CachedFile cachedFile) {
        // Runs on the handler's thread. Each phase starts the next one once its done count reaches
        // its queued count.
        switch (code) {
            case 1: // adventure info downloaded

                // Update listeners
                notifyListeners(adv);
                adventuresDone++;
                notifyAdventuresProgress();

                // Collect metadata
                collectPhotos(adv);

                // Start photo downloads
                if (adventuresQueued <= adventuresDone) {

                    // Release any selected POI types
                    Preferences.getInstance().clearSelectedTypes();
                    ActivityMap.reloadAdventuresInstance();

                    photosQueued = photoSource.size();
                    startPhotoDownloads();
                }
                break;
            case 4: // external POIs downloaded
                adventuresDone++;
                notifyPoisProgress();
                if (adventuresQueued <= adventuresDone) startPoiDownloads();
                break;
            case 5: // file downloaded
                poisDone++;
                notifyFilesProgress();
                // Finishing is scheduled once every queued file has completed.
                if (poisQueued <= poisDone) scheduleFinish();
                break;
            case 3: // photo downloaded
                photosDone++;
                notifyPhotosProgress();
                // After photos complete, the external POI phase starts, then the file phase.
                if (photosQueued <= photosDone) startExtPoiDownloads();
                break;
        }
    }

    /**
     * Checks for pending downloads.
     *
     * @return true, if successful
     */
    public boolean hasPending() {
        // Only adventure and photo counters are checked. The POI-file counters are ignored here.
        if (adventuresQueued != adventuresDone) return true;
        if (photosQueued != photosDone) return true;
        return false;
    }

    /**
     * Resets only the counters. The adventure list, the photo list and the listeners are kept.
     */
    public void reset() {
        adventuresQueued = 0;
        adventuresDone = 0;
        photosQueued = 0;
        photosDone = 0;
        poisQueued = 0;
        poisDone = 0;
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void shutdown() {
        // Interrupts running tasks. ensureExecutor creates a new pool on the next use.
        executor.shutdownNow();
    }


}
