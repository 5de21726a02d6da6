package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackingData;

/** A unit system chosen on the GPS page is what the app reads and formats with. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceGpsTest {

	@Test
	public void imperialChosenOnPageChangesDistanceUnits() {
		PreferenceGps page = SettingsPages.page(SettingsPages.open(PreferenceGps.class));
		ListPreference units = (ListPreference) page.findPreference("unitSystem");
		assertEquals(0, Preferences.getInstance().getUnitSystem());

		units.setValue("1");
		SettingsPages.idle();

		assertEquals(1, Preferences.getInstance().getUnitSystem());
		assertEquals(TrackingData.UnitType.Imperial, TrackingData.getUnitType());
		assertEquals(" " + page.getString(R.string.miles), TrackingData.getLongDistanceUnit());
		// the speed list now offers the imperial units
		ListPreference speed = (ListPreference) page.findPreference("speedSystem");
		assertEquals(page.getString(R.string.label_settings_speed_imperial_k), speed.getEntries()[0].toString());
		assertTrue(speed.getSummary().toString().contains(page.getString(R.string.label_settings_speed_imperial_k)));
	}

	@Test
	public void metresPerSecondChosenOnPageConvertsSpeeds() {
		PreferenceGps page = SettingsPages.page(SettingsPages.open(PreferenceGps.class));
		((ListPreference) page.findPreference("speedSystem")).setValue("1");
		SettingsPages.idle();
		// a screen reads the units when it makes its tracking data
		new TrackingData();

		// 36 km/h is 10 m/s
		assertEquals(10f, TrackingData.convertSpeed(36f), 0.001f);
		assertEquals(" m/s", TrackingData.getSpeedUnit());
	}
}
