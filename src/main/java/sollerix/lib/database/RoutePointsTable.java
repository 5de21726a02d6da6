/*
 * Defines the routepoints table: rows carrying a route_id with position, altitude, speed and
 * direction_id. It is created whole at version 10, the same step that creates routes.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class RoutePointsTable extends TableSchema {

    public RoutePointsTable() {
        super("routepoints");
        super.addStep(10, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "route_id NUMBER, " +
                "lat NUMBER, " +
                "lng NUMBER, " +
                "alt NUMBER, " +
                "speed NUMBER, " +
                "direction_id NUMBER" +
                " );";
    }
}
