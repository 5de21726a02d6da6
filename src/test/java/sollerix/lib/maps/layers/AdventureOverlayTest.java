package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Point;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdventureOverlayTest {

	private static Adventure route(long id, double lat, double lon1, double lon2) {
		Adventure adventure = new Adventure();
		adventure.setId(id);
		adventure.setVisible(true);
		for (double lon = lon1; lon <= lon2; lon += (lon2 - lon1) / 4)
			adventure.getPoints().add(new Point(lon, lat));
		adventure.setBoundingBox(new GeoBounds(lat - 0.001, lon1, lat + 0.001, lon2));
		return adventure;
	}

	@Test
	public void tapOnARouteLineReachesTheListenerWithItsAdventure() throws Exception {
		MapTestSupport m = new MapTestSupport();
		final List<Adventure> taps = new ArrayList<>();
		AdventureOverlay overlay = new AdventureOverlay(m.map, new AdventureOverlay.ItemTapListener<Adventure>() {
			@Override
			public boolean onItemSingleTapUp(int index, Adventure item) {
				return taps.add(item);
			}
		});
		m.map.layers().add(overlay);
		AdventureList list = new AdventureList();
		Adventure north = route(1, MapTestSupport.LAT + 0.004, MapTestSupport.LON - 0.01, MapTestSupport.LON + 0.01);
		Adventure south = route(2, MapTestSupport.LAT - 0.004, MapTestSupport.LON - 0.01, MapTestSupport.LON + 0.01);
		list.add(north);
		list.add(south);
		overlay.setAdventures(list);

		// the lines are built on a worker thread; a tap between two vertices of the south line
		GeoPoint onSouthLine = new GeoPoint(MapTestSupport.LAT - 0.004, MapTestSupport.LON + 0.0037);
		for (int i = 0; i < 100 && taps.isEmpty(); i++) {
			Thread.sleep(20);
			m.gesture(Gesture.TAP, onSouthLine);
		}
		assertEquals(1, taps.size());
		assertSame(south, taps.get(0));
	}
}
