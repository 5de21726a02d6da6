/*
 * Defines the search table, with two text columns for a search type and value. It is created whole
 * at version 4 and never altered.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class SearchTable extends TableSchema {

    public SearchTable() {
        super("search");
        super.addStep(4, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "search_type TEXT, " +
                "search_value TEXT" +
                " );";
    }
}
