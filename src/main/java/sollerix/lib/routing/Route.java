/*
 * Models a stored route (endpoints, type, provider, display style, bounds and points) and moves it
 * between memory and the routes and routepoints tables. A route is built empty, from a
 * length-duration string, from a database row or id, or filled by a RouteParser from a provider
 * reply. saveInternal then writes the header row and, optionally, every point, inserting when
 * routeId is 0 and adopting the generated id. Points are read lazily by loadPoints. Saving or
 * updating a visible route first clears the flag on other rows, and loadVisible prefers the static
 * current route before querying.
 */
package sollerix.lib.routing;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.AdventureTileDownloadService;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.routing.parsers.RouteParser;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;


public class Route {
	
	/**
	 * Routing providers, each with a persisted numeric code, a display label and the map region
	 * where it applies; RouteSelector offers only those whose region is global or among the app's
	 * map regions.
	 */
	public enum RouteSource
	{
		SolleRix(1, "TopoNavigator", MapRegion.Greece),
		OpenRouteService(2, "Open Route Service", MapRegion.Global),
		Yours(3, "Y.O.U.R.S.", MapRegion.Global);
		
		private int code;
		private String label;
		private MapRegion region;
		
		RouteSource(int code, String label, MapRegion region)
		{
			this.code = code;
			this.label = label;
			this.region = region;
		}
				
		public MapRegion getRegion() {
			return region;
		}

		public static RouteSource defaultSource()
		{
			return RouteSource.Yours;
		}
		
		/**
		 * Linear search by code; an unknown code such as 0 falls back to defaultSource, Yours, so
		 * the result is never null.
		 */
		public static Route.RouteSource fromCode(int code)
		{
			for(RouteSource s : RouteSource.values()) {
				if (s.getCode() == code)
					return s;
			}
			
			return defaultSource();
		}

		public int getCode() {
			return code;
		}
		
		public String getLabel()
		{
			return label;
		}
	}
	
	/**
	 * Route kinds, each with a persisted code, a label resource, a packed colour int, a key
	 * string, an icon resource and the enabled flag that isValid checks. The codes 0 to 5 also
	 * match field positions in the comma-separated reply read by RouteFetcher.onRoutesResponse.
	 */
	public enum RouteType {
		Fastest(0, R.string.route_type_1, -16758127, "FASTEST", R.drawable.routing_faster, true),
		Shortest(1, R.string.route_type_2, -16735260, "SHORTEST", R.drawable.routing_shorter, true),
		SUV(2, R.string.route_type_3, -5288057, "SUV", R.drawable.routing_suv, true),
		OffRoad(3, R.string.route_type_4, -2288773, "4X4", R.drawable.routing_4x4, true),
		Extreme(4, R.string.route_type_5, -2480867, "EXTREME", R.drawable.routing_extreme4x4, true),
		Hiking(5, R.string.route_type_6, -8076763, "HIKING", R.drawable.routing_hiking, true);

		private int code;
		private int labelRes;
		private int color;
		private String key;
		private int iconRes;
		private boolean enabled;

		RouteType(int code, int labelRes, int color, String key, int iconRes, boolean enabled)
		{
			this.code = code;
			this.labelRes = labelRes;
			this.color = color;
			this.key = key;
			this.iconRes = iconRes;
			this.enabled = enabled;
		}
		
		/**
		 * Unknown codes, e.g. 6 for a seventh reply field, resolve to Fastest.
		 */
		public static Route.RouteType fromCode(int code)
		{
			for(RouteType t : RouteType.values()) {
				if (t.getCode() == code)
					return t;
			}
			
			return Route.RouteType.Fastest;
		}
		
		public int getCode() {
			return code;
		}
		
		public int getLabelRes() {
			return labelRes;
		}
		
		public int getColor() {
			return color;
		}
		
		public int getIconRes() {
			return iconRes;
		}
		
		public String getKey()
		{
			return key;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}
	
	/**
	 * Labels are the zero-padded four-digit forms that padId produces, e.g. padId(500) gives
	 * "0500".
	 */
	public enum HeightType {
		Type0(0, "0000"),
		Type500(1, "0500"),
		Type1000(2, "1000"),
		Type1500(3, "1500");
		
		private int code;
		private String label;
		
		HeightType(int code, String label)
		{
			this.code = code;
			this.label = label;
		}
	}
	
	public enum FileType {
		Tml(0, "TML"),
		Kml(1, "KML");
				
