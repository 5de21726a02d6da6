/*
 * Shows a progress dialog that cannot be cancelled while it vacuums up to three databases, one
 * after another, on a background thread, and closes itself when done. onCreateDialog locks the
 * orientation, binds the progress bar and info text, then starts an OptimizeTask. The task
 * publishes step numbers 0 to 3, and onProgressUpdate hands each one to updateProgress on the UI
 * thread. onPostExecute calls finish to dismiss, and onDismiss restores automatic orientation. The
 * task writes into the fragment's views, so the views must be bound before the task is executed.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class OptimizeDatabaseDialog extends DialogFragment
{
  private Activity  activity;

  private ProgressBar progressBar;
  private TextView infoText;

  /**
   * Used both as the progress bar maximum and as the total in the step message, so it must equal
   * the number of vacuum steps in doInBackground.
   */
  private final int steps = 3;


  /**
   * Vacuums the main, POI and temporary databases in that fixed order, publishing progress before
   * each step and once after the last.
   */
  private class OptimizeTask extends AsyncTask<Void, Integer, Void>
  {
    private OptimizeDatabaseDialog dialog;


    public OptimizeTask(OptimizeDatabaseDialog dialog)
    {
      this.dialog = dialog;
    }


    @Override
    protected Void doInBackground(Void... args)
    {
      VersionedDatabase database;

      // Publishing 0 before any work turns the bar from indeterminate into a determinate bar and
      // shows the text for step 1 of 3.
      super.publishProgress(0);

      // first, vacuum main database
      database = Databases.getMainDatabase();
      // A database that is not available is skipped, but its progress step is still published, so
      // the bar always reaches the end.
      if(database != null)
      {
        database.vacuum();
      }

      super.publishProgress(1);

      // then, vacuum poi database
      database = Databases.getPoiDatabase();
      if(database != null)
      {
        database.vacuum();
      }

      super.publishProgress(2);

      // and last, vacuum temporary database
      database = Databases.getTempDatabase();
      if(database != null)
      {
        database.vacuum();
      }

      // This value equals steps, which makes updateProgress fill the bar and clear the info text.
      super.publishProgress(3);

      return null;
    }


    @Override
    protected void onPostExecute(Void ignore)
    {
      // Runs on the UI thread after all three vacuums have returned.
      dialog.finish();
    }


    @Override
    protected void onProgressUpdate(Integer... values)
    {
      dialog.updateProgress(values[0].intValue());
    }
  }


  public OptimizeDatabaseDialog()
  {
    // intentionally left blank
  }


  private void finish()
  {
    super.dismiss();
  }


  /**
   * Maps a published position to the bar and text; for example pos 1 fills one third and shows the
   * step message with "2" and "3", while pos 3 fills the bar and empties the text.
   */
  private void updateProgress(int pos)
  {
    progressBar.setIndeterminate(false);
    progressBar.setMax(steps);
    progressBar.setProgress(pos);

    if(pos >= steps)
    {
      infoText.setText("");
    }
    else
    {
      String msg = super.getString(
          R.string.prefs_database_optimize_step,
          Integer.toString(pos + 1),
          Integer.toString(steps));

      infoText.setText(msg);
    }
  }


  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    AlertDialog.Builder builder;
    Dialog dialog;
    LayoutInflater inflater;
    View layout;

    // The activity is kept so that onDismiss can undo the orientation lock taken here.
    Shared.lockOrientation(activity = super.getActivity());

    inflater = LayoutInflater.from(activity);
    layout = inflater.inflate(R.layout.dialog_optimize_database, null);

    progressBar = (ProgressBar)layout.findViewById(R.id.progress);
    infoText = (TextView)layout.findViewById(R.id.txtInfo);

    builder = new AlertDialog.Builder(activity);
    builder.setView(layout);
    builder.setCancelable(false);

    String title = activity.getString(R.string.prefs_database_optimize);
    layout = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, title);
    builder.setCustomTitle(layout);

    dialog = builder.create();
    // The dialog is made non-cancelable on both the builder and the created dialog, and touches
    // outside are ignored, so the vacuum cannot be interrupted from the UI.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);

    // disable BACK key
    dialog.setOnKeyListener(
        new DialogInterface.OnKeyListener()
        {
          @Override
          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
          {
            // BACK is consumed when the key is released; every other key event returns false and
            // is handled normally.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
            {
              return true;
            }

            return false;
          }
        });

    // start optimizing in background
    new OptimizeTask(this).execute();

    return dialog;
  }


  @Override
  public void onDismiss(DialogInterface dialog)
  {
    // The orientation is unlocked before the base class finishes dismissing.
    Shared.applyAutoOrientation(activity);
    super.onDismiss(dialog);
  }
}
