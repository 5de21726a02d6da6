package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityTripComputer;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.maps.data.adventures.Trip;
import sollerix.lib.maps.data.adventures.TripList;

/**
 * The trip computer: the service saves the trip every 25 points, the screen shows it, and the
 * notification's broadcasts reset and stop it.
 */
@RunWith(RobolectricTestRunner.class)
public class TripServiceTest {

	@Before
	public void start() throws Exception {
		AppStart.run();
	}

	static TrackPoint point(int i) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(37.97 + i * 0.0001);
		l.setLongitude(23.72);
		// up 2 m a point for 12 points, then down again
		l.setAltitude(100 + 2 * (i <= 12 ? i : 24 - i));
		l.setSpeed(1.5f);
		l.setTime(1_700_000_000_000L + i * 10_000L);
		GpsTracker.GpsFix fix = GpsTracker.createFix();
		fix.setPdop(2);
		return new TrackPoint(l, fix);
	}

	static long lastTripId() {
		DatabaseWrapper db = Databases.getMainReadable();
		Cursor c = db.query("select max(_id) from trips", null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		db.close();
		return id;
	}

	@Test
	public void tripIsSavedAfter25PointsAndResetByItsBroadcast() {
		// the trip service binds the tracking service
		AppStart.bindTrackingService();
		TripService service = Robolectric.buildService(TripService.class).create().startCommand(0, 1).get();
		for (int i = 0; i < 25; i++)
			service.onTrackPoint(point(i));

		long id = lastTripId();
		Trip trip = new Trip(id);
		// 24 steps of 11.09 m (the first step counts too), 11.27 m each with the 2 m climb
		assertEquals(266, trip.getDistance2d());
		assertEquals(270, trip.getDistance3d());
		assertEquals(124, trip.getMaxAltitude(), 1e-6);
		assertEquals(100, trip.getMinAltitude(), 1e-6);
		assertEquals(24, trip.getAscent(), 1e-6);
		assertEquals(24, trip.getDescent(), 1e-6);
		assertEquals(240, trip.getMovingTime());
		assertNotNull(service.getLastPoint());

		// the trip computer screen shows the running trip
		ActivityTripComputer screen = Robolectric.buildActivity(ActivityTripComputer.class).setup().get();
		assertEquals("266", ((TextView) screen.findViewById(R.id.txtDist2d)).getText().toString());
		assertEquals("124", ((TextView) screen.findViewById(R.id.txtAltMax)).getText().toString());
		assertEquals("00:04:00", ((TextView) screen.findViewById(R.id.txtTimeMove)).getText().toString());

		// the notification's reset button saves the trip into the same row and starts anew
		int tag = Shared.AppConfig.getApplicationTagId() + 4099;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("resetTrip" + tag));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, lastTripId());
		assertEquals(0, service.getTrack().getDistance2d());
		assertEquals("0", ((TextView) screen.findViewById(R.id.txtDist2d)).getText().toString());

		// the next 25 points are saved as a second trip; the finished one stays in the list
		for (int i = 0; i < 25; i++)
			service.onTrackPoint(point(i));
		assertEquals(2, new TripList().size());
		assertEquals(266, new Trip(id).getDistance2d());

		// the notification's stop button ends the service
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("stopTrip" + tag));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
