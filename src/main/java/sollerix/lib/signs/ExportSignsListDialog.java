/*
 * Lets the user name a databook file, loads the selected projects with their children in a
 * background task, then writes them with ExchangeWriter in a second task. Progress shows in the
 * same dialog, which stays open throughout. Control passes from the OK button set in onStart to
 * startExport, startLoading, LoadListTask, onItemsLoaded, ExportListTask and finishExport. The
 * loaded ProjectList is held in exportItems between the two tasks. setCallback should be called
 * before the dialog is shown, so that its default name reaches onCreateDialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExportSignsListDialog extends DialogFragment {

    /**
     * On success onFinished receives the file's absolute path; on failure it receives the writer's
     * error text. In the code shown, share is passed as true.
     */
    public interface ExportListCallback {
        void onFinished(boolean success, String path, boolean share);
        void onCancelled();
    }

    private Activity activity;
    private EditText nameEdit;
    private LinearLayout controlsFrame;
    private LinearLayout waitFrame;
    private ProgressBar progressBar;
    private TextView statusLabel;

    private ExportListCallback callback;
    private Shared.ExchangeFile exchangeFile;
    private File exportFile;
    private ProjectList exportItems;
    private String loadingMessage;
    private String defaultName;

    private void cancelExport() {
        if (callback != null) {
            callback.onCancelled();
        }
        super.dismiss();
    }

    /**
     * LoadListTask takes no arguments, because it reads the selection itself through
     * ProjectList.getSelected.
     */
    private void startLoading() {
        waitFrame.setVisibility(View.VISIBLE);
        controlsFrame.setVisibility(View.INVISIBLE);
        new LoadListTask(this).execute();
    }

    /**
     * An empty entry falls back to the hint, which is the default name plus the extension. The
     * file lands in a "TML" folder under the maps root, replacing any file of the same name.
     */
    private void startExport() {
        View focus = getDialog().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isActive(focus)) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }

        String name = nameEdit.getText().toString().trim();
        if (name.length() == 0) {
            name = nameEdit.getHint().toString();
        }
        if (name.length() == 0) {
            return;
        }

        String fileName = exchangeFile.toSafeFileName(name);
        File dir = new File(StoragePaths.getMapsRootDir(), "TML");
        if (!dir.exists()) {
            dir.mkdirs();
            dir.mkdir();
        }

        File target = new File(dir, exchangeFile.toSafeFileName(fileName));
        if (target.exists()) {
            target.delete();
        }
        exportFile = target;
        startLoading();
    }

    /**
     * Runs on the UI thread. Only a successful file is passed to FileUtils.scanMediaFile; the
     * share flag is forwarded unchanged and the dialog is dismissed either way.
     */
    private void finishExport(boolean success, String path, boolean share) {
        if (success) {
            FileUtils.scanMediaFile(exportFile);
        }
        if (callback != null) {
            callback.onFinished(success, path, share);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        // DBX sets the extension shown in the hint and the format passed to ExchangeWriter.
        exchangeFile = Shared.ExchangeFile.DBX;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View rootView = inflater.inflate(R.layout.dialog_signs_export, null);

        nameEdit = (EditText) rootView.findViewById(R.id.txtName);
        controlsFrame = (LinearLayout) rootView.findViewById(R.id.frameControls);
        waitFrame = (LinearLayout) rootView.findViewById(R.id.frameWait);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        statusLabel = (TextView) rootView.findViewById(R.id.lblStatus);
        waitFrame.setVisibility(View.GONE);

        // A name given through setCallback wins. Only when none was given is a
        // year_month_day_hour_minute timestamp used, with a fixed Locale so the name does not
        // depend on the device.
        if (defaultName == null) {
            DateTime now = new DateTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
            defaultName = format.format(Long.valueOf(now.getMillis()));
        }
        nameEdit.setHint(defaultName + exchangeFile.getExtension());

        builder.setView(rootView);
        // The real click handling is attached in onStart so the dialog stays open while exporting
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelExport();
            }
        });
        // Swallow the back key so the dialog can only be closed through its buttons
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP);
            }
        });
        builder.setCancelable(false);
        String title = super.getString(R.string.action_data_exporting);
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, title));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The buttons exist only after super.onStart shows the dialog. Their listeners are replaced
     * here and disable both buttons before export begins.
     */
    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) super.getDialog();
        if (dialog == null) {
            return;
        }

        final Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        final Button negative = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                positive.setEnabled(false);
                negative.setEnabled(false);
                startExport();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Call this before the dialog is shown. A null defaultName lets onCreateDialog build the
     * timestamp name.
     */
    public void setCallback(ExportListCallback callback, String defaultName) {
        this.callback = callback;
        this.defaultName = defaultName;
    }

    private void setItems(ProjectList items) {
        exportItems = items;
    }

    /**
     * A total of 0 switches to an indeterminate bar and is the only case that shows
     * loadingMessage. Otherwise the bar shows progress out of total.
     */
    private void updateProgress(int total, int progress) {
        if (total == 0) {
            progressBar.setIndeterminate(true);
            statusLabel.setText(loadingMessage);
        } else {
            progressBar.setIndeterminate(false);
            progressBar.setMax(total);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Only stores the text; it is displayed at the next update with total 0. The load task calls
     * this from its background thread.
     */
    private void setMessage(int resId) {
        loadingMessage = super.getString(resId);
    }

    /**
     * A false result closes the dialog without calling the callback.
     */
    private void onItemsLoaded(boolean result) {
        if (!result) {
            super.dismiss();
            return;
        }

        statusLabel.setText(R.string.label_exporting_signs);
        new ExportListTask(this).execute();
    }

    private class LoadListTask extends AsyncTask<Void, Integer, Boolean> {
        private int total = 0;
        private ExportSignsListDialog owner;

        public LoadListTask(ExportSignsListDialog owner) {
            this.owner = owner;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            owner.setMessage(R.string.label_loading);
            owner.setMessage(R.string.label_loading_tracks);
            // total is still 0 at this point, so this update shows the tracks message on an
            // indeterminate bar.
            super.publishProgress(0);
            DatabaseWrapper main = Databases.getMainWritable();
            DatabaseWrapper poi = Databases.getPoiWritable();

            int progress = 0;
            // The selection comes from ProjectList's static getSelected, not from this dialog.
            // total is its size.
            ProjectList list = ProjectList.getSelected();
            total = list.size();

            // Each project loads its children from both databases. For example, 3 projects move
            // the bar through 1 of 3, 2 of 3 and 3 of 3.
            for (Project project : list) {
                project.loadChildren(main, poi);
                progress++;
                super.publishProgress(progress);
            }

            // Both databases are closed before the list is stored for ExportListTask.
            main.close();
            poi.close();
            owner.setItems(list);
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            owner.onItemsLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            owner.updateProgress(total, values[0].intValue());
        }
    }

    /**
     * Same progress bridge as the other export dialog. Writer callbacks on the background thread
     * publish only the current value, and the total field carries the latest total into
     * onProgressUpdate. onStage sets total to 0 so that stage's message appears.
     */
    private class ExportListTask extends AsyncTask<Void, Integer, Boolean> implements ExchangeWriter.ProgressListener {
        private String exportPath;
        private int total;
        private ExportSignsListDialog owner;

        public ExportListTask(ExportSignsListDialog owner) {
            this.owner = owner;
            // exportPath starts as the file path and is replaced by the writer's errors when
            // exportDatabook fails.
            exportPath = owner.exportFile.getAbsolutePath();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ExchangeWriter writer = new ExchangeWriter(owner.exchangeFile, true);
            writer.setProgressListener(this);
            boolean result = writer.exportDatabook(owner.exportFile, owner.exportItems);
            if (!result) {
                exportPath = writer.getErrors();
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The share flag passed to the callback is true here.
            owner.finishExport(result, exportPath, true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            owner.updateProgress(total, values[0].intValue());
        }

        @Override
        public void onProgress(int total, int current) {
            this.total = total;
            publishProgress(current);
        }

        @Override
        public void onStage(int resId) {
            owner.setMessage(resId);
            total = 0;
            super.publishProgress(0);
        }

        @Override
        public void onAbort() {
            // Publishes with the current total. The ready message shows only if that total is 0.
            owner.setMessage(R.string.label_exporting_ready);
            super.publishProgress(0);
        }
    }
}
