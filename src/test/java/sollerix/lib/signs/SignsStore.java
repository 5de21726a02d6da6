package sollerix.lib.signs;

import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;

/** Opens a fresh poi data store (AppVariant.getDataStore) for a test: the start-up steps the signs screens need. */
public final class SignsStore {

	private SignsStore() {
	}

	public static void open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Preferences.init(context);
		Shared.loadConfig();
		StoragePaths.init(context, Shared.AppConfig.getStoragePath());
		// the databases are process-wide: forget the one an earlier test opened
		Field field = Databases.class.getDeclaredField("poiDatabase");
		field.setAccessible(true);
		field.set(null, null);
		Databases.openDatabases();
	}
}
