/*
 * Navigation settings screen that shows the route source, off-track tolerance and routing PDOP
 * limit in their entries' summaries. initPreferences caches the Preferences singleton, which the
 * tolerance and PDOP helpers read, so it must run before them. It then fills in every summary.
 * Each later change is sent to the matching helper by key. The tolerance and PDOP helpers also
 * call Tracker.loadSettings, so the tracker rereads its settings both when the screen opens and
 * after each of those changes.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.routing.RouteSelector;
import sollerix.lib.tracking.Tracker;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

public class PreferenceNavigation extends SettingsPreferenceFragment {

  private RouteSelector routeSelector;
  private ListPreference trackingTolerancePref;
  private ListPreference pdopPref;

  private Preferences preferences;

  private void updateTrackingToleranceSummary() {
    String label = "1.0x";
    // Tolerance steps of 0.5 above 1.0 select the displayed label
    int i = (int)((preferences.getGpsOffTrackingTolerance() - 1.0f) / 0.5f);
    switch (i) {
      case 1:
        label = "1.5x";
        break;
      case 2:
        label = "2.0x";
        break;
      case 3:
        label = "2.5x";
        break;
      case 4:
        label = "3.0x";
        break;
    }

    trackingTolerancePref.setSummary(buildStatusSpan(R.string.prefs_off_tracking_tollerance_desc, label));
    // Reloading here applies the new tolerance to the tracker as well as to the summary.
    Tracker.loadSettings();
  }

  private void updatePdopSummary() {
    int limit = preferences.getGpsPdopLimitRouting();
    pdopPref.setSummary(buildStatusSpan(R.string.prefs_pdop_accuracy_routing_desc, Integer.toString(limit)));
    Tracker.loadSettings();
  }

  private void updateRouteSummary() {
    routeSelector.setSummary(Preferences.getInstance().getRouteSource().getLabel());
  }

  @Override
  protected int getPreferenceXmlResId() {
    return (R.xml.preferences_navigation);
  }

  @Override
  protected void initPreferences() {
    preferences = Preferences.getInstance();
    CheckBoxPreference cbPref = (CheckBoxPreference) super.findPreference("gps_screen_pin");
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // The checkbox stays visible but cannot be toggled on older devices.
      cbPref.setEnabled(false); // Screen pinning is available since version 21
    }

    routeSelector = (RouteSelector) super.findPreference("routeSource");
    updateRouteSummary();

    trackingTolerancePref = (ListPreference) super.findPreference("gps_off_tracking_tollerance");
    updateTrackingToleranceSummary();

    pdopPref = (ListPreference) super.findPreference("gps_pdop_limit_routing");
    updatePdopSummary();
  }

  @Override
  protected void onPreferenceValueChanged(SharedPreferences prefs, String key) {
    // Keys not listed here are ignored, so preferences without a summary need no case.
    switch (key) {
      case "gps_off_tracking_tollerance":
        updateTrackingToleranceSummary();
        break;
      case "gps_pdop_limit_routing":
        updatePdopSummary();
        break;
      case "routeSource":
        updateRouteSummary();
        break;
    }
  }
}
