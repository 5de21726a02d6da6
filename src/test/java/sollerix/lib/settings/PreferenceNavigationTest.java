/*
 * Sets the off-track tolerance list to 2.0 on the navigation page. It checks both the float that
 * Preferences returns and the summary label, which must contain 2.0x.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The off-track tolerance list: the stored factor and the label the page shows for it. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceNavigationTest {

	@Test
	public void toleranceChosenIsReadBackAndLabelled() {
		PreferenceNavigation page = SettingsPages.page(SettingsPages.open(PreferenceNavigation.class));
		ListPreference tolerance = (ListPreference) page.findPreference("gps_off_tracking_tollerance");

		// The list stores its value as a string; Preferences must return it as the float 2.0,
		// compared with zero tolerance.
		tolerance.setValue("2.0");
		// Drains the main looper so any work the change posts has run before the checks.
		SettingsPages.idle();

		assertEquals(2.0f, Preferences.getInstance().getGpsOffTrackingTolerance(), 0f);
		assertTrue(tolerance.getSummary().toString(), tolerance.getSummary().toString().contains("2.0x"));
	}
}
