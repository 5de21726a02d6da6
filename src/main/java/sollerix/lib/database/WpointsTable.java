/*
 * Defines the wpoints table, created whole at version 4. It later gains favorite (8), project_id
 * (20) and app_id (35), each starting at 0.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class WpointsTable extends TableSchema {

    public WpointsTable() {
        super("wpoints");
        super.addStep(4, getCreateSql());
        super.addStep(8, "alter table wpoints add column favorite NUMBER");
        // This update and the one at version 20 have no where clause and set every row. That
        // matches the IS NULL form used at 35 only because the column was just added.
        super.addStep(8, "update wpoints set favorite = 0");
        super.addStep(20, "alter table wpoints add column project_id NUMBER");
        super.addStep(20, "update wpoints set project_id = 0");
        super.addStep(35, "alter table wpoints add column app_id NUMBER");
        super.addStep(35, "update wpoints set app_id = 0 where app_id IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "name TEXT, comment TEXT, " +
                "lat NUMBER, lon NUMBER, " +
                "alt NUMBER, symbol NUMBER, symbol_path TEXT, " +
                "image TEXT, time NUMBER, " +
                "visible NUMBER, checked NUMBER, " +
                "favorite NUMBER, " +
                "project_id NUMBER, " +
                "app_id NUMBER" +
                " );";
    }
}
