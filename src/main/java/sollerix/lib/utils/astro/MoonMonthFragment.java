/*
 * Shows one month of moon phases in a MoonMonthControl for one hemisphere. The month and
 * hemisphere come from setDateAndHemisphere before display or from a saved bundle in onCreate.
 * onCreateView passes them to the control, and onSaveInstanceState writes them back under the same
 * keys.
 */
package sollerix.lib.utils.astro;

import sollerix.lib.R;
import sollerix.lib.utils.DateTime;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class MoonMonthFragment extends Fragment {

  private DateTime date;

  private Moon.HemispereType hemisphere = Moon.HemispereType.Northern;

  private MoonMonthControl monthControl;

  /**
   * Can be called repeatedly; dropping the reference stops a second release.
   */
  public void releaseControl() {
    if (monthControl == null)
      return;
    monthControl.release();
    monthControl = null;
  }

  public void setDateAndHemisphere(DateTime startDate, Moon.HemispereType hemisphere) {
    this.date = startDate;
    this.hemisphere = hemisphere;
  }

  // Restores the displayed month from saved state
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null)
      return;
    // Missing keys default to 0.
    int year = savedInstanceState.getInt("year", 0);
    int month = savedInstanceState.getInt("month", 0);
    String savedHemisphere = savedInstanceState.getString("hemisphere");
    if (savedHemisphere != null)
      hemisphere = Moon.HemispereType.valueOf(savedHemisphere);
    // The day is fixed to the 1st at 12:00, so only year and month survive a restore.
    date = new DateTime(year, month, 1, 12, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_moon, container, false);
    if (view == null)
      return null;
    monthControl = (MoonMonthControl) view.findViewById(R.id.moonMonth);
    // Without a date the control keeps whatever month it already shows.
    if (date == null)
      return view;
    monthControl.setMonth(date.getYear(), date.getMonth(), hemisphere);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Needs date to be set, either by setDateAndHemisphere or by a restore in onCreate.
    outState.putInt("year", date.getYear());
    outState.putInt("month", date.getMonth());
    outState.putString("hemisphere", hemisphere.name());
  }

}
