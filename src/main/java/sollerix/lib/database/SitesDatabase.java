/*
 * Opens the sites database under the name returned by Shared.AppConfig.getActiveTag at version 4.
 * The regions and sites schemas are built once, on the first getMigrations call, and then cached.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

public class SitesDatabase extends VersionedDatabase {

    private TableList tables;

    private SitesDatabase() {
        super(Shared.AppConfig.getActiveTag(), 4);
    }

    public static SitesDatabase create() {
        return new SitesDatabase();
    }

    @Override
    protected TableList getMigrations() {
        if (tables == null) {
            tables = new TableList();
            tables.add(new RegionsTable());
            tables.add(new SitesTable());
        }
        return tables;
    }

}
