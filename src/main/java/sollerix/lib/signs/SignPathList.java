package sollerix.lib.signs;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Класс для построения общего списка вариантов - по таблице, предназначенной для хранения всех
 * возможных вариантов
 */
public class SignPathList extends ArrayList<SignPath> {

    /**
     * Creating the list already queries the database.
     */
    public SignPathList() {
        reload();
    }

    /**
     * Перечитывание данных из БД (полезно, если в неё что-то добавили)
     */
    public void reload() {

        // Clearing first makes reload replace the list instead of appending to it. The selection
        // marks of the old objects are lost.
        super.clear();

        DatabaseWrapper db = Databases.getPoiWritable();
        // Sorting by number and then by sub-path gives a stable order, for example 1, 1a, 2.
        Cursor cursor = db.query("select * from sign_paths order by path_number, path_sub", null);
        final int idIndex = cursor.getColumnIndex("_id");
        final int pathIndex = cursor.getColumnIndex("path_number");
        final int subIndex = cursor.getColumnIndex("path_sub");
        while (cursor.moveToNext())
            super.add(new SignPath(cursor.getLong(idIndex), cursor.getInt(pathIndex), cursor.getString(subIndex)));
        cursor.close();
        db.close();
    }
}
