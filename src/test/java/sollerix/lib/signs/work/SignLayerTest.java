/*
 * Builds a real MapView in a plain activity near 37.98, 23.73 at scale 1<<14, stores a SignPoint
 * named Bench close by, and adds a SignLayer whose listener records each call. Once the layer has
 * loaded the point, the test lays the view out at 800 by 600 and projects the point to screen
 * coordinates. It sends a TAP and then a LONG_PRESS gesture there, and the listener must see both,
 * in that order, with the Bench marker.
 */
package sollerix.lib.signs.work;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.signs.SignsStore;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignLayerTest {

	@Test
	public void tapOnASignPointReachesTheListenerWithItsMarker() throws Exception {
		SignsStore.open();
		org.oscim.utils.Parameters.THREADED_INIT = false;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView mapView = new MapView(activity);
		activity.setContentView(mapView);
		Map map = mapView.map();
		map.setMapPosition(37.98, 23.73, 1 << 14);

		SignPoint bench = new SignPoint(activity.getResources(), 3, new TrackPoint(37.982, 23.731));
		bench.setName("Bench");
		bench.save();

		// Each callback appends its kind and the sign's name, and returns true because List.add
		// returns true.
		final List<String> calls = new ArrayList<>();
		SignLayer layer = new SignLayer(mapView, new SignLayer.SignListener<SignMarkerItem>() {
			@Override
			public boolean onTap(int index, SignMarkerItem item) {
				return calls.add("tap " + item.getSign().getName());
			}

			@Override
			public boolean onLongPress(int index, SignMarkerItem item) {
				return calls.add("long " + item.getSign().getName());
			}
		});
		map.layers().add(layer);

		// the signs are read on a worker thread and shown 250 ms later
		for (int i = 0; i < 500 && layer.size() == 0; i++) {
			// A real sleep lets the worker thread make progress while idleFor moves the looper
			// past the 250 ms delay; the 500 rounds cap the sleeping at about 10 s.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		// One more idle after the layer fills, so work posted along with the items also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the window has laid the map out at the screen's size: lay it out again at the size the viewport has
		mapView.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		mapView.layout(0, 0, 800, 600);
		Point s = new Point();
		// Writes the bench's screen position into s, which is where the tap is aimed.
		map.viewport().toScreenPoint(new GeoPoint(37.982, 23.731), false, s);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP event at the projected point is built and reused for both gestures.
		org.oscim.event.MotionEvent tap = new AndroidMotionEvent().wrap(android.view.MotionEvent.obtain(now, now,
				android.view.MotionEvent.ACTION_UP, (float) s.x, (float) s.y, 0));
		map.handleGesture(Gesture.TAP, tap);
		map.handleGesture(Gesture.LONG_PRESS, tap);

		// The tap must reach the listener before the long press, and both must carry the Bench
		// sign.
		assertEquals("[tap Bench, long Bench]", calls.toString());
	}
}
