/*
 * Defines the settings table that SettingsStore reads and writes: a name with a text value and a
 * numeric value, created whole at version 27.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableSchema;

public class SettingsTable extends TableSchema {

    public SettingsTable() {
        super("settings");
        super.addStep(27, getCreateSql());
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "name TEXT, " +
                "s_value TEXT, " +
                "n_value NUMBER" +
                " );";
    }
}
