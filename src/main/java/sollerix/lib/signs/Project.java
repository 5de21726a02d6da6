/*
 * Represents one row of the works table together with its tracks, waypoints, signs, work items and
 * work settings, and keeps a process-wide current project in a static field. Instances come from
 * new values, a cursor row or an id lookup. saveValues inserts when id is 0 and updates otherwise,
 * and the resulting id is what every child query filters on through project_id. Tracks and
 * waypoints live in the database from Databases.getMainReadable/getMainWritable, while signs, work
 * items and work settings are in the one passed in or opened through getPoi*. Visibility is pushed
 * from the project down to every child table.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Сущность "работы"/"проекта"
 */
public class Project {

    /**
     * Shared by all callers through the static accessors below; it stays null until setCurrent is
     * called.
     */
    private static Project current;

    public static void setCurrent(Project project) {
        current = project;
    }

    /**
     * Returns 0 when no project is current, which is the same value an unsaved project carries as
     * its id.
     */
    public static long currentId() {

        if (current == null)
            return 0;

        return current.getId();
    }

    public static Project getCurrent() {
        return current;
    }

    /**
     * The _id of the works row. A value of 0 means no row exists yet, and saveValues then inserts
     * instead of updating.
     */
    protected long id;
    private String name, comments;
    private long created, closed;
    private boolean selected, readOnly;
    /**
     * Defaults to true, so a project built with the no-argument constructor counts as visible
     * until readCursor overwrites the flag.
     */
    private boolean visible = true;

    // дочерние сущности
    private TrackList tracks = TrackList.emptyList();
    /**
     * These child collections start empty and are filled only by loadTrackData,
     * loadTracksAndPoints and loadChildren. Those methods add to the lists; workSettings is the
     * only one that loadChildren reassigns.
     */
    private WaypointList wpoints = WaypointList.empty();
    private SignList signs = new SignList();
    private WorkItemList workItems = WorkItemList.createEmpty();
    private sollerix.lib.signs.work.SignList workSettings = sollerix.lib.signs.work.SignList.newEmpty();

    public Project() {

    }

    /**
     * Создание нового проекта
     *
     * @param name     Наименование проекта
     * @param comments Информация о проекте
     */
    public Project(String name, String comments) {

        this.name = name;
        this.comments = comments;
        this.visible = true;
        // The creation time is stored in milliseconds, while id and closed stay 0, so the first
        // save inserts a new works row.
        this.created = new DateTime().getMillis();
    }

    /**
     * Copies only the scalar columns of the cursor's current row; the child collections stay empty
     * until one of the load methods runs.
     */
    public Project(Cursor cursor) {
        readCursor(cursor);
    }

    /**
     * If no works row has this id, every field keeps its default, so getId() returns 0 and a later
     * save would insert a new row.
     */
    public Project(long projectId) {
        loadById(projectId);
    }

    private void loadById(long projectId) {

        DatabaseWrapper db = Databases.getPoiWritable();
        loadFromDb(projectId, db);
        db.close();
    }

    /**
     * Only the first matching row is read. The caller owns db and closes it, as loadById does.
     */
    private void loadFromDb(long projectId, DatabaseWrapper db) {

        Cursor cursor = db.query("select * from works where _id = " + projectId, null);
        if (cursor.moveToFirst())
            readCursor(cursor);
        cursor.close();
    }

