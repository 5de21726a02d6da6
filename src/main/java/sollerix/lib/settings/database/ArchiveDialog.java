/*
 * Shows a wait dialog that cannot be cancelled while the database files are zipped into a given
 * archive on a background thread, then reports success or failure to a listener and closes.
 * configure must supply the target file and the listener before the dialog is created, since
 * onCreateDialog immediately runs an ArchiveTask on archiveFile. onArchiveResult runs on the UI
 * thread, calls the listener, unlocks the orientation and dismisses.
 */
package sollerix.lib.settings.database;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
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

public class ArchiveDialog extends DialogFragment
{
  private File archiveFile;

  private Activity activity;

  private ArchiveListener listener;


  private class ArchiveTask extends AsyncTask<File,Void,Boolean>
  {
    /**
     * Stays empty on success; on failure it holds the ZipHelper log, which is passed on to the
     * listener.
     */
    private String errorMessage = "";

    private ArchiveDialog dialog;


    ArchiveTask(ArchiveDialog dialog)
    {
      this.dialog = dialog;
    }


    @Override
    protected Boolean doInBackground(File... params)
    {
      boolean result;

      File archiveFile = params[0];

      if(archiveFile.exists())
      {
        // delete existing (old) managed backup or overwrite chosen file
        archiveFile.delete();
      }

      ZipHelper zipHelper = new ZipHelper();
      // Zips every path from getDatabasePaths into the archive's absolute path; only a false
      // result causes the log to be read.
      result = zipHelper.zipFiles(Databases.getDatabasePaths(), archiveFile.getAbsolutePath());
      if(!result)
      {
        errorMessage = zipHelper.getLog();
      }

      return result;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
      // Runs on the UI thread, so the listener and dismiss are called from there.
      dialog.onArchiveResult(result, errorMessage);
    }
  }



  private void onArchiveResult(boolean result, String errorMessage)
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


  public void configure(File archiveFile, ArchiveListener listener)
  {
    this.archiveFile = archiveFile;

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

    layout = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_archive));
    builder.setCustomTitle(layout);

    dialog = builder.create();
    // Both the fragment and its dialog are made non-cancelable, so only the task's completion can
    // close the dialog.
    super.setCancelable(false);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    // start archive process
    new ArchiveTask(this).execute(archiveFile);

    return dialog;
  }




  public interface ArchiveListener
  {
    public void onResult(boolean result, String errorMessage);
  }
}
