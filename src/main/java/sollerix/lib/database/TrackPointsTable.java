/*
 * Defines the trackpoints table, used by both the main and temp databases. The constructor
 * registers only upgrade steps: numeric columns added at versions 19, 22 and 25, each filled with
 * 0 where still NULL, and a drop of a separate trackpoints_temp table at version 23. getCreateSql
 * builds its header through buildCreateStatement with the table name, unlike the other tables
 * here, which call getBaseCreateSql.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class TrackPointsTable extends TableSchema {

    public TrackPointsTable() {
        super("trackpoints");
        // Version 19 adds six numeric columns, p_a to p_f; p_g follows alone at 22.
        super.addStep(19, "alter table trackpoints add column p_a NUMBER");
        super.addStep(19, "update trackpoints set p_a = 0 where p_a IS NULL");
        super.addStep(19, "alter table trackpoints add column p_b NUMBER");
        super.addStep(19, "update trackpoints set p_b = 0 where p_b IS NULL");
        super.addStep(19, "alter table trackpoints add column p_c NUMBER");
        super.addStep(19, "update trackpoints set p_c = 0 where p_c IS NULL");
        super.addStep(19, "alter table trackpoints add column p_d NUMBER");
        super.addStep(19, "update trackpoints set p_d = 0 where p_d IS NULL");
        super.addStep(19, "alter table trackpoints add column p_e NUMBER");
        super.addStep(19, "update trackpoints set p_e = 0 where p_e IS NULL");
        super.addStep(19, "alter table trackpoints add column p_f NUMBER");
        super.addStep(19, "update trackpoints set p_f = 0 where p_f IS NULL");
        super.addStep(22, "alter table trackpoints add column p_g NUMBER");
        super.addStep(22, "update trackpoints set p_g = 0 where p_g IS NULL");
        // Removes trackpoints_temp, not trackpoints. "if exists" keeps the step from failing on a
        // database where that table was never made.
        super.addStep(23, "drop table if exists trackpoints_temp");
        // Version 25 adds lqt_1 to lqt_3. The temp database opens at 34, so every step number here
        // is below that.
        super.addStep(25, "alter table trackpoints add column lqt_1 NUMBER");
        super.addStep(25, "update trackpoints set lqt_1 = 0 where lqt_1 IS NULL");
        super.addStep(25, "alter table trackpoints add column lqt_2 NUMBER");
        super.addStep(25, "update trackpoints set lqt_2 = 0 where lqt_2 IS NULL");
        super.addStep(25, "alter table trackpoints add column lqt_3 NUMBER");
        super.addStep(25, "update trackpoints set lqt_3 = 0 where lqt_3 IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.buildCreateStatement("trackpoints") +
                "track_id NUMBER, " +
                "lat NUMBER, " +
                "lon NUMBER, " +
                "alt NUMBER, " +
                "bearing NUMBER, " +
                "speed NUMBER, " +
                "time NUMBER, " +
                "accuracy NUMBER, " +
                "pdop NUMBER, " +
                "p_a NUMBER, " +
                "p_b NUMBER, " +
                "p_c NUMBER, " +
                "p_d NUMBER, " +
                "p_e NUMBER, " +
                "p_f NUMBER, " +
                "p_g NUMBER, " +
                "lqt_1 NUMBER, " +
                "lqt_2 NUMBER, " +
                "lqt_3 NUMBER" +
                " );";
    }
}
