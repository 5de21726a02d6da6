/*
 * Tests the sun and moon screens with the default time zone fixed to Europe/Athens. open starts
 * ActivityAstro on a latitude and longitude passed as intent extras. noaa computes the expected
 * sunrise or sunset in local minutes, and minutes turns a shown HH:mm time into the same unit, so
 * the two compare within 2.5 minutes. The other tests check the hand-off to ActivityMoon with its
 * hemisphere extra and paging in the moon screen.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import sollerix.lib.R;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.utils.astro.AstroGraphControl;
import sollerix.lib.utils.astro.MoonControl;

/** The sun and moon screens for a place and a day, checked against NOAA's sunrise formula. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAstroTest {

	/**
	 * Holds the zone in force before each test; it is put back afterwards so later tests see the
	 * zone they started with.
	 */
	private TimeZone saved;

	@Before
	public void start() throws Exception {
		saved = TimeZone.getDefault();
		// Both the screen and noaa's offset read the default zone, so fixing it makes the expected
		// and shown times use the same clock.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		AppStart.run();
	}

	@After
	public void restore() {
		TimeZone.setDefault(saved);
	}

	private static ActivityAstro open(double latitude, double longitude) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAstro.class);
		intent.putExtra("request_location_latitude", latitude);
		intent.putExtra("request_location_longitude", longitude);
		return Robolectric.buildActivity(ActivityAstro.class, intent).setup().get();
	}

	/** Minutes after local midnight of a sunrise (or sunset) by NOAA's formula for the day. */
	private static double noaa(Calendar day, double lat, double lon, boolean rise) {
		// lngHour turns longitude into hours. t is the day of year plus the approximate event time
		// as a fraction of a day: 6 h for a rise or 18 h for a set, corrected for longitude.
		double lngHour = lon / 15, t = day.get(Calendar.DAY_OF_YEAR) + ((rise ? 6 : 18) - lngHour) / 24;
		// m is the sun's mean anomaly; l, below, is its true longitude, reduced modulo 360.
		double m = 0.9856 * t - 3.289;
		double l = (m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(2 * m)) + 282.634) % 360;
		double ra = (Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))) + 360) % 360;
		// atan gives the right ascension in the wrong quadrant, so it is moved into the same
		// 90-degree quadrant as l, then divided by 15 to give hours.
		ra = (ra + Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90) / 15;
		double sinDec = 0.39782 * Math.sin(Math.toRadians(l)), cosDec = Math.cos(Math.asin(sinDec));
		// 90.833 degrees is the zenith used for sunrise and sunset. A cosH outside -1..1 would
		// make acos return NaN, which does not happen for Athens.
		double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(Math.toRadians(lat))) / (cosDec * Math.cos(Math.toRadians(lat)));
		// A rise takes the hour angle on the eastern side, 360 less the angle.
		double h = (rise ? 360 - Math.toDegrees(Math.acos(cosH)) : Math.toDegrees(Math.acos(cosH))) / 15;
		// Local mean time less the longitude hour gives UT. The double modulo keeps it in 0..24,
		// since Java's % keeps the sign of a negative value.
		double ut = ((h + ra - 0.06571 * t - 6.622 - lngHour) % 24 + 24) % 24;
		// The offset for that day, in hours, includes daylight saving.
		double offset = TimeZone.getDefault().getOffset(day.getTimeInMillis()) / 3600000.0;
		// Athens' offset is positive, so the sum is never negative and the modulo only wraps past
		// midnight.
		return ((ut + offset) % 24) * 60;
	}

	private static double minutes(TextView view) {
		String[] hm = view.getText().toString().split(":");
		// Expects exactly hours and minutes split by one colon; any other text throws.
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	@Test
	public void sunTimesForTheDayAndTheNextDayAgreeWithNoaa() throws Exception {
		ActivityAstro screen = open(37.9838, 23.7275);
		Calendar day = Calendar.getInstance();
		assertEquals(noaa(day, 37.9838, 23.7275, true), minutes(screen.findViewById(R.id.txtSunrise)), 2.5);
		assertEquals(noaa(day, 37.9838, 23.7275, false), minutes(screen.findViewById(R.id.txtSunset)), 2.5);
		// the day graph's daylight band starts at the same sunrise
		Field graphSunrise = AstroGraphControl.class.getDeclaredField("sunriseHour");
		graphSunrise.setAccessible(true);
		assertEquals(noaa(day, 37.9838, 23.7275, true), graphSunrise.getDouble(screen.findViewById(R.id.astroGraph)) * 60, 2.5);
		// Moon age with two decimals; the separator is a dot or a comma depending on the locale.
		assertTrue(((TextView) screen.findViewById(R.id.txtMoonAge)).getText().toString().matches("\\d+[.,]\\d\\d"));

		String today = ((TextView) screen.findViewById(R.id.txtDate)).getText().toString();
		screen.findViewById(R.id.imgNext).performClick();
		// The expected calendar moves one day to match the screen after imgNext.
		day.add(Calendar.DAY_OF_YEAR, 1);
		assertNotEquals(today, ((TextView) screen.findViewById(R.id.txtDate)).getText().toString());
		assertEquals(noaa(day, 37.9838, 23.7275, true), minutes(screen.findViewById(R.id.txtSunrise)), 2.5);
		screen.findViewById(R.id.imgPrevious).performClick();
		// Previous brings back exactly the first date text.
		assertEquals(today, ((TextView) screen.findViewById(R.id.txtDate)).getText().toString());
	}

	@Test
	public void aSouthernPlaceOpensTheMoonPhasesOfItsHemisphere() {
		// Sydney: east of Greenwich, south of the equator
		ActivityAstro screen = open(-33.8688, 151.2093);
		screen.findViewById(R.id.imgMoon).performClick();
		// The shadow records the intent that the moon image's click starts, without launching the
		// activity.
		Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityMoon.class.getName(), started.getComponent().getClassName());
		// The default of 0 makes a missing extra fail; for this southern place the test expects 1.
		assertEquals(1, started.getIntExtra("request_moon_hemispere", 0));
	}

	@Test
	public void moonScreenShowsTheMonthsPhasesAndPages() {
		ActivityMoon screen = Robolectric.buildActivity(ActivityMoon.class).setup().get();
		ViewPager pager = screen.findViewById(R.id.pager);
		// Lets the pager's posted work run before its current page is read.
		ShadowLooper.idleMainLooper();
		// The test expects the pager to open on page 121.
		assertEquals(121, pager.getCurrentItem());
		MoonControl first = screen.findViewById(R.id.MoonControl01);
		assertTrue(first != null && first.getChildCount() > 0);
		pager.setCurrentItem(122);
		ShadowLooper.idleMainLooper();
		assertEquals(122, pager.getCurrentItem());
		String next = pager.getAdapter().getPageTitle(122).toString();
		// Neighbouring pages must carry different titles.
		assertNotEquals(pager.getAdapter().getPageTitle(121).toString(), next);
	}
}
