/*
 * Defines the tracks table of the main database. The constructor adds five numeric columns at
 * versions 8, 18, 20, 24 and 35, each set to 0 wherever it is still NULL, and getCreateSql already
 * lists all of them.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class TracksTable extends TableSchema {

    public TracksTable() {
        super("tracks");
        // The update depends on the alter before it having added the column; swapping the pair
        // would make the update fail on an unknown column.
        super.addStep(8, "alter table tracks add column favorite NUMBER");
        super.addStep(8, "update tracks set favorite = 0 where favorite IS NULL");
        super.addStep(18, "alter table tracks add column color_style NUMBER");
        super.addStep(18, "update tracks set color_style = 0 where color_style IS NULL");
        // project_id arrives at version 20, the same version at which wpoints gains it.
        super.addStep(20, "alter table tracks add column project_id NUMBER");
        super.addStep(20, "update tracks set project_id = 0 where project_id IS NULL");
        super.addStep(24, "alter table tracks add column track_type NUMBER");
        super.addStep(24, "update tracks set track_type = 0 where track_type IS NULL");
        // app_id at version 35 matches the version MainDatabase opens at and the app_id step in
        // WpointsTable.
        super.addStep(35, "alter table tracks add column app_id NUMBER");
        super.addStep(35, "update tracks set app_id = 0 where app_id IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "name TEXT, time NUMBER, duration NUMBER, adventure NUMBER, " +
                "act_type NUMBER, adv_type NUMBER, track_type_dif NUMBER, " +
                "points_count NUMBER, " +
                "route NUMBER, " +
                "speed NUMBER, " +
                "speed_max NUMBER, speed_min NUMBER, distance NUMBER, distance3d NUMBER, " +
                "alt_max NUMBER, alt_min NUMBER, alt_asc NUMBER, alt_desc NUMBER, " +
                "color NUMBER, width NUMBER, visible NUMBER, checked NUMBER, closed NUMBER, " +
                "favorite NUMBER, " +
                "color_style NUMBER, " +
                "project_id NUMBER, " +
                "track_type NUMBER, " +
                "app_id NUMBER" +
                " );";
    }
}
