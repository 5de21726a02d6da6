/*
 * Exercises RouteFetcher against a JDK HttpServer on a free local port that records the last
 * request path and answers with whatever the test stored in reply. Each test sets reply, starts a
 * request with a Listener and waits in await() until one of the listener's callbacks has set done.
 * The reply must be set before the request, because the handler reads it on the server's thread.
 * The tests cover a Yours route that is parsed and saved, a malformed reply reported as a failure,
 * and the route list from the topographic navigator.
 */
package sollerix.lib.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackPoint;

/** A route requested from the chosen source, served by a stand-in routing server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RouteFetcherTest {

	/**
	 * Initializes the app so that fetched routes can be saved and read back by id.
	 */
	@Before
	public void startApp() throws Exception {
		AppStart.run();
	}

	private HttpServer server;
	private String reply;
	private String lastQuery;

	/**
	 * Every outcome sets done, so await stops on success and on failure alike.
	 */
	private final class Listener implements RouteFetcher.FetchListener {
		Route route;
		RouteLoader routes;
		boolean failed;
		boolean done;

		public void onProgress(int value) { }
		public void onRouteReady(Route r) { route = r; done = true; }
		public void onRoutesReady(RouteLoader r) { routes = r; done = true; }
		public void onFailed() { failed = true; done = true; }
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().toString();
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// commit() writes synchronously, so the server address is in place before any request
		// starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("data_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Up to 2500 rounds of a 20 ms sleep and a main-looper drain, about 50 s, because callbacks
	 * posted to the main looper only run when it is idled.
	 */
	private static void await(Listener listener) throws Exception {
		for (int i = 0; i < 2500 && !listener.done; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no answer", listener.done);
	}

	/**
	 * Reads a reply file from the /routing/ test resources as UTF-8 text.
	 */
	private static String read(String name) throws Exception {
		try (InputStream in = RouteFetcherTest.class.getResourceAsStream("/routing/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void routeBetweenTwoPointsArrivesSaved() throws Exception {
		reply = read("route_yours.kml");
		Listener listener = new Listener();
		Route route = new Route(Route.RouteType.Hiking, new TrackPoint(37.98, 23.70), new TrackPoint(37.995, 23.73));
		route.setSource(Route.RouteSource.Yours);

		new RouteFetcher(listener).requestRoute(route);
		await(listener);

		// The request carries start and end coordinates with six decimals; lastQuery is the
		// assertion message, so a failure shows the actual path.
		assertTrue(lastQuery, lastQuery.startsWith("/api/dev/route.php?flat=37.980000&flon=23.700000&tlat=37.995000"));
		assertNotNull(listener.route);
		assertEquals(4, listener.route.getPoints().size());
		assertTrue(listener.route.getId() > 0);
		// Reading the route back by id and finding it visible shows the fetcher saved it.
		assertTrue(new Route(listener.route.getId()).isVisible());
	}

	@Test
	public void malformedReplyIsReportedAsFailure() throws Exception {
		reply = "<kml><Document><coordinates>oops";
		Listener listener = new Listener();
		Route route = new Route(Route.RouteType.Fastest, new TrackPoint(37.98, 23.70), new TrackPoint(37.995, 23.73));
		route.setSource(Route.RouteSource.Yours);

		new RouteFetcher(listener).requestRoute(route);
		await(listener);

		assertTrue(listener.failed);
		assertNull(listener.route);
	}

	@Test
	public void topoNavigatorOffersItsRoutesWithLengthAndTime() throws Exception {
		// Three length-duration pairs; the 0-0 pair gives no route, so two remain.
		reply = "12500-900,0-0,8000-1200";
		Listener listener = new Listener();

		new RouteFetcher(listener).requestRoutes(new TrackPoint(37.98, 23.70), new TrackPoint(37.995, 23.73), 0, false);
		await(listener);

		assertTrue(lastQuery, lastQuery.startsWith("/navtest/nav_length.php?height=0000&notols=0&lon1=23.70000000001"));
		assertEquals(2, listener.routes.size());
		// The first pair becomes Fastest and the third SUV, so a route's type follows its pair's
		// position in the reply, not its place among the kept routes.
		assertEquals(Route.RouteType.Fastest, listener.routes.get(0).getType());
		assertEquals(Route.RouteType.SUV, listener.routes.get(1).getType());
		assertEquals(8000, listener.routes.get(1).getLength(), 1e-9);
		assertEquals(Route.RouteSource.SolleRix, listener.routes.get(1).getSource());
	}
}
