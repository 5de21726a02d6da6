/*
 * Reads and writes integer settings kept by name in the settings table of the database it is
 * given. Each public call opens a handle from that database, runs its statements and closes the
 * handle before returning, so no connection is held between calls. A name with no row reads as 0.
 */
package sollerix.lib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SettingsStore {

    private sollerix.lib.db.lib.VersionedDatabase database;

    SettingsStore(sollerix.lib.db.lib.VersionedDatabase database) {
        this.database = database;
    }

    /**
     * Returns the _id of the first row with this name, or 0 when none matches; saveSetting treats
     * 0 as meaning no row exists yet.
     */
    private long getSettingId(SQLiteDatabase database, String name) {
        long id = 0;
        String query = "select _id from settings where name = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Inserts a new row for an unknown name and otherwise updates the existing row by _id, so
     * repeated saves of one name keep a single row. All three value columns are rewritten each
     * time.
     */
    private void saveSetting(String name, int intValue, String stringValue) {
        SQLiteDatabase database = this.database.getWritableDatabase();
        long settingId = getSettingId(database, name);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("s_value", stringValue);
        values.put("n_value", intValue);
        if (settingId == 0) {
            database.insert("settings", null, values);
        } else {
            String where = "_id=" + settingId;
            database.update("settings", values, where, null);
        }
        database.close();
    }

    /**
     * An unset setting and one stored as 0 both return 0.
     */
    public int getInt(String name) {
        int result = 0;
        SQLiteDatabase database = this.database.getReadableDatabase();
        String query = "select n_value from settings where name = ?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        database.close();
        return result;
    }

    /**
     * s_value is written as an empty string, since integer settings are read only from n_value.
     */
    public void setInt(String name, int value) {
        saveSetting(name, value, "");
    }
}
