package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;

import sollerix.lib.location.UserLocation;
import sollerix.lib.location.UserLocationList;
import sollerix.lib.location.UserMarker;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemMarkerLayerTest {

	@Test
	public void tapOnAUserLocationReachesTheListenerWithItsMarker() {
		MapTestSupport m = new MapTestSupport();
		final List<String> calls = new ArrayList<>();
		ItemMarkerLayer layer = new ItemMarkerLayer(m.mapView, new ItemMarkerLayer.ItemListener<UserMarker>() {
			@Override
			public boolean onTap(int index, UserMarker t) {
				return calls.add("tap " + t.getUserLocation().getName());
			}

			@Override
			public boolean onLongPress(int index, UserMarker t) {
				return calls.add("long " + t.getUserLocation().getName());
			}
		});
		m.map.layers().add(layer);
		UserLocationList list = new UserLocationList();
		list.add(new UserLocation("anna", "Anna", "pois/0", new TrackPoint(37.985, 23.73)));
		list.add(new UserLocation("nikos", "Nikos", "pois/0", new TrackPoint(37.975, 23.735)));
		layer.setItems(list);

		m.gesture(Gesture.TAP, new GeoPoint(37.975, 23.735));
		m.gesture(Gesture.LONG_PRESS, new GeoPoint(37.985, 23.73));

		assertEquals("[tap nikos, long anna]", calls.toString());
	}
}
