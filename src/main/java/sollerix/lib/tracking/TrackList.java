/*
 * Loads tracks from the tracks table, newest first, each with its points. The default query keeps
 * only closed tracks, optionally only visible or favorite ones. When preferences limit user data
 * to the app, it also keeps only rows of this app or of app id 0. A project id instead selects
 * every track of that project. loadClosed returns checked, closed tracks without points, read over
 * a connection the caller supplies.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;

import android.database.Cursor;

import java.util.ArrayList;

public class TrackList extends ArrayList<Track> {

    public TrackList() {
        this(false, false, 0);
    }
    // empty list, nothing is loaded from the database
    private TrackList(int unused) {
    }
    public TrackList(long projectId) {
        this(false, false, projectId);
    }
    public TrackList(boolean onlyVisible) {
        this(onlyVisible, false, 0);
    }
    public TrackList(boolean onlyVisible, boolean onlyFavorite) {
        this(onlyVisible, onlyFavorite, 0);
    }

    private TrackList(boolean onlyVisible, boolean onlyFavorite, long projectId) {
        super();
        DatabaseWrapper db = Databases.getMainWritable();
        String query;
        if (projectId == 0) {
            // Example: visible and favorite with no app limit give select * from tracks where
            // visible = 1 AND closed = 1 and favorite = 1 order by time desc.
            String sql = onlyVisible ? "select * from tracks where visible = 1 AND " : "select * from tracks where ";
            sql += "closed = 1";
            if (onlyFavorite) sql += " and favorite = 1";
            boolean dbBelongsToApp = Preferences.getInstance().isDbUserDataLimitApp();
            if (dbBelongsToApp) {
                sql += " and (app_id = " + Shared.AppConfig.getApplicationUniqueId() + " or app_id = 0)";
            }
            query = sql + " order by time desc";
        } else {
            // Project queries skip the closed, visible, favorite and app filters.
            query = "select * from tracks where project_id = " + projectId + " order by time desc";
        }
        Cursor cursor = db.query(query, null);
        while (cursor.moveToNext()) {
            Track track = new Track(cursor);
            // Points are read over the same connection before it is closed below.
            track.loadPoints(db);
            super.add(track);
        }
        cursor.close();
        db.close();
    }

    public static TrackList emptyList() {
        return new TrackList(0);
    }

    public static TrackList loadClosed(DatabaseWrapper db) {
        TrackList trackList = new TrackList(0);
        // A null connection yields an empty list. The given connection is left open for the
        // caller.
        if (db == null) return trackList;
        boolean dbBelongsToApp = Preferences.getInstance().isDbUserDataLimitApp();
        String sql = dbBelongsToApp ? "select * from tracks where checked = 1 and closed = 1 and (app_id = "
                + Shared.AppConfig.getApplicationUniqueId() + " or app_id = 0)" : "select * from tracks where checked = 1 and closed = 1";
        Cursor cursor = db.query(sql, null);
        while (cursor.moveToNext()) {
            Track track = new Track(cursor);
            trackList.add(track);
        }
        cursor.close();
        return trackList;
    }
    public static TrackList loadFavorites() {
        return new TrackList(false, true, 0);
    }

    public boolean containsId(long id) {
        for (Track t : this) {
            if (t.getTrackId() == id) return true;
        }
        return false;
    }

    public float totalDistance() {
        float total = 0.0f;
        for (Track track : this) {
            // An empty list gives 0.
            total += track.getDistance();
        }
        return total;
    }
}
