/*
 * Checks that a tap on a saved waypoint shows a bubble with the waypoint's name. Clicking that
 * bubble opens the point dialog showing the same name.
 */
package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Waypoint;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointLayerTest {

	/**
	 * Saves a named waypoint at altitude 300 through the main database handle, which is closed
	 * after the save.
	 */
	private static void save(String name, double lat, double lon) {
		Waypoint waypoint = new Waypoint(lat, lon, 300);
		waypoint.setName(name);
		DatabaseWrapper db = Databases.getMainReadable();
		waypoint.save(db);
		db.close();
	}

	@Test
	public void aTapOnASavedPointOpensItsBubbleWhichOpensThePointDialog() throws Exception {
		AppStart.run();
		save("Spring", MapTestSupport.LAT, MapTestSupport.LON);
		// Adds a second waypoint 0.005° north and east, so the tap has to pick the one under it.
		save("Hut", MapTestSupport.LAT + 0.005, MapTestSupport.LON + 0.005);
		MapTestSupport m = new MapTestSupport();

		// No extra idling follows; the bubble is already there after the idle that gesture runs.
		m.gesture(Gesture.TAP, new GeoPoint(MapTestSupport.LAT, MapTestSupport.LON));
		TextView title = m.activity.findViewById(R.id.bubble_title);
		assertEquals("Spring", title.getText().toString());

		((View) title.getParent().getParent()).performClick();
		// Idling the main looper lets the click's effects settle before the dialog tagged Point is
		// looked up.
		m.idle();
		DialogFragment dialog = (DialogFragment) m.activity.getSupportFragmentManager().findFragmentByTag("Point");
		assertEquals("Spring", ((TextView) dialog.getDialog().findViewById(R.id.txtName)).getText().toString());
	}
}
