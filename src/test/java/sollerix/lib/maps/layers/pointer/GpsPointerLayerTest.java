/*
 * Checks that the map screen's GPS pointer moves to each fix and is enabled only once tracking
 * starts. While tracking, it also turns to the bearing of the last move. The fixes come through
 * AppStart.gpsFix after the tracking service is bound and location permissions, background
 * included, are granted.
 */
package sollerix.lib.maps.layers.pointer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.GeoPoint;
import org.oscim.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsPointerLayerTest {


	@Test
	public void theMapScreensPointerFollowsEachGpsFix() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		AppStart.bindTrackingService();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		GpsPointerLayer pointer = null;
		// Takes the GpsPointerLayer from the screen's layers; if there were several, the last one
		// found is kept.
		for (Layer layer : map.getMap().layers())
			if (layer instanceof GpsPointerLayer)
				pointer = (GpsPointerLayer) layer;

		AppStart.gpsFix(37.9715, 23.7257);
		// The first fix already sets the pointer's point, even though the pointer is not enabled
		// yet.
		assertEquals(new GeoPoint(37.9715, 23.7257), pointer.createItem(0).getPoint());
		// it shows while tracking (the activity type is remembered, so tracking starts without asking)
		assertFalse(pointer.isEnabled());
		// With the activity type remembered, the start menu item begins tracking without asking
		// for a type.
		Preferences.getInstance().setActivityTypeRemember(true);
		shadowOf(map).clickMenuItem(R.id.action_tracking_start);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pointer.isEnabled());

		AppStart.gpsFix(37.9720, 23.7260);
		assertEquals(new GeoPoint(37.9720, 23.7260), pointer.createItem(0).getPoint());
		// and, while tracking, turns to the heading of the move
		float[] heading = new float[2];
		// distanceBetween writes the initial bearing of the move into results[1] when the array
		// has at least two slots. From 37.9715, 23.7257 to 37.9720, 23.7260 that bearing points
		// north-east.
		Location.distanceBetween(37.9715, 23.7257, 37.9720, 23.7260, heading);
		// The marker's rotation must match that bearing within half a degree.
		assertEquals(heading[1], pointer.createItem(0).getMarker().getRotation(), 0.5f);
		// Stops tracking and drains the looper, so tracking does not stay on after the test.
		shadowOf(map).clickMenuItem(R.id.action_tracking_stop);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
