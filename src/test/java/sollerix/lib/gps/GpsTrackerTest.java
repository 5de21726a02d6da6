/*
 * Feeds GpsTracker NMEA sentences through onNmeaReceived and platform Location fixes through
 * onLocationChanged. GSA sentences must give the three DOPs to a FixListener, an RMC with status V
 * must report the fix lost, RMC speed must fill in fixes that carry none, and the GGA geoid
 * separation must come off the fix altitude once. Sentences and fixes share state inside the
 * tracker, so the order of calls in each test matters. AppStart.run loads the settings first, and
 * collect records every point handed to the TrackerListener.
 */
package sollerix.lib.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackPoint;

/** NMEA sentences and fixes as GpsTracker turns them into fix quality and track points. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

	@Before
	public void start() throws Exception {
		AppStart.run();
	}

	/**
	 * Filled by collect in arrival order; the speed tests read the last element after each fix.
	 */
	private final List<TrackPoint> points = new ArrayList<>();

	private final TrackerListener collect = new TrackerListener() {
		@Override public void onPointUpdated(GpsEvent sender, TrackPoint pt) { points.add(pt); }
		@Override public void onSatellitesUpdated(SatelliteList list) {}
		@Override public void onSourceDisabled(GpsEvent sender, String name) {}
		@Override public void onSourceEnabled(GpsEvent sender, String name) {}
		@Override public void onSourceStatus(GpsEvent sender, String name, int status, Bundle extras) {}
	};

	/**
	 * Only latitude and time vary and longitude is fixed, so the distance between fixes comes from
	 * latitude alone: about 11.1 m per 0.0001°.
	 */
	private static Location fix(double lat, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(23.72);
		l.setTime(time);
		return l;
	}

	@Test
	public void gsaGivesTheDopsAndAnRmcWithoutFixLosesIt() {
		GpsTracker tracker = new GpsTracker(RuntimeEnvironment.getApplication());
		final GpsTracker.GpsFix[] got = new GpsTracker.GpsFix[1];
		final boolean[] lost = new boolean[1];
		tracker.setFixListener(new GpsTracker.FixListener() {
			@Override public void onFixReceived(GpsTracker.GpsFix fix) { got[0] = fix; }
			@Override public void onFixLost() { lost[0] = true; }
		});
		// The last three numbers of the GSA are PDOP, HDOP and VDOP; mode 3, a 3D fix, comes with
		// isValid true.
		tracker.onNmeaReceived(1000, "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		assertEquals(2.5, got[0].getPdop(), 1e-9);
		assertEquals(1.3, got[0].getHdop(), 1e-9);
		assertEquals(2.1, got[0].getVdop(), 1e-9);
		assertTrue(got[0].isValid());

		// Status V marks the RMC as without a fix; after the loss, the current fix reports a PDOP
		// of 140.
		tracker.onNmeaReceived(2000, "$GPRMC,123519,V,4807.038,N,01131.000,E,,,230394,003.1,W*6A");
		assertTrue(lost[0]);
		assertEquals(140, GpsTracker.currentFix().getPdop(), 1e-9);
	}

	@Test
	public void aGsaWithASystemIdKeepsItsDopsAndEmptyDopsAreNoFix() {
		GpsTracker tracker = new GpsTracker(RuntimeEnvironment.getApplication());
		final GpsTracker.GpsFix[] got = new GpsTracker.GpsFix[1];
		tracker.setFixListener(new GpsTracker.FixListener() {
			@Override public void onFixReceived(GpsTracker.GpsFix fix) { got[0] = fix; }
			@Override public void onFixLost() {}
		});
		// The GNGSA form carries an extra system-id field after the DOPs, so the DOPs must still
		// be read from their own positions and not from the end.
		tracker.onNmeaReceived(1000, "$GNGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1,1*39");
		assertEquals(2.5, got[0].getPdop(), 1e-9);
		assertEquals(1.3, got[0].getHdop(), 1e-9);
		assertEquals(2.1, got[0].getVdop(), 1e-9);

		// Mode 1 with empty DOP fields leaves no PDOP, and the fix becomes invalid.
		tracker.onNmeaReceived(2000, "$GNGSA,A,1,,,,,,,,,,,,,,,,1*1D");
		assertFalse(got[0].hasPdop());
		assertFalse(got[0].isValid());
	}

	@Test
	public void fixesWithoutSpeedTakeTheNmeaSpeedOrTheirOwnPace() {
		// startTracking needs location permission, which is granted on the shadow application.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		GpsTracker tracker = new GpsTracker(RuntimeEnvironment.getApplication());
		tracker.startTracking(collect);
		// 10 knots = 18.52 km/h = 5.144 m/s
		tracker.onNmeaReceived(1000, "$GPRMC,123519,A,4807.038,N,01131.000,E,10.0,084.4,230394,003.1,W*6A");
		// The fix itself has no speed, so it takes the speed of the last RMC: 10 knots.
		tracker.onLocationChanged(fix(37.97, 1_700_000_000_000L));
		assertEquals(5.144, points.get(0).getSpeed(), 1e-3);

		// a standing RMC (0 knots): the speed comes from the distance to the previous fix,
		// 11.1 m in 5 s
		tracker.onNmeaReceived(1100, "$GPRMC,123520,A,4807.038,N,01131.000,E,0.0,084.4,230394,003.1,W*6A");
		// Latitude rises 0.0001° and the time 5000 ms, so 11.1 m / 5 s = 2.22 m/s.
		tracker.onLocationChanged(fix(37.9701, 1_700_000_005_000L));
		assertEquals(2.22, points.get(points.size() - 1).getSpeed(), 0.01);

		// an RMC without a speed leaves it unknown: the next fix's speed still comes from its pace
		tracker.onNmeaReceived(1200, "$GPRMC,123521,A,4807.038,N,01131.000,E,,084.4,230394,003.1,W*6A");
		tracker.onLocationChanged(fix(37.9702, 1_700_000_010_000L));
		// Again 0.0001° in 5 s, so the same 2.22 m/s comes from the pace.
		assertEquals(2.22, points.get(points.size() - 1).getSpeed(), 0.01);

		// 10 knots, then 100 knots a second later (46 m/s²): the jump is not taken, the speed is
		// unknown and the next fix's speed again comes from its pace
		tracker.onNmeaReceived(2300, "$GPRMC,123522,A,4807.038,N,01131.000,E,10.0,084.4,230394,003.1,W*6A");
		// Both the timestamps passed in (2300, 3300) and the RMC times are one second apart, which
		// gives the acceleration named above.
		tracker.onNmeaReceived(3300, "$GPRMC,123523,A,4807.038,N,01131.000,E,100.0,084.4,230394,003.1,W*6A");
		tracker.onLocationChanged(fix(37.9703, 1_700_000_015_000L));
		assertEquals(2.22, points.get(points.size() - 1).getSpeed(), 0.01);
		tracker.stopTracking();
	}

	@Test
	public void theGeoidSeparationIsTakenOffTheAltitudeOnce() {
		// the geoid correction is on by default
		GpsTracker tracker = new GpsTracker(RuntimeEnvironment.getApplication());
		// The GGA gives a geoid separation of 36.0 m; it is taken off the fix's own altitude, not
		// off the GGA altitude of 545.4: 300 − 36 = 264.
		tracker.onNmeaReceived(1000, "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,36.0,M,,*47");
		tracker.onNmeaReceived(1000, "$GPRMC,123519,A,4807.038,N,01131.000,E,10.0,084.4,230394,003.1,W*6A");
		Location location = fix(37.97, 1_700_000_000_000L);
		location.setAltitude(300);
		tracker.onLocationChanged(location);
		assertEquals(264, tracker.getLastLocation().getAltitude(), 1e-9);
		// a new RMC speed hands the last fix round again
		tracker.onNmeaReceived(2000, "$GPRMC,123520,A,4807.038,N,01131.000,E,12.0,084.4,230394,003.1,W*6A");
		// Still 264 and not 228: the separation is not taken off a second time when the last fix
		// is handed round again.
		assertEquals(264, tracker.getLastLocation().getAltitude(), 1e-9);

		// a negative separation (the geoid below the ellipsoid) is taken off too
		tracker.onNmeaReceived(3000, "$GPGGA,123521,4807.038,N,01131.000,E,1,08,0.9,545.4,M,-30.5,M,,*47");
		location = fix(37.98, 1_700_000_010_000L);
		location.setAltitude(100);
		tracker.onLocationChanged(location);
		// Taking off a negative separation raises the altitude: 100 − (−30.5) = 130.5.
		assertEquals(130.5, tracker.getLastLocation().getAltitude(), 1e-9);
	}
}
