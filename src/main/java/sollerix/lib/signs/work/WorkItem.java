/*
 * Holds one row of the workitems table and maps numeric type codes to concrete item classes.
 * fromCursor and load turn a row into an item. saveRecord writes every field back, inserting when
 * id < 1 and updating otherwise, and first renames the photo through WorkPhotoBase. Subclasses
 * state which measurements apply and whether a type is listable or linear. Symbols come from an
 * SVG path built from the type and sub-type, and round-map symbols go into a static cache shared
 * by all items.
 */
package sollerix.lib.signs.work;

import org.oscim.android.canvas.AndroidBitmap;
import org.xmlpull.v1.XmlSerializer;
import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Project;
import sollerix.lib.sites.IconCache;
import sollerix.lib.sites.SiteIcon;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.ViewStub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public abstract class WorkItem extends WorkPhotoBase {

	/**
	 * Builds a throwaway item for each type from 1 to 15 and keeps the listable ones, dropping
	 * linear ones when skip_linear is set. Types 51–53 and 91–96 never appear in this list.
	 */
	public static ArrayList<WorkItem> listAvailable(boolean skip_linear) {
		ArrayList<WorkItem> items = new ArrayList<>();
		for (int i = 1; i <= 15; i++) {
			WorkItem item = WorkItem.create(i, null);
			if (item.isListable() && (!(skip_linear && item.isLinear()))) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * Shared by all instances and created on the first write to the cache.
	 */
	private static IconCache siteCache;

	/**
	 * Types 1–15 and 51–53 map to their own classes, and any other code goes to createExtended.
	 * point may be null.
	 */
	public static WorkItem create(int type, TrackPoint point) {
		switch (type) {
			case 1:
				return new SignMarkPoint(point);
			case 2:
				return new PostSign(point);
			case 3:
				return new RecreationSign(point);
			case 4:
				return new WallWorkItem(point);
			case 5:
				return new RetainingWallSign(point);
			case 6:
				return new RampSign(point);
			case 7:
				return new StairSign(point);
			case 8:
				return new PavingSign(point);
			case 9:
				return new SeatsSign(point);
			case 10:
				return new KioskItem(point);
			case 11:
				return new ProtectiveSign(point);
			case 12:
				return new FountainItem(point);
			case 13:
				return new BridgeWorkItem(point);
			case 14:
				return new RefugeSign(point);
			case 15:
				return new DoorWorkItem(point);
			case 51:
				return new FallenTreeItem(point);
			case 52:
				return new RockfallWorkItem(point);
			case 53:
				return new LandslideItem(point);
		}
		return createExtended(type, point);
	}

	/**
	 * Nine zeros, one for each field in toCsv.
	 */
	public static String defaultCounts() {
		return "0,0,0,0,0,0,0,0,0";
	}

	/**
	 * Reads the row under the cursor, looking up each column by name, and returns null when the
	 * stored type has no class.
	 */
	public static WorkItem fromCursor(Cursor records) {
		int item_type = records.getInt(records.getColumnIndex("item_type"));
		TrackPoint point = new TrackPoint(
				records.getDouble(records.getColumnIndex("lat")),
				records.getDouble(records.getColumnIndex("lon")));
		point.setAltitude(records.getDouble(records.getColumnIndex("alt")));
		WorkItem item = create(item_type, point);
		if (item == null) {
			return null;
		}
		item.setId(records.getLong(records.getColumnIndex("_id")));
		item.setParentId(records.getLong(records.getColumnIndex("parent_id")));
		// Must follow setParentId, which may set parentSize to 1, so that the stored size wins.
		item.setParentSize(records.getInt(records.getColumnIndex("parent_size")));
		item.setName(records.getString(records.getColumnIndex("name")));
		item.setLength(records.getInt(records.getColumnIndex("length")));
		item.setWidth(records.getInt(records.getColumnIndex("width")));
		item.setHeight(records.getInt(records.getColumnIndex("height")));
		item.setDepth(records.getInt(records.getColumnIndex("depth")));
		item.setSlope(records.getInt(records.getColumnIndex("slope")));
		item.setSize(records.getInt(records.getColumnIndex("size")));
		item.setRail(records.getInt(records.getColumnIndex("rail")) != 0);
		item.setSubType(records.getInt(records.getColumnIndex("sub_type")));
		// Must follow setSubType, because a change of sub-type resets thirdType to 0.
		item.setThirdType(records.getInt(records.getColumnIndex("third_type")));
		item.setVisible(records.getInt(records.getColumnIndex("visible")) != 0);
		item.setComments(records.getString(records.getColumnIndex("comments")));
		item.setProjectId(records.getLong(records.getColumnIndex("project_id")));
		item.setPhoto(records.getString(records.getColumnIndex("photo")));
		item.setProgress(records.getString(records.getColumnIndex("progress")));
		item.setPriority(records.getInt(records.getColumnIndex("priority")));
		item.setAddData(records.getString(records.getColumnIndex("add_data")));
		item.updateIconPath();
		return item;
	}

	/**
	 * Returns null when the database is unavailable or no row has the id.
	 */
	public static WorkItem load(long id) {
		WorkItem item = null;
		DatabaseWrapper db = Databases.getPoiWritable();
		if (db == null) {
			return null;
		}
		Cursor records = db.query("select * from workitems where _id = " + id, null);
		if (records.moveToFirst()) {
			item = fromCursor(records);
		}
		records.close();
		db.close();
		if (item != null) {
			item.updateIconPath();
		}
		return item;
	}

	/**
	 * Covers only types 51 to 53.
	 */
	public static ArrayList<WorkItem> listExtraTypes() {
		ArrayList<WorkItem> items = new ArrayList<>();
		for (int i = 51; i <= 53; i++) {
			WorkItem item = create(i, null);
			if (item.isListable()) {
				items.add(item);
			}
		}
		return items;
	}

	// types 91..96 are post items with the sub-type encoded in the offset
	private static WorkItem createExtended(int type, TrackPoint point) {
		// For example, type 93 gives a PostSign with sub-type 2, and resolveType maps it back to
		// 93. For 91, setSubType(0) equals the default and returns early, so the icon path is
		// refreshed here.
		if (type >= 91 && type <= 96) {
			WorkItem item = new PostSign(point);
			item.setSubType(type - 91);
			item.updateIconPath();
			return item;
		}
		return null;
	}

	/**
	 * A null bitmap is not stored, so the next lookup draws the symbol again.
	 */
	private void cacheSymbol(int type, AndroidBitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		if (siteCache == null) {
			siteCache = IconCache.create();
		}
		siteCache.add(new SiteIcon(type, bitmap));
	}

	private AndroidBitmap getCachedSymbol(int type) {
		if (siteCache == null) {
			return null;
		}
		return siteCache.findBitmap(type);
	}

	public String getProgress() {
		return progress;
	}

	// post items resolve to 91 + sub-type, all others to their own type
	private int resolveType() {
		// For example, type 2 with sub-type 3 resolves to 94, and type 4 stays 4.
		return (type == 2 ? 91 + subType : type);
	}

	public void setProgress(String current) {
		progress = current;
	}

	private String toSafeString(int value) {
		try {
			return Integer.toString(value);
		} catch (Exception ignored) {}
		return "0";
	}

	private void updateIconPath() {
		// For example, a post with sub-type 3 gets "signs/work_item_94".
		iconPath = "signs/work_item_" + resolveType();
	}

	protected ItemListAdapter textStyle;
	protected WorkItemList childItems;
	protected ItemListAdapter iconStyle;
	/**
	 * thirdType also holds the position of the sub-type spinner.
	 */
	protected int depth, length, width, height, slope, size, subType, thirdType, parentSize;

	protected double lat, lng, alt;

	protected boolean visible, rail;

	/**
	 * An id of -1 marks an item that is not stored yet; saveRecord inserts while id < 1 and then
	 * keeps the new row id.
	 */
	protected long id = -1, projectId, parentId;
	protected String comments = "", name = "", photo = "", iconPath = "";

	private String progress = "";
	/**
	 * type is fixed by the constructor and has no setter. setPriority keeps priority between 1 and
	 * 3.
	 */
	private int priority = 1, type;

	/**
	 * Leaves type at 0 and iconPath at "".
	 */
	protected WorkItem() {
	}

	/**
	 * Items start visible. A null point leaves the coordinates at 0.
	 */
	protected WorkItem(int type, TrackPoint point) {
		this.type = type;
		updateIconPath();
		visible = true;
		if (point == null) {
			return;
		}
		lat = point.getLatitude();
		lng = point.getLongitude();
		alt = point.getAltitude();
	}

	/**
	 * Uses a connection the caller already has open; getChildItems builds the list on demand
	 * instead.
	 */
	public void loadChildItems(DatabaseWrapper db) {
		childItems = new WorkItemList(id, db);
	}

	/**
	 * Returns a new point on each call, so changing it does not change the item.
	 */
	public TrackPoint getPoint() {
		TrackPoint point = new TrackPoint(lat, lng);
		point.setAltitude(alt);
		return point;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getParentSize() {
		return parentSize;
	}

	public int getSlope() {
		return slope;
	}

	public void setSlope(int slope) {
		this.slope = slope;
	}

	public int getSubType() {
		return subType;
	}

	/**
	 * Changing the sub-type drops the cached text style (the sub-type's list), resets thirdType
	 * to 0 and refreshes the icon path. Setting the same value keeps all three.
	 */
	public void setSubType(int subType) {
		if (subType == this.subType) {
			return;
		}
		this.subType = subType;
		textStyle = null;
		thirdType = 0;
		updateIconPath();
	}

	public void setThirdType(int thirdType) {
		this.thirdType = thirdType;
	}

	public int getThirdType() {
		return thirdType;
	}

	/**
	 * The editor stores the sub-type spinner's position as thirdType, so it is the selection too.
	 */
	public int getSubTypeSelection() {
		return thirdType;
	}

	/**
	 * Opens and closes a connection of its own around saveRecord and returns the row id.
	 */
	public long saveNow() {
		long id;
		DatabaseWrapper db = Databases.getPoiReadable();
		id = saveRecord(db);
		db.close();
		return id;
	}

	public boolean fillStub() {
		return true;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisibleFlag() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public double getAltitude() {
		return alt;
	}

	public void setAltitude(double altitude) {
		this.alt = altitude;
	}

	public void writeXml(XmlSerializer doc) {

	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isRail() {
		return rail;
	}

	public int getDepth() {
		return depth;
	}

	/**
	 * Re-encodes the round-map symbol as PNG and decodes that as a Drawable; returns null when no
	 * symbol can be drawn.
	 */
	public Drawable getDrawable() {
		AndroidBitmap bitmap = getSymbol(SvgBitmap.ViewType.RoundMap);
		if (bitmap == null) {
			return null;
		}
		InputStream is = new ByteArrayInputStream(bitmap.getPngEncodedData());
		return Drawable.createFromStream(is, "articleImage");
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public String getIconPath() {
		return iconPath;
	}

	@Override
	public int getTypeCode() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setLatitude(double lat) {
		this.lat = lat;
	}

	public boolean supportsSize() {
		return true;
	}

	public int getTypeLabelRes() {
		return R.string.label_type;
	}

	public int getLabelRes() {
		return R.string.label_meters;
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lng;
	}

	public void setLongitude(double lng) {
		this.lng = lng;
	}

	/**
	 * Built on first use from an empty entry list; setSubType drops it so that it is built again.
	 */
	public ItemListAdapter getTextStyle(Context context) {
		if (textStyle == null) {
			textStyle = new ItemListAdapter(context, ItemListAdapter.ItemEntryList.create());
		}
		return textStyle;
	}

	public ItemListAdapter getSmallStyle(Context context) {
		if (iconStyle == null) {
			iconStyle = new ItemListAdapter(context, ItemListAdapter.ItemEntryList.create());
		}
		return iconStyle;
	}

	public void setRail(boolean rail) {
		this.rail = rail;
	}

	/**
	 * A non-zero parent raises parentSize to at least 1. For example, 0 becomes 1, while 3 stays
	 * 3. A parent id of 0 leaves the size as it is.
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
		if (parentId == 0) {
			return;
		}
		if (parentSize == 0) {
			parentSize = 1;
		}
	}

	public void setParentSize(int parentSize) {
		this.parentSize = parentSize;
	}

	public abstract int getSignTitleRes();

	public abstract boolean hasDepth();

	public abstract boolean hasHeight();

	public abstract boolean hasLength();

	public abstract boolean hasWidth();

	public abstract boolean hasSlope();

	public abstract boolean hasRail();

	public abstract boolean hasPhoto();

	/**
	 * Called by the editor before saving; items with extra widgets copy them into their fields.
	 */
	public boolean readStub() {
		return true;
	}

	public int getDescriptionRes() {
		return 0;
	}

	public abstract boolean isLinear();

	public abstract boolean isListable();

	public void setPhoto(String photo) {
		this.photo = (photo == null ? "" : photo);
	}

	public String getPhoto() {
		return photo;
	}

	public void setProjectId(long project_id) {
		this.projectId = project_id;
	}

	public long getProjectId() {
		return projectId;
	}

	/**
	 * Built on first call with the id at that moment; a later setId does not rebuild it.
	 */
	public WorkItemList getChildItems() {
		if (childItems == null) {
			childItems = new WorkItemList(id);
		}
		return childItems;
	}

	public long saveRecord(DatabaseWrapper db) {
		ContentValues values = new ContentValues();
		// Only a new item without a project gets the current project.
		if (id < 1 && projectId == 0) {
			projectId = Project.currentId();
		}
		// The photo is renamed before the values are built, so the row stores the new path.
		photo = super.renamePhoto(projectId, photo, lat, lng);
		values.put("parent_id", parentId);
		values.put("parent_size", parentSize);
		values.put("name", name);
		values.put("item_type", type);
		values.put("lat", lat);
		values.put("lon", lng);
		values.put("alt", alt);
		values.put("length", length);
		values.put("width", width);
		values.put("height", height);
		values.put("depth", depth);
		values.put("slope", slope);
		values.put("size", size);
		values.put("rail", rail ? 1 : 0);
		values.put("sub_type", subType);
		values.put("third_type", thirdType);
		values.put("visible", visible ? 1 : 0);
		values.put("comments", comments);
		values.put("project_id", projectId);
		values.put("photo", photo);
		values.put("progress", progress);
		values.put("priority", priority);
		values.put("add_data", getAddData());
		if (id < 1) { // insert
			id = db.insert("workitems", null, values);
		} else { // update
			db.update("workitems", values, "_id=" + id, null);
		}
		return id;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		// Clamps out-of-range values: 0 becomes 1 and 5 becomes 3.
		if (priority < 1) {
			priority = 1;
		} else if (priority > 3) {
			priority = 3;
		}
		this.priority = priority;
	}

	/**
	 * The base keeps no extra data and writes "" to add_data.
	 */
	protected void setAddData(String addData) {

	}

	protected String getAddData() {
		return "";
	}

	public void inflateStub(ViewStub stubView) {

	}

	/**
	 * A null text is written as an empty element, and other text is trimmed; for example, "  x "
	 * becomes "x".
	 */
	protected void writeXmlField(XmlSerializer doc, String name, String text) throws java.io.IOException {
		if (text == null) {
			text = "";
		} else {
			text = text.trim();
		}
		doc.startTag(null, name);
		doc.text(text);
		doc.endTag(null, name);
	}

	/**
	 * The cache is looked up by resolved type and holds the round map view only; other views are
	 * drawn each time. Type 1 asked for the round map view is drawn with the Small view instead.
	 */
	public AndroidBitmap getSymbol(SvgBitmap.ViewType viewType) {
		boolean cached = viewType == SvgBitmap.ViewType.RoundMap;
		AndroidBitmap bitmap = cached ? getCachedSymbol(resolveType()) : null;
		if (bitmap == null) {
			// cached is still true, so the Small view drawn here is stored under the type's
			// round-map key.
			if (type == 1 && viewType == SvgBitmap.ViewType.RoundMap) {
				viewType = SvgBitmap.ViewType.Small;
			}
			bitmap = SvgBitmap.tileBitmapForType(getIconPath(), viewType);
			if (cached) {
				cacheSymbol(resolveType(), bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * Writes sub-type, length, width, height, depth, slope, size, parentSize and thirdType in that
	 * order. For example, length 12 with all else 0 gives "0,12,0,0,0,0,0,0,0".
	 */
	public String toCsv() {
		return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
				toSafeString(subType),
				toSafeString(length),
				toSafeString(width),
				toSafeString(height),
				toSafeString(depth),
				toSafeString(slope),
				toSafeString(size),
				toSafeString(parentSize),
				toSafeString(thirdType));
	}
}
