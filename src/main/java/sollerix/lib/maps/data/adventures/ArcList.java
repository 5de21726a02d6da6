/*
 * Builds a list of arcs from a JSON object's child objects, one per key, and can renumber them by
 * position.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;

import java.util.ArrayList;

import org.json.JSONObject;

public class ArcList extends ArrayList<Arc> {

    public ArcList() {
        super();
    }

    /**
     * A null object gives an empty list.
     */
    public ArcList(JSONObject jo) {
        super();
        if (jo == null)
            return;
        for (Object key : new JsonKeys(jo.keys())) {
            try {
                super.add(new Arc(jo.getJSONObject((String) key)));
            } catch (Exception e) {
                // malformed entries are skipped
            }
        }
        int count = super.size();
        if (count == 0)
            return;
    }

    /**
     * Sets each arc's index to its current position, so after removals the arcs are numbered 0, 1,
     * 2 again.
     */
    public void reindex() {
        for (int i = 0; i < super.size(); i++)
            super.get(i).setIndex(i);
    }

}
