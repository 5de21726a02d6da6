/*
 * Checks that a Compass layer turns a bare VTM map only while its mode is C2D. The device's
 * rotation-vector sensor has no effect before the compass is switched on or after it is set back
 * to OFF. Sensor events are pushed straight to the listeners of the shadow SensorManager.
 */
package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

	/** A rotation vector event of the device turned by the given degrees about the vertical axis. */
	private static void turn(SensorManager sensors, Sensor sensor, double degrees) {
		// A turn by θ about the vertical axis is the unit quaternion (0, 0, sin θ/2, cos θ/2). For
		// 30° the half angle is about 0.262 rad, which gives the values 0, 0, 0.259, 0.966.
		double half = Math.toRadians(degrees) / 2;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] {0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
				.build());
	}

	@Test
	public void theMapTurnsWithTheDeviceOnlyWhileTheCompassIsOn() {
		org.oscim.utils.Parameters.THREADED_INIT = false;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		// The sensor is added before the Compass is built, so it is already present whenever the
		// compass asks the manager for it.
		shadowOf(sensors).addSensor(rotation);
		Map map = new MapView(activity).map();
		Compass compass = new Compass(activity, map);
		map.layers().add(compass);

		turn(sensors, rotation, 30);
		// The compass starts off, so the map's bearing is still zero after the turn.
		assertEquals(0f, map.getMapPosition().getBearing(), 0.01f);

		compass.setMode(Compass.Mode.C2D);
		turn(sensors, rotation, 30);
		// Only the size of the bearing is checked, so the test does not depend on the sign the map
		// gives a turn.
		assertEquals(30f, Math.abs(map.getMapPosition().getBearing()), 0.01f);

		compass.setMode(Compass.Mode.OFF);
		turn(sensors, rotation, 60);
		// After OFF, a further 60° turn changes nothing, and the bearing keeps the 30° it had.
		assertEquals(30f, Math.abs(map.getMapPosition().getBearing()), 0.01f);
	}
}
