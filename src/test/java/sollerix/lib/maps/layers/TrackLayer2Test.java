/*
 * Checks that a saved track and a visible route come out as lines through their points on
 * TrackLayer2 and RouteLayer. Both are written to the database before the map screen opens. It
 * also checks that a tap on the track's line shows its bubble. Both layers load on worker threads,
 * so the test polls them with waitFor before comparing the point lists read from their spatial
 * index.
 */
package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

/** The saved tracks (TrackLayer2) and the shown route (RouteLayer) of the map screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackLayer2Test {

	/**
	 * Joins the points as "lat,lon" with three decimals and a space between them. For example,
	 * [37.98, 23.70] becomes "37.980,23.700", and trim drops the final space.
	 */
	private static String text(List<double[]> points) {
		StringBuilder s = new StringBuilder();
		for (double[] p : points)
			s.append(String.format("%.3f,%.3f ", p[0], p[1]));
		return s.toString().trim();
	}

	@Test
	public void aSavedTrackAndTheShownRouteAreDrawnAsLinesThroughTheirPoints() throws Exception {
		AppStart.run();
		Track track = new Track();
		// Builds three points with latitudes 37.98, 37.99 and 38.00. The longitudes alternate
		// 23.70, 23.71, 23.70 by i % 2, a zigzag that the first expected string spells out.
		for (int i = 0; i < 3; i++)
			track.getPoints().add(new TrackPoint(37.98 + i * 0.01, 23.70 + (i % 2) * 0.01, 200));
		track.setName("Ridge walk");
		DatabaseWrapper db = Databases.getMainReadable();
		track.saveWithPoints(db, true, null);
		db.close();
		Route route = new Route(Route.RouteType.fromCode(0), new TrackPoint(37.97, 23.72), new TrackPoint(37.98, 23.74));
		route.setBounds(new GeoBounds(37.97, 23.72, 37.98, 23.74));
		route.addPoint(new TrackPoint(37.97, 23.72, 80));
		route.addPoint(new TrackPoint(37.98, 23.74, 277));
		route.saveToDatabase(true);
		route.setVisible(true);

		MapTestSupport m = new MapTestSupport();
		TrackLayer2 tracks = m.layer(TrackLayer2.class);
		RouteLayer routes = m.layer(RouteLayer.class);
		// both are read on worker threads
		m.waitFor(() -> {
			// BooleanSupplier cannot throw a checked exception, so a reflection failure is
			// rethrown unchecked and ends the wait.
			try {
				return !MapTestSupport.linePoints(tracks).isEmpty() && !MapTestSupport.linePoints(routes).isEmpty();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("37.980,23.700 37.990,23.710 38.000,23.700",
				text(MapTestSupport.linePoints(tracks)));
		assertEquals("37.970,23.720 37.980,23.740",
				text(MapTestSupport.linePoints(routes)));

		// a tap on the track's line shows its bubble (whose click opens the track's dialog)
		m.gesture(Gesture.TAP, new GeoPoint(37.985, 23.705));
		// The tapped point, 37.985, 23.705, lies midway between the track's first two points.
		// Running 700 ms of looper time lets the delayed bubble show.
		m.idleFor(700);
		TextView title = m.activity.findViewById(R.id.bubble_title);
		assertEquals("Ridge walk", title.getText().toString());
	}
}
