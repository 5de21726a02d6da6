/*
 * Defines the pois table of the main database: created whole at version 4, then widened at
 * versions 6 through 16. Each added column comes as an alter followed by an update that fills only
 * rows where the column is still NULL, so a row that already holds a value keeps it. Text columns
 * start as an empty string and numeric ones as 0, except app_type.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class PoisTable extends TableSchema {

    public PoisTable() {
        super("pois");
        super.addStep(4, getCreateSql());
        // Worked case: a row with hasinfo NULL becomes 0, while a row already at 1 stays 1 because
        // of the IS NULL condition.
        super.addStep(6, "alter table pois add column hasinfo NUMBER");
        super.addStep(6, "update pois set hasinfo = 0 where hasinfo IS NULL");
        super.addStep(8, "alter table pois add column favorite NUMBER");
        super.addStep(8, "update pois set favorite = 0 where favorite IS NULL");
        super.addStep(8, "alter table pois add column tn_id TEXT");
        super.addStep(8, "update pois set tn_id = '' where tn_id IS NULL");
        // group_id is a text column, added at version 11 together with the poi_group table.
        super.addStep(11, "alter table pois add column group_id TEXT");
        super.addStep(11, "update pois set group_id = '' where group_id IS NULL");
        // Version 13 adds four language columns, French and German each with a second _fap column,
        // all starting as empty text.
        super.addStep(13, "alter table pois add column name_fr TEXT");
        super.addStep(13, "update pois set name_fr = '' where name_fr IS NULL");
        super.addStep(13, "alter table pois add column name_fr_fap TEXT");
        super.addStep(13, "update pois set name_fr_fap = '' where name_fr_fap IS NULL");
        super.addStep(13, "alter table pois add column name_de TEXT");
        super.addStep(13, "update pois set name_de = '' where name_de IS NULL");
        super.addStep(13, "alter table pois add column name_de_fap TEXT");
        super.addStep(13, "update pois set name_de_fap = '' where name_de_fap IS NULL");
        // Existing rows get app_type 1, the same starting value AdventuresTable uses at version
        // 14.
        super.addStep(14, "alter table pois add column app_type NUMBER");
        super.addStep(14, "update pois set app_type = 1 where app_type IS NULL");
        super.addStep(15, "alter table pois add column area TEXT");
        super.addStep(15, "update pois set area = '' where area IS NULL");
        super.addStep(16, "alter table pois add column is_sign NUMBER");
        super.addStep(16, "update pois set is_sign = 0 where is_sign IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "app_id TEXT, " +
                "poi_type TEXT, " +
                "name_gr TEXT, " +
                "name_gr_cap TEXT, " +
                "name_en TEXT, " +
                "name_en_cap TEXT, " +
                "name_fr TEXT, " +
                "name_fr_fap TEXT, " +
                "name_de TEXT, " +
                "name_de_fap TEXT, " +
                "lat NUMBER, " +
                "lon NUMBER, " +
                "level NUMBER, " +
                "hasinfo NUMBER, " +
                "favorite NUMBER, " +
                "tn_id TEXT, " +
                "group_id TEXT, " +
                "app_type NUMBER, " +
                "area TEXT, " +
                "is_sign NUMBER" +
                " );";
    }
}
