/*
 * A point of interest holding paired Gr/En text fields, a position and a numeric sub type. It is
 * filled either from a sites-table row by loadFromCursor or through setters. Several setters split
 * a "gr$en" value, and applyExtra dispatches '#'-separated key=value pairs to those setters. save
 * inserts the same columns and records the new row id. Icons come from the sub type, either
 * through IconCache or from the POI theme's SVG asset. The position is held lazily as a
 * TrackPoint, which is used for bearing and distance.
 */
package sollerix.lib.sites;

import org.oscim.android.canvas.AndroidBitmap;
import sollerix.lib.AppBase;
import sollerix.lib.PreferredStringSource;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.poi.PoiCategory;
import sollerix.lib.poi.PoiThemeList;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;

public class Site extends PreferredStringSource {

	public enum SiteXmlType {
		Normal(0, "normal"),
		Custom(1, "custom");

		private int code;
		public String label;

		SiteXmlType(int code, String label) {
			this.code = code;
			this.label = label;
		}

		/**
		 * The label is lowercased before matching, so "CUSTOM" gives Custom. A null or unknown
		 * label such as "other" gives Normal.
		 */
		public static SiteXmlType fromLabel(String label) {
			if (label == null)
				return Normal;
			label = label.toLowerCase();

			for (SiteXmlType i : SiteXmlType.values()) {
				if (i.label.equals(label)) {
					return i;
				}
			}

			return Normal;
		}

	}


