package sollerix.lib.tracking;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import sollerix.lib.AppBase;
import sollerix.lib.database.Databases;

/** The app's own start-up (as the start screen runs it) on fresh databases, for a test. */
public final class AppStart {

	private AppStart() {
	}

	public static void run() throws Exception {
		// the databases are process-wide: forget the ones an earlier test opened
		for (String name : new String[] { "mainDatabase", "poiDatabase", "sitesDatabase", "tempDatabase" })
			setStatic(Databases.class, name, null);
		((AppBase) RuntimeEnvironment.getApplication()).initializeApp();
	}

	/** Sets a private static field: app-wide state that an earlier test may have left, or a build setting. */
	public static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The tracking service, bound as Android binds it for the map's tracker and the GPS screens. */
	public static TrackingService bindTrackingService() {
		Context app = RuntimeEnvironment.getApplication();
		TrackingService service = Robolectric.setupService(TrackingService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, TrackingService.class), service.onBind(null));
		return service;
	}

	/** A satellite fix (PDOP 2.5, altitude 120 m) at this place, as the GPS reports it. */
	public static void gpsFix(double lat, double lon) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAltitude(120);
		fix.setAccuracy(4);
		fix.setTime(System.currentTimeMillis());
		gps.simulateNmeaMessage("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39", fix.getTime());
		gps.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
