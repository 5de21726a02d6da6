/*
 * Asks the user for an archive name, with a timestamp as the hint, and turns it into a .zip file
 * in the backup directory, which it passes to the listener. The OK button gets its click handler
 * in onStart, so a click runs submit, which may return without closing when no name can be formed.
 * Cancel only unlocks the orientation and dismisses. Otherwise the dialog cannot be cancelled, and
 * the orientation lock taken in onCreateDialog is released on both ways out.
 */
package sollerix.lib.settings.database;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NameArchiveDialog extends DialogFragment
{
  private Activity activity;

  private EditText nameInput;

  private String archiveName;

  private NameListener listener;


  private void notifyListener(File archiveFile)
  {
    if(listener != null)
    {
      listener.onNameChosen(archiveFile);
    }
  }


  /**
   * Picks the trimmed input, or the hint when the input is empty, and cuts it at the first dot
   * before adding ".zip"; for example, " my.backup " becomes "my.zip", while ".hidden" keeps its
   * leading dot, since pos is 0, and becomes ".hidden.zip".
   */
  private void submit()
  {
    // hide virtual keyboard
    View view = this.getDialog().getCurrentFocus();
    if (view != null)
    {
      InputMethodManager inputManager =
          (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

      if(inputManager.isActive(view))
      {
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }

    String fileName = nameInput.getText().toString().trim();
    if(fileName.length() == 0)
    {
      fileName = nameInput.getHint().toString();
    }

    // This can only hold when the hint is empty as well.
    if(fileName.length() == 0)
    {
      // cannot create file without name
      return;
    }

    // cut off extension
    int pos = fileName.indexOf(".");
    if(pos > 0)
    {
      fileName = fileName.substring(0, pos);
    }

    // Holds the chosen base name without any extension.
    archiveName = fileName;
    fileName += ".zip";

    File backupDir = new File(StoragePaths.getBackupDir());
    File file = new File(backupDir, fileName);

    // mkdirs on the target path creates the backup directory, its parents and a directory at the
    // file's own path; the exists check below then deletes that empty directory, or an older
    // archive with the same name.
    if(!file.exists())
    {
      file.mkdirs();
      file.mkdir();
    }

    if(file.exists())
    {
      // delete existing (old) managed backup or overwrite chosen file
      file.delete();
    }

    notifyListener(file);

    // close this sub-dialog
    Shared.applyAutoOrientation(activity);
    super.dismiss();
  }


  public NameArchiveDialog()
  {
    // intentionally left blank
  }


  public void setListener(NameListener listener)
  {
    this.listener = listener;
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder;
    Dialog dialog;
    LayoutInflater inflater;
    View layout;

    Shared.lockOrientation(activity = super.getActivity());

    inflater = LayoutInflater.from(activity);
    layout = inflater.inflate(R.layout.dialog_name, null);

    nameInput = (EditText)layout.findViewById(R.id.txtName);

    // The hint comes from the current time with a fixed English locale, in the form
    // year_month_day_hour_minute followed by ".zip".
    DateTime dateTime = new DateTime();
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
    String suffix = formatter.format(dateTime.getMillis());
    nameInput.setHint(suffix + ".zip");

    builder = new AlertDialog.Builder(activity);
    builder.setView(layout);

    // Passing null here means no handler is attached at build time; the real handler is attached
    // in onStart, which keeps the dialog open when submit returns early.
    builder.setPositiveButton(R.string.label_ok, null);
    builder.setNegativeButton(
        R.string.label_cancel,
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            Shared.applyAutoOrientation(activity);
            NameArchiveDialog.this.dismiss();
          }
        });

    builder.setCancelable(false);

    layout = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_archive));
    builder.setCustomTitle(layout);

    dialog = builder.create();
    // Both the fragment and its dialog are non-cancelable, so only the two buttons can close it.
    super.setCancelable(false);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }


  @Override
  public void onStart()
  {
    super.onStart();

    AlertDialog dialog = (AlertDialog)super.getDialog();
    if(dialog == null)
    {
      return;
    }

    // The buttons exist only once the dialog is shown, which super.onStart does, so they are
    // looked up after that call.
    final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    final Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

    positive.setOnClickListener(
            new View.OnClickListener()
            {
              @Override
              public void onClick(View v)
              {
                // Both buttons are disabled before submit runs, which blocks a second click while
                // the name is processed.
                positive.setEnabled(false);
                negative.setEnabled(false);

                submit();
              }
            });
  }


  public interface NameListener
  {
    public void onNameChosen(File archiveFile);
  }
}
