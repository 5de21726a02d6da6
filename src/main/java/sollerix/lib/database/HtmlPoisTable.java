/*
 * Defines the htmlpois table, registered whole at version 5. Version 12 adds poi_id and sets it to
 * an empty string wherever it is still NULL.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class HtmlPoisTable extends TableSchema {
    public HtmlPoisTable() {
        super("htmlpois");
        super.addStep(5, getCreateSql());
        super.addStep(12, "alter table htmlpois add column poi_id TEXT");
        super.addStep(12, "update htmlpois set poi_id = '' where poi_id IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "app_id TEXT, " +
                "name_local TEXT, " +
                "name_en TEXT, " +
                "lat NUMBER, " +
                "lon NUMBER, " +
                "poi_id TEXT" +
                " );";
    }
}
