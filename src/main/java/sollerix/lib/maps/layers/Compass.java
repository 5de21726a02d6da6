package sollerix.lib.maps.layers;

import sollerix.lib.R;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * Turns the map with the device: in C2D the map rotates to the compass heading, in C3D it also
 * tilts with the device pitch. OFF leaves the map alone. Its view is a compass needle that shows
 * the map bearing; the map screen makes it a button.
 */
public class Compass extends Layer implements SensorEventListener, Map.UpdateListener {

	public enum Mode {
		OFF, C2D, C3D
	}

	private final SensorManager sensorManager;
	private final Sensor rotationSensor;
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];
	private final ImageView view;

	private Mode mode = Mode.OFF;
	private boolean listening;
	private int offsetX, offsetY;

	public Compass(Context context, Map map) {
		super(map);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		view = new ImageView(context);
		view.setImageResource(R.drawable.ic_compass);
		map.events.bind(this);
	}

	public View getView() {
		return view;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * OFF stops the sensor; the map keeps its current rotation and tilt.
	 */
	public void setMode(Mode mode) {
		this.mode = mode;
		if (mode == Mode.OFF)
			pause();
		else
			resume();
	}

	public void resume() {
		if (mode == Mode.OFF || listening || rotationSensor == null)
			return;
		listening = sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void pause() {
		if (!listening)
			return;
		sensorManager.unregisterListener(this);
		listening = false;
	}

	/**
	 * Rotates the map to the heading (degrees) and, in C3D, tilts it (degrees).
	 */
	public void setOrientation(float heading, float tilt) {
		mMap.viewport().setRotation(-heading);
		if (mode == Mode.C3D)
			mMap.viewport().setTilt(tilt);
		mMap.updateMap(true);
	}

	/**
	 * Moves the compass view by the given pixels from its place in the layout.
	 */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		updateLayout();
	}

	public void updateLayout() {
		view.setTranslationX(offsetX);
		view.setTranslationY(offsetY);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mode == Mode.OFF || !isEnabled())
			return;
		SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
		SensorManager.getOrientation(rotationMatrix, orientation);
		float heading = (float) Math.toDegrees(orientation[0]);
		// pitch is negative when the top of the device is tilted up
		float tilt = Math.max(0f, Math.min(90f, (float) Math.toDegrees(-orientation[1])));
		setOrientation(heading, tilt);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onMapEvent(Event e, MapPosition mapPosition) {
		view.setRotation(mapPosition.bearing);
	}

	@Override
	public void onDetach() {
		pause();
		mMap.events.unbind(this);
		super.onDetach();
	}
}
