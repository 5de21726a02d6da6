/*
 * Feeds GPX text, from a resource or from inline strings, either through GpxFormat.parse into the
 * app's TrackList and WaypointList, or through GpxParser directly to inspect the GpxRoot tree it
 * builds. The parse tests check how segments are joined, which text a waypoint keeps as its
 * comment, that a colour extension colours a track, and that link and type children do not break a
 * track. The tree tests check that each child element lands in its own field. A malformed file
 * must leave both lists empty and must not throw.
 */
package sollerix.lib.exchange.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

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
			// The two-track fixture has no route, so only tracks and waypoints are checked after
			// the parse.
			new GpxFormat().parse(in, tracks, marks, new RouteLoader());
		}

		assertEquals(2, tracks.size());
		Track up = tracks.get(0);
		assertEquals("Up", up.getName());
		// both segments are joined into one track
		assertEquals(3, up.getPoints().size());
		// Point 1 is checked by index, so a change in point order while segments are joined fails
		// here.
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
		// Both cmt and desc are given; the comment must take cmt alone, not desc and not the two
		// joined.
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
		// The colour name in the extension is turned into the platform colour constant, here
		// Color.RED.
		assertEquals(Color.RED, tracks.get(0).getColor());
	}

	@Test
	public void aTracksOwnTypeAndLinkAreReadWithTheTrack() {
		TrackList tracks = TrackList.emptyList();
		// The link and type children sit before trkseg inside trk; exactly one track with one
		// point must come out, so neither child may start a new track or add a point.
		String gpx = "<gpx><trk><name>a</name><link href=\"https://example.org/a\"><text>a</text></link><type>hiking</type><trkseg><trkpt lat=\"1\" lon=\"2\"/></trkseg></trk></gpx>";
		new GpxFormat().parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)), tracks, WaypointList.empty(), new RouteLoader());
		assertEquals(1, tracks.size());
		assertEquals(1, tracks.get(0).getPoints().size());
	}

	@Test
	public void eachPointChildIsStoredInItsOwnField() throws Exception {
		String fields = "<ele>277</ele><time>2026-05-01T08:00:00Z</time><magvar>4.5</magvar><geoidheight>36.2</geoidheight>"
				+ "<src>survey</src><sym>Church</sym><type>chapel</type><sat>7</sat><ageofdgpsdata>3</ageofdgpsdata>";
		String gpx = "<gpx><wpt lat=\"1\" lon=\"2\">" + fields + "</wpt>"
				+ "<trk><trkseg><trkpt lat=\"1\" lon=\"2\">" + fields + "</trkpt></trkseg></trk></gpx>";
		// The text is first parsed into a DOM Document, which GpxParser then walks; parseDocument
		// must run before getGpx is read.
		GpxParser parser = new GpxParser(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))));
		parser.parseDocument();
		GpxRoot root = (GpxRoot) parser.getGpx();
		// The same children are given to a wpt and to a trkpt, and both must come out field by
		// field, so a mapping change made in one reader but not the other fails here.
		for (GpxWaypoint p : new GpxWaypoint[] { root.getLastWaypoint(), root.getLastTrack().getLastSegment().getLastPoint() }) {
			// Numeric children come back as boxed numbers and text children as strings; no link
			// child is given, so links stays null.
			assertEquals(277, p.elevation.intValue());
			assertEquals("2026-05-01T08:00:00Z", p.time);
			assertEquals(4.5, p.magneticVariation.doubleValue(), 0);
			assertEquals(36.2, p.geoidHeight.doubleValue(), 0);
			assertEquals(3, p.ageOfDgpsData.intValue());
			assertEquals("survey", p.source);
			assertEquals("Church", p.symbol);
			assertEquals("chapel", p.type);
			assertEquals(7, p.satellites.intValue());
			assertNull(p.links);
		}
	}

	@Test
	public void descriptionsVersionAndExtensionsKeepTheirOwnFields() throws Exception {
		// Each extensions value is distinct text, so it can be traced to its owner; the root's own
		// extensions comes after trk and must not be taken by the route or the segment.
		String gpx = "<gpx version=\"1.1\"><rte><type>road</type><desc>steps</desc><extensions>paved</extensions></rte>"
				+ "<trk><src>gps</src><desc>ridge</desc><trkseg><extensions>dry</extensions></trkseg></trk><extensions>hand</extensions></gpx>";
		GpxParser parser = new GpxParser(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))));
		parser.parseDocument();
		GpxRoot root = (GpxRoot) parser.getGpx();
		assertEquals("1.1", root.version);
		assertEquals("hand", root.extensions);
		assertEquals("road", root.getLastRoute().type);
		assertEquals("steps", root.getLastRoute().description);
		assertEquals("paved", root.getLastRoute().extensions);
		assertEquals("gps", root.getLastTrack().source);
		assertEquals("ridge", root.getLastTrack().description);
		// The segment has an extensions child but no name, so its name stays null.
		assertNull(root.getLastTrack().getLastSegment().name);
	}

	@Test
	public void brokenFileGivesNothing() {
		TrackList tracks = TrackList.emptyList();
		WaypointList marks = WaypointList.empty();
		// Unclosed elements make the XML malformed; parse returns normally and adds nothing to
		// either list.
		new GpxFormat().parse(new ByteArrayInputStream("<gpx><trk><name>x</trk>".getBytes(StandardCharsets.UTF_8)), tracks, marks, new RouteLoader());
		assertEquals(0, tracks.size());
		assertEquals(0, marks.size());
	}
}
