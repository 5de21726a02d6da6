/*
 * Feeds routing replies from test resources into Route.loadFromXml in three formats: SolleRix TML,
 * OpenRouteService OpenLS and YOURS KML. It checks points, heights, length, duration and bounds.
 * savedAndReloaded parses the reply, asserts the route received an id, then builds a new Route
 * from that id and loads its points, so the assertions see what the store kept. The last two tests
 * check that a malformed reply leaves the route empty and unsaved, and that each source's request
 * text has its coordinates in the expected order.
 */
package sollerix.lib.routing.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

/** Routing replies in the three source formats, parsed into a Route, saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class RouteParserTest {

	@Before
	public void startApp() throws Exception {
		AppStart.run();
	}

	/**
	 * Fixtures are read as UTF-8 text from /routing/ on the test classpath.
	 */
	static String read(String name) throws Exception {
		try (InputStream in = RouteParserTest.class.getResourceAsStream("/routing/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * A positive id is the sign loadFromXml saved the route; the returned copy holds only what was
	 * stored.
	 */
	private static Route savedAndReloaded(Route route, String reply) {
		route.loadFromXml(reply, null);
		assertTrue("saved", route.getId() > 0);
		Route back = new Route(route.getId());
		back.loadPoints();
		return back;
	}

	@Test
	public void tmlGivesDeltaCodedPointsWithHeights() throws Exception {
		// the length and time come from the route list (nav_length) as "length-duration"
		Route route = new Route(5, new TrackPoint(37.98, 23.70), new TrackPoint(37.985, 23.71), "12500-900");
		route.setSource(Route.RouteSource.SolleRix);
		Route back = savedAndReloaded(route, read("route.tml"));

		TrackPointList points = back.getPoints();
		assertEquals(3, points.size());
		assertEquals(23.705, points.get(1).getLongitude(), 1e-9);
		assertEquals(37.982, points.get(1).getLatitude(), 1e-9);
		// The heights 100, 120 and 115 come from the TML reply itself, one for each point.
		assertEquals(100, points.get(0).getAltitude(), 1e-9);
		assertEquals(120, points.get(1).getAltitude(), 1e-9);
		assertEquals(115, points.get(2).getAltitude(), 1e-9);
		assertEquals(12500, back.getLength(), 1e-9);
		// The numeric type 5 passed to the constructor reads back as Hiking.
		assertEquals(Route.RouteType.Hiking, back.getType());
		// The maximum latitude 37.99 is above both endpoints (37.98 and 37.985), so the bounds
		// come from the parsed points, not from start and end.
		assertEquals(37.99, back.getBounds().getMaxLatitude(), 1e-9);
	}

	@Test
	public void openLsGivesGeometryLengthAndTime() throws Exception {
		Route route = new Route(Route.RouteType.Fastest, new TrackPoint(37.98, 23.70), new TrackPoint(38.01, 23.75));
		route.setSource(Route.RouteSource.OpenRouteService);
		Route back = savedAndReloaded(route, read("route_openls.xml"));

		assertEquals(3, back.getPoints().size());
		assertEquals(37.99, back.getPoints().get(1).getLatitude(), 1e-9);
		assertEquals(23.72, back.getPoints().get(1).getLongitude(), 1e-9);
		assertEquals(5320, back.getLength(), 1);
		assertEquals(65, back.getDuration());
		assertEquals(38.01, back.getBounds().getMaxLatitude(), 1e-9);
	}

	@Test
	public void yoursKmlGivesLinesLengthAndTime() throws Exception {
		Route route = new Route(Route.RouteType.Hiking, new TrackPoint(37.98, 23.70), new TrackPoint(37.995, 23.73));
		route.setSource(Route.RouteSource.Yours);
		// Here the parsed route itself is checked, and only the length is read back by id.
		route.loadFromXml(read("route_yours.kml"), null);

		assertEquals(4, route.getPoints().size());
		assertEquals(37.995, route.getPoints().get(3).getLatitude(), 1e-9);
		assertEquals(1800, route.getDuration());
		// the reply's distance is in km; the route keeps metres, also when read back
		assertEquals(2500, new Route(route.getId()).getLength(), 1e-9);
		assertEquals(23.73, route.getBounds().getMaxLongitude(), 1e-9);
	}

	@Test
	public void malformedReplyIsNotSaved() throws Exception {
		Route route = new Route(Route.RouteType.Hiking, new TrackPoint(37.98, 23.70), new TrackPoint(37.995, 23.73));
		route.setSource(Route.RouteSource.Yours);
		route.loadFromXml("<html><body>502 Bad Gateway", null);

		assertEquals(0, route.getPoints().size());
		// An id of 0 means nothing was written to the store.
		assertEquals(0, route.getId());
	}

	@Test
	public void requestUrlsCarryNoStrayCharacters() {
		Route route = new Route(Route.RouteType.Hiking, new TrackPoint(37.98, 23.70), new TrackPoint(37.995, 23.73));
		route.setSource(Route.RouteSource.OpenRouteService);
		// OpenRouteService gives longitude before latitude in start and end, while YOURS names
		// each value as flat, flon, tlat and tlon. Both use six decimals, and more parameters
		// follow the trailing &.
		assertTrue(route.getExportText(), route.getExportText().contains("start=23.700000,37.980000&end=23.730000,37.995000&"));
		route.setSource(Route.RouteSource.Yours);
		assertTrue(route.getExportText(), route.getExportText().contains("flat=37.980000&flon=23.700000&tlat=37.995000&tlon=23.730000&"));
	}
}
