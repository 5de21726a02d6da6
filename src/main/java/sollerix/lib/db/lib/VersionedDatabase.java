package sollerix.lib.db.lib;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;

import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import java.io.File;

/**
 * Abstract base for SQLite databases with version migration support.
 * Subclasses provide a TableList of migrations; version steps are applied
 * when the stored version is lower than the expected version.
 */
public abstract class VersionedDatabase {

    private int version;
    private String name;
    private String path;

    /**
     * Opens an existing database at the given full file path with version 1.
     * Does nothing if the file does not exist.
     */
    public VersionedDatabase(final String file) {
        // A missing file leaves path null, so every later connection request returns null.
        super();
        final File f = new File(file);
        if (!f.exists()) {
            return;
        }
        name = f.getName();
        version = 1;
        createOrUpgrade(f.getAbsolutePath());
    }

    /**
     * Opens or creates a database in the default storage path.
     */
    public VersionedDatabase(final String dbname, final int version) {
        this(StoragePaths.getStoragePath(), dbname, version);
    }

    /**
     * Opens or creates a database in a base path.
     * If the database does not exist, it is created. If the stored version
     * differs from the requested version, migrations are applied.
     */
    public VersionedDatabase(final String basePath, final String dbname, final int version) {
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
        this.name = dbname;
        this.version = version;
        createOrUpgrade(path + dbname);
    }

    private void createOrUpgrade(final String fullpath) {
        final File dbFile = new File(fullpath);
        // Only the immediate parent directory is created.
        dbFile.getParentFile().mkdir();
        SQLiteDatabase db;
        if (!(dbFile.exists())) {
            db = SQLiteDatabase.openDatabase(fullpath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            db.close();
            FileUtils.scanMediaFile(dbFile);
        }
        path = dbFile.getAbsolutePath();
        db = SQLiteDatabase.openDatabase(fullpath, null, SQLiteDatabase.OPEN_READWRITE);
        final int dbVersion = db.getVersion();
        // A matching version returns without opening a transaction.
        if (dbVersion == version) {
            db.close();
            return;
        }
        // Schema changes and setVersion commit together. If an exception escapes, the stored
        // version stays unchanged and the work is retried on the next open.
        db.beginTransaction();
        try {
            if (dbVersion == 0) {
                applyCreate(db);
                db.setVersion(version);
            } else if (dbVersion <= version) {
                applyUpgrades(db, dbVersion, version);
                db.setVersion(version);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Waits up to 10 tries of 250 ms each, about 2.5 s, while the file is locked. Any other error
     * returns null at once.
     */
    private synchronized SQLiteDatabase openConnection(int mode) {
        if (path == null) {
            return null;
        }
        // retry while the database is locked
        for (int i = 0; i < 10; i++) {
            try {
                return SQLiteDatabase.openDatabase(path, null, mode);
            } catch (SQLiteDatabaseLockedException e) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e1) {
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    @SuppressLint("unused")
    private synchronized void applyUpgrades(final SQLiteDatabase db, final int oldVersion, final int newVersion/*normally ignored*/) {
        final TableList migrations = getMigrations();
        for (final TableSchema migration: migrations) {
            final StepList stepList = migration.getStepsAfter(oldVersion);
            for (final SchemaStep step: stepList) {
                try {
                    // A failing step is printed and skipped, and the version is still set
                    // afterwards.
                    db.execSQL(step.getSql());
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
        }
    }

    /**
     * Returns the full path to the database file.
     */
    public String getPath() {
        return path;
    }

    /**
     * Opens a read-only connection to the database.
     * @return the database, or null if it cannot be opened
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        return openConnection(SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Returns the ordered list of table schemas that define this database.
     */
    protected abstract TableList getMigrations();

    /**
     * Opens a writable connection. The caller is responsible for closing it.
     * @return the database, or null if it cannot be opened
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        return openConnection(SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Creates all tables from the migration list. Called when the database
     * is first created (version 0 to current).
     */
    public synchronized void applyCreate(final SQLiteDatabase db) {
        final TableList migrations = getMigrations();
        for (final TableSchema migration: migrations) {
            final String create = migration.getCreateSql();
            db.execSQL(create);
            migration.onCreate(db);
        }
    }

    /**
     * Reclaims unused space in the database file.
     */
    public synchronized void vacuum() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null) return;
        try { db.execSQL("VACUUM"); } catch(Exception e) { }
        db.close();
    }

    /**
     * Triggers a refresh using timestamp 0.
     */
    public void refresh() {
        this.onRefresh(0);
    }

    /**
     * Called when the database may need to refresh cached data.
     * Override in subclasses to implement refresh logic.
     * @param ts timestamp hint; {@link #refresh()} passes 0
     */
    public void onRefresh(long ts) {
        return;
    }
}
