/*
 * General app settings screen with click actions to clear search history after confirmation, open
 * the system app-details page, request the draw-over-other-apps permission and open the About
 * screen. The overlay preference summary follows Settings.canDrawOverlays. It is recomputed in
 * initPreferences and again in onResume, since the permission is changed on a separate system
 * screen and this fragment resumes when the user comes back. No stored preference change triggers
 * any action here.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;

public class PreferenceApp extends SettingsPreferenceFragment {

	private Preference systemAlertPref;

	@SuppressLint("InlinedApi")
	private void requestOverlayPermission() {
		// Returns on versions before Marshmallow, where updateSystemAlertSummary also disables the
		// preference.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;

		//	"Settings.ACTION_MANAGE_OVERLAY_PERMISSION" is available only on Marshmallow
		Uri uri = Uri.parse("package:" + super.getActivity().getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
		// Request code 10001 is not handled in this class; the changed permission shows up through
		// onResume instead.
		super.startActivityForResult(intent, 10001);
	}

	private void openAbout() {
		Intent intent = new Intent(getActivity(), ActivityAbout.class);
		startActivity(intent);
	}

	private void openAppSettings() {
		Activity activity = super.getActivity();
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A package: URI naming this app makes the system open this app's own details page.
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	@SuppressLint("NewApi")
	private void updateSystemAlertSummary() {
		// Skips when the preference hasn't been looked up yet.
		if (this.systemAlertPref == null)
			return;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			// Before Marshmallow the permission can't be managed from here, so the row says so and
			// is disabled.
			this.systemAlertPref.setSummary(R.string.prefs_system_alert_desc_no);
			this.systemAlertPref.setEnabled(false);
		} else {
			if (Settings.canDrawOverlays(super.getActivity()))
				this.systemAlertPref.setSummary(R.string.prefs_system_alert_desc_on);
			else
				this.systemAlertPref.setSummary(R.string.prefs_system_alert_desc_off);
			this.systemAlertPref.setEnabled(true);
		}
	}

	@Override
	protected int getPreferenceXmlResId() {
		return R.xml.preferences_app;
	}

	@Override
	protected void initPreferences() {
		Preference pref = super.findPreference("app_clear_history");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				confirmClearHistory();
				return true;
			}
		});

		pref = super.findPreference("app_settings");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				openAppSettings();
				return true;
			}
		});

		this.systemAlertPref = super.findPreference("app_system_alerts");
		this.systemAlertPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				requestOverlayPermission();
				return true;
			}
		});
		this.updateSystemAlertSummary();

		pref = super.findPreference("app_about");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				openAbout();
				return true;
			}
		});
		// The gotoMap preference is disabled only when signs are supported and use the Simple
		// type; otherwise its state is left as loaded.
		if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
			pref = super.findPreference("gotoMap");
			pref.setEnabled(false);
		}
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
	}

	protected void confirmClearHistory() {
		final Activity activity = super.getActivity();

		View customTitle = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage("\n" + super.getString(R.string.prefs_app_history_question) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						clearSearchHistory();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(customTitle);
		builder.show();
	}

	protected void clearSearchHistory() {
		// Runs right after Yes in the confirmation dialog; No leaves the history intact.
		SearchHistory.clearAll();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Picks up a permission the user granted or revoked on the system screen.
		this.updateSystemAlertSummary();
	}
}
