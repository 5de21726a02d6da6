/*
 * Holds four map bounds that JsonDataObject.load reads from the 'right', 'left', 'top' and
 * 'bottom' keys; the no-argument constructor leaves all four at 0.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class AdventureExtent extends JsonDataObject {

    // #region fields

    @JsonProperty(Name = "right")
    public double right;

    @JsonProperty(Name = "left")
    public double left;

    @JsonProperty(Name = "top")
    public double top;

    @JsonProperty(Name = "bottom")
    public double bottom;

    // #endregion fields

    // #region constructor(s)

    public AdventureExtent(JSONObject jobj) {
	super.load(jobj);
    }

    public AdventureExtent() {
	super();
    }

    // #endregion constructor(s)

    // #region properties

    @Override
    public void initedComplete() {

    }

    // #endregion properties

}
