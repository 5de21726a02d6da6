/*
 * Defines the routes table, created whole at version 10 alongside routepoints, with no later
 * steps. Besides name, timing and display columns, it stores start and end coordinates and four
 * min/max latitude and longitude columns, all numeric.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class RoutesTable extends TableSchema {

    public RoutesTable() {
        super("routes");
        super.addStep(10, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "name TEXT, time NUMBER, duration NUMBER, length NUMBER, " +
                "route_type NUMBER, " +
                "from_lat NUMBER, from_lng NUMBER, to_lat NUMBER, to_lng NUMBER, " +
                "color NUMBER, " +
                "ele_limit NUMBER, " +
                "avoid_tolls NUMBER, " +
                "width NUMBER, visible NUMBER, " +
                "checked NUMBER, " +
                "favorite NUMBER, " +
                "max_lat NUMBER, min_lat NUMBER, max_lng NUMBER, min_lng NUMBER" +
                " );";
    }
}
