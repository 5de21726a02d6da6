/*
 * Live trip-computer dashboard: speed, distance, altitude, time, bearing, battery and GPS signal.
 * It reads either a stored Trip named by the "cmd_trip" extra, shown once, or a running
 * TripService or Tracker. A running tracker calls back through TrackingCallback, and every
 * callback ends in updateDisplay, which redraws all fields from one TrackPoint and its TrackInfo.
 * The shared NumberFormat has its decimal places changed between fields, so the order of set and
 * format calls inside updateDisplay matters. onResume starts the tracker and registers the battery
 * receiver, and onPause undoes both.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.DirectionControl;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteInfo;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.TrackInfo;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService2;
import sollerix.lib.tracking.TripService;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class ActivityTripComputer extends BaseActivity implements TrackingService2.TrackingCallback {
	private ImageView batteryImage, signalImage;
	private TextView speedText, speedMinText, speedAvgText, speedMaxText;
	private TextView altitudeText, altMinText, altMaxText, altAscText, altDescText;
	private TextView distance2dText, distance3dText;
	private TextView totalTimeText, movingTimeText, stillTimeText;
	private TextView unitLabelA, unitLabelB;
	private DirectionControl directionControl;
	private TextView bearingText, directionText;
	/**
	 * Keeps the last known bearing so that points without one keep showing the previous heading.
	 */
	private float bearing;
	/**
	 * Shared formatter in the default locale. setDecimalPlaces changes it for every later format
	 * call.
	 */
	private NumberFormat numberFormat;
	private String packageName = "";
	private int satellitesInUse = 0, satelliteCount = 0;
	private TrackingService2 tracker;

	/**
	 * Negative input is clamped to 0. The integer math turns seconds into h:m:s, e.g. 3725 gives
	 * minutes 62 and hours 1, printed as "01:02:05".
	 */
	private String formatDuration(long duration) {
		if (duration < 0) {
			duration = 0;
		}
		
		int minutes = (int) duration / 60;
		int hours = minutes / 60;

		return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes - hours * 60, duration - minutes * 60);
	}

	private TextView findBlankTextView(int id) {
		return findTextView(id, "");
	}

	private TextView findTextView(int id, String text) {
		TextView textView = (TextView) findViewById(id);
		textView.setText(text);

		return textView;
	}

	private TextView findZeroTextView(int id) {
		return findTextViewWithValue(id, "0");
	}

	/**
	 * Same lookup as findTextView, but callers pass the initial value shown before any data
	 * arrives.
	 */
	private TextView findTextViewWithValue(int id, String text) {
		TextView textView = (TextView) findViewById(id);
		textView.setText(text);

		return textView;
	}

	/**
	 * Also resets every reading to zero, which is why onFinish calls it again.
	 */
	private void initTextViews() {
		numberFormat = NumberFormat.getInstance();
		
		totalTimeText = findTextViewWithValue(R.id.txtTime, "00:00:00");
		movingTimeText = findTextViewWithValue(R.id.txtTimeMove, "00:00:00");
		stillTimeText = findTextViewWithValue(R.id.txtTimeStill, "00:00:00");

		speedText = findZeroTextView(R.id.txtSpeed);
		unitLabelA = findZeroTextView(R.id.txtM5);
		unitLabelB = findZeroTextView(R.id.txtM6);
		distance2dText = findZeroTextView(R.id.txtDist2d);
		distance3dText = findZeroTextView(R.id.txtDist3d);
		
		speedMinText = findZeroTextView(R.id.txtSpeedMin);
		speedMaxText = findZeroTextView(R.id.txtSpeedMax);
		speedAvgText = findZeroTextView(R.id.txtSpeedAvg);

		altitudeText = findZeroTextView(R.id.txtAlt);
		altMinText = findZeroTextView(R.id.txtAltMin);
		altMaxText = findZeroTextView(R.id.txtAltMax);
		altDescText = findZeroTextView(R.id.txtAltDesc);
		altAscText = findZeroTextView(R.id.txtAltAsc);

		// Must run after unitLabelA and unitLabelB are assigned, because updateDistanceUnits
		// writes to them.
		updateUnitLabels();

		bearingText = (TextView) findViewById(R.id.txtBearing);
		bearingText.setText("");

		directionText = (TextView) findViewById(R.id.txtDirection);
		directionText.setText("");
	}

	private void updateUnitLabels() {
		String speedLabelText = TrackingData.getSpeedUnit();
		findBlankTextView(R.id.txtKmp).setText(speedLabelText);
		findBlankTextView(R.id.txtKmp1).setText(speedLabelText);
		findBlankTextView(R.id.txtKmp2).setText(speedLabelText);
		findBlankTextView(R.id.txtKmp3).setText(speedLabelText);

		String altitudeLabelText = TrackingData.getDistanceUnit();
		findBlankTextView(R.id.txtM).setText(altitudeLabelText);
		findBlankTextView(R.id.txtM1).setText(altitudeLabelText);
		findBlankTextView(R.id.txtM2).setText(altitudeLabelText);
		findBlankTextView(R.id.txtM3).setText(altitudeLabelText);
		findBlankTextView(R.id.txtM4).setText(altitudeLabelText);
		
		updateDistanceUnits(0);
	}
	
	/**
	 * These two labels follow the 2D distance. Under 1000 they show the altitude unit, and from
	 * 1000 up the long distance unit, matching the divide-by-1000 in updateDisplay.
	 */
	private void updateDistanceUnits(int distance) {
		String lblText;
		if (distance < 1000) {
			lblText = TrackingData.getAltitudeUnit();
		} else {
			lblText = TrackingData.getLongDistanceUnit();
		}

		unitLabelA.setText(lblText);
		unitLabelB.setText(lblText);
	}

	private void setDecimalPlaces(int places) {
		numberFormat.setMinimumFractionDigits(places);
		numberFormat.setMaximumFractionDigits(places);
	}

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The extras are read as floats so that level / scale below divides without integer
			// truncation.
			float level = intent.getIntExtra("level", -1);
			float scale = intent.getIntExtra("scale", -1);
			int status = intent.getIntExtra("status", -1);
			updateBatteryIcon(level, scale, status);
		}
	};

	private void updateBatteryIcon(float level, float scale, int status) {
		// The battery percentage is built into a drawable name, e.g. level 45 of scale 100 gives
		// "stat_sys_battery_45". Charging, unknown and full status replace that name.
		int percent = (int) (level / scale * 100.0f);
		String batIcon = "stat_sys_battery_" + percent;
		
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			batIcon = "stat_sys_battery_charge_anim" + percent;
		} else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
			batIcon = "stat_sys_battery_unknown";
		} else if (status == BatteryManager.BATTERY_STATUS_FULL) {
			batIcon = "stat_sys_battery_charge_animfull";
		}

		// Resources.getIdentifier returns 0 when no drawable has that name.
		batteryImage.setImageResource(getResources().getIdentifier(batIcon, "drawable", packageName));
	}

	private void openBatteryUsage() {
		Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		// The power usage screen opens only if some activity resolves the intent.
		if (getPackageManager().resolveActivity(intent, 0) != null) {
			super.startActivity(intent);
		}
	}

	private void openGpsInfo() {
		Intent intent = new Intent(this, ActivityGpsInfo.class);
		super.startActivity(intent);
	}

	@Override
	protected boolean handleBackPress() {
		return false;
	}

	@Override
	public void onPoint(TrackPoint trackPoint, TrackInfo track) {
		updateDisplay(trackPoint, track);
	}

	@Override
	public void onGpsFix(GpsTracker.GpsFix fix) {

	}

	@Override
	public void onLocation(SatelliteList satellites) {
		// Counts all reported satellites and those used in the fix. These counts feed the signal
		// icon in updateDisplay.
		satelliteCount = satellites.size();

		satellitesInUse = 0;
		for (SatelliteInfo sat : satellites) {
			if (sat.isUsedInFix()) {
				satellitesInUse++;
			}
		}

		// With a stored trip there is no tracker, so satellite updates only change the counts.
		if (tracker == null) {
			return;
		}

		updateDisplay(tracker.getLastPoint(), tracker.getTrack());
	}

	@Override
	public void onFinish() {
		initTextViews();
	}
	
	@SuppressLint("SetTextI18n")
	protected void updateDisplay(TrackPoint trackPoint, TrackInfo track) {
		// A null point falls back to the track's own point. The stored-trip path in onCreate
		// relies on this.
		if (trackPoint == null) {
			trackPoint = track.getTrackPoint();
		}

		if (trackPoint == null) {
			return;
		}

		double pdop = GpsTracker.currentFix().pdop;
		float accuracy = -1.0f;
		boolean canDisplay = true;

		// Fix quality gates the display only while recording. Then pdop must lie strictly between
		// -1 and 30 and accuracy strictly between -1 and 10. Otherwise pdop comes from the current
		// GPS fix and accuracy stays -1.
		if (tracker != null && tracker.isRecording()) {
			pdop = trackPoint.getPdop();
			accuracy = trackPoint.getAccuracy();

			canDisplay = (pdop > -1.0) && (pdop < 30);
			canDisplay = canDisplay && (accuracy > -1) && (accuracy < 10);
		}

		setDecimalPlaces(1);

		speedText.setText(numberFormat.format(track.getCurrentSpeed()));
		speedMinText.setText(numberFormat.format(track.getMinSpeed()));
		speedAvgText.setText(numberFormat.format(track.getAverageSpeed()));
		speedMaxText.setText(numberFormat.format(track.getMaxSpeed()));

		int distance = track.getDistance2d();
		updateDistanceUnits(distance);
		// At 1000 m or more the distances are shown divided by 1000 with one decimal place, kept
		// from the setDecimalPlaces(1) above, e.g. 2430 shows as 2.4. Below 1000 they show whole.
		int divisor = distance < 1000 ? 1 : 1000;

		if (divisor == 1) {
			setDecimalPlaces(0);
		}

		distance2dText.setText(numberFormat.format((double) distance / divisor));
		distance3dText.setText(numberFormat.format((double) track.getDistance3d() / divisor));

		setDecimalPlaces(0);

		altitudeText.setText(numberFormat.format(trackPoint.getAltitude()));
		altMaxText.setText(numberFormat.format(track.getMaxAltitude()));
		altAscText.setText(numberFormat.format(track.getAscent()));
		altDescText.setText(numberFormat.format(track.getDescent()));
		altMinText.setText(numberFormat.format(track.getMinAltitude()));

		totalTimeText.setText(formatDuration(track.getMovingTime() + track.getStoppedTime()));
		movingTimeText.setText(formatDuration(track.getMovingTime()));
		stillTimeText.setText(formatDuration(track.getStoppedTime()));

		int iconLevel = 1;
		boolean isOK = true;

		// The icon level comes from pdop if known, else from accuracy, else from the satellite
		// count. For example pdop 2.4 gives level 3, pdop 4 gives 2, pdop 7 stays 1. Accuracy 15
		// gives 3 and 30 gives 2. One to three satellites stay at 1, more give 2.
		if (pdop > -1.0) {
			int pInt = (int) pdop;

            if (pInt < 3) {
				iconLevel = 3;
			}

            if (pInt >= 3 && pInt <= 5) {
				iconLevel = 2;
			}
		} else if (accuracy > -1) {
			int aInt = (int) accuracy;

            if (aInt <= 20) {
				iconLevel = 3;
			}

            if (aInt > 20 && aInt <= 40) {
				iconLevel = 2;
			}
		} else if (satelliteCount > 0) {
			if (satelliteCount > 3) {
				iconLevel = 0;
			}
	
			if (satelliteCount > 3 && satelliteCount <= 6) {
				iconLevel = 2;
			}
	
			if (satelliteCount > 6) {
				iconLevel = 2;
			}
		} else {
			// With no pdop, accuracy or satellites, the quality part is dropped below, giving
			// "satellite_signal_0".
			iconLevel = 0;
			isOK = false;
		}

		String quality = "low_";
		// Example: pdop 2 with 5 satellites in use and an acceptable fix gives
		// "satellite_signal_high_3".
		if (satellitesInUse > 3 && canDisplay) {
			quality = "high_";
		}

		if (!isOK) {
			quality = "";
		}

		String signalIcon = "satellite_signal_" + quality + iconLevel;
		signalImage.setImageResource(getResources().getIdentifier(signalIcon, "drawable", packageName));

		// When the fix is rejected, the signal icon still updates but the bearing, arrow and
		// direction text keep their old values.
		if (!canDisplay) {
			return;
		}

		if (trackPoint.hasBearing()) {
			bearing = trackPoint.getBearing();
		}

		directionControl.setOrientation(bearing);

		setDecimalPlaces(0);
		bearingText.setText(numberFormat.format(bearing) + "°");

		// Each of the 16 compass sectors is 22.5 degrees wide and centred on its point, so the
		// bounds fall at odd multiples of 11.25. For example 100 degrees is below 101.25 and maps
		// to label_direction_5.
		final float gap = 22.5f;

		int cp = R.string.label_direction_1; // N

		if (bearing < 1 * gap / 2) {
			cp = R.string.label_direction_1; // N
		} else if (bearing < 3 * gap / 2) {
			cp = R.string.label_direction_2; // NNE
		} else if (bearing < 5 * gap / 2) {
			cp = R.string.label_direction_3; // NE
		} else if (bearing < 7 * gap / 2) {
			cp = R.string.label_direction_4; // ENE
		} else if (bearing < 9 * gap / 2) {
			cp = R.string.label_direction_5; // E
		} else if (bearing < 11 * gap / 2) {
			cp = R.string.label_direction_6; // ESE
		} else if (bearing < 13 * gap / 2) {
			cp = R.string.label_direction_7; // SE
		} else if (bearing < 15 * gap / 2) {
			cp = R.string.label_direction_8; // SSE
		} else if (bearing < 17 * gap / 2) {
			cp = R.string.label_direction_9; // S
		} else if (bearing < 19 * gap / 2) {
			cp = R.string.label_direction_10; // SSW
		} else if (bearing < 21 * gap / 2) {
			cp = R.string.label_direction_11; // SW
		} else if (bearing < 23 * gap / 2) {
			cp = R.string.label_direction_12; // WSW
		} else if (bearing < 25 * gap / 2) {
			cp = R.string.label_direction_13; // W
		} else if (bearing < 27 * gap / 2) {
			cp = R.string.label_direction_14; // WNW
		} else if (bearing < 29 * gap / 2) {
			cp = R.string.label_direction_15; // NW
		} else if (bearing < 31 * gap / 2) {
			cp = R.string.label_direction_16; // NNW
		} else {
			cp = R.string.label_direction_1; // N
		}

		directionText.setText(cp);
	}

	/*
	 * OVERRIDDEN COMPONENT METHODS
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = super.getWindow();
		// Status and navigation bar colours are set only above API 20, where these Window methods
		// exist.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.BLACK);
			window.setNavigationBarColor(Color.BLACK);
		}

		// requestFeature must come before setContentView, or the framework throws.
		window.requestFeature(Window.FEATURE_ACTION_BAR);
		super.hideActionBar();
		super.setContentView(R.layout.activity_trip_computer);
		
		packageName = getApplicationInfo().packageName;

		batteryImage = (ImageView) findViewById(R.id.imgBattery);
		batteryImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openBatteryUsage();
			}
		});

		signalImage = (ImageView) findViewById(R.id.imgSignal);
		signalImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGpsInfo();
			}
		});

		initTextViews();

		directionControl = (DirectionControl) findViewById(R.id.imgDirection);
		directionControl.updateArrowImage(true);
		
		// A nonzero "cmd_trip" extra selects a stored trip. Without it, the running TripService is
		// preferred over Tracker.
		Trip trip = null;
		Intent intent = super.getIntent();
		if (intent != null) {
			long trip_id = intent.getLongExtra("cmd_trip", 0);
			if (trip_id != 0) {
				trip = new Trip(trip_id);
			}
		}
		
		if (trip == null) {
			this.tracker = TripService.getInstance();
			if (this.tracker == null) {
				this.tracker = Tracker.getInstance();
			}
	
			if (this.tracker == null) {
				// With no trip and no tracker, the screen keeps the zeroed values from
				// initTextViews.
				return;
			}
	
			updateDisplay(tracker.getLastPoint(), tracker.getTrack());
			// The callback is set after the first draw, so the screen is filled before updates
			// arrive.
			this.tracker.setCallback(this);
		} else {
			updateDisplay(null, trip);
		}
	}

	@Override
	protected void onPause() {
		if (this.tracker != null) {
			// Stop and start are paired with onResume, so the tracker only runs while this screen
			// is in front.
			this.tracker.stop();
		}

		super.unregisterReceiver(batteryReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.tracker != null) {
			this.tracker.start();
		}
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state as soon as it is registered.
		super.registerReceiver(batteryReceiver, ifilter);
	}
}
