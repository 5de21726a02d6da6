/*
 * Shows a list of backups through a supplied BackupEntryAdapter and reports the tapped position to
 * a listener, then closes; Cancel closes without any callback. configure must be called before the
 * dialog is created, because the adapter is set on the list there. The dialog cannot be cancelled
 * any other way, and the orientation lock taken at creation is released on both ways out.
 */
package sollerix.lib.settings.database;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class RestoreChooserDialog extends DialogFragment
{
  private BackupEntryAdapter adapter;

  private Activity activity;

  private ChooserListener listener;


  /**
   * The listener gets only the position, so turning it into a file is up to whoever holds the same
   * adapter.
   */
  private void onItemChosen(int position)
  {
    if (listener != null)
    {
      listener.onItemSelected(position);
    }

    Shared.applyAutoOrientation(activity);
    super.dismiss();
  }


  public void configure(BackupEntryAdapter adapter, ChooserListener listener)
  {
    this.adapter = adapter;

    this.listener = listener;
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder;
    Dialog dialog;
    LayoutInflater inflater;
    ListView list;
    View layout;

    Shared.lockOrientation(activity = super.getActivity());

    inflater = LayoutInflater.from(activity);
    layout = inflater.inflate(R.layout.dialog_list, null);

    list = (ListView) layout.findViewById(R.id.list);
    list.setOnItemClickListener(
        new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            // The list position is passed on unchanged.
            onItemChosen(position);
          }
        });

    list.setAdapter(adapter);

    builder = new AlertDialog.Builder(activity);
    builder.setView(layout);

    builder.setNegativeButton(
        R.string.label_cancel,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Shared.applyAutoOrientation(activity);
            RestoreChooserDialog.this.dismiss();
          }
        });

    builder.setCancelable(false);

    layout = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_restore));
    builder.setCustomTitle(layout);

    dialog = builder.create();
    // Both the fragment and its dialog are non-cancelable, so only a tap on an item or Cancel can
    // close it.
    super.setCancelable(false);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }


  public interface ChooserListener
  {
    public void onItemSelected(int position);
  }
}
