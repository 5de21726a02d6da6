package sollerix.lib.maps.layers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import org.oscim.android.MapView;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.map.Map;
import org.robolectric.Robolectric;

/**
 * A real VTM map (MapView with the vtm-jni stand-in) of 800 x 600 pixels centred on Athens at
 * zoom 14, and gestures delivered through the map as its gesture detector does.
 */
final class MapTestSupport {

	static final double LAT = 37.98, LON = 23.73;

	final Activity activity;
	final MapView mapView;
	final Map map;

	MapTestSupport() {
		org.oscim.utils.Parameters.THREADED_INIT = false;
		// the tile size the app's map registry sets (raster tiles are 256 pixels)
		org.oscim.core.Tile.SIZE = 256;
		// a distance measurement is app-wide state: an earlier test's map screen may have left one
		// running, and the layers pass taps on while one runs
		try {
			java.lang.reflect.Field recording = sollerix.lib.state.TrackRecorder.class.getDeclaredField("recording");
			recording.setAccessible(true);
			recording.setBoolean(null, false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		mapView = new MapView(activity);
		// the map screen holds the map in a RelativeLayout, where the balloons go too
		RelativeLayout root = new RelativeLayout(activity);
		root.addView(mapView, new RelativeLayout.LayoutParams(800, 600));
		activity.setContentView(root);
		mapView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 800, 600);
		map = mapView.map();
		map.setMapPosition(LAT, LON, 1 << 14);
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
}
