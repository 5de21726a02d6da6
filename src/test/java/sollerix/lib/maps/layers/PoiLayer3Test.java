package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.Pois;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoiLayer3Test {

	private static Poi poi(long id, String type, String name, double lat, double lon) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "poi_type", "name_gr", "name_gr_cap",
				"name_en", "name_en_cap", "name_fr", "name_fr_fap", "name_de", "name_de_fap", "lat", "lon",
				"level", "hasinfo", "favorite", "tn_id", "group_id", "area", "is_sign"});
		c.addRow(new Object[] {id, type, name, null, name, null, null, null, null, null, lat, lon,
				0, 0, 0, "p" + id, null, null, 0});
		c.moveToFirst();
		Poi poi = new Poi(c);
		c.close();
		return poi;
	}

	@Test
	public void tapOnAPoiReachesTheCallbackWithItsMarker() {
		MapTestSupport m = new MapTestSupport();
		final List<PoiMarker> taps = new ArrayList<>();
		final List<PoiMarker> longPresses = new ArrayList<>();
		PoiLayer3 layer = new PoiLayer3(m.mapView, new PoiLayer3.PoiCallback<PoiMarker>() {
			@Override
			public boolean onTap(int index, PoiMarker item) {
				return taps.add(item);
			}

			@Override
			public boolean onLongPress(int index, PoiMarker item) {
				return longPresses.add(item);
			}
		});
		m.map.layers().add(layer);
		Pois pois = new Pois();
		pois.add(poi(1, "0", "Spring", MapTestSupport.LAT + 0.005, MapTestSupport.LON));
		pois.add(poi(2, "0", "Chapel", MapTestSupport.LAT, MapTestSupport.LON - 0.005));
		layer.setPois(pois, true);

		m.gesture(Gesture.TAP, pois.get(1).getGeoPoint());
		assertEquals(1, taps.size());
		assertEquals("Chapel", taps.get(0).getTitle());

		m.gesture(Gesture.LONG_PRESS, pois.get(0).getGeoPoint());
		assertEquals(1, longPresses.size());
		assertEquals("Spring", longPresses.get(0).getTitle());
	}
}
