package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;

import sollerix.lib.maps.providers.GestureListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapTouchLayerTest {

	@Test
	public void aTapAndADoubleTapReachTheirOwnCallbackWithThePosition() {
		MapTestSupport m = new MapTestSupport();
		MapTouchLayer layer = new MapTouchLayer(m.map, new OSciMap4TileSource());
		m.map.layers().add(layer);
		final List<String> calls = new ArrayList<>();
		layer.setProvider(new GestureListener() {
			public boolean onTap(double lat, double lon, MotionEvent e) {
				return calls.add(String.format("tap %.4f %.4f", lat, lon));
			}

			public boolean onDoubleTap(double lat, double lon, MotionEvent e) {
				return calls.add(String.format("double %.4f %.4f", lat, lon));
			}

			public boolean onLongPress(double lat, double lon, MotionEvent e) {
				return calls.add("long");
			}

			public boolean onFling(double lat, double lon, MotionEvent e) {
				return calls.add("press");
			}
		});

		m.gesture(Gesture.TAP, new GeoPoint(37.99, 23.74));
		m.gesture(Gesture.DOUBLE_TAP, new GeoPoint(37.97, 23.72));

		assertEquals(2, calls.size());
		assertEquals(String.format("tap %.4f %.4f", 37.99, 23.74), calls.get(0));
		assertEquals(String.format("double %.4f %.4f", 37.97, 23.72), calls.get(1));
	}
}
