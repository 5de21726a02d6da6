/*
 * Downloads the adventures list for one tag into a cache file on a background thread, reporting
 * percent progress and the result through a callback. doInBackground builds the request from the
 * first parameter and streams the response into a temp file whose path it keeps in a field. It
 * returns null on success or an error string. onPostExecute reads that string and the stored path
 * to call onSuccess or onError on the UI thread. Timeouts and the default error text are captured
 * once, in the constructor.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdventuresDownloadTask extends AsyncTask<String, Integer, String> {
    public interface AdventuresCallback {
        void onSuccess(String filePath);
        void onError(String error);
        void onProgress(int progress);
    }

    private AdventuresCallback callback;
    private HttpURLConnection connection = null;
    private String filePath;
    private String errorMessage;
    private int connectTimeout;
    private int readTimeout;


    /**
     * Timeouts are read from Preferences here, so preference changes made after construction do
     * not affect this task.
     */
    public AdventuresDownloadTask(AdventuresCallback callback) {
        super();
        this.callback = callback;
        errorMessage = AppBase.getContext().getString(R.string.msg_http_error);
        Preferences pref = Preferences.getInstance();
        connectTimeout = pref.getConnectionTimeOut();
        readTimeout = pref.getScriptTimeOut();
    }

    /**
     * Every task uses the same fixed cache path. A leftover file from an earlier run is deleted;
     * otherwise the parent directory is created if it is missing.
     */
    private String getTempFilePath() {
        File dst = StoragePaths.getCacheFile("adventures_temp");
        if (dst.exists() == true)
            dst.delete();
        else if (dst.getParentFile().exists() == false)
            dst.getParentFile().mkdirs();
        return dst.getAbsolutePath();
    }

    @Override
    protected String doInBackground(String... params) {

        String tag = "";
        if (params != null && params.length > 0)
            tag = params[0];

        // A missing or empty tag fails at once with the generic message, without touching the
        // network.
        if (tag.length() == 0)
            return errorMessage;

        // Uri.encode percent-escapes the tag, so spaces or ampersands cannot break the query
        // string.
        String urlString = String.format("http://app.example/guidemap/php/get_adventures_by_tag_android.php?tag=%s", Uri.encode(tag));
        InputStream input = null;
        OutputStream output = null;

        try {
            // Create connection
            URL url = new URL(DataServer.resolve(urlString));


            connection = WebClient.createConnection(url, connectTimeout, readTimeout, WebClient.ActionType.None, true);
            if (connection == null)
                return errorMessage;
            connection.connect();

            // Check response code
            int responseCode = connection.getResponseCode();
            // Any status other than 200 returns the generic message plus a second line such as
            // "404 Not Found".
            if (responseCode != HttpURLConnection.HTTP_OK)
                return errorMessage + "\n" + connection.getResponseCode() + " " + connection.getResponseMessage();

            // Prepare output file
            int fileLength = connection.getContentLength();
            filePath = getTempFilePath();
            FileUtils.ensureDirectoryPath(filePath);
            File outputFile = new File(filePath);
            if (outputFile.exists()) outputFile.delete();

            // Download the file
            input = connection.getInputStream();
            output = new FileOutputStream(filePath);

            byte[] data = new byte[2048];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                // On cancel the method returns null. AsyncTask then calls onCancelled instead of
                // onPostExecute, so no callback fires.
                if (isCancelled()) {
                    input.close();
                    return null;
                }

                total += count;

                // Update progress
                if (fileLength > 0) {
                    // Content length is -1 when the server omits it, so progress is sent only when
                    // the length is known. For example, 512 of 2048 bytes gives 25. total is a
                    // long, so total * 100 cannot overflow int.
                    publishProgress((int) (total * 100 / fileLength));
                }

                output.write(data, 0, count);
            }

            // Null tells onPostExecute that the download succeeded.
            return null;
        } catch (Exception e) {
            // Prefers the exception's own message and falls back to the generic text when it has
            // none.
            return e.getMessage() != null ? e.getMessage() : errorMessage;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String error) {

        if (error == null)
            callback.onSuccess(filePath);
        else
            callback.onError(error);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        super.onProgressUpdate(progress);
        // Only the first value is forwarded, as a percentage from 0 to 100.
        callback.onProgress(progress[0]);
    }
}
