package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import sollerix.lib.R;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointSymbols;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointLayerTest {

	@Test
	public void tapOnAWaypointOpensItsBubbleWhichHandsTheWaypointOn() {
		MapTestSupport m = new MapTestSupport();
		final List<Waypoint> opened = new ArrayList<>();
		WaypointSymbols symbols = new WaypointSymbols(m.activity, true);
		WaypointLayer layer = new WaypointLayer(m.mapView, symbols, new WaypointLayer.TrackPointFilter<TrackPointMarker>() {
			@Override
			public boolean accept(Waypoint waypoint) {
				return opened.add(waypoint);
			}
		});
		m.map.layers().add(layer);
		Waypoint spring = new Waypoint(MapTestSupport.LAT, MapTestSupport.LON);
		spring.setName("Spring");
		Waypoint hut = new Waypoint(MapTestSupport.LAT + 0.005, MapTestSupport.LON + 0.005);
		hut.setName("Hut");
		layer.addMarker(new TrackPointMarker(spring, symbols, m.activity));
		layer.addMarker(new TrackPointMarker(hut, symbols, m.activity));

		m.gesture(Gesture.TAP, spring.getLatLong());
		View title = m.activity.findViewById(R.id.bubble_title);
		assertEquals("Spring", ((TextView) title).getText().toString());

		((View) title.getParent().getParent()).performClick();
		assertEquals(1, opened.size());
		assertSame(spring, opened.get(0));
	}
}
