/*
 * A list of routes that fills itself from the routes table of the main database, either with only
 * the rows marked favorite or with every row, sorted by name in both cases.
 */
package sollerix.lib.routing;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

public class RouteLoader extends ArrayList<Route>
{	
	public static RouteLoader loadFavorites()
	{
		RouteLoader routes = new RouteLoader();
		DatabaseWrapper db = Databases.getMainWritable();
			
		Cursor cursor = db.query("select * from routes where favorite = 1 " + " order by name", null);
		// Every row becomes one Route built from the cursor; the cursor and then the database are
		// closed once all rows are read.
		while (cursor.moveToNext())
		{
			Route route = new Route(cursor);
			routes.add(route);
		}
		cursor.close();
		db.close();				
		return routes;
	}	
	
	public static RouteLoader loadAll()
	{
		RouteLoader routes = new RouteLoader();
		DatabaseWrapper db = Databases.getMainWritable();
			
		Cursor cursor = db.query("select * from routes order by name", null);
		while (cursor.moveToNext())
		{
			Route route = new Route(cursor);
			routes.add(route);
		}
		cursor.close();
		db.close();				
		return routes;
	}
}
