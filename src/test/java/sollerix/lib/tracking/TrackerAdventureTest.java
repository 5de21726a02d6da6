package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.lib.database.Databases;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.layers.pointer.GpsPointerLayer;

/** Following an adventure on fixes fed to the location manager: progress, distance left, off route. */
@RunWith(RobolectricTestRunner.class)
public class TrackerAdventureTest {

	/** A map screen stand-in that keeps the directions the tracker hands it. */
	public static class Screen extends FragmentActivity implements Tracker.TrackingListener {
		final List<TrackingDirections> directions = new ArrayList<>();
		@Override public void onTrackStarted(TrackPoint p, TrackingData d) {}
		@Override public void onTrackingUpdate(TrackPoint p, TrackingData d) {}
		@Override public void onRefresh() {}
		@Override public void onDirectionsUpdated(TrackingDirections d) { directions.add(d); }
		@Override public void onAdventureEntered(String name) {}
		@Override public void onLocationUpdate(TrackPoint p) {}
		@Override public void onGpsStatus(GpsTracker.GpsFix fix) {}
		@Override public void showAlert(int m, boolean a, boolean b, boolean c) {}
		@Override public void onTrackChanged(Track t) {}
		@Override public void onSatellitesUpdated(SatelliteList list) {}
		@Override public void onAdventureDirectionChanged(Adventure a, Tracker.DirectionEnum d) {}
		@Override public void onSignalStateChanged(boolean good) {}
		@Override public void onPointRefresh(TrackPoint p) {}
	}

	private static long time = 1_700_000_000_000L;

	private static void feed(ShadowLocationManager gps, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(150);
		l.setAccuracy(4);
		l.setSpeed(1.5f);
		l.setTime(time += 10_000L);
		gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", l.getTime());
		gps.simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowLocationManager gps;
	private Screen screen;

	@After
	public void realSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private Adventure lycabettus;
	private TrackingService service;

	/** The map screen's tracker follows the Lycabettus adventure (101) from its start. */
	private Tracker followLycabettus() throws Exception {
		Tracker tracker = mapTracker();
		tracker.startAdventure(lycabettus, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return tracker;
	}

	/** The map screen's tracker, with the GPS on and the Lycabettus adventure (101) loaded. */
	private Tracker mapTracker() throws Exception {
		AppStart.run();
		AdventureListTest.loadAdventures();
		File details = Adventure.getAdventureFile(101);
		details.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/server/adventure/lycabettus")) {
			Files.copy(in, details.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		lycabettus = new AdventureList(false).findById(101);
		lycabettus.loadInfo(false);

		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		service = AppStart.bindTrackingService();

		screen = Robolectric.buildActivity(Screen.class).setup().get();
		Tracker tracker = new Tracker(screen, new GpsPointerLayer(new MapView(screen).map()), null);
		shadowOf(Looper.getMainLooper()).idle();
		return tracker;
	}

	@Test
	public void anAdventureChosenWhileRecordingIsFollowedOnTheSameTrack() throws Exception {
		Tracker tracker = mapTracker();
		tracker.restartTracking();
		for (int i = 0; i < 6; i++)
			feed(gps, 37.9740 + i * 0.001, 23.7390);

		// the map hands the tapped adventure on while the walk is recorded
		tracker.startAdventureOptional(lycabettus, -1, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tracker.isRecording());
		assertEquals(null, screen.getSupportFragmentManager().findFragmentByTag("Track"));
		feed(gps, 37.9800, 23.7410);
		assertEquals(TrackingDirections.TrackingTypeEnum.Tracking, screen.directions.get(screen.directions.size() - 1).getType());
		// the fixes walked before it are kept with the one after it
		service.commitPoints(true);
		assertEquals(7, TrackingServiceTest.count(Databases.getTempReadable(), "select count(*) from trackpoints"));
	}

	@Test
	public void followsTheAdventureAndWarnsOffRoute() throws Exception {
		assertTrue(followLycabettus().isRecording());

		// up the path: the start, along the first leg, then on the last leg
		feed(gps, 37.9790, 23.7400);
		assertEquals(TrackingDirections.TrackingTypeEnum.Tracking, screen.directions.get(screen.directions.size() - 1).getType());
		feed(gps, 37.9800, 23.7410);
		feed(gps, 37.9820, 23.7430);
		feed(gps, 37.9835, 23.7445);
		TrackingDirections on = screen.directions.get(screen.directions.size() - 1);
		assertEquals(TrackingDirections.TrackingTypeEnum.Tracking, on.getType());
		assertTrue(on.getCoveredDistance() > 0 && on.getDistance() > 0);
		assertTrue(on.getTotalDistance() > 0 && on.getTotalDistance() < on.getTotalLength());
		long left = on.getTotalDistance();
		feed(gps, 37.9840, 23.7450);
		assertTrue(screen.directions.get(screen.directions.size() - 1).getTotalDistance() < left);

		// some 140 m south-east of the path
		feed(gps, 37.9830, 23.7460);
		assertEquals(TrackingDirections.TrackingTypeEnum.TrackingOut, screen.directions.get(screen.directions.size() - 1).getType());
	}

	@Test
	public void theAdventuresEndStoresItsLastFixAndThePanelShowsTheRouteHeight() throws Exception {
		// the end opens the track dialog
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Tracker tracker = followLycabettus();
		// up the path, from its start straight to its end
		for (int i = 0; i <= 6; i++) {
			feed(gps, 37.9790 + i * 0.001, 23.7400 + i * 0.001);
			// halfway up the first leg, from 97 to 180 m
			if (i == 1)
				assertEquals(138.5, screen.directions.get(screen.directions.size() - 1).getLastPoint().getAltitude(), 0.5);
		}

		// the tracking stopped at the end, with all seven fixes stored, the one at the end too
		assertFalse(tracker.isRecording());
		assertEquals(7, TrackingServiceTest.count(Databases.getTempReadable(), "select count(*) from trackpoints"));
	}
}