		private int code;
		private String label;
		
		FileType(int code, String label)
		{
			this.code = code;
			this.label = label;
		}
	}
	
	/**
	 * Database _id; 0 means not yet saved, which makes saveInternal insert and makes updateVisible
	 * and updateVisibleIn return without writing.
	 */
	private long routeId;
	private String name = "";	
	private long time;
	private int duration;
	private double length;
	private RouteType type;
	private RouteSource source;
	private int color;
	private int width;
	private TrackPoint start;
	private TrackPoint end;
	private int eleLimit;
	private boolean avoidTolls;
	private boolean visible;
	private boolean favorite;
	/**
	 * Stored extent; a box of all zeros is treated as unset by ensureEndpoints and replaced by the
	 * extent computed from points.
	 */
	private GeoBounds bounds = new GeoBounds(0, 0, 0, 0);
	/**
	 * Extent of points computed once by computeBounds; it is not refreshed when points change
	 * later.
	 */
	private GeoBounds cachedBounds;
	private boolean checked;
	
	private TrackPointList points = new TrackPointList();
	/**
	 * Receives percent progress from notifyProgress during a save; loadFromXml sets it.
	 */
	public ProgressListener progressListener;

	/**
	 * Shared route that loadVisible returns before looking in the database.
	 */
	public static Route current;

	/**
	 * Fastest type with no endpoints; the empty data string has no dash, so length and duration
	 * stay 0.
	 */
	public Route() {
        this(0, null, null, "");
    }
	
	/**
	 * index picks the RouteType by code. data has the form length-duration: "12345-900" gives
	 * length 12345 and duration 900; with no dash both stay 0, and a non-numeric side becomes 0
	 * through parseIntSafe.
	 */
	public Route(int index, TrackPoint start, TrackPoint end, String data) {
		this(RouteType.fromCode(index), start, end);
		
		if (data == null)
			return;
		
		int sepIndex = data.indexOf("-");		
		if (sepIndex < 0)
			return;
			
		this.length = parseIntSafe(data.substring(0, sepIndex));
		this.duration = parseIntSafe(data.substring(sepIndex + 1));
	}
	
	public Route(long routeId) {
		loadById(routeId);
	}

	/**
	 * Colour comes from the type, time is set to now and width starts at 8.
	 */
	public Route(RouteType type, TrackPoint start, TrackPoint end) {
		this.type = type;
		this.color = type.getColor();
		this.time = new DateTime().getMillis();
		this.width = 8;
		this.start = start;
		this.end = end;
	}
	
    /**
     * The cursor must already be positioned on a row selected with every column of routes.
     */
    public Route(Cursor c)
    {    	    
        readCursor(c);
    }

	/**
	 * Integer percentage, e.g. the 50th of 200 points gives 25. It is only called inside the save
	 * loop after a point is written, so total is at least 1 there.
	 */
	private void notifyProgress(int total, int cur) {
		if (progressListener == null)
			return;

		progressListener.onProgress(((cur * 100) / total));
	}

    public static void markReady(Route route, boolean ready) {
	}

	private void ensureEndpoints() {
    	// fill in missing bounds and endpoints from the loaded points
    	if (points.size() == 0)
    		return;
    	
    	// getBoundsOrCompute may return an extent cached by an earlier call rather than one built
    	// from the current points.
    	if (bounds == null || (bounds.getMinLatitude() == 0 && bounds.getMaxLatitude() == 0
    			&& bounds.getMinLongitude() == 0 && bounds.getMaxLongitude() == 0))
    		bounds = getBoundsOrCompute();
    	
    	// Endpoints fall back to the first and last points so saveInternal can read their
    	// coordinates.
    	if (start == null)
    		start = points.get(0);
    	
    	if (end == null)
    		end = points.get(points.size() - 1);
    }        

	/**
	 * One pass over points: Double.MAX_VALUE marks a bound not yet set, so the first point seeds
	 * all four. Points at (1, 2) and (3, -1) give latitude 1 to 3 and longitude -1 to 2. With no
	 * points all four stay MAX_VALUE.
	 */
	private void computeBounds() {
		
		double minLat = Double.MAX_VALUE;
		double maxLat = Double.MAX_VALUE;
		double minLng = Double.MAX_VALUE;
		double maxLng = Double.MAX_VALUE;
		
		for(TrackPoint pt : points) {
			if (minLat == Double.MAX_VALUE || minLat > pt.getLatitude())
				minLat = pt.getLatitude();
			
			if (maxLat == Double.MAX_VALUE || maxLat < pt.getLatitude())
				maxLat = pt.getLatitude();
			
			if (minLng == Double.MAX_VALUE || minLng > pt.getLongitude())
				minLng = pt.getLongitude();
			
			if (maxLng == Double.MAX_VALUE || maxLng < pt.getLongitude())
				maxLng = pt.getLongitude();
		}
		
		this.cachedBounds = new GeoBounds(new org.oscim.core.BoundingBox(minLat, minLng, maxLat, maxLng));
	}

