/*
 * Helper that opens ActivityPreference straight onto one settings page and works its preferences.
 * open first sets up app state, then builds the activity with the page class as the fragment to
 * show and no headers, and drains the main looper. page then takes the first fragment, and click
 * taps a preference by key the way the list does. Each step ends with idle, so posted work has run
 * before the caller asserts.
 */
package sollerix.lib.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import sollerix.lib.Shared;

/** Opens ActivityPreference on one settings page, as a header tap does. */
final class SettingsPages {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** As AppBase.initializeApp starts: settings first, then the app configuration; storage mounted. */
	static void startApp() {
		// External storage is marked mounted before settings and configuration are loaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Preferences.init(context());
		Shared.loadConfig();
	}

	static ActivityPreference open(Class<? extends Fragment> page) {
		// Each open repeats startApp, so a test can open pages one after another without setup of
		// its own.
		startApp();
		Intent intent = new Intent(context(), ActivityPreference.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		ActivityPreference activity = Robolectric.buildActivity(ActivityPreference.class, intent).setup().get();
		idle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(ActivityPreference activity) {
		// Takes the first fragment as the shown page; the caller chooses T, and a wrong type fails
		// with ClassCastException where the result is assigned.
		return (T) activity.getFragmentManager().getFragments().get(0);
	}

	/** Taps the preference with this key, as the list does. */
	static void click(PreferenceFragment page, String key) {
		PreferenceScreen screen = page.getPreferenceScreen();
		// Only direct children of the screen are searched, so a key inside a nested category is
		// not found.
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) {
				// Passes row i to the screen's own item-click handling, the same path a real tap
				// takes.
				screen.onItemClick(null, null, i, 0);
				idle();
				return;
			}
		}
		// A missing key fails the test and names the key.
		throw new AssertionError("no preference " + key);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
