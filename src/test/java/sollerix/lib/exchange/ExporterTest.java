/*
 * Builds two tracks of three points each and one named waypoint, writes them with
 * Exporter.exportFile in a given exchange format, then reads the written file back with
 * Exporter.readFile. It checks that names, point counts, coordinates and altitudes survive the
 * trip. GPX and KMZ each run the same round trip through roundTrip, so a change to either format's
 * writer or reader shows up as a mismatch here.
 */
package sollerix.lib.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;

/** Tracks and waypoints exported to a file and imported back from it. */
@RunWith(RobolectricTestRunner.class)
public class ExporterTest {

	private static TrackList tracks() {
		TrackList tracks = TrackList.emptyList();
		for (int t = 0; t < 2; t++) {
			Track track = new Track();
			track.setName("walk " + t);
			for (int i = 0; i < 3; i++) {
				// Each track starts 0.1° further north, and each point moves 0.001° north and
				// 0.002° east, so no two points share a position; for example, track 1, point 2
				// lies at 38.002, 23.704 with altitude 321 m.
				TrackPoint p = new TrackPoint(37.9 + t * 0.1 + i * 0.001, 23.7 + i * 0.002);
				p.setAltitude(300 + 10 * i + t);
				track.getPoints().add(p);
			}
			tracks.add(track);
		}
		return tracks;
	}

	private static void roundTrip(Shared.ExchangeFile format) {
		TrackList tracks = tracks();
		WaypointList marks = WaypointList.empty();
		Waypoint spring = new Waypoint(37.95, 23.8, 410);
		spring.setName("Spring");
		marks.add(spring);

		// A null return means no file was written, which fails the test before the read-back is
		// tried.
		String path = Exporter.exportFile(format, null, tracks, marks, "round trip");
		assertNotNull(path);
		Exporter.ImportResult back = Exporter.readFile(Uri.fromFile(new File(path)), RuntimeEnvironment.getApplication());

		assertEquals(2, back.getTracks().size());
		for (int t = 0; t < 2; t++) {
			Track out = tracks.get(t), in = back.getTracks().get(t);
			assertEquals(out.getName(), in.getName());
			assertEquals(out.getPoints().size(), in.getPoints().size());
			// Tracks and points are matched by index, so the reader must keep the order in which
			// they were written.
			for (int i = 0; i < out.getPoints().size(); i++) {
				assertEquals(out.getPoints().get(i).getLatitude(), in.getPoints().get(i).getLatitude(), 1e-6);
				assertEquals(out.getPoints().get(i).getLongitude(), in.getPoints().get(i).getLongitude(), 1e-6);
				// Altitude is compared within 0.05 m, while coordinates are compared within 1e-6°.
				assertEquals(out.getPoints().get(i).getAltitude(), in.getPoints().get(i).getAltitude(), 0.05);
			}
		}
		assertEquals(1, back.getPois().size());
		assertEquals("Spring", back.getPois().get(0).getName());
		assertEquals(37.95, back.getPois().get(0).getLat(), 1e-6);
	}

	@Test
	public void gpxExportImportsBackTheSame() {
		roundTrip(Shared.ExchangeFile.GPX);
	}

	@Test
	public void kmzExportImportsBackTheSame() {
		roundTrip(Shared.ExchangeFile.KMZ);
	}
}
