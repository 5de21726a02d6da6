/*
 * Shows live GPS readings and a compass-turned satellite view fed by the tracking service.
 * onCreate binds the service, and onServiceConnected registers this screen as listener and client
 * and restarts GPS. After that, onTrackPoint, onGpsStatus and onLocation fill the position, DOP
 * and satellite fields. Separately, an orientation sensor registered in onResume and dropped in
 * onPause feeds onOrientationValues, which queues rotation steps that animateNextRotation plays
 * one after another. Back press and onDestroy both end in releaseService. One NumberFormat is
 * shared, so each user sets its fraction digits just before formatting.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared.CoordinatesType;
import sollerix.lib.controls.AngleSmoother;
import sollerix.lib.controls.GpsStatusView;
import sollerix.lib.controls.RotationStep;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.UtmFormatter;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityGpsInfo extends BaseActivity implements ServiceConnection, TrackingService.TrackingListener {
	private TextView errorText;
	private TextView fixTypeText;
	private TextView headingText;
	private TextView satellitesText;
	private TextView speedText;
	private TextView altitudeText;
	private TextView latitudeText;
	private TextView longitudeText;
	private TextView dopText;
	/**
	 * Default display; getDisplayRotationOffset and setupGpsStatusView both read it, so onCreate
	 * sets it before either runs.
	 */
	private Display display;

	// Sensors
	private float lastHeading = -1000;

	private GpsStatusView gpsStatusView;
	/**
	 * Rotation steps waiting to animate; onOrientationValues appends one or two per reading and
	 * animateNextRotation takes them from the front.
	 */
	private ArrayList<RotationStep> rotationQueue;
	private AngleSmoother headingFilter;

	/**
	 * Coordinate style for the position fields; stays DMM when the stored preference cannot be
	 * parsed in onCreate.
	 */
	private CoordinatesType coordinatesType = CoordinatesType.DMM;

	/**
	 * Fixed to Locale.US, so decimals always use a point and thousands get commas; its fraction
	 * digits are shared state changed by setFractionDigits.
	 */
	private NumberFormat numberFormat;

	private TrackPoint lastTrackPoint;
	private boolean smoothRotation = false;

	/**
	 * Sets minimum and maximum together, so with 1 digit the value 2 prints as "2.0" and 2.36 as
	 * "2.4".
	 */
	private void setFractionDigits(final int digits) {
		this.numberFormat.setMinimumFractionDigits(digits);
		this.numberFormat.setMaximumFractionDigits(digits);
	}

	/**
	 * Turns the screen rotation into a negative angle for the compass: ROTATION_90 gives -90 and
	 * ROTATION_270 gives -270, while unknown values count as 0.
	 */
	private int getDisplayRotationOffset() {

		int rotationOffset = 0;
		switch (this.display.getRotation()) {
		default:
		case Surface.ROTATION_0:
			rotationOffset = 0;
			break;
		case Surface.ROTATION_90:
			rotationOffset = 90;
			break;
		case Surface.ROTATION_180:
			rotationOffset = 180;
			break;
		case Surface.ROTATION_270:
			rotationOffset = 270;
			break;
		}
		return -rotationOffset;
	}

	private TextView findTextView(final int viewId) {
		return (TextView) this.findViewById(viewId);
	}

	/**
	 * Picks a size step and font from the screen size class, then scales the font by
	 * scaledDensity; a large screen with scaledDensity 2.0 gets 14 × 2 = 28. Normal screens use
	 * the larger pair only above density 1, and a class outside the four leaves both at 0. The
	 * view starts with an empty satellite list.
	 */
	private void setupGpsStatusView() {

		final int size = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		final DisplayMetrics metrics = new DisplayMetrics();
		this.display.getMetrics(metrics);

		int mask = 0;
		int font = 0;

		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			mask = 1;
			font = 10;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			mask = 2;
			font = 14;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			mask = 3;
			font = 16;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
			if (metrics.density > 1) {
				mask = 2;
				font = 11;
			} else {
				mask = 1;
				font = 10;
			}
			break;
		}
		}

		final int textSize = (int) (font * metrics.scaledDensity);
		this.gpsStatusView = (GpsStatusView) this.findViewById(R.id.gpsStatusView);
		this.gpsStatusView.setDimensions(textSize, mask);
		this.gpsStatusView.setSatellites(new SatelliteList());
	}

	/**
	 * Blanks every reading; DOP gets a placeholder in the same pdop/hdop/vdop layout that
	 * onGpsStatus writes.
	 */
	private void clearFields() {
		this.satellitesText.setText("");
		this.fixTypeText.setText("");
		this.errorText.setText("");
		this.headingText.setText("");
		this.speedText.setText("");
		this.altitudeText.setText("");
		this.latitudeText.setText("");
		this.longitudeText.setText("");
		this.dopText.setText("--/--/--");
	}

	private void resetSatellites() {
		this.gpsStatusView.setSatellites(new SatelliteList());
	}

	/**
	 * Removes the first queued step and plays it. Duration is the swept angle in milliseconds,
	 * times 8 when smoothing is on: -10 to -40 runs 30 ms, or 240 ms smoothed. A zero step starts
	 * no animation, so no end callback fires and any remaining steps wait for the next call.
	 */
	private void animateNextRotation() {

		if (this.rotationQueue.size() == 0) {
			return;
		}

		final RotationStep item = this.rotationQueue.get(0);
		this.rotationQueue.remove(0);

		final float from = item.getFromDegrees();
		final float to = item.getToDegrees();
		float delta = from - to;

		if (delta == 0) {
			return;
		}
		if (delta < 0) {
			delta = -delta;
		}

		final GpsStatusView target = this.gpsStatusView;
		long duration = (long) (this.smoothRotation ? delta * 8.0f : delta);

		// Pivots on the view centre; fill-after holds the view at the end angle between steps.
		final RotateAnimation rotate = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(duration);
		rotate.setRepeatCount(0);
		rotate.setFillAfter(true);
		rotate.setFillEnabled(true);
		if (this.smoothRotation) {
			rotate.setInterpolator(new AccelerateDecelerateInterpolator());
		}
		target.startAnimation(rotate);
		// Only the last queued step stores its end angle in the view through setGpsRotation.
		if (this.rotationQueue.size() < 1) {
			target.setGpsRotation(to);
		}

		// The end callback starts the next queued step, which chains the whole queue.
		rotate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation a) {
			}

			@Override
			public void onAnimationRepeat(final Animation a) {
			}

			@Override
			public void onAnimationEnd(final Animation a) {
				ActivityGpsInfo.this.animateNextRotation();
			}
		});
	}

	private void showEgnos() {
		this.gpsStatusView.setEgnos(true);
		this.gpsStatusView.setEgnosColor(Color.BLUE);
	}

	/**
	 * Ids missing from the current layout are skipped instead of failing.
	 */
	private void setTextById(final int id, final String text) {
		final TextView view = this.findTextView(id);

		if (view == null) {
			return;
		}
		view.setText(text);
	}

	@Override
	public void onGpsDisabled() {
	}

	/**
	 * Smooths the raw azimuth; a result of -5000 counts as no reading and is skipped. lastHeading
	 * starts at -1000, meaning no earlier reading, so the first step is never split. The view
	 * turns by the negated heading plus the display offset.
	 */
	private void onOrientationValues(final float[] values) {

		Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());

		final float filtered = this.headingFilter.smooth(values[0]);
		if (filtered == -5000.0f) {
			return;
		}

		final float heading = -filtered;
		boolean isSpecialCase = false;
		float special_a = -359.09f;
		float special_b = 0;

		// rotations crossing north are split into two steps
		if (this.lastHeading == -1000) {
			special_a = (heading > 180) ? -359.09f : -0.01f;
		} else if (this.lastHeading < 90 && filtered > 270) {
			// Turning from 10 to 350 becomes two steps, -10 to -0.01 and then -359.09 to -350, so
			// the view does not swing 340 degrees the long way round.
			special_a = -0.01f;
			special_b = -359.09f;
			isSpecialCase = true;
		} else if (this.lastHeading > 270 && filtered < 90) {
			// Turning from 350 to 10 keeps special_a at -359.09, giving -350 to -359.09 and then
			// -0.01 to -10.
			special_b = -0.01f;
			isSpecialCase = true;
		}

		final int offset = this.getDisplayRotationOffset(); // compensate display
															// rotation
		if (isSpecialCase) {
			this.rotationQueue.add(new RotationStep(-this.lastHeading + offset, special_a + offset));
			this.rotationQueue.add(new RotationStep(special_b + offset, -filtered + offset));
		} else {
			this.rotationQueue.add(new RotationStep(-this.lastHeading + offset, -filtered + offset));
		}

		this.animateNextRotation();
		// Updated only after queueing, because the steps above start from the previous heading.
		this.lastHeading = filtered;

		int userReadableHeading = (int) (filtered - offset); // compensate
																// display
																// rotation

		// normalize to 0 as user would expect
		// for heading
		if (userReadableHeading > 0) {
			// Both branches give 360 minus the value, so 100 becomes 260 and 300 becomes 60. With
			// offset -90 and filtered 310 the value is 400, which gives -40 here and then 320 once
			// 360 is added below.
			if (userReadableHeading > 180) {
				userReadableHeading = (360 - userReadableHeading);
			} else {
				userReadableHeading = -(userReadableHeading - 360);
			}
		}
		if (userReadableHeading < 0) {
			userReadableHeading += 360;
		}
		if (userReadableHeading == 360) {
			userReadableHeading = 0;
		}
		this.headingText.setText(String.valueOf(userReadableHeading) + "\u00B0");
	}

	/**
	 * Must run after onCreate creates headingFilter.
	 */
	private void configureHeadingFilter() {
		this.headingFilter.setSmoothingEnabled(true);
		this.headingFilter.setSmoothingLevel(2);
	}

	/**
	 * stopTrip runs first because it does nothing once releaseService has cleared trackingService.
	 */
	@Override
	protected boolean handleBackPress() {
		this.stopTrip();
		this.releaseService();
		return false;
	}

	/**
	 * Removes this screen as a service listener and unbinds, at most once.
	 */
	private void releaseService() {
		if (this.trackingService != null) {
			this.trackingService.removeListener(this);
			this.trackingService = null;
		}
		if (this.serviceBound) {
			// Cleared before unbinding, so an onDestroy after a back press skips a second unbind.
			this.serviceBound = false;
			this.unbindService(this);
		}
	}

	/**
	 * A null point clears every field. Otherwise the point is kept, so onCreate can show it. EGSA
	 * is used only within longitude 19 to 30 and latitude 34 to 43; outside that range it falls
	 * back to DD. UTM is shown whole in the latitude field, with the longitude field left blank.
	 */
	protected void showTrackPoint(final TrackPoint point) {

		if (point == null) {
			this.clearFields();
			return;
		}
		this.lastTrackPoint = point;

		// Speed is multiplied by 3.6, the metres-per-second to kilometres-per-hour factor, before
		// TrackingData.convertSpeed, and is shown with one decimal.
		this.setFractionDigits(1);
		this.errorText.setText(TrackingData.formatWholeDistance(point.getAccuracy()));
		this.speedText.setText(this.numberFormat.format(TrackingData.convertSpeed(point.getSpeed() * 3.6f)));

		final double longitude = point.getLongitude();
		final double latitude = point.getLatitude();
		CoordinatesType coordinates = this.coordinatesType;
		// For example, longitude 23.7 with latitude 37.9 keeps EGSA, while longitude 2.3 falls
		// back to DD.
		if ((coordinates == CoordinatesType.EGSA)
				&& ((longitude < 19 || longitude > 30 || latitude < 34 || latitude > 43))) {
			coordinates = CoordinatesType.DD;
		}
		double toShowLat = latitude;
		double toShowLon = longitude;

		if (coordinates == CoordinatesType.EGSA) {
			final CoordinateConverter converter = new CoordinateConverter();
			final CoordinateConverter.Cartesian cartesian = converter.transform(latitude, longitude);
			// When transform returns null, the raw degrees go to the EGSA formatter unchanged;
			// otherwise y fills the latitude field and x the longitude field.
			if (cartesian != null) {
				toShowLat = cartesian.y;
				toShowLon = cartesian.x;
			}
		}

		if (coordinates == CoordinatesType.UTM) {
			this.latitudeText.setText(UtmFormatter.formatUtm(latitude, longitude));
			this.longitudeText.setText("");
		} else {
			this.latitudeText.setText(CoordinateFormatter.format(coordinates, toShowLat, true));
			this.longitudeText.setText(CoordinateFormatter.format(coordinates, toShowLon, false));
		}

		// The int cast only serves this test: 0.4 m without the altitude flag shows blank, while
		// 0.4 m with the flag shows "0".
		int alt = (int) point.getAltitude();
		if (alt == 0 && !point.hasAltitude())// if no altitude show nothing
		{
			this.altitudeText.setText("");
		} else {
			// With 0 digits and US grouping, 1234.6 shows as "1,235". The PDOP term is pdop × 3 at
			// 0 digits, so pdop 1.7 gives "5" inside label_altitude_format.
			this.setFractionDigits(0);
			String altitude = this.numberFormat.format(point.getAltitude());
			if (point.getPdop() > 0) {
				altitude += " "
						+ String.format(
								this.getString(R.string.label_altitude_format),
								this.numberFormat.format(point.getPdop() * 3.0d));
			}
			this.altitudeText.setText(altitude);
		}
	}

	/**
	 * Set in onServiceConnected and cleared by releaseService or onServiceDisconnected; while
	 * null, startTrip and stopTrip return at once.
	 */
	private TrackingService trackingService = null;
	/**
	 * True from the bindService call in onCreate until releaseService unbinds.
	 */
	private boolean serviceBound = false;

	/**
	 * Does nothing until the service is bound. Registers this screen as a client and restarts GPS;
	 * exceptions are ignored.
	 */
	public void startTrip() {

		if (this.trackingService == null) {
			return;
		}
		try {
			// The client is keyed by this class, matching removeClient in stopTrip.
			this.trackingService.addClient(ActivityGpsInfo.class);
			this.trackingService.restartGps();
		} catch (final Exception e) {
		}
	}

	/**
	 * Counterpart of startTrip: it returns without a service, otherwise drops this class as a
	 * client and stops tracking, ignoring exceptions.
	 */
	public void stopTrip() {

		if (this.trackingService == null) {
			return;
		}

		try {
			this.trackingService.removeClient(ActivityGpsInfo.class);
			this.trackingService.stopTracking(false);
		} catch (final Exception e) {
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onGpsStatus(final GpsTracker.GpsFix gpsFix) {

		String fixType = "";
		// Shows GSA's fix type followed by "D" (3 gives "3D"). No fix (1) leaves it blank.
		if (gpsFix.fixType >= 2) fixType = Integer.toString(gpsFix.fixType) + "D"; 
		this.fixTypeText.setText(fixType);

		this.setFractionDigits(1);
		// Each DOP at or below 0 shows "--"; pdop 2.34, hdop 1 and vdop 0 give "2.3/1.0/--".
		final String pdop = gpsFix.pdop > 0 ? this.numberFormat.format(gpsFix.pdop) : "--";
		final String hdop = gpsFix.hdop > 0 ? this.numberFormat.format(gpsFix.hdop) : "--";
		final String vdop = gpsFix.vdop > 0 ? this.numberFormat.format(gpsFix.vdop) : "--";
		this.dopText.setText(pdop + "/" + hdop + "/" + vdop);
	}

	@Override
	public void onTrackPoint(final TrackPoint point) {
		this.showTrackPoint(point);
	}

	/**
	 * Only orientation events are handled, and exceptions from a reading are dropped so the sensor
	 * callback keeps running.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}

		@Override
		public void onSensorChanged(final SensorEvent event) {
			if (event.sensor.getType() != Sensor.TYPE_ORIENTATION) {
				return;
			}
			try {
				ActivityGpsInfo.this.onOrientationValues(event.values);
			} catch (final Exception e) {
			}
		}
	};

	protected void unregisterSensor() {
		((SensorManager) this.getSystemService(SENSOR_SERVICE))
				.unregisterListener(this.sensorListener);
	}

	/**
	 * Order matters here. The display is read before setupGpsStatusView, requestFeature comes
	 * before setContentView, and views are looked up after it. The queue, status view and filter
	 * exist before onResume registers the sensor.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		final Window window = super.getWindow();
		final WindowManager wm = (WindowManager) super.getSystemService(Context.WINDOW_SERVICE);
		this.display = wm.getDefaultDisplay();

		// The bar colour calls exist from API 21, the first level above KITKAT_WATCH.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.BLACK);
			window.setNavigationBarColor(Color.BLACK);
		}
		window.requestFeature(Window.FEATURE_ACTION_BAR);
		super.hideActionBar();

		this.numberFormat = NumberFormat.getInstance(Locale.US);
		this.setContentView(R.layout.activity_gps_info);

		this.errorText = (TextView) super.findViewById(R.id.txtError);
		this.fixTypeText = (TextView) super.findViewById(R.id.txtFixType);
		this.headingText = (TextView) super.findViewById(R.id.txtHeading);
		this.satellitesText = (TextView) super.findViewById(R.id.txtSatellites);
		this.speedText = (TextView) super.findViewById(R.id.txtSpeed);
		this.altitudeText = (TextView) super.findViewById(R.id.txtAltitude);
		this.latitudeText = (TextView) super.findViewById(R.id.txtLatitude);
		this.longitudeText = (TextView) super.findViewById(R.id.txtLongitude);
		this.dopText = (TextView) super.findViewById(R.id.txtDop);

		try {
			this.coordinatesType = CoordinatesType
					.fromCode(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput()));
		} catch (final Exception e) {
		}
		this.setTextById(
				R.id.txtCoordinatesFormat,
				super.getString(R.string.label_coordinates_format,
						super.getString(this.coordinatesType.getLabelResId())));

		this.setTextById(
				R.id.lblSpeed,
				super.getString(R.string.label_trip_speed) + " (" + TrackingData.getSpeedUnit().trim() + ")");
		this.setTextById(
				R.id.lblAltitude,
				super.getString(R.string.label_altitude) + " (" + TrackingData.getAltitudeUnit().trim() + ")");

		final Intent trackingIntent = AppBase.getInstance().createTrackingIntent();
		// serviceBound is set here so releaseService knows to unbind; trackingService arrives
		// later in onServiceConnected.
		super.bindService(trackingIntent, this, BIND_AUTO_CREATE);
		this.serviceBound = true;

		this.rotationQueue = new ArrayList<>();
		this.setupGpsStatusView();

		this.headingFilter = new AngleSmoother();
		this.showEgnos();
		this.configureHeadingFilter();
		// A new instance has no kept point yet, so this clears the fields.
		this.showTrackPoint(this.lastTrackPoint);
	}

	@Override
	protected void onDestroy() {
		this.releaseService();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		this.unregisterSensor();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Readings are blanked on every resume and refill as service callbacks arrive.
		this.clearFields();
		final SensorManager sensors = ((SensorManager) this.getSystemService(SENSOR_SERVICE));
		final Sensor orientationSensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// sensor update interval
		sensors.registerListener(this.sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {

		// Casting to TrackingService.LocalBinder requires the service to run in this process.
		this.trackingService = ((TrackingService.LocalBinder) service).getService();
		this.trackingService.addListener(this);
		this.startTrip();
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {

		if (this.trackingService != null) {
			this.trackingService.removeListener(this);
			this.trackingService.clearBinder();
			this.trackingService = null;
		}
	}

	/**
	 * Empties the satellite view on both focus gain and loss; onLocation refills it.
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.resetSatellites();
	}

	/**
	 * Shows used over total satellites, so 7 used of 12 gives "7/12".
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public void onLocation(final SatelliteList satellites) {
		this.gpsStatusView.setSatellites(satellites);
		this.satellitesText.setText(Integer.toString(satellites.getUsedCount()) + "/" + satellites.size());
	}
}
