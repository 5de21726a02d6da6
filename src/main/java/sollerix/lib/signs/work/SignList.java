package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.Project;

import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * List of sign points. Header and level are set only by the resource-based constructor and stay
 * null and zero otherwise.
 */
public class SignList extends ArrayList<SignPoint> {

    private String header;
    private int level;

    private SignList() {
        super();
    }

    /**
     * Constructor for list with manually loaded signs.
     *
     * @param resources Recources resolver for header.
     * @param level     Level as header code.
     * @param size      Number of points.
     */
    public SignList(Resources resources, int level, int size) {
        super();
        this.level = level;
        // Looks up the header by name, "lqt_header_" plus the level, in the application's package.
        this.header = resources.getString(resources.getIdentifier(
                "lqt_header_" + level, "string", Shared.AppConfig.getApplicationId()));
        // Ids are level * 10 + i for i from 1 to size. For example, level 3 with size 4 gives 31
        // to 34. A size above 9 reaches into the next level's ids.
        for (int i = 1; i <= size; i++) {
            SignPoint item = new SignPoint(resources, level * 10 + i);
            super.add(item);
        }
    }

    public static SignList newEmpty() {
        return new SignList();
    }

    /**
     * Loads the points of the current project.
     *
     * @return Sign points of the current project.
     */
    public static SignList loadAll() {
        return loadProject(Project.currentId());
    }

    /**
     * Load signs for a project.
     *
     * @param pid Project identifier. If 0, all signs are loaded.
     * @return Sign list.
     */
    public static SignList loadProject(long pid) {
        // Opens its own database handle and closes it after the query. Use queryPoints to keep an
        // existing handle open.
        DatabaseWrapper db = Databases.getPoiWritable();
        SignList signList = SignList.queryPoints(db, pid);
        db.close();
        return signList;
    }

    /**
     * Query for signs without closing database.
     *
     * @param db  Database reference.
     * @param pid Project identifier.
     * @return Set of loaded signs.
     */
    public static SignList queryPoints(DatabaseWrapper db, long pid) {
        SignList items = new SignList();
        // Any pid of zero or below loads every point, whatever its project.
        String sql = pid > 0 ? "select * from lqt_points where project_id = " + pid : "select * from lqt_points";
        Cursor c = db.query(sql, null);
        while (c.moveToNext()) {
            SignPoint item = new SignPoint(c);
            items.add(item);
        }
        c.close();
        return items;
    }

    public String getHeader() {
        return header;
    }
}
