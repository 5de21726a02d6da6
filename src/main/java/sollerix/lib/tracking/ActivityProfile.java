/*
 * Holds the recording settings for one activity type: time and distance intervals, line color and
 * width, plus icon, title, pace factor and top speed. Defaults come from the ActivityType enum
 * value. When a database is given, a stored row in the profiles table with the same profile id
 * overrides the intervals, color and width. The id field links the object to that row, so save
 * inserts it the first time and updates it afterwards.
 */
package sollerix.lib.tracking;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.content.ContentValues;
import android.database.Cursor;

public class ActivityProfile {
    private int profileId;
    private int titleRes;
    private int iconRes;
    private boolean walk;
    private double paceFactor;
    private float maxSpeed;
    /**
     * Row id in the profiles table. 0 means no stored row was found or saved yet, which makes save
     * insert instead of update.
     */
    private long id = 0;
    private int timeInterval;
    private final int minimumInterval = 3;
    private int distanceInterval = 3;
    /**
     * Line width; stays 8 unless a stored row supplies one.
     */
    private int width = 8;
    private int color;
    private TrackingActivity.ActivityType activityType;

    /**
     * Builds a Walk profile without touching the database, then overwrites both intervals. The
     * values given here are kept exactly, with no lower bound applied to the distance.
     */
    ActivityProfile(int interval, int distance) {
        load(TrackingActivity.ActivityType.Walk, null);
        timeInterval = interval;
        distanceInterval = distance;
    }

    /**
     * Opens and closes its own writable connection. The next constructor instead works on a
     * connection the caller owns and closes.
     */
    ActivityProfile(TrackingActivity.ActivityType type) {
        DatabaseWrapper db = Databases.getMainWritable();
        load(type, db);
        db.close();
    }

    ActivityProfile(TrackingActivity.ActivityType type, DatabaseWrapper db) {
        load(type, db);
    }

    private void load(TrackingActivity.ActivityType type, DatabaseWrapper db) {
        activityType = type;
        walk = (type == TrackingActivity.ActivityType.Walk);
        profileId = type.getCode();
        iconRes = type.getIconRes();
        titleRes = type.getTitleRes();
        timeInterval = type.getTimeInterval();
        distanceInterval = type.getDistanceInterval();
        color = type.getColor();
        paceFactor = type.getPaceFactor();
        maxSpeed = type.getMaxSpeed();
        // load from db
        if (db == null) {
        } else {
            Cursor cur = db.query("select * from profiles where profile_id = " + profileId, null);
            // Only the first matching row is read. With no row, the enum defaults and id 0 remain.
            if (cur.moveToFirst()) {
                id = cur.getLong(cur.getColumnIndex("_id"));
                timeInterval = cur.getInt(cur.getColumnIndex("t_interval"));
                distanceInterval = cur.getInt(cur.getColumnIndex("d_interval"));
                color = cur.getInt(cur.getColumnIndex("color"));
                width = cur.getInt(cur.getColumnIndex("width"));
            }
            cur.close();
        }
    }

    public int getDistanceInterval() {
        return distanceInterval;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getIconRes() {
        return iconRes;
    }

    float getMaxSpeed() {
        return maxSpeed;
    }

    public int getTitleRes() {
        return titleRes;
    }

    double getPaceFactor() {
        return paceFactor;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    boolean isWalk() {
        return walk;
    }

    public void save() {
        DatabaseWrapper db = Databases.getMainReadable();
        ContentValues cv = new ContentValues();
        cv.put("profile_id", profileId);
        cv.put("t_interval", timeInterval);
        cv.put("d_interval", distanceInterval);
        cv.put("color", color);
        cv.put("width", width);
        // The first save stores the generated row id, so later calls update that same row instead
        // of adding another.
        if (id == 0) {
            id = db.insert("profiles", null, cv);
        } else {
            db.update("profiles", cv, "_id=" + id, null);
        }
        db.close();
    }

    public void setDistanceInterval(int v) {
        // Values below 3 are raised to 3: 1 becomes 3 and 10 stays 10. setTimeInterval has no such
        // bound.
        distanceInterval = v < minimumInterval ? minimumInterval : v;
    }

    public void setTimeInterval(int v) {
        timeInterval = v;
    }

    public void setColor(int v) {
        color = v;
    }
}
