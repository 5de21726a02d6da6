package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

/** The tracker of the map screen, bound to the tracking service. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	private TrackingService service;
	private ShadowLocationManager gps;

	@Before
	public void bindService() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		service = Robolectric.setupService(TrackingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, TrackingService.class), service.onBind(null));
	}

	private Tracker startTracker(FragmentActivity activity) {
		Tracker tracker = new Tracker(activity, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return tracker;
	}

	@Test
	public void resumeContinuesTheTrackWithAllStoredPoints() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DatabaseWrapper temp = Databases.getTempReadable();
		for (int i = 0; i < 3; i++) {
			TrackPoint p = new TrackPoint(37.97 + i * 0.0001, 23.72, 100 + i);
			p.setTime(1_700_000_000_000L + i * 5000L);
			p.saveToDatabase(temp, 0L);
		}
		temp.close();

		Tracker tracker = startTracker(Robolectric.buildActivity(FragmentActivity.class).setup().get());
		tracker.resumeTrackingView();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isRecording());
		// all three points, the first one too, went on into the service's track
		assertEquals(3, service.getTrack().getPoints().size());
		assertEquals(37.97, service.getTrack().getPoints().get(0).getLatitude(), 1e-9);
		// the trip figures are rebuilt from them: two steps of 11 m
		assertEquals(22, tracker.getTrack().getStatus());
	}

	@Test
	public void gpsTurnedOffAsksToOpenTheLocationSettings() {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		startTracker(activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.getAction());
	}
}
