/*
 * Checks that the settings activity lists at least six headers. For each header, the test checks
 * that isValidFragment accepts the header's fragment class and that the class opens as its own
 * page. It also checks that the page shows a non-empty preference screen. pageClass turns each
 * header's class name into the Class that SettingsPages.open needs.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen lists its pages and opens each of them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPreferenceTest {

	@Test
	public void headersNameThePagesAndEachPageOpens() {
		// Preferences are initialised before the activity is built, the same order
		// SettingsPages.startApp follows.
		Preferences.init(SettingsPages.context());
		ActivityPreference activity = Robolectric.buildActivity(ActivityPreference.class).setup().get();
		List<PreferenceActivity.Header> headers = new ArrayList<>();
		activity.onBuildHeaders(headers);
		assertTrue(headers.size() >= 6);

		for (PreferenceActivity.Header header : headers) {
			// The header's class name is also the assertion message, so a failure names the page
			// it concerns.
			assertTrue(header.fragment, activity.isValidFragment(header.fragment));
			ActivityPreference host = SettingsPages.open(pageClass(header.fragment));
			PreferenceFragment page = SettingsPages.page(host);
			// The page shown must be exactly the class the header names, not some other fragment.
			assertEquals(header.fragment, page.getClass().getName());
			assertNotNull(header.fragment, page.getPreferenceScreen());
			assertTrue(header.fragment, page.getPreferenceScreen().getPreferenceCount() > 0);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Fragment> pageClass(String name) {
		try {
			return (Class<? extends Fragment>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A header naming a class that cannot be loaded fails the test as an AssertionError
			// instead of a checked exception.
			throw new AssertionError(name, e);
		}
	}
}
