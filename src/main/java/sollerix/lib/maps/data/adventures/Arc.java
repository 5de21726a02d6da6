/*
 * Describes one route segment loaded from JSON: category, length, lower and upper bounds,
 * localized place names, the space-separated arc_corine codes, and forward and reverse
 * descriptions. The reversed flag chooses which description set getDescription reads and
 * setDescription writes. Index, first and last are not loaded and are set by callers.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonMethod;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class Arc extends JsonDataObject {

    // #region fields

    private boolean reversed;
    private int index;
    private String[] corine = new String[0];

    @JsonProperty(Name = "category")
    private int category;

    @JsonProperty(Name = "arc_length")
    private int length;

    @JsonProperty(Name = "llb")
    private int lowerBound;

    @JsonProperty(Name = "lub")
    private int upperBound;

    @JsonProperty(Name = "arc_topo_GR")
    private String topoGr = "";

    @JsonProperty(Name = "arc_topo_EN")
    private String topoEn = "";

    @JsonProperty(Name = "arc_topo_FR")
    private String topoFr = "";

    @JsonProperty(Name = "arc_grdesc_rev")
    private String reversedDescriptionGr = "";

    @JsonProperty(Name = "arc_endesc_rev")
    private String reversedDescriptionEn = "";

    @JsonProperty(Name = "arc_frdesc_rev")
    private String reversedDescriptionFr = "";

    @JsonProperty(Name = "description")
    private String description = "";

    @JsonProperty(Name = "endescription")
    private String descriptionEn = "";

    @JsonProperty(Name = "frdescription")
    private String descriptionFr = "";

    private boolean first;
    private boolean last;

    // #endregion fields

    // #region constructor(s)

    public Arc(JSONObject jobj) {
	super.load(jobj);

	// Any exception while reading arc_corine is ignored, which leaves corine as an empty array.
	try {
	    String corine = super.getString(jobj, "arc_corine");
	    setCorine(corine);
	} catch (Exception e) {

	}
    }

    public Arc() {
	super();
    }

    // #endregion constructor(s)

    // #region methods

    @Override
    public Arc clone() {
	return (Arc) super.copyFieldsTo(new Arc());
    }

    @JsonMethod(Name = "arc_corine")
    public void setCorine(String corine) {
	if (corine == null)
	    corine = "";

	// Splits on single spaces, so 'a b' gives two items, while null or an empty string gives one
	// empty item.
	this.corine = corine.split(" ");
    }

    public void setDescription(String description) {

	// Only the English text for the current direction is written; the Greek and French fields keep
	// their loaded text.
	if (reversed) {
	    reversedDescriptionEn = description;
	} else {
	    descriptionEn = description;
	}
    }

    public void setReversed(boolean reversed) {
	this.reversed = reversed;
    }

    public void setUpperBound(int ub) {
	this.upperBound = ub;
    }

    public void setLowerBound(int lb) {
	// Negative values clamp to 0, so -5 stores 0; setUpperBound stores its value unchanged.
	this.lowerBound = (lb < 0) ? 0 : lb;
    }

    public void setLast(boolean last) {
	this.last = last;
    }

    public void setIndex(int index) {
	this.index = index;
    }

    public void setFirst(boolean first) {
	this.first = first;
    }

    public void setCategory(int category) {
	this.category = category;
    }

    // #endregion methods

    // #region properties

    public int getCategory() {
	return category;
    }

    public String[] getCorine() {
	return corine;
    }

    public String getDescription() {
	String sgr = "";
	String sen = "";
	String sfr = "";

	// The three texts are picked by direction before getString chooses among the languages.
	if (reversed) {
	    sgr = reversedDescriptionGr;
	    sen = reversedDescriptionEn;
	    sfr = reversedDescriptionFr;
	} else {
	    sgr = description;
	    sen = descriptionEn;
	    sfr = descriptionFr;
	}
	return super.getString(sgr, sen, sfr);
    }

    public int getIndex() {
	return index;
    }

    public int getLength() {
	return length;
    }

    public int getLowerBound() {
	return lowerBound;
    }

    public boolean getReversed() {
	return reversed;
    }

    public String getTopoName() {
	// Place names have no reversed variant, so the direction doesn't affect them.
	return super.getString(topoGr, topoEn, topoFr);
    }

    public int getUpperBound() {
	return upperBound;
    }

    @Override
    public void initedComplete() {

    }

    public boolean isFirst() {
	return first;
    }

    public boolean isLast() {
	return last;
    }

    // #endregion properties

}
