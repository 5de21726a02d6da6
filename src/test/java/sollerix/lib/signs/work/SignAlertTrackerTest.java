package sollerix.lib.signs.work;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingService;

/**
 * While tracking, the path-work buttons flag the recorded points, and after the reminder interval
 * the map plays the "place a sign" alert. This app's build hides these actions (SupportsSigns is
 * false), so the test turns the setting on for its own run only.
 */
@RunWith(RobolectricTestRunner.class)
public class SignAlertTrackerTest {

	private TrackingService service;

	@Before
	public void startApp() throws Exception {
		AppStart.run();
		AppStart.setStatic(Shared.AppConfig.class, "supportsSigns", true);
		service = AppStart.bindTrackingService();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		Preferences.getInstance().setActivityTypeRemember(true);
	}

	@After
	public void tearDown() throws Exception {
		AppStart.setStatic(Shared.AppConfig.class, "supportsSigns", false);
		Project.setCurrent(null);
	}

	@Test
	public void flaggedPointsAreRecordedAndTheReminderSounds() {
		Project project = new Project("Oiti", "");
		project.save();
		Project.setCurrent(project);
		ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)).setup().get();
		AppStart.gpsFix(38.8000, 22.5000);
		shadowOf(map).clickMenuItem(R.id.action_tracking_start);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getTracker().isRecording());

		// the track-work buttons show for the "normal" tracking type; bush work is switched on
		assertEquals(View.VISIBLE, map.findViewById(R.id.pathWorksControl).getVisibility());
		map.findViewById(R.id.pathWorksControl).findViewById(R.id.btn1).performClick();
		Vibrator vibrator = (Vibrator) map.getSystemService(Context.VIBRATOR_SERVICE);
		AppStart.gpsFix(38.8003, 22.5000);
		TrackPoint last = map.getTracker().getLastPoint();
		assertEquals(1, last.getParamA());
		assertNull(shadowOf(vibrator).getPattern());

		// the distance is counted from the first recorded point: 133 m passes the 100 m interval
		AppStart.gpsFix(38.8015, 22.5000);
		assertArrayEquals(new long[] {0, 100, 85, 100, 85, 350}, shadowOf(vibrator).getPattern());
	}
}
