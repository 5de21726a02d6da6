/*
 * Loads work items from the workitems table into a list, skipping rows that WorkItem.fromCursor
 * does not turn into an item. Constructors load either root items (parent_id 0, optionally only
 * visible ones) or the children of one parent. They either open and close their own database or
 * use an open one supplied by the caller. queryByProject filters by project and item_type range
 * instead. When no database is available, the list stays empty.
 */
package sollerix.lib.signs.work;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

public class WorkItemList extends ArrayList<WorkItem>{

    public WorkItemList() {
        this(true);
    }

    public WorkItemList(long parentId) {
        DatabaseWrapper database = Databases.getPoiWritable();
        if (database == null) {
            return;
        }

        loadChildren(parentId, database);
        database.close();
    }

    /**
     * The caller owns this database, and it is not closed here, so the caller can run several
     * loads on it.
     */
    public WorkItemList(long parentId, DatabaseWrapper database) {
        loadChildren(parentId, database);
    }

    /**
     * Loads root items (parent_id = 0). With visibleOnly only rows with visible = 1 are kept; the
     * no-arg constructor passes true.
     */
    public WorkItemList(boolean visibleOnly) {
        DatabaseWrapper database = Databases.getPoiWritable();
        if (database == null) {
            return;
        }

        loadRoots(database, visibleOnly);
        database.close();
    }

    private void loadChildren(long parentId, DatabaseWrapper database) {
        Cursor cursor = database.query("select * from workitems where parent_id = " + parentId, null);
        while (cursor.moveToNext()) {
            WorkItem child = WorkItem.fromCursor(cursor);
            if (child != null) {
                super.add(child);
            }
        }
        cursor.close();
    }

    public static WorkItemList createEmpty() {
        return new WorkItemList(0);
    }

    /**
     * The int parameter only selects this overload, which builds an empty list without touching
     * the database. The literal 0 in createEmpty is an int, so it reaches this constructor rather
     * than the long parentId one.
     */
    private WorkItemList(int i) {}

    public static WorkItemList queryByProject(long id, boolean trees, boolean repairs) {
        WorkItemList list = WorkItemList.createEmpty();
        DatabaseWrapper database = Databases.getPoiWritable();
        if (database == null) {
            return list;
        }

        String query = "select * from workitems where project_id = "
            + id + " and item_type";

        // trees wins over repairs and selects item_type 2. repairs selects types above 50, such as
        // 51 or 53. With neither flag set, the range is 3 to 50, for example 10 or 12.
        if (trees) {
            query += " = 2";
        }
        else if (repairs) {
            query += " > 50";
        }
        else {
            query += " > 2 and item_type < 51";
        }

        Cursor cursor = database.query(query, null);
        while (cursor.moveToNext()) {
            WorkItem workItem = WorkItem.fromCursor(cursor);
            if (workItem != null) {
                list.add(workItem);
            }
        }
        cursor.close();

        database.close();
        return list;
    }

    private void loadRoots(DatabaseWrapper database, boolean visibleOnly) {
        String query = "select * from workitems where parent_id = 0";

        if (visibleOnly) {
            query += " and visible = 1";
        }

       Cursor cursor = database.query(query, null);
       while (cursor.moveToNext()) {
           WorkItem child = WorkItem.fromCursor(cursor);
           if (child != null) {
               super.add(child);
           }
       }
       cursor.close();
    }

}
