/*
 * Base class for preference screens: onCreate loads the subclass's preference XML and calls
 * initPreferences, and only while the fragment is resumed it listens for shared preference changes
 * and forwards each one to onPreferenceValueChanged. It also offers helpers that build an HTML
 * status line and look up string resources by a composed name.
 */
package sollerix.lib.settings;

import sollerix.lib.R;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spannable;

public abstract class SettingsPreferenceFragment extends PreferenceFragment
                                                 implements SharedPreferences.OnSharedPreferenceChangeListener
{
  private Preferences preferences;


  /**
   * Builds "description. <br/> bold current-value label plus status in green" as HTML; a missing
   * trailing period is added first, so "Saves data" becomes "Saves data." before the status line.
   */
  protected Spannable buildStatusSpan(int descRes, String sStatus)
  {
    String sInfo;

    sInfo = super.getString(descRes);
    if(!sInfo.endsWith("."))
    {
      sInfo +=".";
    }

    sInfo += "<br/>" +
            "<b>" + super.getString(R.string.prefs_current_value) +
            " <font color=\"#009600\">" + sStatus + "</font></b>";

    return new SpannableString(Html.fromHtml(sInfo));
  }


  /**
   * For example, base "mode_" with index 2 looks up the string resource named "mode_2".
   */
  protected String getIndexedString(String baseIdName, int index)
  {
    return getNamedString(baseIdName, Integer.toString(index));
  }


  protected String getNamedString(String baseIdName, String constant)
  {
    int nameId;

    // getIdentifier returns 0 when no resource has the composed name; getString then throws, and
    // the catch turns that into an empty string.
    nameId = this.getResources().
        getIdentifier(baseIdName + constant, "string", super.getActivity().getPackageName());

    try
    {
      return super.getString(nameId);
    }
    catch(Exception exc)
    {
      return "";
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    preferences = Preferences.getInstance();

    addPreferencesFromResource(getPreferenceXmlResId());
    initPreferences();
  }


  @Override
  public void onPause()
  {
    // Unregistering before super.onPause pairs with the registration in onResume, so no change
    // callbacks arrive while the screen is paused.
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }


  @Override
  public void onResume()
  {
    super.onResume();

    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences p, String key)
  {
    onPreferenceValueChanged(p, key);
  }


  protected abstract int getPreferenceXmlResId();

  protected abstract void initPreferences();
  protected abstract void onPreferenceValueChanged(SharedPreferences p, String key);
}
