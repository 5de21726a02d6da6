/*
 * Tests the GPS info screen by feeding satellite status and fixes to Robolectric's shadow location
 * manager. Each test runs the app start, enables the GPS provider and binds the tracking service
 * before the screen is built. It then pushes data and idles the main looper so the listeners run.
 * One test checks that leaving the screen keeps the GPS request of a running trip.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TripService;

/** The GPS info screen on fixes fed to the location manager: satellites, accuracy, coordinates. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGpsInfoTest {

	@Test
	public void showsSatellitesAccuracyAndCoordinatesInTheChosenFormat() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		// Location permissions are granted before the service binds and asks for fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppStart.bindTrackingService();
		// The test expects type "2" to give degrees, minutes and seconds; the check below uses
		// CoordinateFormatter with DMS.
		Preferences.getInstance().setCoordinatesType("2");

		ActivityGpsInfo screen = Robolectric.buildActivity(ActivityGpsInfo.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Three satellites. The eighth argument marks use in the fix: true for svid 4 and 5, false
		// for 9.
		gps.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 4, 40f, 60f, 90f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 35f, 30f, 180f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 12f, 10f, 270f, false, false, false, false, 0f, false, 0f)
				.build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.9715);
		fix.setLongitude(23.7257);
		fix.setAccuracy(6);
		// The fix carries the current time.
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// Satellites used in the fix over those visible: 2 of 3.
		assertEquals("2/3", ((TextView) screen.findViewById(R.id.txtSatellites)).getText().toString());
		// Non-digits are stripped, so any unit or label around the 6 m accuracy does not matter.
		assertEquals("6", ((TextView) screen.findViewById(R.id.txtError)).getText().toString().replaceAll("[^0-9]", ""));
		// The expected text comes from CoordinateFormatter itself, so this checks which format was
		// chosen rather than its digits.
		assertEquals(CoordinateFormatter.format(Shared.CoordinatesType.DMS, 37.9715, true),
				((TextView) screen.findViewById(R.id.txtLatitude)).getText().toString());
		assertEquals(CoordinateFormatter.format(Shared.CoordinatesType.DMS, 23.7257, false),
				((TextView) screen.findViewById(R.id.txtLongitude)).getText().toString());
	}

	@Test
	public void leavingTheScreenKeepsTheRunningTripsGps() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		// smart GPS: the GPS is turned off as soon as no one needs it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smartGps", true).commit();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppStart.bindTrackingService();
		// Starting TripService gives a trip that needs the GPS regardless of the screen.
		Robolectric.buildService(TripService.class).create().startCommand(0, 1);
		ActivityGpsInfo screen = Robolectric.buildActivity(ActivityGpsInfo.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// the trip goes on, so its GPS stays on
		assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void showsUtmWhenUtmIsTheChosenFormat() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppStart.bindTrackingService();
		Preferences.getInstance().setCoordinatesType("4");

		ActivityGpsInfo screen = Robolectric.buildActivity(ActivityGpsInfo.class).setup().get();
		AppStart.gpsFix(37.9715, 23.7257);

		// zone, easting and northing in one line
		assertEquals("34S  739424E  4206158N", ((TextView) screen.findViewById(R.id.txtLatitude)).getText().toString());
		// UTM fits in the latitude line, so the longitude line stays empty.
		assertEquals("", ((TextView) screen.findViewById(R.id.txtLongitude)).getText().toString());
	}
}
