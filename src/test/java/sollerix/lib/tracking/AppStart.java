package sollerix.lib.tracking;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import sollerix.lib.AppBase;
import sollerix.lib.database.Databases;

/** The app's own start-up (as the start screen runs it) on fresh databases, for a test. */
public final class AppStart {

	private AppStart() {
	}

	public static void run() throws Exception {
		// the databases are process-wide: forget the ones an earlier test opened
		for (String name : new String[] { "mainDatabase", "poiDatabase", "sitesDatabase", "tempDatabase" }) {
			Field field = Databases.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		((AppBase) RuntimeEnvironment.getApplication()).initializeApp();
	}
}
