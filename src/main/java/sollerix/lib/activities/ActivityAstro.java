/*
 * Shows sun and moon data for one day at the location passed in the intent: date, graph, moon
 * image and age, sunrise, sunset, day and night length, and moonrise and moonset. onCreate reads
 * the coordinates, finds the views and calls updateDisplay, which recomputes everything from
 * dateTime. The arrows shift dateTime by one day, and the now item resets it. The moon image or
 * its menu item opens the moon phases screen for the hemisphere of the latitude.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.Localization;
import sollerix.lib.utils.astro.AstroGraphControl;
import sollerix.lib.utils.astro.HourFormat;
import sollerix.lib.utils.astro.MoonBitmaps;
import sollerix.lib.utils.astro.MoonPhase;
import sollerix.lib.utils.astro.SunTimeCalculator;
import sollerix.lib.utils.astro.Moon;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class ActivityAstro extends BaseActivity {

	private AstroGraphControl astroGraph;
	private Resources resources;
	private String packageName;
	/**
	 * Used only for its time zone in updateDisplay; reset to the current time with seconds zeroed.
	 */
	private Calendar calendar;
	/**
	 * Day being displayed; shifted by the arrows and reset by goToNow.
	 */
	private DateTime dateTime;
	private double latitude;
	private double longitude;

	private ImageView moonImage;
	private TextView dateView;

	private TextView sunriseView;
	private TextView sunsetView;
	private TextView moonriseLabel;
	private TextView moonsetLabel;
	private TextView moonriseView;
	private TextView moonsetView;
	private TextView dayLengthView;
	private TextView nightLengthView;
	private TextView moonAgeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_astro);
		ActionBar actionBar = super.getActionBar();
		actionBar.setTitle(R.string.app_name);
		actionBar.setSubtitle(R.string.action_sun_moon);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		packageName = getApplicationInfo().packageName;
		resources = getResources();
		resetCalendar();

		Bundle extras = super.getIntent().getExtras();
		if (extras != null) {
			// Without extras, or without these keys, the location stays at 0, 0.
			latitude = extras.getDouble("request_location_latitude", 0d);
			longitude = extras.getDouble("request_location_longitude", 0d);
		}

		dateView = (TextView) findViewById(R.id.txtDate);
		astroGraph = (AstroGraphControl) findViewById(R.id.astroGraph);

		moonImage = (ImageView) findViewById(R.id.imgMoon);
		moonImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMoonPhases();
			}
		});

		// Each optional view is blanked to a single space when present and may be null otherwise.
		sunriseView = findOptionalTextView(R.id.txtSunrise);
		sunsetView = findOptionalTextView(R.id.txtSunset);

		moonriseLabel = (TextView) findViewById(R.id.lblMoonrise);
		moonsetLabel = (TextView) findViewById(R.id.lblMoonset);
		moonriseView = findOptionalTextView(R.id.txtMoonrise);
		moonsetView = findOptionalTextView(R.id.txtMoonset);

		dayLengthView = findOptionalTextView(R.id.txtDayLength);
		nightLengthView = findOptionalTextView(R.id.txtNightLength);
		moonAgeView = findOptionalTextView(R.id.txtMoonAge);
		updateDisplay();

		ImageView previous = (ImageView) findViewById(R.id.imgPrevious);
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftDate(-1);
			}
		});
		ImageView next = (ImageView) findViewById(R.id.imgNext);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shiftDate(1);
			}
		});
	}

	@Override
	protected boolean handleBackPress() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.astro, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home)
			return closeActivity();
		if (itemId == R.id.action_now)
			return goToNow();
		if (itemId == R.id.action_moon_phases)
			return openMoonPhases();
		return super.onMenuItemSelected(featureId, item);
	}

	private boolean openMoonPhases() {
		Intent intent = new Intent(this, ActivityMoon.class);
		Bundle bundle = new Bundle();
		// The hemisphere code derived from the latitude goes under the key
		// "request_moon_hemispere", spelled as it is read elsewhere.
		bundle.putInt("request_moon_hemispere", Moon.HemispereType.fromLatitude(latitude).getCode());
		intent.putExtras(bundle);
		startActivity(intent);
		return true;
	}

	private boolean goToNow() {
		resetCalendar();
		updateDisplay();
		return true;
	}

	private void resetCalendar() {
		calendar = Calendar.getInstance(Locale.getDefault());
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
		dateTime = new DateTime();
	}

	private void shiftDate(int offset) {
		// Only dateTime moves; the calendar's time zone is still applied to the shifted date in
		// updateDisplay.
		dateTime.addDays(offset);
		updateDisplay();
	}

	private void updateDisplay() {
		Date date = dateTime.getDate();
		dateView.setText(Localization.formatDate(dateTime, Localization.LocaleFormat.Full));
		astroGraph.setData(dateTime, latitude, longitude);
		MoonPhase moonPhase = new MoonPhase(date);

		Bitmap bitmap = MoonBitmaps.loadMoonBitmap(resources, packageName, moonPhase.getPhase(), latitude);
		if (bitmap != null)
			moonImage.setImageBitmap(bitmap);
		// Moon age is shown with two decimals in the app's locale.
		moonAgeView.setText(String.format(Localization.getLocale(), "%.02f", moonPhase.age));

		// getOffset for this exact date includes daylight saving, so shifted days get their own
		// offset in milliseconds.
		long millis = calendar.getTimeZone().getOffset(date.getTime());
		SunTimeCalculator sunTimeCalculator = new SunTimeCalculator(date, latitude, longitude, millis);
		// Minus 50 arcminutes, the usual sun altitude for sunrise and sunset allowing for
		// refraction and the solar radius.
		double sunAltitude = -0.8333333333333334;

		double[] sunRiseSet = sunTimeCalculator.findRiseAndSet(sunAltitude);
		sunriseView.setText(HourFormat.format(sunRiseSet[0]));
		sunsetView.setText(HourFormat.format(sunRiseSet[1]));
		// Times are hours, so night is the rest of 24; for example, rise 6.5 and set 19.25 give a
		// day of 12.75 and a night of 11.25.
		double dayLength = sunRiseSet[1] - sunRiseSet[0];
		dayLengthView.setText(HourFormat.format(dayLength));
		nightLengthView.setText(HourFormat.format(24d - dayLength));

		boolean riseFirst = true;
		double[] rises = Moon.moonRiseSet(date, millis, latitude, longitude);

		int riseLabel = R.string.label_today_rise;
		int setLabel = R.string.label_today_set;
		double rise = rises[0];
		double set = rises[1];

		String riseTime = HourFormat.format(rise);
		String setTime = HourFormat.format(set);

		// The set time is shown first only when both times are finite and the moon sets before it rises
		if ((rise == Double.NEGATIVE_INFINITY) || (set == Double.NEGATIVE_INFINITY) || (rise == Double.POSITIVE_INFINITY)
				|| (set == Double.POSITIVE_INFINITY)) {
			riseFirst = true;
		} else if (rise > set) {
			// For example, rise 22.1 and set 9.4 put the set time on the top row.
			riseFirst = false;
		}

		if (riseFirst) {
			moonriseLabel.setText(riseLabel);
			moonsetLabel.setText(setLabel);
			moonriseView.setText(riseTime);
			moonsetView.setText(setTime);
		} else {
			// Labels swap together with times, so each time keeps its own label.
			moonriseLabel.setText(setLabel);
			moonsetLabel.setText(riseLabel);
			moonriseView.setText(setTime);
			moonsetView.setText(riseTime);
		}
	}

	private TextView findOptionalTextView(int resourceId) {
		// Returns null when the layout has no such view; otherwise the view starts as a single
		// space until updateDisplay fills it.
		TextView view = (TextView) findViewById(resourceId);
		if (view != null)
			view.setText(" ");
		return view;
	}
}
