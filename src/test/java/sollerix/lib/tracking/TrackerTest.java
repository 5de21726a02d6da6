/*
 * Runs the map screen's Tracker against the bound TrackingService under Robolectric. Fixes and GSA
 * sentences go in through the shadow location manager, and the main looper is drained after each
 * step so callbacks, dialogs and notifications settle before the asserts. Stopping a recording
 * opens the "Track" dialog fragment, whose buttons resume or save the track. Saving and loading
 * run in the background, so the tests poll the fragment manager with short sleeps.
 * TrackingServiceTest supplies the straight northward walk and the row counts.
 */
package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import org.oscim.android.MapView;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityGpsInfo;
import sollerix.lib.activities.TrackDialog;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.TrackInfo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.layers.pointer.GpsPointerLayer;

/** The tracker of the map screen, bound to the tracking service. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private TrackingService service;
	/**
	 * Shadow of the app's location manager; tests switch the GPS provider and inject NMEA
	 * sentences and locations through it.
	 */
	private ShadowLocationManager gps;

	/**
	 * Runs before each test: app start-up, location permissions, then the bound service. The GPS
	 * provider is left for each test to set, since one test needs it off.
	 */
	@Before
	public void bindService() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		service = AppStart.bindTrackingService();
	}

	/**
	 * Clears the property that mapTracker sets, so it does not carry over into later tests run in
	 * the same JVM.
	 */
	@After
	public void realSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Builds a tracker with no map layer and drains the looper, so whatever it posts on
	 * construction (such as the GPS-off dialog) has run before the test looks.
	 */
	private Tracker startTracker(FragmentActivity activity) {
		Tracker tracker = new Tracker(activity, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return tracker;
	}

	@Test
	public void resumeContinuesTheTrackWithAllStoredPoints() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Seeds the temp database as if a recording were left behind: three points 0.0001° of
		// latitude apart (about 11 m) and 5 s apart.
		DatabaseWrapper temp = Databases.getTempReadable();
		for (int i = 0; i < 3; i++) {
			TrackPoint p = new TrackPoint(37.97 + i * 0.0001, 23.72, 100 + i);
			p.setTime(1_700_000_000_000L + i * 5000L);
			p.saveToDatabase(temp, 0L);
		}
		temp.close();
		// the track followed the Hymettus ridge (difficulty 3)
		AdventureListTest.loadAdventures();
		// Names the adventure the interrupted track followed; the last assert shows the resumed
		// track takes its difficulty from it.
		Preferences.getInstance().putLong("prefs_tracking_adventure", 102);

		Tracker tracker = startTracker(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		tracker.resumeTrackingView();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The resume prompt's neutral button is the one that carries on the stored track.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isRecording());
		// all three points, the first one too, went on into the service's track
		assertEquals(3, service.getTrack().getPoints().size());
		// The oldest stored point comes first, so the order is kept on loading.
		assertEquals(37.97, service.getTrack().getPoints().get(0).getLatitude(), 1e-9);
		// the trip figures are rebuilt from them: two steps of 11 m
		assertEquals(22, tracker.getTrack().getDistance2d());
		// and the adventure goes on with it
		assertEquals(3, service.getTrack().getTrackTypeDif());
	}

	@Test
	public void aDisconnectedTrackerGetsNoMoreFixes() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Tracker tracker = startTracker(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		// A one-element array, so the anonymous callback can count into it.
		int[] fixes = { 0 };
		tracker.setCallback(new TrackingService2.TrackingCallback() {
			public void onFinish() { }
			public void onLocation(SatelliteList satellites) { }
			public void onPoint(TrackPoint tp, TrackInfo track) { }
			public void onGpsFix(GpsTracker.GpsFix fix) { fixes[0]++; }
		});
		// A single GSA sentence while connected gives exactly one onGpsFix.
		gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes[0]);

		// the binding is lost (the service's process ended): the tracker leaves the service
		tracker.onServiceDisconnected(new ComponentName(RuntimeEnvironment.getApplication(), TrackingService.class));
		// The same sentence after the disconnect must not reach the callback, so the count stays
		// at 1.
		gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fixes[0]);
	}

	@Test
	public void gpsTurnedOffAsksToOpenTheLocationSettings() {
		// With the provider off, building the tracker shows a prompt whose positive button starts
		// the location source settings screen.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		startTracker(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the started intent instead of launching it, so its action can be
		// read back here.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
	}

	@Test
	public void freeTrackStopsIntoTheTrackDialogAndIsSaved() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Tracker tracker = mapTracker(activity);
		tracker.restartTracking();
		assertTrue(tracker.isRecording());

		long t0 = System.currentTimeMillis();
		// Each fix follows the GSA sentence, so it counts as a satellite fix.
		for (int i = 0; i < 5; i++) {
			gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", t0 + i * 5000L);
			gps.simulateLocation(TrackingServiceTest.fix(i, t0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		tracker.stopTracking(true);
		shadowOf(Looper.getMainLooper()).idle();

		TrackDialog dialog = (TrackDialog) activity.getSupportFragmentManager().findFragmentByTag("Track");
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		// One point per fix: five fixes give "5".
		assertEquals("5", ((TextView) shown.findViewById(R.id.txtPoints)).getText().toString());
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the save runs in the background; its progress dialog closes when it is done
		activity.getFragmentManager().executePendingTransactions();
		// At most 1000 waits of 20 ms, about 20 s, before the count is checked anyway.
		for (int i = 0; i < 1000 && activity.getFragmentManager().findFragmentByTag("TrackSaving") != null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// a straight walk: the saved track keeps its two ends
		assertEquals(2, TrackingServiceTest.count(Databases.getMainReadable(), "select count(*) from trackpoints"));
	}

	/** The map's tracker on a screen, with the GPS on; the track dialog's spinner reports its selection after layout, as on a device. */
	private Tracker mapTracker(FragmentActivity activity) {
		// Set before the tracker and its dialog exist, so the spinner they build picks it up.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Tracker tracker = new Tracker(activity, new GpsPointerLayer(new MapView(activity).map()), null);
		shadowOf(Looper.getMainLooper()).idle();
		return tracker;
	}

	/** Fixes i = from .. to - 1 of the straight walk north (11.1 m each 5 s), at this ground speed. */
	private void walk(int from, int to, long t0, float speed) {
		// Fix i lies at 37.97 + i × 0.0001° and t0 + i × 5 s; only its speed is replaced.
		for (int i = from; i < to; i++) {
			Location fix = TrackingServiceTest.fix(i, t0);
			fix.setSpeed(speed);
			gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", fix.getTime());
			gps.simulateLocation(fix);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Stops the walk from the map; the track dialog opens once the stored points are loaded. */
	private AlertDialog stopIntoTheTrackDialog(Tracker tracker, FragmentActivity activity) throws InterruptedException {
		// Keeps the previous Track fragment so that after a resume the loop waits for a new dialog
		// instead of returning the old one.
		Fragment before = activity.getSupportFragmentManager().findFragmentByTag("Track");
		tracker.stopTracking(true);
		Fragment dialog = before;
		// Polls for up to about 20 s; if no new dialog appears, the cast below fails the test.
		for (int i = 0; i < 1000 && (dialog == null || dialog == before); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = activity.getSupportFragmentManager().findFragmentByTag("Track");
		}
		return (AlertDialog) ((TrackDialog) dialog).getDialog();
	}

	@Test
	public void speedsAreShownAndSavedInKilometresPerHour() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Tracker tracker = mapTracker(activity);
		// The GPS info screen is built before recording starts, so its speed field follows the
		// fixes that come in.
		ActivityGpsInfo info = Robolectric.buildActivity(ActivityGpsInfo.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		tracker.restartTracking();

		// a start at 1.5 m/s, then 8.0 km/h, as the GPS reports it
		long t0 = System.currentTimeMillis();
		walk(0, 1, t0, 1.5f);
		// 1.5 m/s × 3.6 = 5.4 km/h.
		assertEquals("5.4", ((TextView) info.findViewById(R.id.txtSpeed)).getText().toString());
		// 2.224 m/s × 3.6 = 8.0064 km/h, which the dialog below shows as "8.0 km/h".
		walk(1, 3, t0, 2.224f);
		// the trip's lowest speed is the start's 5.4 km/h
		assertEquals(5.4, tracker.getTrack().getMinSpeed(), 0.01);

		AlertDialog shown = stopIntoTheTrackDialog(tracker, activity);
		assertEquals("8.0 km/h", ((TextView) shown.findViewById(R.id.txtSpeedMax)).getText().toString());
	}

	@Test
	public void aTrackResumedFromTheTrackDialogIsSavedWithAllItsTotals() throws Exception {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Tracker tracker = mapTracker(activity);
		tracker.restartTracking();

		long t0 = System.currentTimeMillis();
		walk(0, 3, t0, 1.5f);
		// The negative button resumes the same recording instead of saving it.
		stopIntoTheTrackDialog(tracker, activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fixes 3 and 4 carry on the same walk, at t0 + 15 s and t0 + 20 s.
		walk(3, 5, t0, 1.5f);

		// four steps of 11.1 m in 20 s, up to 104 m
		AlertDialog shown = stopIntoTheTrackDialog(tracker, activity);
		// Fixes 0 to 4: 4 × 11.1 = 44.4 m shown as "44 m", 4 × 5 s = 20 s, and top altitude 100 +
		// 4 = 104 m.
		assertEquals("44 m", ((TextView) shown.findViewById(R.id.txtDist2d)).getText().toString());
		assertEquals("00:00:20", ((TextView) shown.findViewById(R.id.txtTimeDur)).getText().toString());
		assertEquals("104 m", ((TextView) shown.findViewById(R.id.txtAltMax)).getText().toString());
	}

	@Test
	public void theNotificationShowsTheDistanceWalkedToTheMetre() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Tracker tracker = new Tracker(activity, new GpsPointerLayer(new MapView(activity).map()), null);
		shadowOf(Looper.getMainLooper()).idle();
		tracker.restartTracking();
		// 46 fixes give 45 steps between them.
		walk(0, 46, System.currentTimeMillis(), 2.224f);
		// the notification is refreshed every 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		// 45 steps of 11.09 m
		float[] step = new float[1];
		// The expected step comes from the platform's own distance for 0.0001° of latitude, so it
		// is measured the same way as the walk.
		Location.distanceBetween(37.97, 23.72, 37.9701, 23.72, step);
		Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4097);
		// Inflates the notification's expanded layout into a throwaway parent so its text views
		// can be read.
		View views = shown.bigContentView.apply(activity, new FrameLayout(activity));
		String length = ((TextView) views.findViewById(R.id.txtLength)).getText().toString();
		// Strips the unit and any separators, keeping digits, and allows a 1 m tolerance for
		// rounding.
		assertEquals(45 * step[0], Integer.parseInt(length.replaceAll("[^0-9]", "")), 1);
	}
}
