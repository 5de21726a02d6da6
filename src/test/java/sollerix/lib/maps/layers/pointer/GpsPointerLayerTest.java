package sollerix.lib.maps.layers.pointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackPoint;

import android.app.Activity;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsPointerLayerTest {

	private static TrackPoint fix(double lat, double lon, float bearing) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setBearing(bearing);
		l.setAccuracy(20f);
		return new TrackPoint(l);
	}

	@Test
	public void thePointerFollowsEachFixAndTurnsToItsBearing() {
		org.oscim.utils.Parameters.THREADED_INIT = false;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map map = new MapView(activity).map();
		GpsPointerLayer pointer = new GpsPointerLayer(map);
		map.layers().add(pointer);
		pointer.setIcon(SvgBitmap.tileBitmapFromAsset("map/gps_pointer", 35));
		pointer.setRotation(true);
		pointer.setType(0);

		pointer.setPosition(fix(37.98, 23.73, 90f));
		pointer.setVisible(true);
		assertTrue(pointer.isEnabled());
		assertEquals(1, pointer.size());
		MarkerInterface item = pointer.createItem(0);
		assertEquals(new GeoPoint(37.98, 23.73), item.getPoint());
		assertEquals(90f, item.getMarker().getRotation(), 0f);

		pointer.setPosition(fix(37.99, 23.74, 180f));
		assertEquals(new GeoPoint(37.99, 23.74), pointer.createItem(0).getPoint());
		assertEquals(180f, pointer.createItem(0).getMarker().getRotation(), 0f);

		pointer.setVisible(false);
		assertFalse(pointer.isEnabled());
	}
}
