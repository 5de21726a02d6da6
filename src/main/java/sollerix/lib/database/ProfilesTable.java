/*
 * Defines the profiles table (profile id, time and distance intervals, colour and width). It is
 * registered as a single create step at version 4 with no later changes.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class ProfilesTable extends TableSchema {

    public ProfilesTable() {
        super("profiles");
        super.addStep(4, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "profile_id NUMBER, " +
                "t_interval NUMBER, " +
                "d_interval NUMBER, " +
                "color NUMBER, " +
                "width NUMBER" +
                " );";
    }
}
