/*
 * Saves a recorded track in the background while updating a progress dialog. doInBackground
 * refreshes and closes the track and writes its row and all its points. It then lets the callback
 * work on the temporary database and asks the POI database to refresh for the new id.
 * onPostExecute optionally shows the saved track on the map, dismisses the dialog and calls
 * onDone. Progress values follow a small protocol that onProgressUpdate reads.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ProgressDialogFragment;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.VersionedDatabase;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class TrackSaveTask extends AsyncTask<Track, Integer, Long> {

    private Context context;
    private SaveCallback callback;
    private ProgressDialogFragment dialog;
    private int count;
    private int messageId = 0;
    private boolean keepOpen;
    /**
     * Set only after a full save, so an empty track leaves it null and showing it on the map is
     * skipped.
     */
    private Track savedTrack;

    public TrackSaveTask(Context ctx, SaveCallback savecb, ProgressDialogFragment dlg, boolean stay) {
        context = ctx;
        callback = savecb;
        dialog = dlg;
        keepOpen = stay;

    }

    @Override
    protected Long doInBackground(Track... params) {
        Track track = params[0];

        DatabaseWrapper source = Databases.getMainReadable();
        ArrayList<TrackPoint> pts = track.getPoints();
        // A track without points is not saved, and the result 0 still reaches onPostExecute.
        if (pts.size() == 0) {
            source.close();
            return 0L;
        }
        messageId =  R.string.progress_track_generalize;
        publishProgress(-1, messageId, count);
        track.refreshPoints();
        track.setClosed(true);
        count = pts.size();
        messageId =  R.string.progress_track_save;
        publishProgress(-1, messageId, count);
        long trackId = track.save(source);
        if (trackId > 0) {
            // Points already stored under this id are deleted first, so saving again replaces them
            // instead of duplicating them.
            source.execSql("delete from trackpoints where track_id = " + trackId);
            int k = 0;
            for (TrackPoint tp: track.getPoints()) {
                tp.saveToDatabase(source, trackId);
                k++;
                // Each single value is the number of points written so far, for example 40 of a
                // count of 120.
                publishProgress(k);
            }
        }
        messageId =  R.string.progress_memory_clean;
        publishProgress(-1, messageId, count);
        source.close();
        DatabaseWrapper dbw = Databases.getTempReadable();
        callback.onSave(dbw);
        dbw.close();

        VersionedDatabase poiDb = Databases.getPoiDatabase();
        if (poiDb != null) {
            poiDb.onRefresh(trackId);
        }
        savedTrack = track;
        return trackId;
    }



    @Override
    protected void onPostExecute(Long trackId) {
        // Runs on the UI thread for every result, including 0.
        // Exceptions while showing the track are ignored, so they cannot change the returned id.
        if (keepOpen && savedTrack != null) {
            try {
                ActivityMap map = ActivityMap.getInstance();
                if (map != null) map.showTrack(savedTrack);
            } catch (Exception ex) {
            }
        }
        dialog.dismiss();
        callback.onDone();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int k = values[0];
        // A negative first value marks a phase change carrying a string resource id and the point
        // total, as in (-1, progress_track_save, 120). Any other value is a point count.
        if (k < 0) {
            dialog.setProgressInfo(context.getString(values[1]), values[2]);
        } else {
            dialog.setProgress(k);
        }
    }

    /**
     * Interface to track saver process.
     */
    public interface SaveCallback {
        void onSave(DatabaseWrapper db);

        void onDone();
    }
}
