package sollerix.lib.db.lib;

import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.FileUtils;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class TileDatabase {

    private final int version;
    private final String path;
    private final String name;

    /**
     * Opens or creates a tile database in a subdirectory of the default base path.
     */
    public TileDatabase(final String dirName, final String dbname, final int version) {
        // The current map folder is the base path.
        this(Preferences.getCurrentMapPath(), dirName, dbname, version);
    }

    /**
     * Opens or creates a tile database in a subdirectory of a base path.
     * If the database does not exist, it is created. If the stored version
     * differs from the requested version, createTables or upgradeTables
     * runs within a transaction to reconcile the schema.
     */
    public TileDatabase(final String basePath, final String dirName, final String dbname, final int version) {
        super();
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        String path;
        if (!basePath.endsWith(File.separator)) {
            path = basePath + File.separator;
        } else {
            path = basePath;
        }
        path += dirName;
        File root = new File(path);
        if(root.exists() == false) {
            // mkdirs creates every missing level below basePath.
            root.mkdirs();
        }
        path += File.separator;

        this.name = dbname;
        this.version = version;
        path += dbname;
        File dbFile = new File(path);
        if (!(dbFile.exists())) {
            SQLiteDatabase db2 = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            db2.close();
            FileUtils.scanMediaFile(dbFile);
        }
        this.path = dbFile.getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase
                .openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)
                ;
        try {
            int dbVersion = db.getVersion();
            // Unlike VersionedDatabase, setVersion also runs when the stored version is higher.
            // That version is lowered to the requested one without any schema change.
            if (dbVersion != version) {
                db.beginTransaction();
                try {
                    if (dbVersion == 0) {
                        createTables(db);
                    } else if (dbVersion <= version) {
                        upgradeTables(db, dbVersion, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } finally {
            db.close();
        }
    }

    /**
     * Opens a database connection for reading and writing.
     * @return the database, or null if it cannot be opened
     */
    public synchronized SQLiteDatabase getDatabase() {
        // Each call opens a new connection, which the caller must close.
        if(path == null) { return null; }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch(Exception e) {
            return null;
        }
        return db;
    }

    /**
     * Creates the tiles, settings, and indexes schema in a new database.
     */
    public synchronized void createTables(final SQLiteDatabase db) {
        String create = "CREATE TABLE tiles(tilez LONG NOT NULL,tilex LONG NOT NULL,tiley LONG NOT NULL," +
                "data BLOB,PRIMARY KEY(tilez,tiley,tilex));";
        db.execSQL(create);

        create = "CREATE INDEX pk_tilez ON tiles (tilez ASC)";
        db.execSQL(create);

        create = "CREATE INDEX pk_tilex ON tiles (tilex ASC)";
        db.execSQL(create);

        create = "CREATE INDEX pk_tiley ON tiles (tiley ASC)";
        db.execSQL(create);

        // IF NOT EXISTS lets settings survive an upgrade, which drops only tiles.
        create = "CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY, key, value TEXT)";
        db.execSQL(create);
    }

    /**
     * Drops and recreates the tiles table when the schema version changes.
     */
    public synchronized void upgradeTables(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Dropping tiles also drops its three indexes. That is what lets createTables recreate
        // them without IF NOT EXISTS.
        String create = "DROP TABLE IF EXISTS tiles";
        db.execSQL(create);
        createTables(db);
    }
}
