/*
 * Builds a list of nodes from the child objects of a JSON object, one per key, and leaves it empty
 * for a null object.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;

import java.util.ArrayList;

import org.json.JSONObject;

public class NodeList2 extends ArrayList<Node> {

    public NodeList2() {
        super();
    }

    public NodeList2(JSONObject jo) {
        super();
        if (jo == null)
            return;
        for (Object key : new JsonKeys(jo.keys())) {
            try {
                Node nd = new Node(jo.getJSONObject((String) key));
                add(nd);
            } catch (Exception ex) {
                // malformed entries are skipped
            }
        }
    }

}
