package sollerix.lib.maps.layers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;

import org.oscim.android.MapView;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The map screen (ActivityMap) as the app builds it, opened at zoom 14 over Athens, and gestures
 * delivered through its map as VTM's gesture detector does.
 */
final class MapTestSupport {

	static final double LAT = 37.98, LON = 23.73;

	final ActivityMap activity;
	final MapView mapView;
	final Map map;

	MapTestSupport() throws Exception {
		this(new Intent());
	}

	MapTestSupport(Intent intent) throws Exception {
		AppStart.run();
		// a distance measurement is app-wide state: an earlier test's map screen may have left one
		// running, and the layers pass taps on while one runs
		AppStart.setStatic(sollerix.lib.state.TrackRecorder.class, "recording", false);
		// the tracking service the map's tracker binds to
		AppStart.bindTrackingService();
		MapPosition start = new MapPosition();
		start.setPosition(LAT, LON);
		start.setZoomLevel(14);
		Preferences.saveMapPosition(start);
		intent.setClass(RuntimeEnvironment.getApplication(), ActivityMap.class);
		activity = Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
		mapView = activity.findViewById(R.id.mapView);
		map = activity.getMap();
		idle();
	}

	/** The adventures of adventures.json, Lycabettus hill (101) with its details (a line of four points). */
	static void loadAdventures() throws Exception {
		AdventureListTest.loadAdventures();
		File details = Adventure.getAdventureFile(101);
		details.getParentFile().mkdirs();
		try (InputStream in = MapTestSupport.class.getResourceAsStream("/server/adventure/lycabettus")) {
			Files.copy(in, details.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** The text of a TextView of the screen. */
	String text(int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** The layer of this class the screen added. */
	<T extends Layer> T layer(Class<T> type) {
		for (Layer layer : map.layers())
			if (layer.getClass() == type)
				return type.cast(layer);
		throw new AssertionError("no " + type.getSimpleName() + " on the map");
	}

	/** The points of the lines a vector layer of the screen holds, as [latitude, longitude]. */
	static java.util.List<double[]> linePoints(org.oscim.layers.vector.VectorLayer layer) throws ReflectiveOperationException {
		java.lang.reflect.Field index = org.oscim.layers.vector.VectorLayer.class.getDeclaredField("mDrawables");
		index.setAccessible(true);
		java.util.List<org.oscim.layers.vector.geometries.Drawable> drawables = new java.util.ArrayList<>();
		((org.oscim.utils.SpatialIndex<org.oscim.layers.vector.geometries.Drawable>) index.get(layer))
				.search(new org.oscim.core.Box(-180e6, -90e6, 180e6, 90e6), drawables); // the index keeps micro-degrees
		java.util.List<double[]> points = new java.util.ArrayList<>();
		for (org.oscim.layers.vector.geometries.Drawable d : drawables)
			if (d instanceof org.oscim.layers.vector.geometries.LineDrawable)
				for (org.locationtech.jts.geom.Coordinate c : d.getGeometry().getCoordinates())
					points.add(new double[] {c.y, c.x});
		return points;
	}

	/** Screen position of a point, as the layers compute it (from the top left corner). */
	Point screenPoint(GeoPoint p) {
		Point s = new Point();
		map.viewport().toScreenPoint(p, false, s);
		return s;
	}

	/** Sends the gesture at the screen position of p to the map's layers. */
	boolean gesture(Gesture g, GeoPoint p) {
		Point s = screenPoint(p);
		long now = SystemClock.uptimeMillis();
		android.view.MotionEvent ev = android.view.MotionEvent.obtain(now, now,
				android.view.MotionEvent.ACTION_UP, (float) s.x, (float) s.y, 0);
		boolean handled = map.handleGesture(g, new AndroidMotionEvent().wrap(ev));
		idle();
		return handled;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets a worker thread of the screen finish and the main thread take its result, until done says so. */
	void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// up to 50 s, real and main-looper time, so a loaded machine still gets there
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
