package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.Hashing;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

/**
 * Photo attached to an adventure, with Greek and English title and text and an x/y position.
 */
public class AdventurePhoto extends JsonDataObject {

    @JsonProperty(Name = "titlegr")
    private String titleGr = "";

    @JsonProperty(Name = "titleen")
    private String titleEn = "";

    @JsonProperty(Name = "textgr")
    private String descriptionGr = "";

    @JsonProperty(Name = "texten")
    private String descriptionEn = "";

    /**
     * Read from "arr_id" and held as a double; setId writes the same field.
     */
    @JsonProperty(Name = "arr_id")
    private double id;

    @JsonProperty(Name = "photo")
    private String address;

    @JsonProperty(Name = "x")
    private double x;

    @JsonProperty(Name = "y")
    private double y;

    private BitmapDrawable drawable;
    private String filename;

    /**
     * The only constructor that derives filename at once. JSON-loaded photos derive it lazily in
     * getAddressCoded.
     */
    public AdventurePhoto(double id, String address) {
	this.id = id;
	this.address = address;

	setFilename();
    }

    public AdventurePhoto(JSONObject jobj) {
	super.load(jobj);
    }

    public AdventurePhoto() {
	super();
    }

    /**
     * Gets the address of the photo
     */
    public String getAddress() {
	return address;
    }

    /**
     * Gets the encoded filename from the photo address
     */
    public String getAddressCoded() {
	// filename is Hashing.sha1Hex of address, computed on first request when loading did not set
	// it.
	if (filename == null)
	    setFilename();

	return filename;
    }

    /**
     * Gets the description of the photo
     */
    public String getDescription() {
	// Greek text when the UI is Greek, English otherwise; no French text is stored.
	return super.cleanString(Preferences.isGreekUi() ? descriptionGr : descriptionEn);
    }

    /**
     * Gets the english description of the photo
     */
    public String getDescriptionEn() {
	return descriptionEn;
    }

    /**
     * Gets the greek description of the photo
     */
    public String getDescriptionGr() {
	return descriptionGr;
    }

    /**
     * Gets the bitmap drawable
     */
    public BitmapDrawable getDrawable() {
	return drawable;
    }

    /**
     * Gets the id of the photo
     */
    public double getId() {
	return id;
    }

    /**
     * Gets the title of the photo
     */
    public String getTitle() {
	return super.cleanString(Preferences.isGreekUi() ? titleGr : titleEn);
    }

    /**
     * Gets the english title of the photo
     */
    public String getTitleEn() {
	return titleEn;
    }

    /**
     * Gets the greek title of the photo
     */
    public String getTitleGr() {
	return titleGr;
    }

    /**
     * Gets the x coordinate of the photo
     */
    public double getX() {
	return x;
    }

    /**
     * Gets the y coordinate of the photo
     */
    public double getY() {
	return y;
    }

    @Override
    public void initedComplete() {

    }

    /**
     * Recomputes filename so that getAddressCoded matches the new address.
     */
    public void setAddress(String address) {
	this.address = address;
	setFilename();
    }

    public void setDrawable(BitmapDrawable bd) {
	drawable = bd;
    }

    public void setFilename() {
	filename = Hashing.sha1Hex(address);
    }

    public void setX(double x) {
	this.x = x;
    }

    public void setY(double y) {
	this.y = y;
    }

    public void setId(double id) {
	this.id = id;
    }

}
