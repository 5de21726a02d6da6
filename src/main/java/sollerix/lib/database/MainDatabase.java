/*
 * Opens the main database under the file name from Shared.AppConfig.getDatabaseFirst at version
 * 35. getMigrations supplies its fourteen table schemas to VersionedDatabase.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;

/**
 * Main app database at schema version 35. Each listed table brings its own steps, numbered by the
 * same version counter.
 */
public class MainDatabase extends VersionedDatabase {

    private TableList tables;

    private MainDatabase() {
        // AppMessagesTable, TracksTable and WpointsTable each carry steps at 35, the number passed
        // here.
        super(Shared.AppConfig.getDatabaseFirst(), 35);
    }

    public static MainDatabase create() {
        return new MainDatabase();
    }

    @Override
    protected TableList getMigrations() {
        // The list is built on the first call and cached in the field, so every later call returns
        // the same schema objects. The order of the add calls fixes the order of the list.
        if (tables == null) {
            tables = new TableList();
            tables.add(new AdventuresTable());
            tables.add(new TracksTable());
            tables.add(new TrackPointsTable());
            tables.add(new WpointsTable());
            tables.add(new ProfilesTable());
            tables.add(new PoisTable());
            tables.add(new PoiGroupTable());
            tables.add(new HtmlPoisTable());
            tables.add(new SearchTable());
            tables.add(new RoutesTable());
            tables.add(new RoutePointsTable());
            tables.add(new AppMessagesTable());
            tables.add(new SettingsTable());
            tables.add(new TripTable());
        }
        return tables;
    }

}