	public static Route getCurrent() {
		return current;
	}
	
	/**
	 * Left-pads with zeros to at least four digits: 5 gives "0005", 1500 stays "1500", and longer
	 * numbers are unchanged.
	 */
	public static String padId(int index) {
		String s = Integer.toString(index);
		while(s.length() < 4)
			s = "0" + s;
		return s;
	}

    /**
     * Returns 0 for null, empty or unparseable input instead of throwing.
     */
    private int parseIntSafe(String s) {
		if (s == null || s.length() == 0)
			return 0;
		
		try {
			return Integer.parseInt(s);
		}
		catch(Exception ex) {
			return 0;
		}
	}

	/**
	 * Returns current if set; otherwise builds a Route from the first row flagged visible, or
	 * returns null when no row is.
	 */
	public static Route loadVisible() {
		Route result = Route.getCurrent();
		if (result == null) {
			DatabaseWrapper db = Databases.getMainWritable();
					
			Cursor c = db.query("select * from routes where visible = 1", null);
			if (c.moveToFirst())
				result = new Route(c);
			c.close();
					
			db.close();
		}
		
		return result;
	}
	
	private void loadById(long routeId) {
		DatabaseWrapper db = Databases.getMainWritable();		
		
		loadFromDatabase(routeId, db);
		
		db.close();
	}

	/**
	 * When no row has this id the fields keep their defaults, so routeId stays 0.
	 */
	private void loadFromDatabase(long routeId, DatabaseWrapper db) {
		Cursor c = db.query("select * from routes where _id = " + routeId, null);
        if (c.moveToFirst())
            readCursor(c);
        
        c.close();
	}
	
	/**
	 * Columns are read by name; source and points are not part of the row and keep their current
	 * values.
	 */
	private void readCursor(Cursor c) {
		routeId = c.getLong(c.getColumnIndex("_id"));
        
        name = c.getString(c.getColumnIndex("name"));
        time = c.getLong(c.getColumnIndex("time"));
        duration = c.getInt(c.getColumnIndex("duration"));
        length = c.getDouble(c.getColumnIndex("length"));                      
        type = RouteType.fromCode(c.getInt(c.getColumnIndex("route_type")));
        
        start = new TrackPoint(c.getDouble(c.getColumnIndex("from_lat")), c.getDouble(c.getColumnIndex("from_lng")));
        end = new TrackPoint(c.getDouble(c.getColumnIndex("to_lat")), c.getDouble(c.getColumnIndex("to_lng")));
        
        color = c.getInt(c.getColumnIndex("color"));
        eleLimit = c.getInt(c.getColumnIndex("ele_limit"));
        avoidTolls = (c.getInt(c.getColumnIndex("avoid_tolls")) != 0);
        width = c.getInt(c.getColumnIndex("width"));
        visible = (c.getInt(c.getColumnIndex("visible")) != 0);
        checked = (c.getInt(c.getColumnIndex("checked")) != 0);
        favorite = (c.getInt(c.getColumnIndex("favorite")) != 0);
        
        bounds = new GeoBounds(c.getDouble(c.getColumnIndex("min_lat")), c.getDouble(c.getColumnIndex("min_lng")), c.getDouble(c.getColumnIndex("max_lat")), c.getDouble(c.getColumnIndex("max_lng")));        
	}

	public boolean isChecked() {
		return checked;
	}
	
	public boolean isFavorite() {
		return favorite;
	}
	
