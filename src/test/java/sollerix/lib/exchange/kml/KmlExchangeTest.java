/*
 * Reads the same places.kml resource once as plain KML and once packed into a KMZ zip. Both must
 * give one three-point track named Ridge and one waypoint named Refuge with the same coordinates
 * and altitude. assertPlaces holds the shared expectations, so both ways of reading are held to
 * one result.
 */
package sollerix.lib.exchange.kml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.Shared;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WaypointList;

/** A KML file, and the same KML packed as KMZ, read into tracks and waypoints. */
@RunWith(RobolectricTestRunner.class)
public class KmlExchangeTest {

	/**
	 * The resource is loaded afresh on each call, so each test and each zip entry gets its own
	 * byte array.
	 */
	private static byte[] kml() throws Exception {
		try (InputStream in = KmlExchangeTest.class.getResourceAsStream("/exchange/places.kml")) {
			return in.readAllBytes();
		}
	}

	private static void assertPlaces(TrackList tracks, WaypointList marks) {
		assertEquals(1, tracks.size());
		assertEquals("Ridge", tracks.get(0).getName());
		assertEquals(3, tracks.get(0).getPoints().size());
		assertEquals(38.17, tracks.get(0).getPoints().get(1).getLatitude(), 1e-9);
		assertEquals(1160, tracks.get(0).getPoints().get(1).getAltitude(), 1e-9);
		assertEquals(1, marks.size());
		assertEquals("Refuge", marks.get(0).getName());
		assertEquals("Bafi", marks.get(0).getComment());
		assertEquals(23.70, marks.get(0).getLon(), 1e-9);
		// The waypoint altitude is compared as an exact integer, unlike the track point altitude,
		// which is compared as a double.
		assertEquals(1160, marks.get(0).getAlt());
	}

	@Test
	public void kmlGivesTracksAndWaypoints() throws Exception {
		TrackList tracks = TrackList.emptyList();
		WaypointList marks = WaypointList.empty();
		new KmlExchange(Shared.ExchangeFile.KML).parse(new ByteArrayInputStream(kml()), tracks, marks, new RouteLoader());
		assertPlaces(tracks, marks);
	}

	@Test
	public void kmzIsReadFromItsKmlEntry() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A non-KML entry comes first, so the reader must find the .kml entry rather than take
			// the first entry in the zip.
			zip.putNextEntry(new ZipEntry("images/photo.jpg"));
			zip.write(new byte[] { 1, 2, 3 });
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml());
		}
		TrackList tracks = TrackList.emptyList();
		WaypointList marks = WaypointList.empty();
		new KmlExchange(Shared.ExchangeFile.KMZ).parse(new ByteArrayInputStream(bytes.toByteArray()), tracks, marks, new RouteLoader());
		assertPlaces(tracks, marks);
	}
}
