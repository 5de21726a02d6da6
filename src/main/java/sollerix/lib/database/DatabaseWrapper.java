/*
 * Wraps a SQLite handle so that callers get a fallback value instead of an exception. A wrapper
 * made by createEmpty holds null and answers every call at once with 0 or an EmptyCursor. A
 * wrapped handle is tried up to ten times per call, and the call returns the same fallback once
 * all attempts fail. Callers therefore cannot tell a missing database from a failed or zero-row
 * operation.
 */
package sollerix.lib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import sollerix.lib.db.lib.EmptyCursor;

// Retries each operation up to retryCount times, pausing between attempts.
public class DatabaseWrapper {

    /**
     * Ten attempts with a 250 ms pause after each failure, the last one included, mean a call that
     * always throws takes at least 2.5 seconds before giving up.
     */
    private final int retryCount = 10;
    private SQLiteDatabase database;

    private DatabaseWrapper(SQLiteDatabase database) {
        this.database = database;
    }

    public static DatabaseWrapper createEmpty() {
        return new DatabaseWrapper(null);
    }

    public static DatabaseWrapper wrap(SQLiteDatabase database) {
        return new DatabaseWrapper(database);
    }

    /**
     * An interrupt only ends the pause early; the loop goes on to its next attempt.
     */
    private void sleepBeforeRetry() {
        try {
            Thread.sleep(250);
        } catch (Exception e) {
        }
    }

    /**
     * A null database is a no-op, and any exception from close is ignored.
     */
    public void close() {
        if (database == null) {
            return;
        }
        try {
            database.close();
        } catch (Exception e) {
        }
    }

    public void execSql(String sql) {
        if (database == null) {
            return;
        }
        for (int r = 0; r < retryCount; r++) {
            try {
                database.execSQL(sql);
                return;
            } catch (Exception e) {
                sleepBeforeRetry();
            }
        }
    }

    /**
     * SQLiteDatabase.insert reports its own errors by returning -1 rather than throwing, so -1
     * comes back on the first attempt with no retry. A return of 0 here means there is no database
     * or every attempt threw.
     */
    public long insert(String table, String nullColumnHack, ContentValues values) {
        if (database == null) {
            return 0;
        }
        for (int r = 0; r < retryCount; r++) {
            try {
                return database.insert(table, nullColumnHack, values);
            } catch (Exception e) {
                sleepBeforeRetry();
            }
        }
        return 0;
    }

    /**
     * The caller must close the returned cursor. An EmptyCursor comes back both for a null
     * database and after ten failed attempts.
     */
    public Cursor query(String query, String[] args) {
        if (database == null) {
            return new EmptyCursor();
        }
        for (int r = 0; r < retryCount; r++) {
            try {
                return database.rawQuery(query, args);
            } catch (Exception e) {
                sleepBeforeRetry();
            }
        }
        return new EmptyCursor();
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        if (database == null) {
            return 0;
        }
        for (int r = 0; r < retryCount; r++) {
            try {
                return database.update(table, values, whereClause, whereArgs);
            } catch (Exception e) {
                sleepBeforeRetry();
            }
        }
        return 0;
    }

}
