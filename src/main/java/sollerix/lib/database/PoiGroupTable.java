/*
 * Defines the poi_group table, with a key, names in three languages and an icon. It is created
 * whole at version 11, the same version at which pois gains its group_id column.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class PoiGroupTable extends TableSchema {

    public PoiGroupTable() {
        super("poi_group");
        super.addStep(11, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "group_key TEXT, " +
                "name_gr TEXT, " +
                "name_en TEXT, " +
                "name_fr TEXT, " +
                "icon TEXT" +
                " );";
    }
}
