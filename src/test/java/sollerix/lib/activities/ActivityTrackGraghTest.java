/*
 * Saves a five-point track to the main database, opens the graph screen with the saved id and a
 * name as intent extras, and checks the Track that the screen's TrackGragh view loaded. The checks
 * cover the id, the point count, the altitude range, the climb, the descent and the length.
 * AppStart.run in the @Before method prepares the app before each test.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.controls.TrackGragh;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;

/** The track graph screen draws the elevation of a saved track over its distance. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackGraghTest {

	@Before
	public void start() throws Exception {
		AppStart.run();
	}

	@Test
	public void savedTrackIsGraphedWithItsAltitudeRangeAndLength() {
		Track track = new Track();
		track.setName("ridge");
		for (int i = 0; i < 5; i++) {
			// Altitudes for i = 0..4 are 300, 340, 380, 420 and 460 - 100 = 360, so the climb is
			// 120 and the descent is 60. Four steps of 0.001° of latitude at about 111 m each give
			// the roughly 444 m length.
			TrackPoint p = new TrackPoint(37.97 + i * 0.001, 23.72, 300 + 40 * i - (i == 4 ? 100 : 0));
			// Points are one minute apart, so every point has its own time.
			p.setTime(1_700_000_000_000L + i * 60_000L);
			track.getPoints().add(p);
		}
		DatabaseWrapper db = Databases.getMainReadable();
		// The database is closed before the screen opens, so the screen reads the track itself;
		// the id it returns is the key the intent carries.
		long id = track.saveWithPoints(db, true, null);
		db.close();
		assertTrue(id > 0);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTrackGragh.class);
		intent.putExtra("track_id", id);
		intent.putExtra("track_name", "ridge");
		ActivityTrackGragh screen = Robolectric.buildActivity(ActivityTrackGragh.class, intent).setup().get();

		TrackGragh graph = screen.findViewById(R.id.trackGraph);
		Track shown = graph.getTrack();
		assertEquals(id, shown.getTrackId());
		assertEquals(5, shown.getPoints().size());
		// 300 m up to 420 m, then down to 360 m; about 444 m long
		assertEquals(420, shown.getMaxAltitude(), 1e-6);
		assertEquals(300, shown.getMinAltitude(), 1e-6);
		assertEquals(120, shown.getAscent(), 1e-6);
		assertEquals(60, shown.getDescent(), 1e-6);
		// The length is compared within 2 m, because the distance comes from coordinates and not
		// from a whole number.
		assertEquals(444, shown.getDistance(), 2);
	}
}
