package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.Coordinate;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.robolectric.RobolectricTestRunner;

/** Gestures on the map itself: the touch layer of a raster map (the screen's) and of a vector map. */
@RunWith(RobolectricTestRunner.class)
public class MapTouchLayerTest {

	@Test
	public void aLongPressOnTheMapOpensTheMapMenu() throws Exception {
		MapTestSupport m = new MapTestSupport();
		m.layer(AdventureTouchLayer.class);
		m.gesture(Gesture.LONG_PRESS, new GeoPoint(37.98, 23.73));
		m.activity.getFragmentManager().executePendingTransactions();
		assertNotNull(m.activity.getFragmentManager().findFragmentByTag("MapContextMenu"));
	}

	/** A user's double tap on the map view at p, as Android's gesture detector reads two quick taps; the map's reading of it. */
	private static GeoPoint doubleTap(MapTestSupport m, GeoPoint p) {
		Point s = m.screenPoint(p);
		long t = SystemClock.uptimeMillis();
		for (long down : new long[] {t, t + 100}) {
			m.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) s.x, (float) s.y, 0));
			m.mapView.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, (float) s.x, (float) s.y, 0));
		}
		m.idleFor(400);
		return m.map.viewport().fromScreenPoint((float) s.x, (float) s.y);
	}

	@Test
	public void onTheRasterMapDoubleTapsAddMeasurePointsAndShowTheDistance() throws Exception {
		MapTestSupport m = new MapTestSupport();
		shadowOf(m.activity).clickMenuItem(R.id.action_measure_start);
		m.idle();
		GeoPoint a = doubleTap(m, new GeoPoint(37.98, 23.725));
		GeoPoint b = doubleTap(m, new GeoPoint(37.98, 23.735));

		assertEquals(TrackingData.formatAltitude(new TrackPoint(a).distanceToPoint(b)), m.text(R.id.txtDistance));
		m.activity.findViewById(R.id.btnStop).performClick();
	}

	@Test
	public void onAVectorMapDoubleTapsNotTapsAddMeasurePointsWhereTheyFall() throws Exception {
		MapTestSupport m = new MapTestSupport();
		// a vector map's touch layer, as the screen adds it for one: on top, the screen its listener
		MapTouchLayer layer = new MapTouchLayer(m.map, new OSciMap4TileSource());
		layer.setProvider(m.activity);
		m.map.layers().add(layer);
		shadowOf(m.activity).clickMenuItem(R.id.action_measure_start);
		m.idle();

		m.gesture(Gesture.DOUBLE_TAP, new GeoPoint(37.985, 23.725));
		m.gesture(Gesture.TAP, new GeoPoint(37.975, 23.735));
		m.gesture(Gesture.DOUBLE_TAP, new GeoPoint(37.99, 23.74));

		// the measured path is drawn through the two double-tapped points
		Field line = RoutePathLayer.class.getDeclaredField("currentLayer");
		line.setAccessible(true);
		Coordinate[] points = ((LineDrawable) line.get(m.layer(RoutePathLayer.class))).getGeometry().getCoordinates();
		assertEquals(2, points.length);
		assertEquals(37.985, points[0].y, 1e-4);
		assertEquals(23.725, points[0].x, 1e-4);
		assertEquals(37.99, points[1].y, 1e-4);
		assertEquals(23.74, points[1].x, 1e-4);
	}
}
