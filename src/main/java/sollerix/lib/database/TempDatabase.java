/*
 * Opens a database named "temp" at version 34 holding only the trackpoints schema, the same
 * TrackPointsTable class the main database lists. Databases creates a new one on every
 * openDatabases call.
 */
package sollerix.lib.database;

import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

public class TempDatabase extends VersionedDatabase {

    private TableList tables;

    private TempDatabase() {
        super("temp", 34);
    }

    public static TempDatabase create() {
        return new TempDatabase();
    }

    @Override
    protected TableList getMigrations() {
        if (tables == null) {
            tables = new TableList();
            tables.add(new TrackPointsTable());
        }
        return tables;
    }

}
