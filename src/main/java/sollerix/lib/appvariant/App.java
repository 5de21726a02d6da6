/*
 * Holds one app variant's data read from JSON, with names and descriptions in three languages,
 * group lists, a position and a URL, and builds its images on demand. The annotated fields are
 * filled by the base class's load, while local() builds an entry for the running app from its name
 * string and tag. The icon file name comes from the key. Images are decoded from a locally cached
 * copy of that file when it exists, otherwise from a bundled asset.
 */
package sollerix.lib.appvariant;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.maps.layers.SvgBitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.MarkerSymbol;

public class App
		extends JsonDataObject {

	public static App local() {
		// All three name fields get the same app_name string, and the key gets the configured
		// application tag.
		return new App(AppBase.getContext().getString(R.string.app_name),
				Shared.AppConfig.getApplicationTag());
	}

	public static final String REGION_PREFIX="region_";


	//------------------------------------
	@JsonProperty(Name="t")
	private String key="";

	@JsonProperty(Name="nen")
	private String nameEn="";
	@JsonProperty(Name="nfr")
	private String nameFr="";
	@JsonProperty(Name="ngr")
	private String nameGr="";

	@JsonProperty(Name="ien")
	private String infoEn="";
	@JsonProperty(Name="ifr")
	private String infoFr="";
	@JsonProperty(Name="igr")
	private String infoGr="";

	@JsonProperty(Name="g")
	private String group="";

	@JsonProperty(Name="g2")
	private String groups="";

	private final String fileExtension=".svg";

	@JsonProperty(Name="u")
	private String url;

	@JsonProperty(Name="x")
	private double longitude;

	@JsonProperty(Name="y")
	private double latitude;

	private String icon;

	// runtime-only, not serialized
	private Drawable drawable;
	private Drawable bigDrawable;
	private MarkerSymbol marker;

	private int purchased;

	//------------------------------------

	public static final int STATE_NONE=0;
	/**
	 * RegionPickerDialog tests AppListing states against the literal values 0, 1 and 3, which
	 * match STATE_NONE, STATE_BUY and STATE_INSTALLED.
	 */
	public static final int STATE_BUY=1;
	public static final int STATE_PURCHSED=2;
	public static final int STATE_INSTALLED=3;

	public int getPurchased() {
		return this.purchased;
	}

	//------------------------------------

	public App(JSONObject j) {
		super.load(j);
	}

	//-------------------------------------

	private App(String name, String tag) {
		//------------------------------------
		this.nameEn = name;
		this.nameFr = name;
		this.nameGr = name;

		this.key = tag;
		//----------------
	}

	//------------------------------------

	public String getName() {
		// The base class's getString chooses among the three names, which it receives in the order
		// nameGr, nameEn, nameFr.
		return super.getString(this.nameGr, this.nameEn, this.nameFr);
	}

	public String getNameEn() {
		return this.nameEn;
	}

	public String getNameFr() {
		return this.nameFr;
	}

	public String getNameGr() {
		return this.nameGr;
	}

	//---------------------------------

	public void setPurchased(int purchased) {
		this.purchased = purchased;
	}

	//-------------------------

	public String getDescription() {
		return super.getString(this.infoGr, this.infoEn, this.infoFr);
	}

	public String getInfoEn() {
		return this.infoEn;
	}

	public String getInfoFr() {
		return this.infoFr;
	}

	public String getInfoGr() {
		return this.infoGr;
	}

	//-----------------------------------

	public String getGroup() {
		return this.group;
	}

	//-----------------------------------------------

	public String[]getGroups() {
		//-----------------------------
		if (this.groups!=null && this.groups.length()>0) {
			// Example: groups "a,b" gives ["a", "b"].
			return this.groups.split(",");
		}

		// If groups is empty, group is copied into groups and split instead. Group "x" gives
		// ["x"], and an empty group gives an array holding one empty string.
		this.groups=this.group;

		return this.groups.split(",");
		//------------------------------
	}
	//-----------------------------------------------

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	//------------------------------------

	public String getKey() {
		return this.key;
	}

	public CachedFile getPhoto() {
		//----------------------
		final String name = this.getIcon();
		// The photo is the icon file name resolved against a fixed remote base folder; CachedFile
		// supplies its local path.
		return new CachedFile(name, "http://icons.example/topoguide_apps/app_mapping/icons/");
	}

	//---------------------------------------

	public String getUrl() {
		return this.url;
	}

	//--------------------------------------

	private void loadImages() {
		//------------------------
		Bitmap bm=null;

		final CachedFile photo= getPhoto();
		File f=new File(photo.getLocalPath());

		// A locally cached copy takes priority. Without one, the bundled adventures/app asset is
		// used with the RoundMap view type.
		if (f.exists()) {
			// The file is read through readStrippingHeader and decoded from memory as an SVG with
			// the Map view type; exceptions from closing the stream are ignored.
			final byte[] photoBytes = CachedFile.readStrippingHeader(f);
			InputStream s = new ByteArrayInputStream(photoBytes);
			bm = SvgBitmap.bitmapFromStream(s, SvgBitmap.ViewType.Map);
			try {
				s.close();
			}
			catch (Exception t) {
			}
		}
		else {
			bm= SvgBitmap.bitmapFromAsset("adventures/app", SvgBitmap.ViewType.RoundMap);
		}

		// The list drawable and the centered map marker are built from the same bitmap, so one
		// call fills both caches.
		this.drawable=new BitmapDrawable(bm);
		this.marker=new MarkerSymbol(new AndroidBitmap(bm), MarkerSymbol.HotspotPlace.CENTER);
	}

	public Drawable getBigDrawable() {
		// Built once and then cached. It uses the App view type for both the cached file and the
		// fallback asset, separate from the Map-sized images made by loadImages.
		if (this.bigDrawable == null) {
			final Bitmap bm;
			final CachedFile photo = getPhoto();
			File f = new File(photo.getLocalPath());

			if (f.exists()) {
				final byte[] photoBytes = CachedFile.readStrippingHeader(f);
				final InputStream s = new ByteArrayInputStream(photoBytes);
				bm = SvgBitmap.bitmapFromStream(s, SvgBitmap.ViewType.App);
				try {
					s.close();
				}
				catch (Exception t) {
				}
			}
			else {
				bm = SvgBitmap.bitmapFromAsset("adventures/app", SvgBitmap.ViewType.App);
			}
			this.bigDrawable = new BitmapDrawable(bm);
		}

		return bigDrawable;
	}

	//--------------------------------------

	public Drawable getDrawable() {
		// Either getDrawable or getMarker triggers loadImages, which fills both fields, so the
		// other accessor finds its value ready.
		if (this.drawable== null) {
			loadImages();
		}
		return this.drawable;
	}

	//-------------------------------------

	public MarkerSymbol getMarker() {
		if (this.marker==null) {
			loadImages();
		}
		return this.marker;
	}

	//------------------------------------

	@Override
	public void initedComplete() {

	}

	//------------------------------

	public String getIcon() {
		// Computed from the key on first use and kept afterwards; for example, key "alps" gives
		// "alps.svg".
		if (this.icon==null) {
			this.icon=this.key+this.fileExtension;
		}
		return this.icon;
	}
}
