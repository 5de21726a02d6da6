/*
 * Loads POI groups either from every row of the poi_group table or from a JSON object's child
 * objects, finds a group by key, and saves or validates all of them.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.JsonKeys;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONObject;

public class PoiGroupList extends ArrayList<PoiGroup> {

    /**
     * Reads each row into a group through the cursor constructor; the cursor and database are
     * closed after the last row.
     */
    public PoiGroupList() {
        super();
        DatabaseWrapper db = Databases.getMainWritable();
        Cursor c = db.query("select * from poi_group", null);
        while (c.moveToNext()) {
            PoiGroup group = new PoiGroup(c);
            super.add(group);
        }
        c.close();
        db.close();
    }

    public PoiGroupList(JSONObject jo) {
        super();
        if (jo == null)
            return;
        for (Object key : new JsonKeys(jo.keys())) {
            try {
                PoiGroup item = new PoiGroup(jo.getJSONObject((String) key));
                super.add(item);
            } catch (Exception ex) {
                // malformed entries are skipped
            }
        }
    }

    /**
     * Returns the first group whose key equals the given key exactly, or null.
     */
    public PoiGroup findGroup(String key) {
        for (PoiGroup group : this) {
            if (group.getKey().equals(key))
                return group;
        }
        return null;
    }

    /**
     * All groups are saved through one database handle, which is closed once at the end.
     */
    public void saveAll() {
        DatabaseWrapper db = Databases.getMainReadable();
        for (PoiGroup group : this) {
            group.save(db);
        }
        db.close();
    }

    public void validateNames() {
        for (PoiGroup group : this) {
            group.validateName();
        }
    }

}
