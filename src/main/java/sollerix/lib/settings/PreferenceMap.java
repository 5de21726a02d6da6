/*
 * Map settings screen that shows the current values of the preference entries in their summaries.
 * initPreferences looks up the map folder and track generalization entries and fills in their
 * summaries. onPreferenceValueChanged refreshes a summary or tells ActivityMap to update when a
 * map setting changes.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.text.Html;

public class PreferenceMap extends SettingsPreferenceFragment {

  private MapFolderSelector folderSelector;
  private ListPreference generalizationPref;

  private void updateGeneralizationSummary() {
    // The stored generalization value is an index that getIndexedString maps to a label string
    // under the given prefix.
    String s = getIndexedString("prefs_gps_generalization_", Preferences.getInstance().getViewTrackGeneralization());
    generalizationPref.setSummary(buildStatusSpan(R.string.prefs_gps_generalization_desc, s));
  }

  private void updateMapPathSummary() {
    // The summary is HTML: the description, a line break, then the current map path in green,
    // turned into styled text by Html.fromHtml.
    String s = super.getString(R.string.prefs_map_maps_folder_desc) + ".<br/><font color=\"#009600\">";
    s += Preferences.getCurrentMapPath();
    s += "</font>";

    folderSelector.setSummary(Html.fromHtml(s));
  }

  @Override
  protected int getPreferenceXmlResId() {
    return (R.xml.preferences_map);
  }

  @Override
  protected void initPreferences() {
    // The fields must be assigned before the update helpers run, because both helpers dereference
    // them.
    folderSelector = (MapFolderSelector) super.findPreference("map_path");
    updateMapPathSummary();

    generalizationPref = (ListPreference) super.findPreference("view_track_generalization");
    updateGeneralizationSummary();
  }

  @Override
  protected void onPreferenceValueChanged(SharedPreferences prefs, String key) {
    if (key.equals("map_path")) {
      updateMapPathSummary();

    } else if (key.equals("vectorMapFontSize")||key.equals("vectorMapTheme")) {
      // Font size and theme show no summary here; either change only makes ActivityMap rebuild its
      // theme.
      ActivityMap.updateThemeInstance();

    } else if (key.equals("view_track_generalization")) {
      updateGeneralizationSummary();
      // The summary is refreshed first, then the map's active path layer, so the map can pick up
      // the new generalization value.
      ActivityMap.refreshActivePathLayer();
    }
  }
}
