/*
 * Lets the user pick a tracking activity type from a spinner, either as the initial profile or as
 * the type for the current session. Callers set the preselected type and call configure before the
 * dialog is shown, because onCreateDialog reads selectedType and isInitial to build the adapter,
 * the layout and the buttons. OK runs saveSelection, which writes the remember flag and the type
 * to Preferences, notifies the listener and dismisses. The orientation is locked while the dialog
 * is up and restored in onDismiss.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class TrackingProfileDialog extends DialogFragment
{
  private TrackingActivity.ActivityType selectedType;

  private boolean isInitial;

  private Spinner typeSpinner;

  private Activity activity;

  private CheckBox rememberCheckBox;

  private ActivityTypeListener listener;


  /**
   * Maps the spinner item to a type and a remember flag. In initial mode, id 0 gives a null type
   * with remember false, and any other id gives its type with remember true. Otherwise the type
   * always comes from the id, and remember is the inverse of the checkbox; for example, a checked
   * box yields remember false.
   */
  private void saveSelection()
  {
    boolean remember;
    TrackingActivity.ActivityType type;

    ActivityTypeAdapter.ActivityTypeItem item = (ActivityTypeAdapter.ActivityTypeItem)typeSpinner.getSelectedItem();
    int id = item.id;

    Preferences preferences = Preferences.getInstance();

    if(isInitial)
    {
      if(id == 0)
      {
        type = null;
        remember = false;
      }
      else
      {
        type = TrackingActivity.ActivityType.fromCode(id);
        remember = true;
      }
    }
    else
    {
      type = TrackingActivity.ActivityType.fromCode(id);
      remember = !rememberCheckBox.isChecked();  // if unchecked -> remember
    }

    preferences.setActivityTypeRemember(remember);
    // With no chosen type, the stored activity type is left as it was, and only the remember flag
    // changes.
    if(type != null)
    {
      preferences.setActivityType(type);
    }

    if(listener != null)
    {
      // callback with current activity type
      // type is null if no fixed activity type was chosen
      listener.onSelected(type, remember);
    }

    super.dismiss();
  }


  public TrackingProfileDialog()
  {
  }


  public void setSelectedType(TrackingActivity.ActivityType type)
  {
    this.selectedType = type;
  }


  /**
   * Must be called before the dialog is created; isInitial decides the layout, the presence of a
   * Cancel button and the mapping in saveSelection.
   */
  public void configure(ActivityTypeListener listener, boolean isInitial)
  {
    this.listener = listener;
    this.isInitial = isInitial;
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder;
    Dialog dialog;
    LayoutInflater inflater;
    TextView txtTitle;
    View layout;

    Shared.lockOrientation(activity = super.getActivity());

    inflater = LayoutInflater.from(activity);
    layout = inflater.inflate(R.layout.dialog_activity_type, null);

    ActivityTypeAdapter adapter = new ActivityTypeAdapter(activity, this.isInitial);

    typeSpinner = (Spinner)layout.findViewById(R.id.spinnerType);
    typeSpinner.setAdapter(adapter);

    rememberCheckBox = (CheckBox)layout.findViewById(R.id.chkRemember);
    // Initial mode hides the checkbox and info text, because saveSelection ignores the checkbox in
    // that mode.
    if(isInitial)
    {
      rememberCheckBox.setVisibility(View.GONE);
      layout.findViewById(R.id.txtInfo).setVisibility(View.GONE);
    }
    else
    {
      txtTitle = (TextView)layout.findViewById(R.id.txtTitle);
      txtTitle.setText(R.string.prefs_tracking_profile_select_current_desc);
    }

    // Preselects the entry for the type given to setSelectedType.
    int pos = adapter.findPosition(selectedType);
    typeSpinner.setSelection(pos);

    builder = new AlertDialog.Builder(activity);
    builder.setView(layout);

    builder.setPositiveButton(
            R.string.label_ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                saveSelection();
              }
            });

    // Cancel exists only in initial mode and closes without saving or calling the listener; in
    // both modes BACK or an outside touch also closes without saving.
    if(isInitial)
    {
      builder.setNegativeButton(
              R.string.label_cancel,
              new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  dismiss();
                }
              });
    }
    builder.setCancelable(true);

    int title = isInitial ? R.string.prefs_tracking_profile : R.string.prefs_tracking_profile_select_current;
    String sTitle = activity.getString(title);
    layout = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, sTitle);
    builder.setCustomTitle(layout);

    dialog = builder.create();
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }


  @Override
  public void onDismiss(DialogInterface dialog)
  {
    Shared.applyAutoOrientation(activity);
    super.onDismiss(dialog);
  }




  /**
   * Receives the chosen type, which is null when no fixed type was picked, together with the
   * remember flag that was stored.
   */
  public interface ActivityTypeListener
  {
    public void onSelected(TrackingActivity.ActivityType type, boolean remember);
  }
}
