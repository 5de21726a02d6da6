/*
 * Runs RoutesDialog for a POI inside a small host activity, with the route source preference set
 * to Yours and a local HttpServer that answers every request with the same KML route. The route
 * starts at the last known GPS position set on the shadow LocationManager. The dialog lists the
 * route types, the test clicks one and polls until the host's onRouteReady has run. The server is
 * stopped in a finally block, so a failed assertion does not leave its port open.
 */
package sollerix.lib.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.Poi;

/** The route dialog asks the source chosen in the settings for a route to a POI and hands it to its host. */
@RunWith(RobolectricTestRunner.class)
public class RoutesDialogTest {

	@Before
	public void startApp() {
		AppBase.getInstance().initializeApp();
	}

	/**
	 * The dialog reports the finished route through this interface; answered tells the test it can
	 * stop waiting.
	 */
	public static class Host extends Activity implements RoutesDialog.RouteListener {
		Route route;
		boolean answered;
		public void onRouteReady(Route r) { route = r; answered = true; }
	}

	@Test
	public void pickedRouteTypeComesBackAsASavedRoute() throws Exception {
		byte[] reply;
		try (InputStream in = getClass().getResourceAsStream("/routing/route_yours.kml")) {
			reply = in.readAllBytes();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			Host host = Robolectric.buildActivity(Host.class).setup().get();
			// The route source is stored as the string form of the source's code, next to the
			// server address.
			PreferenceManager.getDefaultSharedPreferences(host).edit()
					.putString("routeSource", Integer.toString(Route.RouteSource.Yours.getCode()))
					.putString("data_server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
			Location here = new Location(LocationManager.GPS_PROVIDER);
			here.setLatitude(37.98);
			here.setLongitude(23.70);
			// Without a last known position the dialog would have no start point for the route.
			shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

			Poi poi = new Poi(37.995, 23.73);
			RoutesDialog dialog = new RoutesDialog();
			dialog.setPoi(poi);
			dialog.show(host.getFragmentManager(), "Routes");
			// Running pending transactions and idling the looper makes the dialog and its list
			// exist before the list is read.
			host.getFragmentManager().executePendingTransactions();
			shadowOf(Looper.getMainLooper()).idle();

			ListView list = ((AlertDialog) dialog.getDialog()).getListView();
			assertEquals(3, list.getAdapter().getCount());
			// the third type is Hiking
			list.performItemClick(null, 2, 2);
			// About 50 s of 20 ms sleeps, with the looper drained after each, for the HTTP round
			// trip and the callback to finish.
			for (int i = 0; i < 2500 && !host.answered; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}

			assertNotNull(host.route);
			assertEquals(Route.RouteType.Hiking, host.route.getType());
			// Four points is the count the KML fixture holds, as in the fetcher test.
			assertEquals(4, host.route.getPoints().size());
		} finally {
			server.stop(0);
		}
	}
}
