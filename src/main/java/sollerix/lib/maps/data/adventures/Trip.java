/*
 * Trip summary record stored in the trips table, holding start and end points, times, distances,
 * speeds and altitude figures. It can be built from live tracking data, from a cursor row, or by
 * loading an id. write inserts a row when the id is 0 and updates it otherwise, and save wraps
 * write with opening and closing the main database. The getters expose the figures through
 * TrackInfo.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

public class Trip implements TrackInfo {
    /**
     * 0 means the trip has no row yet; write replaces it with the inserted row id.
     */
    private long id;
    private double startLat = 0;
    private double startLng = 0;
    private double startAlt = 0;
    private double endLat = 0;
    private double endLng = 0;
    private double endAlt = 0;
    private String name = "";
    private long startTime = 0;
    private long stopTime = 0;
    /**
     * Derived as moving time plus stopped time and never written as a column.
     */
    private long totalTime = 0;
    private int dist2d = 0;
    private int dist3d = 0;
    private float speedNow = 0;
    private float speedAvg = 0;
    private float speedMax = 0;
    private float speedMin = 0;
    private double altMax = 0;
    private double altMin = 0;
    private double altAsc = 0;
    private double altDesc = 0;
    private long timeRun = 0;
    private long timeStill = 0;
    private double altMaxUnused = 0;

    public Trip(final Cursor cursor) {
        readCursor(cursor);
    }

    public Trip(final long id) {
        load(id);
    }

    /**
     * Start fields come from the first recorded point and end fields from the current track point;
     * a null point leaves that end's fields at 0.
     */
    public Trip(final TrackingData trackingData) {
        timeRun = trackingData.getMovingTime();
        timeStill = trackingData.getStoppedTime();

        speedAvg = trackingData.getAverageSpeed();
        speedMax = trackingData.getMaxSpeed();
        speedMin = trackingData.getMinSpeed();

        altAsc = trackingData.getAscent();
        altDesc = trackingData.getDescent();
        altMax = trackingData.getMaxAltitude();
        altMin = trackingData.getMinAltitude();

        dist2d = trackingData.getDistance2d();
        dist3d = trackingData.getDistance3d();

        Location point = trackingData.getFirstPoint();

        if (point != null) {
            startTime = point.getTime();
            startLat = point.getLatitude();
            startLng = point.getLongitude();
            startAlt = point.getAltitude();
        }

        if ((point = trackingData.getTrackPoint()) != null) {
            stopTime = point.getTime();
            endLat = point.getLatitude();
            endLng = point.getLongitude();
            endAlt = point.getAltitude();
        }

        // For example, 600000 moving plus 120000 stopped gives a total of 720000.
        totalTime = timeRun + timeStill;
    }

    /**
     * An id of 0 loads nothing. An id with no matching row leaves every field at its default,
     * including an id of 0, so a later save inserts a new row.
     */
    private void load(final long id) {
        if (id == 0) {
            return;
        }

        DatabaseWrapper db = Databases.getMainWritable();
        Cursor cursor = db.query("select * from trips where _id = " + id, null);

        if (cursor.moveToFirst()) {
            readCursor(cursor);
        }

        cursor.close();
        db.close();
    }

    private void readCursor(final Cursor cursor) {
        // These column names mirror the ones written by write.
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        altAsc = cursor.getDouble(cursor.getColumnIndex("alt_asc"));
        altDesc = cursor.getDouble(cursor.getColumnIndex("alt_desc"));
        altMax = cursor.getDouble(cursor.getColumnIndex("alt_max"));
        altMin = cursor.getDouble(cursor.getColumnIndex("alt_min"));
        dist2d = cursor.getInt(cursor.getColumnIndex("dist_2d"));
        dist3d = cursor.getInt(cursor.getColumnIndex("dist_3d"));
        speedAvg = cursor.getFloat(cursor.getColumnIndex("speed_avg"));
        speedMax = cursor.getFloat(cursor.getColumnIndex("speed_max"));
        speedMin = cursor.getFloat(cursor.getColumnIndex("speed_min"));
        startLat = cursor.getDouble(cursor.getColumnIndex("point_a_lat"));
        startLng = cursor.getDouble(cursor.getColumnIndex("point_a_lng"));
        startAlt = cursor.getDouble(cursor.getColumnIndex("point_a_alt"));
        endLat = cursor.getDouble(cursor.getColumnIndex("point_b_lat"));
        endLng = cursor.getDouble(cursor.getColumnIndex("point_b_lng"));
        endAlt = cursor.getDouble(cursor.getColumnIndex("point_b_alt"));
        startTime = cursor.getLong(cursor.getColumnIndex("time_start"));
        stopTime = cursor.getLong(cursor.getColumnIndex("time_stop"));
        timeRun = cursor.getLong(cursor.getColumnIndex("time_run"));
        timeStill = cursor.getLong(cursor.getColumnIndex("time_still"));

        totalTime = timeRun + timeStill;
    }

    @Override
    public TrackPoint getTrackPoint() {
        return new TrackPoint(endLat, endLng, endAlt);
    }

    @Override
    public double getAscent() {
        return altAsc;
    }

    @Override
    public long getMovingTime() {
        return timeRun;
    }

    @Override
    public int getDistance3d() {
        return dist3d;
    }

    @Override
    public float getCurrentSpeed() {
        return speedNow;
    }

    @Override
    public double getMaxAltitude() {
        return altMax;
    }

    @Override
    public float getAverageSpeed() {
        return speedAvg;
    }

    @Override
    public int getDistance2d() {
        return dist2d;
    }

    @Override
    public double getMinAltitude() {
        return altMin;
    }

    @Override
    public double getDescent() {
        return altDesc;
    }

    @Override
    public long getStoppedTime() {
        return timeStill;
    }

    @Override
    public float getMinSpeed() {
        return speedMin;
    }

    @Override
    public float getMaxSpeed() {
        return speedMax;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        // An empty name falls back to the start time formatted as a medium date and time, so an
        // unnamed trip still shows a label.
        return name.length() == 0 ? new DateTime(startTime).formatMediumDateTime(AppBase.getContext()) : name;
    }

    public long getTotalTime() {
        return totalTime;
    }

    /**
     * Opens and closes its own database handle; call write directly when a handle is already open.
     */
    public long save() {
        DatabaseWrapper db = Databases.getMainWritable();
        write(db);
        db.close();
        return id;
    }

    /**
     * A non-positive id leaves the current id unchanged, so the save inserts or updates as it
     * would have anyway.
     */
    public long saveWithId(final long id) {
        if (id > 0) {
            this.id = id;
        }

        return save();
    }

    /**
     * The id is not among the values; it chooses between insert and update and is returned in both
     * cases.
     */
    public long write(final DatabaseWrapper database) {
        ContentValues values = new ContentValues();

        values.put("name", name);
        values.put("alt_asc", altAsc);
        values.put("alt_desc", altDesc);
        values.put("alt_max", altMax);
        values.put("alt_min", altMin);
        values.put("dist_2d", dist2d);
        values.put("dist_3d", dist3d);
        values.put("speed_avg", speedAvg);
        values.put("speed_max", speedMax);
        values.put("speed_min", speedMin);
        values.put("point_a_lat", startLat);
        values.put("point_a_lng", startLng);
        values.put("point_a_alt", startAlt);
        values.put("point_b_lat", endLat);
        values.put("point_b_lng", endLng);
        values.put("point_b_alt", endAlt);
        values.put("time_run", timeRun);
        values.put("time_still", timeStill);
        values.put("time_start", startTime);
        values.put("time_stop", stopTime);

        if (id == 0) {
            id = database.insert("trips", null, values);
        } else {
            database.update("trips", values, "_id=" + id, null);
        }

        return id;
    }

    /**
     * Null becomes the empty string and whitespace is trimmed; a name that ends up empty makes
     * getName fall back to the start time.
     */
    public void setName(String name) {
        this.name = (name == null ? "" : name).trim();
    }
}
