/*
 * Shows a non-cancelable progress dialog that runs a fixed chain of background downloads and
 * reports the outcome to the host activity through Callback. When onCreateDialog finds
 * registration required it starts RegisterTask, and each task's onPostExecute starts the next:
 * RegisterTask, InfoTask, HelpTask, SitesTask, then notifyFinished. A non-null string from any
 * task's doInBackground stops the chain and goes to notifyError. The tasks share the dialog's
 * config, aborted flag, progress bar and message view; setDownloadType must run before the dialog
 * is shown because onCreateDialog reads downloadType.title.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.LoginSession;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivitySites;
import sollerix.lib.cache.CachedFileList;
import sollerix.lib.crypto.DeviceIdentity;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.SafeJson;
import sollerix.lib.maps.data.adventures.PoiList;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteXmlParser;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.LocaleSupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class DownloadDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Language codes that have downloadable variants; getLanguages matches the device language
     * against these.
     */
    private final static String[] LANGUAGES = {"en", "el", "fr"};

    /**
     * Host activity captured in onCreateDialog and passed to each task for string resources and
     * the power service.
     */
    private Activity activity;
    private DownloadType downloadType;
    /**
     * Version checker whose flags decide which tasks actually download; set in setDownloadType,
     * falling back to the shared instance.
     */
    private DataVersionChecker config;
    /**
     * Stays null when the host activity does not implement Callback, in which case the notify
     * methods only dismiss.
     */
    private Callback callback;

    private TextView messageView;
    private ProgressBar progressBar;
    private View contentView;

    /**
     * Each task's doInBackground returns null at once when this is true, which onPostExecute
     * treats as success, so the chain continues without downloading.
     */
    private boolean aborted;

    /**
     * Static so isShowing can be asked without an instance; set in onCreateDialog and cleared in
     * onDismiss.
     */
    private static boolean sShowing = false;

    /**
     * At most one instance of each task is referenced here so cancelTasks can stop whichever is
     * running; fields are nulled once cancelled.
     */
    private RegisterTask registerTask;
    private InfoTask infoTask;
    private HelpTask helpTask;
    private SitesTask siteTask;

    /**
     * Always returns two codes with English first; the second is the device language when it is in
     * LANGUAGES and not English, otherwise Greek.
     */
    private String[] getLanguages() {
        String[] langs;
        // Example: a French locale gives lang "fr", which matches and yields {"en","fr"}; a German
        // locale matches nothing, falls back to "en" and yields {"en","el"}.
        Locale l = LocaleSupport.getDefaultLocale();
        String lang = l.getLanguage().toLowerCase(l);
        String res = "";
        for (String s : DownloadDialog.LANGUAGES) {
            String lg = s;
            // Entries longer than two characters are cut to two before the comparison, so only the
            // base language code is matched.
            if (lg.length() > 2) {
                lg = lg.substring(0, 2);
            }
            if (lg.equals(lang)) {
                res = lg;
            }
        }
        if (res.length() == 0) {
            res = "en";
        }
        // English is never paired with itself; the Greek file is fetched as the second language
        // instead.
        if (res.equals("en")) {
            // do english and greek version
            langs = new String[]{"en", "el"};
        } else {
            // do english and local version
            langs = new String[]{"en", res};
        }
        return langs;
    }

    /**
     * Close helper for the per-language finally blocks, where a close failure must not hide the
     * download outcome or stop the loop.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The three start helpers are called from the previous task's onPostExecute on the UI thread,
     * so they can reset the bar to indeterminate and change the message before the new task's
     * first progress update.
     */
    private void startInfoTask(DownloadType downType) {
        progressBar.setIndeterminate(true);
        messageView.setText(R.string.label_wait_server_info);
        infoTask = new InfoTask(activity, downType);
        infoTask.execute();
    }

    private void startSitesTask(DownloadType downType) {
        progressBar.setIndeterminate(true);
        messageView.setText(R.string.label_wait_server_site);
        siteTask = new SitesTask(activity, downType);
        siteTask.execute();
    }

    private void startHelpTask(DownloadType downType) {
        progressBar.setIndeterminate(true);
        messageView.setText(R.string.label_wait_server_help);
        helpTask = new HelpTask(activity, downType);
        helpTask.execute();
    }

    /**
     * Disconnecting a task's connection unblocks a read in progress, and cancel(true) makes
     * isCancelled true so the copy loop returns; AsyncTask then calls onCancelled instead of
     * onPostExecute, so the chain stops and no further task is started.
     */
    private void cancelTasks() {

        if (registerTask != null) {
            registerTask.cancelTask();
            registerTask = null;
        }

        if (infoTask != null) {
            infoTask.cancelTask();
            infoTask = null;
        }

        if (helpTask != null) {
            helpTask.cancelTask();
            helpTask = null;
        }

        if (siteTask != null) {
            siteTask.cancelTask();
            siteTask = null;
        }

        // The dialog is dismissed here and again inside notifyCancelled; the host hears only
        // onCancel.
        super.dismiss();
        notifyCancelled();
    }

    /**
     * Success path, reached only from SitesTask.onPostExecute at the end of the chain.
     */
    private void notifyFinished(DownloadType type) {
        if (callback != null) {
            callback.onDownloadFinished(type);
        }
        super.dismiss();
        // PoiList.loadAll is called after the callback and dismissal, once all data for this run
        // has been written.
        PoiList.loadAll();
    }

    public static boolean isShowing() {
        return sShowing;
    }

    private void notifyCancelled() {
        if (callback != null) {
            callback.onCancel();
        }
        super.dismiss();
    }

    /**
     * msg is the text a task returned from doInBackground, such as an exception message or
     * RegisterTask's HTTP status line.
     */
    private void notifyError(String msg) {
        if (callback != null) {
            callback.onDownloadError(msg);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Marked showing before any task starts so callers of isShowing see it for the whole
        // download.
        sShowing = true;

        activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);

        contentView = inflater.inflate(R.layout.dialog_download, null);
        messageView = contentView.findViewById(R.id.txtDescription);
        progressBar = contentView.findViewById(R.id.progressBar);
        // Progress values are percentages 0 to 100, matching what the tasks publish.
        progressBar.setMax(100);

        // Uses downloadType, so setDownloadType must have been called before the dialog is
        // created.
        View titleView = DialogTitles.createDefaultTitleView(inflater, downloadType.title);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(contentView);

        // Cancel the downloads
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTasks();
            }
        });

        // setTitle(null) after the custom title keeps the builder from adding its own title text
        // above the custom view.
        builder.setCustomTitle(titleView);
        builder.setTitle(null);
        AlertDialog dialog = builder.create();

        // Back and outside touches are disabled on both the fragment and the dialog, so the Cancel
        // button, routed through cancelTasks, is the only user exit and the host always receives
        // onCancel.
        super.setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The chain starts only here; when registration is not required no task is started by this
        // method and the dialog just shows its layout.
        if (AppBase.getInstance().isRegistrationRequired()) {
            registerTask = new RegisterTask(activity, downloadType);
            registerTask.execute(downloadType.getUrl());
        }

        return dialog;
    }

    /**
     * Negative values switch to an indeterminate bar; SitesTask's -2 and -3 markers arrive here
     * after their message change.
     */
    public void setProgress(int prog) {
        // progress will be indeterminate
        if (prog < 0) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(prog);
        }
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    /**
     * Implemented by the host activity and picked up in onAttach; exactly one method is called
     * when the dialog closes through cancelTasks, notifyFinished or notifyError.
     */
    public interface Callback {
        void onCancel();

        void onDownloadFinished(DownloadType type);

        void onDownloadError(String message);
    }

    /**
     * A null appConfig falls back to DataVersionChecker.getInstance(), so config is non-null after
     * this call.
     */
    public void setDownloadType(DownloadType downType, DataVersionChecker appConfig) {
        downloadType = downType;
        if (appConfig == null) {
            appConfig = DataVersionChecker.getInstance();
        }
        config = appConfig;
        // forceRefresh follows the data flag of the remote version check.
        downloadType.forceRefresh = config.getFlags().isData();
        // For one provider type progress is always shown; otherwise it follows the map flag.
        downloadType.showProgress = Shared.AppConfig.getProvider() == Shared.ProviderType.Ubicarta ? true : config.getFlags().isMap();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement Callback is accepted; the cast failure is swallowed
            // and callback stays null.
            callback = (Callback) activity;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Clears the static flag whether the dialog closed by cancel, finish or error.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        sShowing = false;
        super.onDismiss(dialog);
    }

    /************************************************************
     * Inner class to download the sites XML file and update
     * the database in background
     */

    private class SitesTask extends AsyncTask<String, Integer, String> {
        /**
         * SitesTask runs last in the chain; it fetches the variant's XML, replaces the regions and
         * sites tables from it and queues every site photo for caching.
         */
        private Activity activity;
        private PowerManager.WakeLock wakeLock;

        /**
         * Kept as a field so cancelTask, called on the UI thread, can disconnect it while
         * doInBackground is blocked reading.
         */
        private HttpURLConnection connection = null;
        private DownloadType downloadType;

        /**
         * Timeouts are read from Preferences when the task is built, so later preference changes
         * do not affect a running task.
         */
        private int connectTimeout;
        private int readTimeout;

        public SitesTask(Activity activity, DownloadType type) {
            this.activity = activity;
            this.downloadType = type;

            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        /**
         * The same cancel pattern is repeated in every task: disconnect first so a blocked read
         * fails, then cancel(true).
         */
        public void cancelTask() {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
            cancel(true);
        }

        @Override
        protected String doInBackground(String... sUrl) {

            // Skipped when the version check reports no data change, when aborted, or for other
            // app types; each of these returns null and counts as success.
            if (config != null && !config.getFlags().isData()) {
                return null;
            }

            if (aborted) {
                return null;
            }

            if (Shared.AppConfig.getAppType() != Shared.AppType.Sites) {
                return null;
            }

            InputStream input = null;
            FileOutputStream output = null;
            try {
                // An empty or null base name ends the task as success without touching the
                // database.
                String baseUrl = AppBase.getInstance().getDefaultName();
                if (baseUrl == null || baseUrl.length() == 0) {
                    return null;
                }

                String fileName;
                File file;

                String variant = AppBase.getInstance().getVariantName();

                fileName = variant + ".xml";
                baseUrl += variant + "/";

                // The XML is saved as <variant>.xml in the storage directory; any old copy is
                // removed first.
                file = new File(StoragePaths.getStoragePath() + File.separator + fileName);
                FileUtils.ensureDirectory(file);
                if (file.exists()) {
                    file.delete();
                }

                try {
                    // Download URL is <base><variant>/<variant>.xml, passed through
                    // DataServer.resolve.
                    URL url = new URL(DataServer.resolve(baseUrl + fileName));
                    connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A non-200 response returns null, so the chain finishes as success and
                        // the existing database is kept.
                        return null;
                    }

                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    // A reported length of 0 is treated like unknown (-1), so no percentage is
                    // computed for it.
                    if (fileLength == 0) fileLength = -1;

                    // download the file
                    input = connection.getInputStream();

                    output = new FileOutputStream(file);

                    byte data[] = new byte[2048];
                    int total = 0;
                    int count;
                    // Copies in 2048-byte blocks; a cancel seen between reads returns without
                    // parsing.
                    while ((count = input.read(data)) != -1) {
                        // allow canceling
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }

                        output.write(data, 0, count);

                        if (fileLength > 0) {
                            total += count;
                            // Example: a 10000-byte file after 2048 bytes gives 204800 / 10000 =
                            // 20 percent.
                            int percent = (total * 100) / fileLength;
                            publishProgress(percent);
                        }
                    }
                } catch (Exception e) {
                    // a failed download stops before reading the file
                    return e.getMessage();
                }

                // -2 is a marker, not a percentage: onProgressUpdate shows the parse message and
                // the bar goes indeterminate.
                publishProgress(-2);
                // The XML is parsed from the saved file and the file is removed afterwards.
                ArrayList<Region2> regions = SiteXmlParser.parse(file);
                if (file.exists()) {
                    file.delete();
                }

                // -3 marks the save phase in the same way before per-region percentages start.
                publishProgress(-3);
                int i = 0;
                int total = regions.size();
                // With no regions parsed the task returns before the delete statements, so
                // existing rows survive an empty file.
                if (total == 0) {
                    return null;
                }

                CachedFileList files = AppBase.getInstance().getDataManager();
                // Photo paths from the XML are queued relative to the img/ folder under the
                // variant's base URL.
                String imgUrl = baseUrl + "img/";

                // Both tables are emptied before any region is saved, so the result holds only
                // regions from this file.
                DatabaseWrapper db = Databases.getSitesReadable();
                db.execSql("delete from regions");
                db.execSql("delete from sites");

                // Each region saves itself and its sites into the open database; each photo of
                // each site is added to the cached file list.
                for (Region2 r : regions) {
                    r.save(db);
                    for (Site site : r.getSites()) {
                        for (String photo : site.getPhotos()) {
                            files.addUrl(photo, imgUrl);
                        }
                    }
                    i++;
                    // Example: with 3 regions the bar reads 33, 66, then 100.
                    publishProgress((100 * i) / total);
                }
                db.close();
                // ActivitySites.refreshSites runs only after all regions are saved and the
                // database is closed.
                ActivitySites.refreshSites();

                return null;
            } catch (Exception e) {
                // A null exception message also lands here; onPostExecute treats a null result as
                // success.
                return e.getMessage();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Runs on the UI thread after a normal finish; the wake lock acquired in onPreExecute is
         * released before the dialog is closed.
         */
        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            wakeLock = null;
            if (result != null) {
                notifyError(result);
            } else {
                notifyFinished(downloadType);
            }
        }

        /**
         * Called instead of onPostExecute after cancel, so neither callback nor the next task runs
         * from here.
         */
        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            int prog = progress[0];
            // The two negative markers change the message first; setProgress then turns the bar
            // indeterminate for them.
            if (prog == -2) {
                setMessage(R.string.label_wait_read_site);           // this will run in the UI thread, so we can update the UI
            } else if (prog == -3) {
                setMessage(R.string.label_wait_save_site);           // this will run in the UI thread, so we can update the UI
            }
            setProgress(progress[0]);
        }

        /**
         * A partial wake lock keeps the CPU running while the screen may turn off; it is held from
         * here until onPostExecute or onCancelled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

    /**
     * HelpTask runs third in the chain; it fetches one user manual file per language from
     * getLanguages and then starts SitesTask.
     */
    private class HelpTask extends AsyncTask<Void, Integer, String> {
        private Activity activity;
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;
        private DownloadType downloadType;

        private int connectTimeout;
        private int readTimeout;

        public HelpTask(Activity activity, DownloadType downType) {
            this.activity = activity;
            this.downloadType = downType;

            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        public void cancelTask() {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
            cancel(true);
        }

        /**
         * Nothing here goes to the dialog's callback except through onPostExecute, which starts
         * SitesTask on null.
         */
        @Override
        protected String doInBackground(Void... voids) {

            // When the version check says help is unchanged the task returns null and the chain
            // moves straight to SitesTask.
            if (config != null && !config.getFlags().isHelp()) {
                return null;
            }

            if (aborted) {
                return null;
            }

            String[] languages = getLanguages();

            InputStream input = null;
            FileOutputStream output = null;
            try {
                int done = 0;
                boolean failed = false;
                // Each language is fetched independently; a failure for one is recorded and the
                // loop continues with the next.
                for (String lang : languages) {
                    // Saved as user_manual_<lang>.dat whichever URL form is used.
                    String fileName = "user_manual_" + lang + ".dat";
                    URL url = new URL(DataServer.resolve("http://files.example/apps/user_manual/" + fileName));

                    // A non-empty URL pattern from the remote versions replaces the default URL,
                    // with the language code formatted into it.
                    if( config != null ) {
                        String urlFormat = config.getRemoteVersions().getUrlPattern();
                        if( urlFormat != null && urlFormat.length() > 0 ) {
                            urlFormat = String.format(urlFormat, lang);
                            url = new URL(DataServer.resolve("http://files.example/" + urlFormat));
                        }
                    }
                    try {
                        connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report
                        // instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // A non-200 response skips this language without marking failure; the
                            // finally block still closes and disconnects, but done and the
                            // progress are not advanced.
                            continue;
                        }

                        final File file;
                        file = new File(StoragePaths.getStoragePath() + File.separator + fileName);
                        FileUtils.ensureDirectory(file);
                        // The old file is removed only after a 200 response, so a missing remote
                        // file leaves the previous manual in place.
                        if (file.exists()) {
                            file.delete();
                        }

                        // download the file
                        input = connection.getInputStream();
                        output = new FileOutputStream(file);
                        byte data[] = new byte[2048];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // allow canceling
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            // Writes straight to the file; no percentage is published during the
                            // copy, only after each language.
                            output.write(data, 0, count);
                        }
                    } catch (Exception e) {
                        // Error in download, go on with the next language
                        e.printStackTrace();
                        // Any exception for one language blocks saveHelp below but does not end
                        // the task.
                        failed = true;
                    } finally {
                        // Streams are closed and nulled per language so the outer finally does not
                        // close them a second time.
                        closeQuietly(output);
                        output = null;
                        closeQuietly(input);
                        input = null;
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    done++;
                    // Example: with two languages the bar moves to 50 after the first and 100
                    // after the second.
                    int percent = done * 100 / languages.length;
                    publishProgress(percent);
                }

                // The help version is recorded only if no language threw; skipped non-200
                // responses do not prevent it.
                if (!failed) {
                    DataVersionChecker.saveHelp();
                }
                // Errors outside the per-language try, such as a malformed URL, reach the outer
                // catch and stop the chain with an error.
                return null;
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            wakeLock = null;
            if (result != null) {
                notifyError(result);
            } else {
                // Success hands over to SitesTask, which takes over the progress bar and message.
                startSitesTask(downloadType);
            }
        }

        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

    /**
     * InfoTask runs second in the chain; per language it downloads one combined file holding info
     * data and an image list, stores the data part and queues the images for caching, then starts
     * HelpTask.
     */
    private class InfoTask extends AsyncTask<Void, Integer, String> {
        private Activity activity;
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;
        private DownloadType downloadType;

        private int connectTimeout;
        private int readTimeout;

        public InfoTask(Activity activity, DownloadType downType) {
            this.activity = activity;
            this.downloadType = downType;

            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        public void cancelTask() {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
            cancel(true);
        }

        @Override
        protected String doInBackground(Void... urls) {

            // When the version check says the book is unchanged the task returns null and HelpTask
            // starts.
            if (config != null && !config.getFlags().isBook()) {
                return null;
            }

            if (aborted) {
                return null;
            }

            final String siteName;
            final String imgUrl;


            // Both the info files and the images listed in them are fetched from this per-variant
            // folder.
            String baseUrl = "http://files.example/apps/";

            siteName = AppBase.getInstance().getVariantName();

            baseUrl += siteName + "/";
            imgUrl = baseUrl;

            CachedFileList cachedFiles = AppBase.getInstance().getDataManager();
            // The cached file list is emptied before any URLs are added; SitesTask adds its photo
            // URLs to the same list later in the chain.
            cachedFiles.clear();

            // The size string from resources and the info version form part of the remote file
            // name.
            String infoSize = activity.getString(R.string.info_size);
            int infoVersion = Shared.AppConfig.getInfoVersion();

            String[] languages = getLanguages();

            InputStream input = null;
            ByteArrayOutputStream buffer = null;
            OutputStream output = null;
            boolean failed = false;

            try {
                for (String lang : languages) {

                    // Remote name is <variant>_<infoVersion>_<size>_<lang>.dat; the local name
                    // built further down leaves out the version.
                    String fileName = AppBase.getInstance().getVariantName() + "_" +
                            infoVersion + "_" +
                            infoSize + "_" +
                            lang + ".dat";

                    URL url = null;
                    try {
                        String urlStr = baseUrl + fileName;
                        url = new URL(DataServer.resolve(urlStr));
                        connection = WebClient.openConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None);
                        connection.connect();

                        // expect HTTP 200 OK, so we don't mistakenly save error report
                        // instead of the file
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            // A non-200 response skips the language without marking failure and
                            // without the progress update at the end of the loop body.
                            continue;
                        }

                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        int fileLength = connection.getContentLength();
                        // A reported length of 0 is treated like unknown (-1), so no percentage is
                        // computed for it.
                        if (fileLength == 0) fileLength = -1;

                        // download the file
                        buffer = new ByteArrayOutputStream();
                        // The whole response is read into memory because it must be split before
                        // anything is written.
                        input = connection.getInputStream();
                        byte data[] = new byte[2048];
                        int count;
                        int total = 0;
                        while ((count = input.read(data)) != -1) {
                            // allow canceling
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }

                            // Example: 4096 bytes received of 8192 gives 409600 / 8192 = 50
                            // percent.
                            if (fileLength > 0) {
                                total += count;
                                publishProgress((total * 100) / fileLength);
                            }

                            buffer.write(data, 0, count);
                        }

                        final String str;
                        final int len1;
                        final int len2;

                        // find the "-----" separator between the info data and the image list
                        data = buffer.toByteArray();
                        len2 = data.length;
                        // len1 stops the scan so data[i + 4] stays in range; the last start
                        // checked is len2 - 5, and data under five bytes is not scanned at all,
                        // leaving pos at -1.
                        len1 = len2 - 4;
                        int pos = -1;
                        for (int i = 0; i < len1; i++) {
                            // pos is the first index of five consecutive '-' bytes; everything
                            // before it is info data and everything after is the image list.
                            if (data[i] == '-' && data[i + 1] == '-' && data[i + 2] == '-' && data[i + 3] == '-' && data[i + 4] == '-') {
                                pos = i;
                                break;
                            }
                        }

                        String fileName2 = AppBase.getInstance().getVariantName() + "_" + infoSize + "_" + lang + ".dat";
                        // Written to the info directory as <variant>_<size>_<lang>.dat, replacing
                        // any earlier copy.
                        File file = new File(StoragePaths.getInfoDir() + File.separator + fileName2);
                        FileUtils.ensureDirectory(file);
                        if (file.exists()) {
                            file.delete();
                        }
                        try {
                            output = new FileOutputStream(file);
                            // Without a separator the whole body is written. Example:
                            // "ABC-----a.jpg-----b.jpg" gives pos 3, so "ABC" is saved.
                            output.write(data, 0, pos < 0 ? len2 : pos);
                        } catch (Exception ignored) {
                            // A write failure marks the run failed but the image list is still
                            // read below.
                            failed = true;
                        }
                        // read image list
                        if (pos >= 0) {
                            // The bytes after the separator are decoded as UTF-8; in the example
                            // this is "a.jpg-----b.jpg".
                            str = new String(data, pos + 5, len2 - pos - 5, "UTF-8");
                            // Splitting on the same five-dash separator gives one entry per image,
                            // here "a.jpg" and "b.jpg", each queued relative to imgUrl.
                            for (String s2 : str.split("-----")) {
                                cachedFiles.addUrl(s2, imgUrl);
                            }
                        }
                    } catch (Exception e) {
                        // Error in download, go on with the next language
                        e.printStackTrace();
                        // A failed language blocks saveBook below but the loop continues with the
                        // next language.
                        failed = true;
                    } finally {
                        closeQuietly(output);
                        output = null;
                        closeQuietly(input);
                        input = null;
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                    // Per-language percentages restart for each language, so the bar reaches 100
                    // once per language.
                    publishProgress(100);
                }

                // The book version is recorded only when no language threw and every file write
                // succeeded.
                if (!failed) {
                    DataVersionChecker.saveBook();
                }
                return null;
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (buffer != null) {
                        buffer.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            wakeLock = null;
            if (result != null) {
                notifyError(result);
            } else {
                // Success hands over to HelpTask, which resets the bar and message.
                startHelpTask(downloadType);
            }
        }

        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

    /**
     * RegisterTask runs first in the chain; it optionally registers the device for the logged-in
     * user and then downloads the main file named by the download type.
     */
    private class RegisterTask extends AsyncTask<String, Integer, String> {
        private PowerManager.WakeLock wakeLock;
        private HttpURLConnection connection = null;
        private Activity activity;
        private DownloadType downloadType;
        /**
         * HTTP error text from resources, prefixed to the status code and message when the main
         * download gets a non-200 response.
         */
        private String errorPrefix;

        private int connectTimeout;
        private int readTimeout;

        public RegisterTask(Activity activity, DownloadType downType) {
            this.activity = activity;
            this.downloadType = downType;
            this.errorPrefix = activity.getString(R.string.msg_http_error);

            Preferences prefs = Preferences.getInstance();
            connectTimeout = prefs.getConnectionTimeOut();
            readTimeout = prefs.getScriptTimeOut();
        }

        public void cancelTask() {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
            cancel(true);
        }

        /**
         * sUrl[0] is downloadType.getUrl() as passed in onCreateDialog.
         */
        @Override
        protected String doInBackground(String... sUrl) {

            InputStream input = null;
            FileOutputStream output = null;

            String url = sUrl[0];

            // The registration step runs only for an authorized session with a non-empty display
            // name; otherwise the plain URL is used.
            LoginSession user = LoginSession.loadFromPrefs();
            if (user.isAuthorized() && user.getDisplayName().length() > 0) {
                try {
                    // The registration path is built from the variant name, the display name and a
                    // device hash.
                    String deviceHash = DeviceIdentity.getDeviceHash(AppBase.getContext());
                    String urlStr = "http://203.0.113.10:15084/api/" + AppBase.getInstance().getVariantName() +
                            "/" + user.getDisplayName() +
                            "/ios/register/" + deviceHash;

                    URL url2 = new URL(DataServer.resolve(urlStr));
                    connection = WebClient.openConnection(url2, connectTimeout, readTimeout, WebClient.ActionType.None);
                    connection.connect();

                    // download the file
                    input = new BufferedInputStream(connection.getInputStream());

                    // The whole response body is joined into one string, without line breaks,
                    // before JSON parsing.
                    BufferedReader in = new BufferedReader(new InputStreamReader(input));
                    StringBuffer response = new StringBuffer();
                    String inputLine;
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    SafeJson json = new SafeJson(response.toString());
                    // Only a non-empty "ck" value changes the download URL; an absent or empty
                    // value leaves it as passed in.
                    String uuid = json.getString("ck");
                    if (uuid != null && uuid.length() > 0) {
                        connection.getResponseMessage();

                        // The value is appended as a uuid parameter to the main download URL used
                        // below.
                        url += "&uuid=" + uuid;
                    }
                } catch (Exception e) {
                    // Any failure in registration is only logged; the main download still runs
                    // with the unmodified URL.
                    e.printStackTrace();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            try {
                URL url2 = new URL(DataServer.resolve(url));
                // The main download uses createConnection with an extra true argument, unlike the
                // other tasks, which use openConnection.
                connection = WebClient.createConnection(url2, connectTimeout, readTimeout, WebClient.ActionType.None, true);
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Unlike the later tasks, a non-200 response here is an error; for a 404 the
                    // text is the prefix followed by "404" and the response message.
                    return errorPrefix + " " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                long fileLength = connection.getContentLength();

                // downloadType.description holds the destination file path; its directory is
                // created and any old file removed first.
                FileUtils.ensureDirectoryPath(downloadType.description);
                File file = new File(downloadType.description);
                if (file.exists()) {
                    file.delete();
                }

                // download the file
                input = connection.getInputStream();

                output = new FileOutputStream(downloadType.description);

                byte data[] = new byte[2048];
                // total is a long so total * 100 does not overflow: for a 50,000,000-byte file at
                // 25,000,000 bytes the product is 2,500,000,000, past the int range, yet yields
                // 50.
                long total = 0;
                int count;
                // Cancelling returns null from inside the loop; AsyncTask then calls onCancelled,
                // not onPostExecute.
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    // Progress is published before each block is written, so 100 appears just
                    // before the last write.
                    output.write(data, 0, count);
                }
                // Success returns null so onPostExecute starts InfoTask.
                return null;
            } catch (Exception e) {
                return e.getMessage();
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * The wake lock from onPreExecute is released before either reporting the error or
         * starting InfoTask.
         */
        @Override
        protected void onPostExecute(String result) {
            wakeLock.release();
            wakeLock = null;
            if (result != null) {
                notifyError(result);
            } else {
                // InfoTask picks up the same download type and carries it through the rest of the
                // chain.
                startInfoTask(downloadType);
            }
        }

        /**
         * After cancel only the wake lock is released; cancelTasks itself notifies the host.
         */
        @Override
        protected void onCancelled() {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            setProgress(progress[0]);
        }

        /**
         * Acquired on the UI thread before doInBackground starts, so the lock covers the whole
         * download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }
    }

}
