/*
 * Checks that a waypoint passed to the map screen as its POINT_TARGET extra becomes TrackLayer3's
 * target at the saved coordinates. It also checks that a long press there opens the target menu
 * fragment.
 */
package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Waypoint;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

/** The target marker of the map screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackLayer3Test {

	@Test
	public void aPointChosenAsTargetShowsItsMarkerWhoseLongPressOpensTheTargetMenu() throws Exception {
		AppStart.run();
		DatabaseWrapper db = Databases.getMainReadable();
		long id = new Waypoint(37.9818, 23.7434, 300).save(db);
		db.close();
		MapTestSupport m = new MapTestSupport(new Intent().putExtra("POINT_TARGET", id));
		// the extras are handled 750 ms after the screen opens
		m.idleFor(800);
		TrackLayer3 target = m.layer(TrackLayer3.class);
		assertEquals(new GeoPoint(37.9818, 23.7434), target.getTrack().toGeoPoint());
		// setMapPosition takes a scale, so 1 << 14 = 16384 is zoom level 14, centred on LAT, LON.
		m.map.setMapPosition(MapTestSupport.LAT, MapTestSupport.LON, 1 << 14);

		m.gesture(Gesture.LONG_PRESS, new GeoPoint(37.9818, 23.7434));
		// The menu is added by a fragment transaction, which must run before findFragmentByTag can
		// see it.
		m.activity.getFragmentManager().executePendingTransactions();
		assertNotNull(m.activity.getFragmentManager().findFragmentByTag("TargetContextMenu"));
	}
}
