/*
 * Builds a list of waypoints by querying the "wpoints" table as the list is constructed. The
 * private four-argument constructor assembles the SELECT from optional filters: visible only,
 * favorites only, a single project, and, when the preference limits user data to this app, rows
 * whose app_id is this app or 0. Ordered lists come newest first. loadChecked runs a similar query
 * on a database passed in by the caller, and empty() creates a list without any query.
 * sortByDistance relies on distances that Waypoint.measureFrom has already set.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WaypointList extends ArrayList<Waypoint> {
	
	public WaypointList(){
		this(false, false, 0, false);
	}

	public static WaypointList empty(){
		
		return new WaypointList(0);
	}
	
	/**
	 * The int argument only gives this constructor its own signature; it runs no query.
	 */
	private WaypointList(int fake){
		
		super();
	}
	
	public static WaypointList loadChecked(DatabaseWrapper db){
	
		WaypointList result = WaypointList.empty();
		// A null database gives an empty list.
		if(db == null){
			return result;
		}
		
		String sql = "select * from wpoints where checked = 1";
		Preferences prefs = Preferences.getInstance();
		
		if(prefs.isDbUserDataLimitApp()){
			sql += " and (app_id = " + Shared.AppConfig.getApplicationUniqueId() + " or app_id = 0)" ;
		}
		
		Cursor cursor = db.query(sql, null);
		while(cursor.moveToNext()){
			result.add(new Waypoint(cursor));
		}
		cursor.close();
		
		return result;
	}
	
    /**
     * A projectId of 0 or less adds no project filter; the list is ordered by time, newest first.
     */
    public WaypointList(long projectId){
		
		this(false, false, projectId, true);
	}
	
	public WaypointList(boolean onMapOnly){
		
		this(onMapOnly, false, 0, false);
	}
	
	public static WaypointList loadFavorites(){
		
		return new WaypointList(false, true, 0, true);
	}
	
	private WaypointList(boolean onMapOnly, boolean onlyFavorites, long projectId, boolean ordered){
		
		super();
		
		Preferences prefs = Preferences.getInstance();
		DatabaseWrapper db = Databases.getMainWritable();
		Cursor cursor = null;
				
		String sql = "select * from wpoints";
		
		// hasWhere records whether " where " has already been written, so each later filter is
		// joined with " and ". For example, favorites with the app limit on give "select * from
		// wpoints where favorite = 1 and (app_id = N or app_id = 0) order by time desc".
		boolean hasWhere = false;
		
		if(onMapOnly){
			
			hasWhere = true;
			sql += " where visible = 1";
		}
		
		if(onlyFavorites){
			
			if(hasWhere){
				sql += " and ";
			} else {
				sql += " where ";
				hasWhere = true;
			}
			
			sql += "favorite = 1";
		}
		
		if(projectId > 0){
		
			if(hasWhere){
				sql += " and ";
			} else {
				sql += " where ";
				hasWhere = true;
			}
			
			sql += "project_id = " + projectId;
		}
		
		if(prefs.isDbUserDataLimitApp()){
			
			if(hasWhere){
				sql += " and ";
			} else {
				sql += " where ";
			}
			
			sql += "(app_id = " + Shared.AppConfig.getApplicationUniqueId() + " or app_id = 0)" ;
		}
		
		if(ordered){
			sql += " order by time desc";
		}
				
		cursor = db.query(sql, null);
		while(cursor.moveToNext()){
			Waypoint wp = new Waypoint(cursor);
			super.add(wp);
		}
		cursor.close();
		
		// The constructor gets its own writable handle, so it closes it once all rows are read.
		db.close();
	}
	
	public void sortByDistance(){
		
		// Call measureFrom on each waypoint first; otherwise every distance is 0 and the list ends
		// up sorted by name alone.
		Collections.sort(this, new DistanceComparator());
	}
	
	private static class DistanceComparator implements Comparator<Waypoint> {
		
		public int compare(Waypoint p1, Waypoint p2) {
			
			// A distance of 0 means not yet measured; such waypoints come after measured ones and
			// are ordered among themselves by name, ignoring case.
			if(p1.getDistance() == 0 || p2.getDistance() == 0){
				if(p1.getDistance() != 0){
					return -1;
				}
				if(p2.getDistance() != 0){
					return 1;
				}
				return p1.getName().compareToIgnoreCase(p2.getName());
			}
			// Measured waypoints are ordered by ascending distance.
			if(p1.getDistance() < p2.getDistance()){
				return -1;
			}
			if(p1.getDistance() > p2.getDistance()){
				return 1;
			}
			return 0;
		}		
	};
}
