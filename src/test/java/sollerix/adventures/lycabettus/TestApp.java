package sollerix.adventures.lycabettus;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import sollerix.lib.settings.Preferences;

/**
 * The app as Robolectric starts it for every test (Robolectric picks Test + the application's
 * name): the real App, on a device whose shared storage is mounted, as a phone's is. The settings
 * store is bound to each test's new app, so no test reads another's settings.
 */
public class TestApp extends App {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
		Preferences.init(this);
	}
}
