package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.lib.activities.ProgressDialogFragment;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

/**
 * Free tracking: fixes from the location manager's test provider are recorded by the tracking
 * service as temp points, then saved as a simplified track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

	@Before
	public void start() throws Exception {
		AppStart.run();
	}

	/** A GSA sentence with PDOP 2.5, so the fixes count as satellite fixes. */
	private static final String GSA = "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39";

	static Location fix(int i, long t0) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// a straight walk north, about 11 m between fixes
		l.setLatitude(37.97 + i * 0.0001);
		l.setLongitude(23.72);
		l.setAltitude(100 + i);
		l.setAccuracy(4);
		l.setSpeed(1.5f);
		l.setTime(t0 + i * 5000L);
		return l;
	}

	static int count(DatabaseWrapper db, String sql) {
		Cursor c = db.query(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	static void waitForTempPoints(int n) throws InterruptedException {
		for (int i = 0; i < 1000 && count(Databases.getTempReadable(), "select count(*) from trackpoints") < n; i++)
			Thread.sleep(20);
	}

	@Test
	public void fixesBecomeTempPointsInBatchesAndTheTrackIsSavedSimplified() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		TrackingService service = Robolectric.setupService(TrackingService.class);
		// as the tracker does on connecting: a client of the GPS, which then starts
		service.addClient(Tracker.class);
		service.restartGps();
		service.startTracking(new ActivityProfile(TrackingActivity.ActivityType.Walk));
		assertTrue(service.isRecording());

		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 30; i++) {
			gps.simulateNmeaMessage(GSA, t0 + i * 5000L);
			gps.simulateLocation(fix(i, t0));
		}
		shadowOf(Looper.getMainLooper()).idle();

		// the 25th point writes the first batch; the other 5 wait in memory
		waitForTempPoints(25);
		assertEquals(25, count(Databases.getTempReadable(), "select count(*) from trackpoints"));
		// while paused, fixes are not recorded
		service.pause();
		for (int i = 30; i < 33; i++) {
			gps.simulateNmeaMessage(GSA, t0 + i * 5000L);
			gps.simulateLocation(fix(i, t0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		service.resume();
		service.commitPoints(true);
		assertEquals(30, count(Databases.getTempReadable(), "select count(*) from trackpoints"));

		// the stop path: the temp points become the track, which is saved simplified
		Track track = new Track();
		DatabaseWrapper temp = Databases.getTempReadable();
		Cursor cs = temp.query("select * from trackpoints order by _id", null);
		track.getPoints().load(cs, 0);
		cs.close();
		temp.close();
		assertEquals(30, track.getPoints().size());

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		dialog.show(host.getFragmentManager(), "TrackSaving");
		final boolean[] done = new boolean[1];
		TrackSaveTask task = new TrackSaveTask(host, new TrackSaveTask.SaveCallback() {
			@Override
			public void onSave(DatabaseWrapper db) {
				db.execSql("delete from trackpoints");
			}

			@Override
			public void onDone() {
				done[0] = true;
			}
		}, dialog, false);
		task.execute(track);
		long trackId = task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(done[0]);
		assertTrue(trackId > 0);
		// a straight line keeps only its two ends
		assertEquals(2, count(Databases.getMainReadable(), "select count(*) from trackpoints where track_id = " + trackId));
		assertEquals(0, count(Databases.getTempReadable(), "select count(*) from trackpoints"));
		Track saved = new Track(trackId);
		assertEquals(2, saved.getPointsCount());
	}
}
