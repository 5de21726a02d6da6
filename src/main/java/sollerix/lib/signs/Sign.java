/*
 * Models a map sign stored as one row of the "signs" table, together with its child signs and its
 * detail items from "sign_items". A sign can be built from a stored id (which loads the row at
 * once), from a cursor row, or as a new sign from a type, adventure and point. For a new sign, a
 * background task computes a projected point that waits in pendingPoint until applyPendingPoint
 * moves it into point. Child signs and items are not loaded on construction: loadChildren or
 * reload fills them. store writes this row first so the resulting id can be handed to every child
 * and item, then deletes the queued removals.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.signs.work.WorkPhotoBase;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

public class Sign extends WorkPhotoBase {
    private Type type;
    private long adventureId;
    private String comment;
    private Direction direction;
    private int height;
    /**
     * Zero means the sign has never been stored; store inserts it and replaces this with the new
     * row id, after which it updates instead.
     */
    private long signId;
    private String nameNative;
    private String nameEn;
    /**
     * Id of the parent sign; zero marks a top-level sign, which populate may force to Complex.
     */
    private long parent;
    private String photo;
    private TrackPoint point;
    /**
     * Result of ProjectionTask, held until applyPendingPoint copies it into point; null when
     * nothing is waiting.
     */
    private TrackPoint pendingPoint;
    private long projectId;
    private long trackId;
    private int icon;
    private long created;
    private boolean visible;
    private boolean selected;
    private int whereTo;
    /**
     * Becomes true through applyPendingPoint or when read from a stored row whose "projected"
     * value is nonzero.
     */
    private boolean projected;
    private SignItemList items;
    private SignList childSigns;
    /**
     * Signs and items queued here are deleted from the database by store, but only if they already
     * have a row id.
     */
    private SignList removedSigns;
    private SignItemList removedItems;


    /**
     * Defaults are set before initialize, so if no row matches the id these values remain, and
     * created is the current time.
     */
    public Sign(long signID) {
        this.comment = "";
        this.nameNative = "";
        this.nameEn = "";
        this.visible = true;
        this.selected = false;
        this.whereTo = 1;
        this.signId = signID;

        initialize();
    }

    /**
     * adventureId is assigned before the task starts because the task reads it to choose an
     * adventure; a null point becomes (0,0) and no projection is started.
     */
    public Sign(Type type, long adventureId, TrackPoint point) {
        this.type = type;
        this.adventureId = adventureId;
        if (point != null) {
            this.point = point;
            ProjectionTask task = new ProjectionTask(this);
            task.execute(point);
        } else {
            this.point = new TrackPoint(0,0);

        }
        this.comment = "";
        this.nameNative = "";
        this.nameEn = "";
        this.visible = true;
        this.selected = false;
        this.whereTo = 1;

        initialize();
    }

    /**
     * initialize runs while signId is still 0, so it only creates empty lists and a creation time,
     * which populate then overwrites from the row.
     */
    public Sign(Cursor cursor) {
        initialize();
        populate(cursor);
    }


    private void initialize() {
        created = new DateTime().getMillis();
        childSigns = new SignList();
        items = new SignItemList();
        removedSigns = new SignList();
        removedItems = new SignItemList();

        if (signId == 0) {
            /**
             * Only new items at this stage
             */
            return;
        }

        // Opens its own connection and closes it, so callers need no open database; only the first
        // matching row is used.
        DatabaseWrapper db = Databases.getPoiWritable();
        String sql;
        sql = "select * from signs where _id = " + signId;
        Cursor c = db.query(sql, null);
        if (c.moveToFirst()) {
            populate(c);
        }
        c.close();
        db.close();
    }

    /**
     * Columns are looked up by name, so their order in the query does not matter; any nonzero flag
     * value reads as true, and unknown direction or type codes become Direction.Null and
     * Type.Simple.
     */
    private void populate(Cursor c) {
        signId = c.getLong(c.getColumnIndex("_id"));
        created = c.getLong(c.getColumnIndex("created"));
        trackId = c.getLong(c.getColumnIndex("track_id"));
        adventureId = c.getLong(c.getColumnIndex("adv_id"));
        point = new TrackPoint(
                c.getDouble(c.getColumnIndex("lat")),
                c.getDouble(c.getColumnIndex("lng"))
        );
        type = Type.fromCode(c.getInt(c.getColumnIndex("type")));
        parent = c.getLong(c.getColumnIndex("parent"));
        direction = Direction.fromCode(c.getInt(c.getColumnIndex("direction")));
        nameNative = c.getString(c.getColumnIndex("name_nat"));
        nameEn = c.getString(c.getColumnIndex("name_en"));
        comment = c.getString(c.getColumnIndex("comment"));
        icon = c.getInt(c.getColumnIndex("icon"));
        photo = c.getString(c.getColumnIndex("photo"));
        visible = (c.getInt(c.getColumnIndex("visible")) == 0) ? false : true;
        selected = (c.getInt(c.getColumnIndex("selected")) == 0) ? false : true;
        projected = (c.getInt(c.getColumnIndex("projected")) == 0) ? false : true;
        height = c.getInt(c.getColumnIndex("height"));
        projectId = c.getLong(c.getColumnIndex("project_id"));
        whereTo = c.getInt(c.getColumnIndex("where_to"));

        // When the app is configured for Complex signs, a top-level sign is treated as Complex
        // whatever the stored type; child signs keep their stored type.
        if (Shared.AppConfig.getSignType() == Type.Complex) {
            /**
             * Override the value from database
             */
            if (parent == 0) {
                type = Type.Complex;
            }
        }
    }

    public Sign loadChildren(DatabaseWrapper db) {
        /**
         * The caller must establish database connection and close it
         */
        if (signId == 0) {
            return this;
        }
        // The item loader appends to the existing list, so calling this twice on the same object
        // adds the same items again; reload avoids that by replacing the lists first.
        childSigns.loadChildren(db, signId);
        items.loadItems(db, signId);
        return this;
    }

    /**
     * Opens a connection only for the duration of store and returns the sign's id, which is new if
     * the sign was inserted.
     */
    public long save() {
        DatabaseWrapper db = Databases.getPoiReadable();
        store(db);
        db.close();
        return signId;
    }

    public long store(DatabaseWrapper db) {
        ContentValues v = new ContentValues();
        // A new sign takes the current project's id; a stored sign keeps the project it was saved
        // under.
        if (signId == 0) {
            projectId = Project.currentId();
        }

        // The photo name is rebuilt from the project id and coordinates before writing, so the
        // stored "photo" value is the renamed one, not what setPhoto supplied.
        photo = super.renamePhoto(projectId, photo, point.getLatitude(), point.getLongitude());

        v.put("track_id", trackId);
        v.put("created", created);
        v.put("adv_id", adventureId);
        v.put("type", type.getCode());
        v.put("lat", point.getLatitude());
        v.put("lng", point.getLongitude());
        v.put("parent", parent);
        // A null direction is written as 0, which fromCode later reads back as Dec_0, while
        // Direction.Null is written as -1.
        v.put("direction", (direction == null) ? 0 : direction.getCode());
        v.put("name_nat", nameNative);
        v.put("name_en", nameEn);
        v.put("comment", comment);
        v.put("icon", icon);
        v.put("photo", photo);
        v.put("visible", (visible) ? 1 : 0);
        v.put("selected", (selected) ? 1 : 0);
        v.put("projected", (projected) ? 1 : 0);
        v.put("height", height);
        v.put("project_id", projectId);
        v.put("where_to", whereTo);

        if (signId == 0) {
            signId = db.insert("signs",null,v);
        } else {
            db.update("signs",v,"_id=" + signId,null);
        }

        // Children are written after this row so they receive its id as parent and share its track
        // id; each child's store in turn writes its own children and items.
        for (Sign sign : childSigns) {
            // add signId to every child sign and store
            sign.setParent(signId);
            sign.setTrackId(trackId);
            sign.store(db);
        }

        for (SignDetail item : items) {
            // add signId to every child item and store
            item.setSignId(signId);
            item.insertOrUpdate(db);
        }

        for (Sign sign : this.removedSigns) {
            if (sign.getSignId() > 0) {
                // child sign should be deleted
                db.execSql("delete from signs where _id = " + sign.getSignId());
            }
        }

        for (SignDetail item : this.removedItems) {
            if (item.getId() > 0) {
                // item should be deleted
                db.execSql("delete from sign_items where _id = " + item.getId());
            }
        }

        return signId;
    }

    /**
     * At most one child per direction is kept: a sign whose direction childSigns already reports
     * is ignored without notice.
     */
    public void addChild(Sign sign) {
        if (this.childSigns.hasDirection(sign.direction)) {
            // A sign with this direction already exists
            return;
        }
        this.childSigns.add(sign);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The angle is normalized by one turn and matched to a 45-degree step, e.g. 90 gives Dec_90,
     * -45 gives Dec_315, and 100 gives Null.
     */
    public void setDirectionAngle(int degrees) {
        this.direction = Direction.fromAngle(degrees);
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setNameNative(String nameNative) {
        this.nameNative = nameNative;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPoint(TrackPoint point) {
        this.point = point;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public void setWhereTo(int whereTo) {
        this.whereTo = whereTo;
    }

    /**
     * Runs the projection off the UI thread; onPostExecute runs on the UI thread and fills only
     * pendingPoint, leaving point unchanged until applyPendingPoint.
     */
    private class ProjectionTask extends AsyncTask<TrackPoint,Void,TrackPoint> {
        private Sign sign;

        ProjectionTask(Sign sign) {
            this.sign = sign;
        }

        @Override
        protected TrackPoint doInBackground(TrackPoint...points) {
            TrackPoint point = points[0];

            long adventureId = this.sign.getAdventureId();
            // With no adventure the input point is returned as-is, so applying it still marks the
            // sign as projected.
            if (adventureId == 0) {
                // nothing to do
                return point;
            }
            Adventure adventure = new Adventure(adventureId);
            return adventure.getProjectedPoint(point);
        }

        @Override
        protected void onPostExecute(TrackPoint point) {
            this.sign.pendingPoint = point;
        }
    }

    /**
     * Does nothing until the task has delivered a result, and clears pendingPoint so a second call
     * leaves point unchanged.
     */
    public void applyPendingPoint() {
        if (this.pendingPoint == null) {
            // nothing to do
            return;
        }
        this.point = this.pendingPoint;
        this.pendingPoint = null;
        this.projected = true;
    }

    @Override
    public int getTypeCode() {
        return 94;
    }

    /**
     * The item is queued for deletion on the next store even if it was not in items, because
     * ArrayList.remove reports absence by returning false rather than throwing.
     */
    public void removeItem(SignDetail item) {
        try {
            this.items.remove(item);
        } catch (Exception ex){}

        try {
            this.removedItems.add(item);
        } catch (Exception ex){}
    }


    public long getAdventureId() {
        return adventureId;
    }

    public String getComment() {
        return comment;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getHeight() {
        return height;
    }

    public long getSignId() {
        return signId;
    }

    public String getNameNative() {
        return nameNative;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getPhoto() {
        return photo;
    }

    public TrackPoint getPoint() {
        return point;
    }

    public long getProjectId() {
        return projectId;
    }

    public TrackPoint getPendingPoint() {
        return pendingPoint;
    }

    public SignItemList getItems() {
        return items;
    }

    public SignList getChildSigns() {
        return childSigns;
    }

    public long getTrackId() {
        return trackId;
    }

    public Type getType() {
        return type;
    }

    public int getWhereTo() {
        return whereTo;
    }

    public boolean isProjected() {
        return projected;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Only child signs and items are re-read; the sign's own fields keep their in-memory values,
     * and the removal queues are left as they are.
     */
    public Sign reload() {
        if (signId == 0) {
            return this;
        }
        DatabaseWrapper db = Databases.getPoiWritable();
        childSigns = new SignList();
        items = new SignItemList();
        loadChildren(db);
        db.close();
        return this;
    }

    /**
     * Each direction has a code 0 to 7 in 45-degree steps; nextIcon is the icon of the direction
     * 90 degrees further, letter icons exist only for the four right angles, and nextLetterIcon is
     * the letter of the direction 90 degrees before.
     */
    public enum Direction {
        Null     (-1, 0                           , 0                            , 0                   , 0),
        Dec_0    ( 0, R.drawable.ic_sign_big_0    , R.drawable.ic_sign_big_90   , R.drawable.ic_letter_b, R.drawable.ic_letter_a),
        Dec_45   ( 1, R.drawable.ic_sign_big_45   , R.drawable.ic_sign_big_135  , 0,                     0),
        Dec_90   ( 2, R.drawable.ic_sign_big_90   , R.drawable.ic_sign_big_180  , R.drawable.ic_letter_c, R.drawable.ic_letter_b),
        Dec_135  ( 3, R.drawable.ic_sign_big_135  , R.drawable.ic_sign_big_225  , 0                     , 0),
        Dec_180  ( 4, R.drawable.ic_sign_big_180  , R.drawable.ic_sign_big_270  , R.drawable.ic_letter_d, R.drawable.ic_letter_c),
        Dec_225  ( 5, R.drawable.ic_sign_big_225  , R.drawable.ic_sign_big_315  , 0                     , 0),
        Dec_270  ( 6, R.drawable.ic_sign_big_270  , R.drawable.ic_sign_big_0    , R.drawable.ic_letter_a, R.drawable.ic_letter_d),
        Dec_315  ( 7, R.drawable.ic_sign_big_315  , R.drawable.ic_sign_big_45   , 0                     , 0),
        ;

        private int code;
        private int degrees;
        private int nextIcon;
        private int icon;
        private int nextLetterIcon;
        private int letterIcon;

        Direction(int code, int icon, int nextIcon, int letterIcon, int nextLetterIcon) {
            this.code = code;
            // For example, code 3 gives 135 degrees; Null keeps -1, which no normalized angle from
            // fromAngle can equal.
            this.degrees = (code >= 0) ? code * 45 : code;
            this.icon = icon;
            this.nextIcon = nextIcon;
            this.letterIcon = letterIcon;
            this.nextLetterIcon = nextLetterIcon;
        }

        /**
         * Only one correction of 360 is applied, so inputs from -360 to 719 are normalized: 405
         * gives Dec_45, while 800 becomes 440 and matches nothing, giving Null.
         */
        public static Direction fromAngle(int degrees) {
            if (degrees < 0) {
                degrees += 360;
            }
            if (degrees >= 360) {
                degrees -= 360;
            }
            for (Direction item : Direction.values()) {
                if (item.degrees == degrees) {
                    return item;
                }
            }
            return Null;
        }

        public static Direction fromCode(int code) {
            for (Direction item : Direction.values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return Null;
        }

        public int getNextIcon() {
            return nextIcon;
        }

        public int getDegrees() {
            return degrees;
        }

        public int getCode() {
            return code;
        }

        public int getIcon() {
            return icon;
        }

        public int getLetterIcon() {
            return letterIcon;
        }

        public int getNextLetterIcon() {
            return nextLetterIcon;
        }
    }

    /**
     * The code is the value stored in the "type" column; fromCode and fromName return Simple for
     * unknown input, and fromName matches the exact, case-sensitive constant name.
     */
    public enum Type {
        Simple  (1, 8),
        Complex (2, 4),
        ;

        private int code;
        private int size;

        Type(int code, int size) {
            this.code = code;
            this.size = size;
        }

        public static Type fromCode(int code) {
            for (Type item : Type.values()) {
                if (item.code == code) {
                    return item;
                }
            }
            return Simple;
        }

        public static Type fromName(String name) {
            for (Type item : Type.values()) {
                if (item.name().equals(name)) {
                    return item;
                }
            }
            return Simple;
        }


        public int getSize() {
            return this.size;
        }

        public int getCode() {
            return this.code;
        }
    }
}
