/*
 * List of a sign's detail items that can load them from "sign_items" in sort_pos order and extract
 * those facing one direction.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseWrapper;

import android.database.Cursor;

import java.util.ArrayList;

public class SignItemList extends ArrayList<SignDetail> {
    /**
     * Returns a new list, so the original is left unchanged; an empty list means no item has that
     * direction.
     */
    public SignItemList filterByDirection(Sign.Direction direction) {
        SignItemList list = new SignItemList();
        for (SignDetail item : this) {
            if (item.getDirection() == direction) {
                list.add(item);
            }
        }
        return list;
    }

    public void loadItems(DatabaseWrapper db, long signId) {
        // A null database or unsaved sign id leaves the list untouched; otherwise rows are
        // appended after any existing entries.
        if (db == null || signId == 0) {
            return;
        }
        String sql = "select * from sign_items where sign_id = " + signId + " order by sort_pos";
        Cursor c = db.query(sql, null);
        while(c.moveToNext()) {
            super.add(new SignDetail(c));
        }
        c.close();
    }
}
