/*
 * Tracking settings screen. It opens the profiles activity, lets the user pick a default activity
 * type in a dialog, and shows the generalization and PDOP limit in summaries. The hosting Activity
 * is saved in onAttach, and showActivityTypeDialog needs it to reach the fragment manager.
 * initPreferences caches the Preferences singleton before the summary helpers that read it. It
 * also attaches click listeners to the profile entries and fills in the summaries. Later changes
 * to generalization or PDOP go through onPreferenceValueChanged. The default profile summary is
 * instead refreshed by the dialog's callback.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityProfiles;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;

public class PreferenceTracking extends SettingsPreferenceFragment {

  private ListPreference generalizationPref;
  private ListPreference pdopPref;
  private Preference defaultProfilePref;

  private Preferences preferences;
  private Activity activity;

  private void showActivityTypeDialog() {
    TrackingProfileDialog dialog = new TrackingProfileDialog();
    dialog.configure(new TrackingProfileDialog.ActivityTypeListener() {
      @Override
      public void onSelected(TrackingActivity.ActivityType activityType, boolean remember) {
        // The callback ignores its arguments and rereads the type and the remember flag from
        // Preferences to rebuild the summary.
        updateProfileSummary();
      }
    }, true);
    dialog.show(activity.getFragmentManager(), "ActivityType");
  }

  private void updateGeneralizationSummary() {
    String s = getIndexedString("prefs_gps_generalization_", Preferences.getInstance().getGpsTrackGeneralization());
    generalizationPref.setSummary(buildStatusSpan(R.string.prefs_gps_generalization_desc, s));
  }

  private void updatePdopSummary() {
    int limit = preferences.getGpsPdopLimitTracking();
    pdopPref.setSummary(buildStatusSpan(R.string.prefs_pdop_accuracy_tracking_desc, Integer.toString(limit)));
    // The PDOP limit change also reloads the tracker settings so it takes effect right away.
    Tracker.loadSettings();
  }

  private void updateProfileSummary() {
    // When the choice is remembered, the summary shows the saved activity type's title. Otherwise
    // it shows the question string, because the type will be asked for each time.
    String s = super.getString(preferences.isActivityTypeRemember() ? preferences.getActivityType().getTitleRes()
            : R.string.prefs_tracking_profile_question);
    defaultProfilePref.setSummary(buildStatusSpan(R.string.prefs_tracking_profile_desc, s));
  }

  private void openProfiles() {
    super.startActivity(new Intent(getActivity(), ActivityProfiles.class));
  }

  @Override
  protected int getPreferenceXmlResId() {
    return (R.xml.preferences_tracking);
  }

  @Override
  protected void initPreferences() {
    preferences = Preferences.getInstance();

    Preference p = super.findPreference("profiles");
    p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        openProfiles();
        // Returning true marks the click as handled.
        return true;
      }
    });

    defaultProfilePref = super.findPreference("defaultProfile");
    defaultProfilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        showActivityTypeDialog();
        return true;
      }
    });
    // The summary is set on open because no change event comes for this key; after that the dialog
    // callback keeps it current.
    updateProfileSummary();

    generalizationPref = (ListPreference) super.findPreference("gps_track_generalization");
    updateGeneralizationSummary();

    pdopPref = (ListPreference) super.findPreference("gps_pdop_limit_tracking");
    updatePdopSummary();
  }

  @Override
  protected void onPreferenceValueChanged(SharedPreferences prefs, String key) {
    switch (key) {
      case "gps_track_generalization":
        updateGeneralizationSummary();
        break;
      case "gps_pdop_limit_tracking":
        updatePdopSummary();
        break;
    }
  }

  @Override
  public void onAttach(Context context) {
    // Both onAttach overloads store the host, because Android calls the Context version on newer
    // API levels and the Activity version on older ones.
    activity = (Activity) context;
    super.onAttach(context);
  }

  @Override
  public void onAttach(Activity activity) {
    this.activity = activity;
    super.onAttach(activity);
  }


}
