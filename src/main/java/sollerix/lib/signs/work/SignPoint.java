/*
 * Represents one point of a sign type, read from or written to the lqt_points table, along with a
 * localized title, description and map icon. Title and description come from string resources
 * named after the type number. When a point is read from a cursor, the stored project and creation
 * time replace the defaults. Icons are rendered from SVG assets and held in one type-keyed cache
 * shared by all instances. loadCount fills the per-type counter used by the sign list, and save
 * inserts or updates the row depending on whether an id is set.
 */
package sollerix.lib.signs.work;

import org.oscim.android.canvas.AndroidBitmap;
import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.SvgBitmap.ViewType;
import sollerix.lib.signs.Project;
import sollerix.lib.sites.IconCache;
import sollerix.lib.sites.SiteIcon;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;

public class SignPoint {
	
	/**
	 * Static and created on the first successful bitmap load, so every SignPoint shares it.
	 */
	private static IconCache bitmapCache;
	
	private int type;
	private long id; 	
	private String title;
	private String description;
	private TrackPoint trackPoint;
	protected long projectId;
	private long created;
	private boolean visible;
	private final String pathPrefix = "signs/lqt_point_";
	private final String pathPrefixZero = "signs/lqt_point_00";
	
	private String name = "";
	private String photo = "";
	/**
	 * A value of -1 means loadCount has not run; SignListAdapter keeps showing progress while the
	 * value is negative.
	 */
	private int count = -1;
	
	/**
	 * If no row has this id, the fields keep their defaults, including id 0, so a later save
	 * inserts a new row.
	 */
	public SignPoint(long id) {
		DatabaseWrapper database = Databases.getPoiWritable();
		String query = "select * from lqt_points where _id = " + id; 
		Cursor cursor = database.query(query, null);
		if (cursor.moveToFirst()) {
			readFromCursor(cursor);
		}
		
		cursor.close();
		database.close();
	}

	public SignPoint(Resources resources, int type) {
		initFields(resources, type, null);
	}
	
	public SignPoint(Resources resources, int type, TrackPoint trackPoint) {
		initFields(resources, type, trackPoint);
	}
	
	public SignPoint(Cursor cursor) {
		readFromCursor(cursor);
	}
	
	private void cacheBitmap(int type, AndroidBitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		
		if (bitmapCache == null) {
			bitmapCache = IconCache.create();
		}
		
		bitmapCache.add(new SiteIcon(type, bitmap));
	}
	
	/**
	 * Checks the cache first and caches only successful loads, so a missing asset is tried again
	 * on each call.
	 */
	private AndroidBitmap loadBitmap(ViewType viewType, int type) {
		AndroidBitmap bitmap = findCachedBitmap(type);
		if (bitmap == null) {
			bitmap = SvgBitmap.tileBitmapForType(imagePath(type), viewType);
			cacheBitmap(type, bitmap);
		}
		return bitmap;
	}
	
	private AndroidBitmap findCachedBitmap(int type) {
		if (bitmapCache == null) {
			return null;
		}
		
		return bitmapCache.findBitmap(type);
	}
	
	/**
	 * Null resources fall back to the application's resources. Type 7, for example, looks up
	 * lqt_name_7 and lqt_desc_7. A lookup failure is caught and logged, which leaves title or
	 * description null.
	 */
	private void initFields(Resources resources, int type, TrackPoint trackPoint) {
		if (resources == null) {
			resources = AppBase.getContext().getResources();
		}

		this.type = type;
		
		try {
			this.title = resources.getString(resources.getIdentifier("lqt_name_" + type,
					  "string", Shared.AppConfig.getApplicationId()));
	
			this.description = resources.getString(resources.getIdentifier("lqt_desc_" + type,
					  "string", Shared.AppConfig.getApplicationId()));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		this.trackPoint = trackPoint;
		this.projectId = Project.currentId();
		this.created = new DateTime().getMillis(); 
	}
	
	private void readFromCursor(Cursor cursor) {
		this.id = cursor.getLong(cursor.getColumnIndex("_id"));

        // initFields sets default project and creation values, and the lines below overwrite them
        // with stored ones, so this order matters.
        initFields(null, cursor.getInt(cursor.getColumnIndex("item_type")), 
        		new TrackPoint(cursor.getDouble(cursor.getColumnIndex("lat")),
        				       cursor.getDouble(cursor.getColumnIndex("lon")),
        				       cursor.getDouble(cursor.getColumnIndex("alt"))));

        this.name = cursor.getString(cursor.getColumnIndex("name"));
		this.projectId = cursor.getLong(cursor.getColumnIndex("project_id"));
		this.created = cursor.getLong(cursor.getColumnIndex("created"));
		this.visible = cursor.getInt(cursor.getColumnIndex("visible")) != 0;
        this.photo = cursor.getString(cursor.getColumnIndex("photo"));
	}
	
	/**
	 * Counts the rows of this point's type in the given project; if the query returns no row, the
	 * count is set to 0.
	 */
	public void loadCount(DatabaseWrapper database, long projectId) {
		String query = "select count(_id) from lqt_points where item_type = " + type +
					   " and project_id = " + projectId;

		Cursor cursor = database.query(query, null);
		
		if (cursor.moveToFirst()) {
			this.count = cursor.getInt(0);
		}
		else {
			this.count = 0;
		}
		
		cursor.close();
	}

	public AndroidBitmap getBitmap(ViewType viewType) {
		AndroidBitmap bitmap =  loadBitmap(viewType, type);
		// Falls back to the type 0 icon when this type has none; that result can still be null.
		return bitmap == null ? loadBitmap(viewType, 0) : bitmap;
	}
	
	public int getCount() {
		return count;
	}
	
	public long getCreated() {
		return created;
	}

	/**
	 * Turns the bitmap into a Drawable through its PNG bytes, returning null when neither the
	 * type's bitmap nor the fallback exists.
	 */
	public Drawable getDrawable() {
		AndroidBitmap bitmap = getBitmap(ViewType.RoundMap);
		if (bitmap == null) {
			return null;
		}
		
		byte[] data = bitmap.getPngEncodedData();
		return Drawable.createFromStream(new ByteArrayInputStream(data), "articleImage");	
	}
	
	public long getId() {
		return id;
	}

	/**
	 * Type 12, for example, gives signs/lqt_point_12.
	 */
	public String imagePath(int type) {
		return pathPrefix + type;
	}

	public String getName() {
		return name;
	}

	public String getPhoto() {
		return photo;
	}

	public long getProjectId() {
		return projectId;
	}

	public TrackPoint getTrackPoint() {
		return trackPoint;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}

	public long save() {
		DatabaseWrapper database = Databases.getPoiReadable();

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("project_id", projectId);		
		values.put("created", created);
		values.put("item_type", type);
		values.put("visible", visible ? 1 : 0);
		values.put("photo", photo);
		
		if (trackPoint == null) {
			values.put("lat", 0);
			values.put("lon", 0);
			values.put("alt", 0);				
		}
		else {
			values.put("lat", trackPoint.getLatitude());
			values.put("lon", trackPoint.getLongitude());
			values.put("alt", trackPoint.getAltitude());
		}
		
		// An id of 0 means the point is not yet stored, so it is inserted and the new row id kept;
		// otherwise the row with that id is updated.
		if (id == 0) {
			id = database.insert("lqt_points", null, values);
		}
		else {
			database.update("lqt_points", values, "_id=" + id, null);
		}
		
		database.close();
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setTrackPoint(TrackPoint trackPoint) {
		this.trackPoint = trackPoint;
	}
	
}
