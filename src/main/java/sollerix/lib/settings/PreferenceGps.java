/*
 * GPS settings screen that keeps the unit-system and speed summaries in step, switches the speed
 * list labels between metric and imperial, and lets the user pick the pointer color.
 * initPreferences sets preferences and speedSystemPref before updateUnitSystemSummary runs, since
 * that method rewrites speedSystemPref's entries and calls updateSpeedSummary. Changed keys are
 * routed to Tracker, TrackingService or TrackingData so tracking picks up the new values.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ColorPickerDialog;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceGps extends SettingsPreferenceFragment {

	private Preferences preferences;
	private ListPreference speedSystemPref;
	private ListPreference unitSystemPref;

	private void pickPointerColor() {
		ColorPickerDialog picker = new ColorPickerDialog();
		picker.setListener(new ColorPickerDialog.ColorPickerListener() {
			@Override
			public void onColorConfirmed(int color) {
				// Both the confirmed color and the reset value are saved before
				// Tracker.reloadSettings, so the reload reads the new color.
				Preferences.getInstance().setGpsPointerColor(color);
				Tracker.reloadSettings();
			}

			@Override
			public void onColorReset() {
				// Reset writes this fixed value as the pointer color.
				Preferences.getInstance().setGpsPointerColor(-13421620);
				Tracker.reloadSettings();
			}
		});
		picker.presentColorOptions(super.getActivity(), Preferences.getInstance().getGpsPointerColor(), true);
		picker.show(super.getActivity().getFragmentManager(), "PointerColor");
	}

	private void updateSpeedSummary() {
		final int summary;
		final int speedsystem = this.preferences.getSpeedSystem();
		final int unitsystem = this.preferences.getUnitSystem();
		// Two-by-two choice: unit 0 picks metric labels and any other unit imperial; speed 0 picks
		// the _k label and any other speed the _m label, so unit 1 with speed 0 gives imperial_k.
		if (unitsystem == 0) {
			// Metric system
			summary = speedsystem == 0 ? R.string.label_settings_speed_meters_k : R.string.label_settings_speed_meters_m;
		} else {
			// Imperial system
			summary = speedsystem == 0 ? R.string.label_settings_speed_imperial_k : R.string.label_settings_speed_imperial_m;
		}
		this.speedSystemPref.setSummary(summary);
	}

	private void updateUnitSystemSummary() {
		final int summary;
		final int unitsystem = this.preferences.getUnitSystem();
		if (unitsystem == 0) {
			// Metric system
			summary = R.string.label_settings_interval_metric;
			// The speed list labels are swapped to match the units.
			this.speedSystemPref.setEntries(R.array.speedSystemMetric);
		} else {
			// Imperial system
			summary = R.string.label_settings_interval_imperial;
			this.speedSystemPref.setEntries(R.array.speedSystemImperial);
		}
		this.unitSystemPref.setSummary(summary);
		// The speed summary depends on the unit system too, so it is recomputed here.
		this.updateSpeedSummary();
		TrackingData.refreshSettings();
	}


	@Override
	protected int getPreferenceXmlResId() {
		return R.xml.preferences_gps;
	}

	@Override
	protected void initPreferences() {
		 this.preferences = Preferences.getInstance();

		speedSystemPref = (ListPreference)getPreferenceScreen().findPreference("speedSystem");
		this.updateSpeedSummary();
		unitSystemPref = (ListPreference)getPreferenceScreen().findPreference("unitSystem");
		this.updateUnitSystemSummary();

		Preference pref = super.findPreference("gpsPointerColor");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				pickPointerColor();
				return true;
			}
		});
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not listed here are ignored.
		if (key.equals("speedSystem")) {
			updateSpeedSummary();
		} else if (key.equals("unitSystem")) {
			updateUnitSystemSummary();
		} else if (key.equals("smartGps")) {
			TrackingService.refreshInstance();
		} else if (key.equals("gpsPointerRotation") || key.equals("gpsPointerType") || key.equals("gpsPointerAccuracy")) {
			Tracker.reloadSettings();
		}
	}
}