    /**
     * Opens and closes its own connection. It returns false both when the row is missing and when
     * read_only holds anything other than exactly 1.
     */
    public static boolean isReadOnlyById(long projectId) {

        DatabaseWrapper db = Databases.getPoiWritable();
        Cursor cursor = db.query("select read_only from works where _id = " + projectId, null);
        boolean result = (cursor.moveToFirst() && cursor.getInt(0) == 1);
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Сохраняем проект и обновляем видимость связанной информации, даже если видимость не нуждается в изменении
     *
     * @param visible Признак видимости проекта на карте
     */
    public void updateVisibility(boolean visible) {

        // The row is saved first so that a new project has its id before the child tables are
        // updated by project_id; with id still 0 the child updates would target project_id 0.
        DatabaseWrapper db = Databases.getPoiReadable();
        saveValues(db);
        setVisibilityOf(db, visible);
        db.close();
    }

    /**
     * Changes only the in-memory flag; the works row picks it up on the next save or saveValues
     * call.
     */
    public void setSelectedFlag(boolean selected) {
        this.selected = selected;
    }

    public void setVisibleFlag(boolean visible) {
        this.visible = visible;
    }

    /**
     * Удаление дочерних данных проекта
     */
    public void delete(DatabaseWrapper db) {

        // удаляем дочернюю информацию
        try {
            // App-variant data goes first. Any exception from it is swallowed, so the track,
            // waypoint, sign and work-item deletes below still run.
            AppBase.getInstance().getAppVariant().deleteProjectData(db, id);
        } catch (Exception ignored) {
        }

        // Tracks and waypoints are deleted in the database from getMainReadable, independent of
        // the db argument, which is used only for signs and work items.
        DatabaseWrapper mainDb = Databases.getMainReadable();
        mainDb.execSql("delete from tracks where project_id = " + id);
        mainDb.execSql("delete from wpoints where project_id = " + id);
        mainDb.close();

        // Without sign support, only track data and app-variant data are removed. The works row
        // itself is never deleted here, and db is left open for the caller.
        if (!Shared.AppConfig.isSupportsSigns())
            return;

        db.execSql("delete from signs where project_id = " + id);
        db.execSql("delete from workitems where project_id = " + id);
    }

    public String getComments() {
        return comments;
    }

    public long getId() {
        return id;
    }

    public sollerix.lib.signs.work.SignList getWorkSettings() {
        return workSettings;
    }

    public String getName() {
        return name;
    }

    public WaypointList getWaypoints() {
        return wpoints;
    }

    public SignList getSigns() {
        return signs;
    }

    public TrackList getTracks() {
        return tracks;
    }

    public WorkItemList getWorkItems() {
        return workItems;
    }

    /**
     * Columns are looked up by name, so the cursor must include every one of them (the callers use
     * select *). Flags are stored as integers, and any non-zero value reads as true.
     */
    public void readCursor(Cursor cursor) {

        this.id = cursor.getLong(cursor.getColumnIndex("_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.comments = cursor.getString(cursor.getColumnIndex("comments"));
        this.created = cursor.getLong(cursor.getColumnIndex("created"));
        this.closed = cursor.getLong(cursor.getColumnIndex("closed"));
        this.selected = cursor.getInt(cursor.getColumnIndex("selected")) != 0;
        this.visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
        this.readOnly = cursor.getInt(cursor.getColumnIndex("read_only")) != 0;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Загрузка всех дочерних элементов проекта
     */
    public void loadAll() {

        // Tracks and waypoints come from the first connection and signs and work items from the
        // second; both are closed once loading ends.
        DatabaseWrapper mainDb = Databases.getMainWritable();
        DatabaseWrapper poiDb = Databases.getPoiWritable();
        loadChildren(mainDb, poiDb);
        mainDb.close();
        poiDb.close();
    }

    /**
     * Загрузка треков и путевых точек
     *
     * @param db Хранилище для поиска данных
     */
    public void loadTrackData(DatabaseWrapper db) {

        // Loads both tracks (each with its points) and waypoints from the same db.
        loadTracksAndPoints(db, true, true);
    }

    /**
     * db must hold the tracks and wpoints tables, and dbPoi must hold signs, workitems and the
     * work settings; loadAll passes them in that order.
     */
    public void loadChildren(DatabaseWrapper db, DatabaseWrapper dbPoi) {

        loadTrackData(db);

        // знаки и рабочие элементы загружаются только при их поддержке
        if (!Shared.AppConfig.isSupportsSigns())
            return;

        // Each sign loads its own children from dbPoi before it is added to the list.
        Cursor cursor = dbPoi.query("select * from signs where project_id = " + id, null);
        while (cursor.moveToNext()) {

            Sign sign = new Sign(cursor);
            sign.loadChildren(dbPoi);
            signs.add(sign);
        }
        cursor.close();

        cursor = dbPoi.query("select * from workitems where project_id = " + id, null);
        while (cursor.moveToNext()) {

            WorkItem item = WorkItem.fromCursor(cursor);
            item.loadChildItems(dbPoi);
            workItems.add(item);
        }
        cursor.close();

        // Unlike the other children, workSettings is replaced rather than appended to.
        workSettings = sollerix.lib.signs.work.SignList.queryPoints(dbPoi, id);
    }

    /**
     * Загрузка данных для треков с возможностью опционального чтения путевых точек
     *
     * @param db           Хранилище для поиска данных
     * @param includeTrack Загружать ли список треков вместе с точками
     * @param includePoint Загружать ли список путевых точек
     */
    public void loadTracksAndPoints(DatabaseWrapper db, boolean includeTrack, boolean includePoint) {

        // Each track's points are loaded from the same db right after the track row is read.
        if (includeTrack) {

            Cursor cursor = db.query("select * from tracks where project_id = " + id, null);
            while (cursor.moveToNext()) {

                Track track = new Track(cursor);
                track.loadPoints(db);
                tracks.add(track);
            }
            cursor.close();
        }

        if (includePoint) {

            Cursor cursor = db.query("select * from wpoints where project_id = " + id, null);
            while (cursor.moveToNext())
                wpoints.add(new Waypoint(cursor));
            cursor.close();
        }
    }

    /**
     * Returns the row id, which is newly assigned if the project had never been saved.
     */
    public long save() {

        DatabaseWrapper db = Databases.getPoiReadable();
        saveValues(db);
        db.close();

        return id;
    }

    public long saveValues(DatabaseWrapper db) {

        ContentValues v = new ContentValues();
        v.put("name", this.name);
        v.put("comments", this.comments);
        v.put("created", this.created);
        v.put("closed", this.closed);
        v.put("selected", this.selected ? 1 : 0);
        v.put("visible", this.visible ? 1 : 0);
        v.put("read_only", this.readOnly ? 1 : 0);

        // An id of 0 means no row exists yet, so insert returns the new _id and it becomes this
        // project's id. Otherwise, the row with this _id is overwritten with all seven fields.
        if (id == 0)
            id = db.insert("works", null, v);
        else
            db.update("works", v, "_id=" + id, null);

        return id;
    }

    /**
     * Re-saves the project and pushes its current visible flag down to all child tables.
     */
    public void applyVisibility() {
        updateVisibility(visible);
    }

    public void setVisibilityOf(DatabaseWrapper db, boolean visible) {

        String state = visible ? "1" : "0";

        // Tracks and waypoints are updated through their own connection from getMainReadable.
        // Signs, work items and lqt_points are updated in the caller's db, and all are filtered by
        // this project's id.
        DatabaseWrapper mainDb = Databases.getMainReadable();
        mainDb.execSql("update tracks set visible = " + state + " where project_id = " + this.id);
        mainDb.execSql("update wpoints set visible = " + state + " where project_id = " + this.id);
        mainDb.close();

        db.execSql("update signs set visible = " + state + " where project_id = " + this.id);
        db.execSql("update workitems set visible = " + state + " where project_id = " + this.id);
        db.execSql("update lqt_points set visible = " + state + " where project_id = " + this.id);
    }
}