	/**
	 * Loads points if needed, then tests only the first and last point against maxDistance in the
	 * units of TrackPoint.distanceTo. A route with no points is never near.
	 */
	public boolean isNear(TrackPoint pt, int maxDistance) {
		
		this.loadPoints();
		
		if (points.size() > 0) {
			if (points.get(0).distanceTo(pt) <= maxDistance)
				return true;
			
			if (points.size() > 1) {				
				if (points.get(points.size() - 1).distanceTo(pt) <= maxDistance)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A route counts only when its type is enabled and both length and duration are positive;
	 * RouteFetcher uses this to drop reply fields that parsed to 0.
	 */
	public boolean isValid() {
		if (!type.isEnabled())
		    return false;

		return (this.length > 0 && this.duration > 0);
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Queries routepoints only while the list is empty, so points already held, including ones
	 * added by a parser, are never reloaded or merged.
	 */
	public void loadPoints() {
		
    	if (points == null)
    		points = new TrackPointList();
    	
    	if (points.size() > 0)
    		return;
    	
    	DatabaseWrapper db = Databases.getMainReadable();
        		
        Cursor c = db.query("select * from routepoints where route_id = " + routeId, null);
        
        while(c.moveToNext()) {
        	TrackPoint pt = new TrackPoint(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lng"))); 
        	pt.setAltitude(c.getDouble(c.getColumnIndex("alt")));
        	pt.setSpeed(c.getFloat(c.getColumnIndex("speed")));
        	
        	points.add(pt);
        }
        c.close();
    	
    	db.close();
	}

	/**
	 * The parser is created for this route and run with parse then finish. Only a reply that
	 * yields points is saved, so an empty one leaves routeId 0, which RouteFetcher.onRouteSaved
	 * reports as a failure.
	 */
	public void loadFromXml(String xml, ProgressListener listener) {
		if (xml == null || xml.length() == 0)
			return;

		progressListener = listener;

        RouteParser parser = RouteParser.create(this);
        parser.parse(xml);
        parser.finish();

        if (points.size() == 0)
			return;

		saveToDatabase(true);
	}
	
    /**
     * Passes no segment listener; percent progress still goes to the progressListener field.
     */
    public long save(DatabaseWrapper db, boolean savePoints) {
        return saveInternal(db, savePoints, null);    		
	}
	
	public long saveInternal(DatabaseWrapper db, boolean savePoints, SegmentProgressListener progressListener) {
		// Clearing every row first means this route, once written with visible = 1, is the only
		// visible row.
		if (visible) {
			db.execSql("update routes set visible = 0");
		}
        
        // Must run before the values below, which read start, end and bounds; a route with no
        // points needs its endpoints set already.
        ensureEndpoints();
        
        ContentValues cv = new ContentValues(); 
        cv.put("name", name);
    	cv.put("time", time);
    	cv.put("duration", duration);
    	cv.put("length", length);
    	cv.put("route_type", type.getCode());
    	cv.put("from_lat", start.getLatitude());
    	cv.put("from_lng", start.getLongitude());
    	cv.put("to_lat", end.getLatitude());
    	cv.put("to_lng", end.getLongitude());
    	cv.put("color", color);
    	cv.put("ele_limit", eleLimit);
    	cv.put("avoid_tolls", avoidTolls ? 1 : 0);
    	cv.put("width", width);
    	cv.put("visible", visible ? 1 : 0);
        cv.put("checked", checked ? 1 : 0);
        cv.put("favorite", favorite ? 1 : 0);
        cv.put("max_lat", bounds.getMaxLatitude());
        cv.put("min_lat", bounds.getMinLatitude());
        cv.put("max_lng", bounds.getMaxLongitude());
        cv.put("min_lng", bounds.getMinLongitude());
        
        // An unsaved route is inserted and adopts the generated id; a saved one is updated in
        // place by id.
        boolean bUpdate = true;
        if (this.routeId == 0) {
        	routeId = db.insert("routes", null, cv);
        	bUpdate = false;
        } else {
        	db.update("routes", cv, "_id = " + routeId, null);
        }
        
        if (savePoints) {
            int totalCnt = points.size();
        	
			// Old points are deleted before reinserting so a re-save does not duplicate them; a
			// newly inserted route has none.
			if (bUpdate)
				db.execSql("delete from routepoints where route_id = " + routeId);
			
			int totalPoints = points.size();
            int cnt = 0;

			for(Location pt : points) {
				cv = new ContentValues();
				cv.put("route_id", routeId);
				cv.put("lat", pt.getLatitude());
				cv.put("lng", pt.getLongitude());
				cv.put("alt", pt.getAltitude());
				cv.put("speed", pt.getSpeed());
				cv.put("direction_id", 0);

				db.insert("routepoints", null, cv);
                cnt++;

                // Percent goes to the progressListener field; the next call passes raw counts to
                // the parameter of the same name, which shadows that field. The 50th of 200 points
                // gives 25 and then (200, 50).
                notifyProgress(totalPoints, cnt);

                if (progressListener != null) {
                    progressListener.onProgress(totalCnt, cnt);
                }
			}
		}

		return routeId;
	}

	public long saveToDatabase(boolean savePoints) {
		DatabaseWrapper db = Databases.getMainReadable();        
        save(db, savePoints);
        db.close();

		return routeId;
	}

	public void setAvoidTolls(boolean value) {
		this.avoidTolls = value;
	}
	
	public void setBounds(GeoBounds value) {
		bounds = value;
	}

	public void setChecked(boolean value) {
		checked = value;
	}
	
	public void setColor(int color) {
		this.color = color;
	}

	public void setEleLimit(int value) {
		eleLimit = value;
	}

	public void setFavorite(boolean value) {
		favorite = value;
	}
	
	public void setLength(double len) {
		this.length = len;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSource(RouteSource source) {
		this.source = source;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * An unsaved route is skipped; its flag is written by the next save instead.
	 */
	public void updateVisible() {
		if (routeId == 0)
			return;
		
		DatabaseWrapper db = Databases.getMainReadable();		
		updateVisibleIn(db);
		db.close();
	}

	/**
	 * When visible, the other rows are cleared first so only this one stays flagged; when hidden,
	 * only this row changes.
	 */
	public void updateVisibleIn(DatabaseWrapper db) {
		if (routeId == 0)
			return;
				
		if (visible) {
			db.execSql("update routes set visible = 0 where _id <> " + routeId);
		}

		db.execSql("update routes set visible = " + (visible ? "1" : "0") + " where _id = " + routeId);
	}
	
	/**
	 * Writes the new flag to the database at once through updateVisible.
	 */
	public void setVisible(boolean newVisible) {
		visible = newVisible;		
		updateVisible();
	}

	public void setWidth(int i) {
		width = i;
	}

	/**
	 * Flips the flag and writes it straight to the database, whereas setChecked changes only
	 * memory until the next save.
	 */
	public void toggleChecked() {
		checked = !checked;		
		
		DatabaseWrapper db = Databases.getMainReadable();
		db.execSql("update routes set checked = " + (checked ? 1 : 0) + " where _id = " + routeId);
		db.close();
	}

	public void toggleVisible() {
		this.setVisible(!this.isVisible());
	}

	public void addPoint(TrackPoint pt) {
		if (this.points == null)
			this.points = new TrackPointList();
		
		this.points.add(pt);
	}
	
	/**
	 * Delegates to the parser for this route, which builds the URL that RouteFetcher.requestRoute
	 * fetches.
	 */
	public String getExportText() {
		return RouteParser.create(this).buildUrl(this);
	}

	/**
	 * Does nothing while the download service runs; otherwise passes this route's id as the
	 * route_command extra. From API 26 a service started from the background must be started as a
	 * foreground service.
	 */
	public void startTileService(Context context) {
		if (AdventureTileDownloadService.isRunning())
			return;

		Intent i = new Intent(context, AdventureTileDownloadService.class);
		i.putExtra("route_command", this.getId());

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			context.startForegroundService(i);
		else
			context.startService(i);
	}
	
	public GeoBounds getBounds() {
		return bounds;
	}

	/**
	 * Computes once; later calls return the cached box even if points have changed since.
	 */
	public GeoBounds getBoundsOrCompute() {
		if (cachedBounds == null) {
			computeBounds();
		}

		return cachedBounds;
	}
	
	public int getColor() {
		return color;
	}

	public TrackPoint getStart() {
		return start;
	}

	public long getId() {
		return routeId;
	}
	
	public double getLength() {
		return length;
	}
	
	public String getName() {
		return name;
	}
	
	public TrackPointList getPoints() {
		return points;
	}
	
	public RouteSource getSource() {
		return source;
	}
	
	public RouteType getType() {
		return type;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public TrackPoint getEnd() {
		return end;
	}
	
	public int getWidth() {
		return width;
	}
	
	/**
	 * Percent progress for a single save, sent by notifyProgress.
	 */
	public interface ProgressListener {
		void onProgress(int percent);
	}
	
	/**
	 * Raw point counts for a save, passed to saveInternal.
	 */
	public interface SegmentProgressListener {
		void onProgress(int total, int cur);
	}
}
