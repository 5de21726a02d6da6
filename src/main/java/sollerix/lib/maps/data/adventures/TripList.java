/*
 * Loads every row of the trips table into Trip objects, newest start time first, opening and
 * closing the main database within the constructor.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

public class TripList extends ArrayList<Trip> {

    public TripList() {
        DatabaseWrapper db = Databases.getMainWritable();
        Cursor cursor = db.query("select * from trips order by time_start desc", null);

        while (cursor.moveToNext()) {
            super.add(new Trip(cursor));
        }

        cursor.close();
        db.close();
    }
}
