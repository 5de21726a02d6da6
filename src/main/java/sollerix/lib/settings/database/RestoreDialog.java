/*
 * Unzips a chosen backup archive into the storage path on a background thread, showing a wait
 * dialog that cannot be cancelled, then reports the result to a listener and closes. configure
 * must supply the archive and the listener before the dialog is created, because onCreateDialog
 * immediately runs a RestoreTask on restoreFile. Failure is detected through an exception rather
 * than a return value.
 */
package sollerix.lib.settings.database;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.ZipHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

public class RestoreDialog extends DialogFragment
{
  private File restoreFile;

  private Activity activity;

  private RestoreListener listener;


  private class RestoreTask extends AsyncTask<File,Void,Boolean>
  {
    /**
     * Stays empty on success; on failure it holds the exception's message, which can be null.
     */
    private String errorMessage = "";

    private RestoreDialog dialog;


    RestoreTask(RestoreDialog dialog)
    {
      this.dialog = dialog;
    }


    @Override
    protected Boolean doInBackground(File... params)
    {
      File restoreFile = params[0];

      try
      {
        ZipHelper zipHelper = new ZipHelper();

        // Success is reported whenever unzip returns without throwing; any exception counts as
        // failure.
        zipHelper.unzip(restoreFile.getAbsolutePath(), StoragePaths.getStoragePath());

        return true;
      }
      catch(Exception exc)
      {
        errorMessage = exc.getMessage();
        return false;
      }
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
      // Runs on the UI thread, so the listener and dismiss are called from there.
      dialog.onRestoreResult(result, errorMessage);
    }
  }



  private void onRestoreResult(boolean result, String errorMessage)
  {
    if(listener != null)
    {
      listener.onResult(result, errorMessage);
    }

    // The orientation is restored here because this class has no onDismiss override that would do
    // it.
    Shared.applyAutoOrientation(activity);
    super.dismiss();
  }


  public void configure(File restoreFile, RestoreListener listener)
  {
    this.restoreFile = restoreFile;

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

    builder = new AlertDialog.Builder(activity);
    inflater = LayoutInflater.from(activity);
    layout = inflater.inflate(R.layout.dialog_wait, null);

    builder.setView(layout);

    builder.setCancelable(false);

    layout = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_restore));
    builder.setCustomTitle(layout);

    dialog = builder.create();
    super.setCancelable(false);
    // Both the fragment and its dialog are non-cancelable, so only the task's completion can close
    // the dialog.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    // start restore process
    new RestoreTask(this).execute(restoreFile);

    return dialog;
  }




  public interface RestoreListener
  {
    public void onResult(boolean result, String errorMessage);
  }
}
