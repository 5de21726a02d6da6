package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerSymbol;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdventureMarkerLayer2Test {

	private final List<Object[]> taps = new ArrayList<>();
	private final List<Object[]> longPresses = new ArrayList<>();

	private AdventureMarker marker(MapTestSupport m, long id, double lat, double lon) throws Exception {
		Adventure adventure = new Adventure();
		adventure.setId(id);
		adventure.setCenterLatitude(lat);
		adventure.setCenterLongitude(lon);
		AdventureMarker marker = new AdventureMarker(adventure);
		marker.setMarker(new MarkerSymbol(SvgBitmap.tileBitmapFromAsset("adventures/map_0_1", 30),
				MarkerSymbol.HotspotPlace.CENTER));
		return marker;
	}

	private AdventureMarkerLayer2 layer(MapTestSupport m) {
		AdventureMarkerLayer2 layer = new AdventureMarkerLayer2(m.map, null,
				new AdventureMarkerLayer2.ItemCallbacks<AdventureMarker>() {
					@Override
					public boolean onTap(int index, int clusterSize, AdventureMarker item) {
						return taps.add(new Object[] {clusterSize, item});
					}

					@Override
					public boolean onLongPress(int index, int clusterSize, AdventureMarker item) {
						return longPresses.add(new Object[] {clusterSize, item});
					}
				});
		m.map.layers().add(layer);
		return layer;
	}

	@Test
	public void tapAndLongPressReachTheirCallbackWithTheMarker() throws Exception {
		MapTestSupport m = new MapTestSupport();
		AdventureMarkerLayer2 layer = layer(m);
		AdventureMarker near = marker(m, 1, MapTestSupport.LAT + 0.01, MapTestSupport.LON);
		AdventureMarker far = marker(m, 2, MapTestSupport.LAT - 0.01, MapTestSupport.LON + 0.01);
		layer.addItem(near);
		layer.addItem(far);

		m.gesture(Gesture.TAP, far.getPoint());
		assertEquals(1, taps.size());
		assertSame(far, taps.get(0)[1]);
		assertEquals(1, taps.get(0)[0]);
		assertEquals(0, longPresses.size());

		m.gesture(Gesture.LONG_PRESS, near.getPoint());
		assertEquals(1, longPresses.size());
		assertSame(near, longPresses.get(0)[1]);
	}

	@Test
	public void markersCloserThanTheGridAreOneClusterUntilZoomedIn() throws Exception {
		MapTestSupport m = new MapTestSupport();
		AdventureMarkerLayer2 layer = layer(m);
		// 12 pixels apart at zoom 14, in the middle of one 64 pixel grid square; 370 at zoom 19
		AdventureMarker a = marker(m, 1, MapTestSupport.LAT, 23.7277);
		AdventureMarker b = marker(m, 2, MapTestSupport.LAT, 23.7287);
		layer.addItem(a);
		layer.addItem(b);

		m.gesture(Gesture.TAP, a.getPoint());
		assertEquals(2, taps.get(0)[0]);

		m.map.setMapPosition(MapTestSupport.LAT, 23.7282, 1 << 19);
		layer.repopulate();
		m.gesture(Gesture.TAP, b.getPoint());
		assertEquals(1, taps.get(1)[0]);
		assertSame(b, taps.get(1)[1]);
	}
}