	public String getInfo() {
		return super.getString(infoGr, infoEn);
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Static and shared by every Site, so setXmlType changes the value for all of them.
	 */
	public static SiteXmlType xmlType = SiteXmlType.Normal;

	public static void setXmlType(String label) {
		xmlType = SiteXmlType.fromLabel(label);
	}

	public static SiteXmlType getXmlType() {
		return xmlType;
	}

	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

	public String getTel() {
		return super.getString(telGr, telEn);
	}

	public void setTitleGr(String title) {
		this.titleGr = title;
	}

	public void setTown(String town) {
		// Splits on '$': "A$B" sets Gr to "A" and En to "B". Without a '$' only the Gr value
		// changes and En keeps its old value. "$B" gives an empty Gr. "$" alone splits to no parts
		// and changes nothing. town must be non-null.
		String[] parts = town.split("\\$");
		if (parts.length == 0)
			return;

		townGr = parts[0];
		if (parts.length < 2)
			return;

		townEn = parts[1];
	}

	public void setTitleEn(String title) {
		this.titleEn = title;
	}

	public void setFirm(String firm) {
		this.firm = firm;
	}

	public void setTel(String tel) {
		// Same '$' splitting rule as setTown, applied to the Gr and En phone values.
		String[] parts = tel.split("\\$");
		if (parts.length == 0)
			return;
		telGr = parts[0];
		if (parts.length < 2)
			return;
		telEn = parts[1];
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * x is longitude and y is latitude. Once a TrackPoint exists, ensureTrackPoint keeps it, so
	 * later calls here do not move the position the getters report.
	 */
	public void setX(double x) {
		this.longitude = x;
	}

	public void setY(double y) {
		this.latitude = y;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDbId() {
		return dbId;
	}

	/**
	 * dbId is the row's _id, loaded from the cursor or returned by insert in save. id is the dbid
	 * column.
	 */
	private long dbId;
	private long id;

	public void setPageEn(String pageEn) {
		this.pageEn = pageEn;
	}

	public void setPageGr(String pageGr) {
		this.pageGr = pageGr;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setPoiKind(String type) {
		this.poiKind = type;
	}

	public void setRegionId(Long regionId) {
		this.regionId = regionId;
	}

	public void setDescEn(String descEn) {
		this.descEn = descEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public void setUrlEn(String urlEn) {
		this.urlEn = urlEn;
	}

	/**
	 * Values shorter than two characters count as empty. Otherwise the value is split on '#', so
	 * "A#B" gives ["A", "B"].
	 */
	public String[] getRegionGrList() {
		if (regionGr == null || regionGr.length() < 2)
			return new String[0];
		return regionGr.split("#");
	}

	public void setHtmlEn(String htmlEn) {
		this.htmlEn = htmlEn;
	}

	/**
	 * Same '$' splitting as setTown, filling regionGr and, when present, regionEn.
	 */
	public void setRegionGr(String regionGr) {
		String[] parts = regionGr.split("\\$");
		if (parts.length == 0)
			return;
		this.regionGr = parts[0];
		if (parts.length < 2)
			return;
		this.regionEn = parts[1];
	}

	public void setUrlGr(String urlGr) {
		this.urlGr = urlGr;
	}

	/**
	 * Inverse of setPhotos: ["a.jpg", "b.jpg"] becomes "a.jpg#b.jpg". A null array gives "".
	 */
	private String joinPhotos() {
		if (photos == null)
			return "";
		String all = "";
		for (String photo : photos) {
			if (all.length() > 0)
				all += "#";
			all += photo;
		}
		return all;
	}

	public void setHtmlGr(String htmlGr) {
		this.htmlGr = htmlGr;
	}

	public void setDescGr(String descGr) {
		this.descGr = descGr;
	}

	/**
	 * Keys both the IconCache lookup and the PoiThemeList category. It is set directly or parsed
	 * from the poi type text by setType.
	 */
	public int subType;
	private String poiType = "";
	private String nameGr = "";
	private String nameEn = "";
	private String regionGr = "";
	private String regionEn = "";
	private String titleGr = "";
	private String titleEn = "";
	private String descGr = "";
	private String descEn = "";
	private String firm = "";
	private double longitude, latitude;
	private int level;
	private String pageGr, pageEn, accessGr, accessEn;
	private String infoGr = "", infoEn = "", terrainGr = "", terrainEn = "";
	private String poiKind = "";
	private String[] photos = new String[0];
	private Long regionId;
	private String htmlGr = "";
	private String htmlEn = "";
	private String urlGr = "";
	private String urlEn = "";
	private String addressGr = "";
	private String addressEn = "";
	private int elevation;
	private String telGr = "";
	private String telEn = "";
	private boolean favorite;
	private String townGr = "";
	private String townEn = "";
	private String extra = "";

	protected void loadFromCursor(Cursor cursor) {
		dbId = cursor.getLong(cursor.getColumnIndex("_id"));
		id = cursor.getLong(cursor.getColumnIndex("dbid"));
		regionId = cursor.getLong(cursor.getColumnIndex("region_id"));
		// The sub_type column is applied first. A non-empty poi_type containing '_' then overrides
		// it through setType, so "poi_12" gives 12.
		setSubType(cursor.getInt(cursor.getColumnIndex("sub_type")));
		setTypeIfPresent(cursor.getString(cursor.getColumnIndex("poi_type")));
		nameGr = cursor.getString(cursor.getColumnIndex("name_gr"));
		nameEn = cursor.getString(cursor.getColumnIndex("name_en"));
		regionGr = cursor.getString(cursor.getColumnIndex("region_gr"));
		regionEn = cursor.getString(cursor.getColumnIndex("region_en"));
		// Only the TrackPoint is built here. The longitude and latitude fields keep their old
		// values, and the getters read the point instead.
		trackPoint = new TrackPoint(
				cursor.getDouble(cursor.getColumnIndex("lat")),
				cursor.getDouble(cursor.getColumnIndex("lng"))
		);
		htmlGr = cursor.getString(cursor.getColumnIndex("html_gr"));
		htmlEn = cursor.getString(cursor.getColumnIndex("html_en"));
		elevation = cursor.getInt(cursor.getColumnIndex("elevation"));
		titleGr = cursor.getString(cursor.getColumnIndex("title_gr"));
		titleEn = cursor.getString(cursor.getColumnIndex("title_en"));
		descGr = cursor.getString(cursor.getColumnIndex("desc_gr"));
		descEn = cursor.getString(cursor.getColumnIndex("desc_en"));
		level = cursor.getInt(cursor.getColumnIndex("level"));
		pageGr = cursor.getString(cursor.getColumnIndex("page_gr"));
		pageEn = cursor.getString(cursor.getColumnIndex("page_en"));
		// A null photos column leaves the current array unchanged.
		setPhotos(cursor.getString(cursor.getColumnIndex("photos")));
		urlGr = cursor.getString(cursor.getColumnIndex("url_gr"));
		urlEn = cursor.getString(cursor.getColumnIndex("url_en"));
		favorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;

		townGr = cursor.getString(cursor.getColumnIndex("town_gr"));
		townEn = cursor.getString(cursor.getColumnIndex("town_en"));

		telGr = cursor.getString(cursor.getColumnIndex("tel_gr"));
		telEn = cursor.getString(cursor.getColumnIndex("tel_en"));

		addressGr = cursor.getString(cursor.getColumnIndex("address_gr"));
		addressEn = cursor.getString(cursor.getColumnIndex("address_en"));

		firm = cursor.getString(cursor.getColumnIndex("firm"));
		// The same poi_type column also fills poiKind. In save, poiKind is put after poiType under
		// that key, so poiKind's value is the one written.
		poiKind = cursor.getString(cursor.getColumnIndex("poi_type"));

		terrainGr = cursor.getString(cursor.getColumnIndex("terrain_gr"));
		terrainEn = cursor.getString(cursor.getColumnIndex("terrain_en"));

		infoGr = cursor.getString(cursor.getColumnIndex("info_gr"));
		infoEn = cursor.getString(cursor.getColumnIndex("info_en"));

		accessGr = cursor.getString(cursor.getColumnIndex("access_gr"));
		accessEn = cursor.getString(cursor.getColumnIndex("access_en"));
	}


	public String[] getUrlGrList() {
		if (urlGr == null || urlGr.length() < 2)
			return new String[0];
		return urlGr.split("#");
	}

	/**
	 * Returns 0.0 for an index outside the array or an item that does not parse.
	 */
	private double parseDoubleAt(String[] items, int index) {
		double result = 0.0;
		try {
			if (index >= 0 && index < items.length)
				result = Double.parseDouble(items[index]);
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Null, empty and non-numeric text all give 0, the same result as a real "0".
	 */
	private int parseIntSafe(String text) {
		if (TextUtils.isEmpty(text))
			return 0;
		try {
			return Integer.parseInt(text);
		} catch (Exception ex) {
		}
		return 0;
	}

	private int parseIntAt(String[] items, int index) {
		if (index >= 0 && index < items.length)
			return parseIntSafe(items[index]);
		return 0;
	}


	public Long getRegionId() {
		return regionId;
	}

    // Expected format: "x#y#elevation"
    public void setLocation(String text) {
        if (TextUtils.isEmpty(text))
            return;

        String[] items = text.split("#");

        // Missing or unparsable parts become 0, so "24.1#35.5" gives elevation 0. A TrackPoint is
        // built only if none exists yet and both coordinates are non-zero.
        this.longitude = parseDoubleAt(items, 0);
        this.latitude = parseDoubleAt(items, 1);
        this.elevation = parseIntAt(items, 2);

        ensureTrackPoint();
    }

    private void setInfo(String text) {
		// Same '$' splitting rule as setTown, for the info pair. setTerrain and setAccess below
		// follow it too.
		String[] items = text.split("\\$");
		if (items.length == 0)
			return;
		infoGr = items[0];
		if (items.length < 2)
			return;
		infoEn = items[1];
	}

	private void setTerrain(String text) {
		String[] items = text.split("\\$");
		if (items.length == 0)
			return;
		terrainGr = items[0];
		if (items.length < 2)
			return;
		terrainEn = items[1];
	}

	private void setAccess(String text) {
		String[] items = text.split("\\$");
		if (items.length == 0)
			return;
		accessGr = items[0];
		if (items.length < 2)
			return;
		accessEn = items[1];
	}


	public String getTerrain() {
		return super.getString(terrainGr,terrainEn);
	}

	public String getTown() {
		return super.getString(townGr,townEn);
	}

	public String getPoiKind() {
		return poiKind;
	}

	/**
	 * Unlike the other '$' setters, this one accepts null and leaves both names unchanged.
	 */
	public void setName(String name) {
		if (name == null)
			return;

		String[] parts = name.split("\\$");
		if (parts.length == 0)
			return;

		nameGr = parts[0];
		if (parts.length < 2)
			return;

		nameEn = parts[1];
	}

	// Applies "key=value" pairs separated by '#'
	public void applyExtra(String extra) {
		if (TextUtils.isEmpty(extra))
			return;
		String[] elements = extra.split("#");
		for (String element : elements) {
			// Elements without '=' are skipped. The value is everything after the first '=', so
			// "tel=1$2" sets Gr phone 1 and En phone 2. Unknown keys are ignored, a later
			// duplicate key overwrites an earlier one, and a non-numeric region becomes 0.
			int equalsPos = element.indexOf("=");
			if (equalsPos < 0)
				continue;
			String key = element.substring(0, equalsPos);
			String value = element.substring(equalsPos + 1);
			if (key.equals("region"))
				regionId = parseLongSafe(value);
			else if (key.equals("address"))
				setAddress(value);
			else if (key.equals("tel"))
				setTel(value);
			else if (key.equals("subregion"))
				setRegionGr(value);
			else if (key.equals("town"))
				setTown(value);
			else if (key.equals("firm"))
				setFirm(value);
			else if (key.equals("type"))
				setPoiKind(value);
			else if (key.equals("terrain"))
				setTerrain(value);
			else if (key.equals("info"))
				setInfo(value);
			else if (key.equals("access"))
				setAccess(value);
		}
	}

	private long parseLongSafe(String text) {
		if (TextUtils.isEmpty(text))
			return 0L;
		try {
			return Long.parseLong(text);
		} catch (Exception ex) {
		}
		return 0L;
	}

	public String[] getSubRegion() {
		// Picks the preferred subregion string first, then applies the same rule as
		// getRegionGrList: under two characters gives an empty array, otherwise the string is
		// split on '#'.
		String names = super.getString(regionGr,regionEn);
		if (names == null || names.length() < 2)
			return new String[0];
		return names.split("#");
	}

	public void setAddress(String text) {
		String[] parts = text.split("\\$");
		if (parts.length == 0)
			return;

		addressGr = parts[0];
		if (parts.length < 2)
			return;

		addressEn = parts[1];
	}

	public void setSubRegionEn(String regionEn) {
		// null is stored as "" so the length checks in the list getters never meet null from this
		// setter.
		this.regionEn = regionEn == null ? "" : regionEn;
	}

	public void setSubRegionGr(String regionGr) {
		this.regionGr = regionGr == null ? "" : regionGr;
	}


	public void setSubType(int subType) {
		this.subType = subType;
	}

	public int getSubType() {
		return subType;
	}

	public void setPhotos(String photos) {
		if (photos == null)
			return;
		// An empty string gives a one-element array holding "".
		this.photos = photos.split("#");
	}

	public String[] getPhotos() {
		return photos;
	}


	public SiteEntry buildAllSitesItem(int menuId) {
		Drawable drawable = null;
		// Uses the shared "pois/all" button icon rather than this site's own icon. The bitmap is
		// PNG-encoded and decoded back into a Drawable, which stays null when no bitmap is
		// produced. The entry id is 1002.
		AndroidBitmap bitmap = SvgBitmap.tileBitmapForType("pois/all", SvgBitmap.ViewType.SiteButton);
		if (bitmap != null) {
			byte[] bytes = bitmap.getPngEncodedData();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			drawable = Drawable.createFromStream(bais, "articleImage");
		}

		return new SiteEntry(1002, R.string.site_all, drawable);
	}

	public String[] getRegionEnList() {
		if (regionEn == null || regionEn.length() < 2)
			return new String[0];
		return regionEn.split("#");
	}

	/**
	 * Returns null when the app creates no Site or the database is unavailable. When no row has
	 * this _id, the result is a blank Site, not null.
	 */
	public static Site findById(long siteId) {
		Site site = AppBase.getInstance().createSite();
		if (site == null)
			return null;

		DatabaseWrapper bd = Databases.getSitesWritable();
		if (bd == null)
			return null;

		Cursor c = bd.query("select * from sites where _id = " + siteId, null);

		if (c.moveToFirst())
			site.loadFromCursor(c);

		c.close();
		bd.close();

		return site;
	}

	public Drawable getDrawable() {
		Drawable result = null;
		// Gets the icon at the app's minimum distance through the cache, then round-trips it
		// through PNG bytes to obtain a Drawable.
		AndroidBitmap icon = getIcon(AppBase.getInstance().getMinDistance());
		if (icon == null)
			return null;
		byte[] bytes = icon.getPngEncodedData();
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		result = Drawable.createFromStream(stream, "articleImage");
		return result;
	}

	public Drawable getButtonDrawable() {
		Drawable result = null;
		// The button view bypasses the cache (see getIconForView), so a fresh bitmap is rendered
		// at button size.
		AndroidBitmap icon = getIconForView(SvgBitmap.ViewType.SiteButton);
		if (icon == null)
			return null;
		byte[] bytes = icon.getPngEncodedData();
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		result = Drawable.createFromStream(stream, "articleImage");
		return result;
	}

	public AndroidBitmap getIcon(float minDistance) {
		return getIconBitmap(minDistance, true);
	}

	public String[] getUrlEnList() {
		if (urlEn == null || urlEn.length() < 2)
			return new String[0];
		return urlEn.split("#");
	}

	public int getNameRes() {
		// Returns 0 when the sub type has no theme category; getPluralNameRes does the same.
		PoiCategory category = PoiThemeList.findById(subType);
		if (category == null)
			return 0;
		return category.getNameRes();
	}

	public int getPluralNameRes() {
		PoiCategory category = PoiThemeList.findById(subType);
		if (category == null)
			return 0;
		return category.getPluralNameRes();
	}

	public AndroidBitmap getIconForView(SvgBitmap.ViewType viewType) {
		// Only SiteButton skips the cache. Every other view type may receive a cached bitmap
		// whatever size sizeFor returns.
		boolean useCache = viewType != SvgBitmap.ViewType.SiteButton;
		return getIconBitmap(SvgBitmap.sizeFor(viewType), useCache);
	}

	/**
	 * When useCache is true, a cached bitmap for the sub type is returned whatever minDistance is.
	 * The result is null when the sub type has no category.
	 */
	public AndroidBitmap getIconBitmap(float minDistance, boolean useCache) {
		// Prefer an already cached bitmap for this sub type
		if (useCache) {
			AndroidBitmap existing = IconCache.getBitmapByType(subType);
			if (existing != null)
				return existing;
		}

		PoiCategory category = PoiThemeList.findById(subType);
		if (category == null)
			return null;

		// The asset path is "pois/" plus the category's icon name, rendered at minDistance. The
		// bitmap rendered here is not added to IconCache.
		String fileName = "pois/" + category.getIconName();

		return SvgBitmap.tileBitmapFromAsset(fileName, minDistance);
	}

	/**
	 * Null or empty text leaves the sub type read from the sub_type column in place.
	 */
	private void setTypeIfPresent(String type) {
		if (type == null || type.length() == 0)
			return;
		setType(type);
	}

	// The sub type is the number after the first '_'
	public void setType(String type) {
		if (type == null)
			return;

		// poiType is stored even when there is no '_', and subType then keeps its previous value.
		// "poi_x" sets subType to 0 because the parse fails.
		this.poiType = type;
		int uPos = type.indexOf("_");
		if (uPos < 0)
			return;

		String text = type.substring(uPos + 1);
		subType = parseIntSafe(text);
	}

	public String getName() {
		return super.getString(nameGr,nameEn);
	}


	public String getTitleGr() {
		return titleGr;
	}

	public String getAddress() {
		return super.getString(addressGr,addressEn);
	}

	public String getDescription() {
		return super.getString(descGr,descEn);
	}

	/**
	 * Always inserts a new row instead of updating one, and on success dbId becomes the new row
	 * id. lat and lng come from the getters, so a site without a TrackPoint is saved at 0, 0.
	 */
	public void save(DatabaseWrapper bd) {
		if (bd == null)
			return;

		ContentValues values = new ContentValues();
		values.put("dbid", id);
		values.put("region_id", regionId);
		values.put("sub_type", getSubType());
		values.put("poi_type", poiType);
		values.put("name_gr", nameGr);
		values.put("name_en", nameEn);
		values.put("region_gr", regionGr);
		values.put("region_en", regionEn);
		values.put("lat", getLatitude());
		values.put("lng", getLongitude());
		values.put("html_gr", htmlGr);
		values.put("html_en", htmlEn);
		values.put("elevation", elevation);
		values.put("title_gr", titleGr);
		values.put("title_en", titleEn);
		values.put("desc_gr", descGr);
		values.put("desc_en", descEn);
		values.put("level", level);
		values.put("page_gr", pageGr);
		values.put("page_en", pageEn);
		values.put("photos", joinPhotos());
		values.put("url_gr", urlGr);
		values.put("url_en", urlEn);
		values.put("favorite", favorite ? 1 : 0);

		values.put("town_gr", townGr);
		values.put("town_en", townEn);
		values.put("tel_gr", telGr);
		values.put("tel_en", telEn);
		values.put("address_gr", addressGr);
		values.put("address_en", addressEn);
		values.put("firm", firm);
		values.put("poi_type", poiKind);

		values.put("terrain_gr", terrainGr);
		values.put("terrain_en", terrainEn);
		values.put("info_gr", infoGr);
		values.put("info_en", infoEn);

		values.put("access_gr", accessGr);
		values.put("access_en", accessEn);


		// Up to five attempts with a 100 ms sleep after each exception. If every attempt fails,
		// dbId keeps its old value.
		for (int i = 0; i < 5; ++i) {
			try {
				dbId = bd.insert("sites", null, values);
				break;
			} catch (Exception ex) {
				try {
					Thread.sleep(100);
				} catch (Exception ignore) {
				}
			}
		}
	}




	private TrackPoint trackPoint;

	/**
	 * A zero on either axis counts as no position. Latitude 35.5 with longitude 0 builds no point,
	 * and both getters then return 0.
	 */
	private void ensureTrackPoint() {
		if (trackPoint != null)
			return;

		if (latitude == 0 || longitude == 0)
			return;

		trackPoint = new TrackPoint(latitude, longitude);
	}

	public double getLatitude() {
        ensureTrackPoint();
        return trackPoint == null ? 0 : trackPoint.getLatitude();
	}

	public double getLongitude() {
        ensureTrackPoint();
		return trackPoint == null ? 0 : trackPoint.getLongitude();
	}

	/**
	 * Filled by initBearing. They stay at their last values, initially 0, when this site has no
	 * position.
	 */
	private float bearing, distance;

	public void initBearing(TrackPoint trackPoint) {
        ensureTrackPoint();
        if (this.trackPoint == null)
            return;
		// The parameter shadows the field. Bearing and distance are measured from the given point
		// to this site.
		bearing = trackPoint.bearingTo(this.trackPoint);
		distance = trackPoint.distanceTo(this.trackPoint);
	}

	public float getBearing() {
		return bearing;
	}

	public float getDistance() {
		return distance;
	}


	public long getId() {
		return id;
	}

	public void setNameGr(String nameGr) {
		this.nameGr = nameGr;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public String getDescEn() {
		return descEn;
	}

	public String getDescGr() {
		return descGr;
	}

	public String getFirm() {
		return firm;
	}

	public String getAccess() {
		return super.getString(accessGr,accessEn);
	}
}
