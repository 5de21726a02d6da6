/*
 * Describes the regions table of the sites database. It registers no steps, so only getCreateSql
 * lists its columns.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class RegionsTable extends TableSchema {

    public RegionsTable() {
        super("regions");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "dbid NUMBER, name_gr TEXT, name_en TEXT, region_gr NUMBER" +
                " );";
    }
}
