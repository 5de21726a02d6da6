package sollerix.lib.exchange.gpx;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.routing.RouteLoader;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WaypointList;

/** A GPX file of two tracks read through GpxParser into the app's tracks, points and waypoints. */
@RunWith(RobolectricTestRunner.class)
public class GpxFormatTest {

	@Test
	public void twoTracksBecomeTracksWithTheirPoints() throws Exception {
		TrackList tracks = TrackList.emptyList();
		WaypointList marks = WaypointList.empty();
		try (InputStream in = getClass().getResourceAsStream("/exchange/two_tracks.gpx")) {
			new GpxFormat().parse(in, tracks, marks, new RouteLoader());
		}

		assertEquals(2, tracks.size());
		Track up = tracks.get(0);
		assertEquals("Up", up.getName());
		// both segments are joined into one track
		assertEquals(3, up.getPoints().size());
		assertEquals(37.945, up.getPoints().get(1).getLatitude(), 1e-9);
		assertEquals(23.795, up.getPoints().get(1).getLongitude(), 1e-9);
		assertEquals(480.0, up.getPoints().get(1).getAltitude(), 1e-9);
		assertEquals("Down", tracks.get(1).getName());
		assertEquals(2, tracks.get(1).getPoints().size());

		assertEquals(1, marks.size());
		assertEquals("Spring", marks.get(0).getName());
		assertEquals("water", marks.get(0).getComment());
	}

	@Test
	public void aWaypointsCommentIsKeptBeforeItsDescription() {
		WaypointList marks = WaypointList.empty();
		String gpx = "<gpx><wpt lat=\"1\" lon=\"2\"><name>Chapel</name><cmt>bell at the door</cmt><desc>on the summit</desc></wpt></gpx>";
		new GpxFormat().parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), TrackList.emptyList(), marks, new RouteLoader());
		assertEquals("bell at the door", marks.get(0).getComment());
	}

	@Test
	public void garminDisplayColourColoursTheTrack() {
		TrackList tracks = TrackList.emptyList();
		String gpx = "<gpx><trk><name>a</name><extensions><gpxx:TrackExtension><gpxx:DisplayColor>Red</gpxx:DisplayColor>"
				+ "</gpxx:TrackExtension></extensions><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg></trk></gpx>";
		new GpxFormat().parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), tracks, WaypointList.empty(), new RouteLoader());
		assertEquals(Color.RED, tracks.get(0).getColor());
	}

	@Test
	public void brokenFileGivesNothing() {
		TrackList tracks = TrackList.emptyList();
		WaypointList marks = WaypointList.empty();
		new GpxFormat().parse(new ByteArrayInputStream("<gpx><trk><name>x</trk>".getBytes(StandardCharsets.UTF_8)), tracks, marks, new RouteLoader());
		assertEquals(0, tracks.size());
		assertEquals(0, marks.size());
	}
}
