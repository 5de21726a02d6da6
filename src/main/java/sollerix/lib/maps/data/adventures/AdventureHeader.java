/*
 * Carries an adventure's display header loaded from JSON: names, description, start and end points
 * and subregion, each per language, plus an RGB color. The combined getters pass the per-language
 * values to JsonDataObject.getString, while the per-language getters and setters expose single
 * fields.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import android.graphics.Color;

import org.json.JSONObject;

public class AdventureHeader extends JsonDataObject {

    // #region fields

    @JsonProperty(Name = "name")
    private String nameGr = "";

    @JsonProperty(Name = "enname")
    private String nameEn = "";

    @JsonProperty(Name = "frname")
    private String nameFr = "";

    @JsonProperty(Name = "description")
    private String description = "";

    /**
     * This is mapped to the same 'description' key as description, so both load the same text;
     * only setComment can make them differ afterwards.
     */
    @JsonProperty(Name = "description")
    private String comment = "";

    @JsonProperty(Name = "adv_grstart")
    private String startGr = "";

    @JsonProperty(Name = "adv_enstart")
    private String startEn = "";

    @JsonProperty(Name = "adv_grend")
    private String endGr = "";

    @JsonProperty(Name = "adv_enend")
    private String endEn = "";

    @JsonProperty(Name = "adv_gr_subregion")
    private String subRegionGr = "";

    @JsonProperty(Name = "adv_en_subregion")
    private String subRegionEn = "";

    @JsonProperty(Name = "adv_fr_subregion")
    private String subRegionFr = "";

    /**
     * The defaults of 255, 0 and 255 apply when the JSON has no color keys.
     */
    @JsonProperty(Name = "colorR")
    private int colorR = 255;

    @JsonProperty(Name = "colorG")
    private int colorG = 0;

    @JsonProperty(Name = "colorB")
    private int colorB = 255;

    // #endregion fields

    // #region constructor(s)

    public AdventureHeader(JSONObject obj) {
	super();
	super.load(obj);
    }

    public AdventureHeader() {
	super();
    }

    // #endregion constructor(s)

    // #region properties

    public int getColor() {
	// Alpha is fixed at 255, so with no color keys this is Color.argb(255, 255, 0, 255).
	return Color.argb(255, colorR, colorG, colorB);
    }

    public String getComment() {
	return comment;
    }

    public String getDescription() {
	return description;
    }

    public String getEnd() {
	// There is no French end field, so an empty string fills the third language slot; getStart
	// works the same way.
	return super.getString(endGr, endEn, "");
    }

    public String getEndEn() {
	return endEn;
    }

    public String getEndGr() {
	return endGr;
    }

    public String getNameEn() {
	return nameEn;
    }

    public String getNameFr() {
	return nameFr;
    }

    public String getNameGr() {
	return nameGr;
    }

    public String getStart() {
	return super.getString(startGr, startEn, "");
    }

    public String getStartEn() {
	return startEn;
    }

    public String getStartGr() {
	return startGr;
    }

    public String getSubRegion() {
	// Unlike start and end, the subregion supplies all three languages.
	return super.getString(subRegionGr, subRegionEn, subRegionFr);
    }

    public String getSubRegionEn() {
	return subRegionEn;
    }

    public String getSubRegionFr() {
	return subRegionFr;
    }

    public String getSubRegionGr() {
	return subRegionGr;
    }

    @Override
    public void initedComplete() {

    }

    /**
     * Changes only comment and leaves the loaded description as it is.
     */
    public void setComment(String comment) {
	this.comment = comment;
    }

    public void setEndEn(String endEn) {
	this.endEn = endEn;
    }

    public void setEndGr(String endGr) {
	this.endGr = endGr;
    }

    public void setNameEn(String nameEn) {
	this.nameEn = nameEn;
    }

    public void setNameFr(String nameFr) {
	this.nameFr = nameFr;
    }

    public void setNameGr(String nameGr) {
	this.nameGr = nameGr;
    }

    public void setStartEn(String startEn) {
	this.startEn = startEn;
    }

    public void setStartGr(String startGr) {
	this.startGr = startGr;
    }

    public void setSubRegionEn(String subRegionEn) {
	// Null becomes an empty string here and in the other subregion setters, while the name, start
	// and end setters store null as given.
	this.subRegionEn = (subRegionEn == null) ? "" : subRegionEn;
    }

    public void setSubRegionFr(String subRegionFr) {
	this.subRegionFr = (subRegionFr == null) ? "" : subRegionFr;
    }

    public void setSubRegionGr(String subRegionGr) {
	this.subRegionGr = (subRegionGr == null) ? "" : subRegionGr;
    }

    // #endregion properties

}
