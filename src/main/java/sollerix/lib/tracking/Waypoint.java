/*
 * Holds a waypoint that is stored as a row of the "wpoints" table. A waypoint is built in one of
 * three ways: from coordinates or a track point, which names it with the current short date-time
 * and stamps it with the current time; from a row looked up by id; or from an already positioned
 * cursor. save inserts the waypoint while dbId is 0 and updates its row afterwards, filling in the
 * project and app ids on the way. measureFrom caches a bearing and a distance from a given
 * location. The name, comment and image getters turn a null into an empty string.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.signs.Project;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.database.Cursor;

import org.oscim.core.GeoPoint;

public class Waypoint {

	/**
	 * 0 means the waypoint has no row yet, and save then inserts instead of updating.
	 */
	private long dbId = 0;
	private long projectId = 0;
	private long appId = 0;
	
	private String name;
	private String comment = "";
	private long time;
	private double lat;
	private double lon;
	private int alt = 0;
	private int symbol = 1; // symbol type id
	private String symbolPath = "";
	private String image = "";
	private boolean checked = true;
	private boolean visible = true;
	private boolean favorite;
	
	/**
	 * bearing and distance stay 0 until measureFrom runs; WaypointList's distance sort treats a
	 * distance of 0 as not measured.
	 */
	private float bearing = 0;
	private float distance = 0;
		
	public Waypoint(double lat, double lon){
		
		this(lat, lon, 0);
	}
	
	public Waypoint(double lat, double lon, int alt){
		
		DateTime now = new DateTime();
		this.name = now.formatShortDateTime(AppBase.getContext());
		this.time = now.getMillis();
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
	}
	
	/**
	 * When no row has this id, the fields keep their defaults with dbId 0, so a later save inserts
	 * a new row.
	 */
	public Waypoint(DatabaseWrapper db, long id){
		
		String sql = "select * from wpoints where _id = " + id;
		Cursor cursor = db.query(sql, null);
		if(!cursor.moveToFirst()){
			cursor.close();
			return;
		}
		
		loadFromCursor(cursor);
		cursor.close();
	}
	
	public Waypoint(TrackPoint p){
		
		// Altitude is truncated to an int, so 123.9 becomes 123.
		this(p.getLatitude(), p.getLongitude(), (int)p.getAltitude());
	}
	
	public Waypoint(Cursor c){
		
		loadFromCursor(c);
	}
	
	/**
	 * The cursor must already be positioned on a row. visible and checked are true only for the
	 * value 1, but favorite is true for any non-zero value, so a stored 2 gives visible false and
	 * favorite true.
	 */
	private void loadFromCursor(Cursor c){
		
		dbId = c.getLong(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
		comment = c.getString(c.getColumnIndex("comment"));
		time = c.getLong(c.getColumnIndex("time"));
		lat = c.getDouble(c.getColumnIndex("lat"));
		lon = c.getDouble(c.getColumnIndex("lon"));
		alt = c.getInt(c.getColumnIndex("alt"));
		symbol = c.getInt(c.getColumnIndex("symbol"));
		symbolPath = c.getString(c.getColumnIndex("symbol_path"));
		image = c.getString(c.getColumnIndex("image"));
		visible = c.getInt(c.getColumnIndex("visible")) == 1;
		checked = c.getInt(c.getColumnIndex("checked")) == 1;
		favorite = c.getInt(c.getColumnIndex("favorite")) != 0;
		projectId = c.getLong(c.getColumnIndex("project_id"));
		appId = c.getLong(c.getColumnIndex("app_id"));
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public void setSymbol(int symbol) {
		this.symbol = symbol;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getAlt() {
		return alt;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getComment() {
		if(comment == null){
			comment = "";
		}
		return comment;
	}
	
	public float getDistance() {
		return distance;
	}

	public long getDbId() {
		return dbId;
	}

	public String getImage() {
		if(image == null){
			image = "";
		}
		return image;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
	
	public GeoPoint getLatLong(){
		
		return new GeoPoint(lat, lon);
	}

	public String getName() {
		if(name == null){
			name = "";
		}
		return name;
	}
	
	public TrackPoint toTrackPoint(){
		
		return new TrackPoint(lat, lon, alt);
	}

	public long getProjectId() {
		return projectId;
	}

	public int getSymbol() {
		return symbol;
	}
	
	public long getTime(){
		
		return time;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * A null location keeps the previous bearing and distance.
	 */
	public void measureFrom(TrackPoint location) {
		
		if(location == null){
			return;
		}
		
		// The target point is built without altitude, so only latitude and longitude affect the
		// result.
		TrackPoint p = new TrackPoint(lat, lon);
		bearing = location.bearingTo(p);
		distance = location.distanceTo(p);
	}

	public void toggleChecked() {
		
		checked = !checked;
	}
	
	public void toggleVisible() {
		
		visible = !visible;
	}

	public boolean isFavorite(){
		
		return favorite;
	}
	
	/**
	 * Returns the row id, which is the new id after an insert and the unchanged dbId after an
	 * update.
	 */
	public long save(DatabaseWrapper db){
		
		ContentValues values = new ContentValues();
		
		// A waypoint that is not yet stored always takes the current project, so any projectId set
		// before its first save is replaced.
		if(dbId == 0){
			projectId = Project.currentId();
		}
		// The app id is filled in only once and kept on later saves.
		if(appId == 0){
			appId = Shared.AppConfig.getApplicationUniqueId();
		}
		values.put("name", name);
		values.put("comment", comment);
		values.put("time", time);
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("alt", alt);
		values.put("symbol", symbol);
		values.put("symbol_path", symbolPath);
		values.put("image", image);
		// Booleans are stored as 1 or 0, which is what loadFromCursor reads back.
		values.put("visible", visible ? 1 : 0);
		values.put("checked", checked ? 1 : 0);
		values.put("favorite", favorite ? 1 : 0);
		values.put("project_id", projectId);
		values.put("app_id", appId);
				
		if(dbId == 0){
			dbId = db.insert("wpoints", null, values);	
		} else {
			db.update("wpoints", values, "_id=" + dbId, null);
		}
		return dbId;
	}

	public void setAlt(int alt) {
		this.alt = alt;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	 public void setImage(String imageName) {
		 this.image = imageName;
	 }
}
