/*
 * Lets the user name an export file and then builds it in two background passes while the dialog
 * stays open. The first pass, LoadTask, reads the selected adventures, tracks and signs from the
 * main and POI databases and parks them in the adventures, tracks and signList fields. The second
 * pass, ExportTask, hands those fields to ExchangeWriter. The chain runs from the OK button set in
 * onStart to startExport, startLoading, LoadTask, onSignsLoaded, ExportTask and finishExport,
 * which reports through the callback. setExportData must be called before OK is pressed.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.exchange.export.ExchangeWriter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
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

public class ExportSignsDialog extends DialogFragment {

    /**
     * On success onFinished receives the absolute path of the written file; on failure it receives
     * the writer's error text instead. onCancelled is raised only by the Cancel button.
     */
    interface ExportCallback {
        void onFinished(boolean success, String path);
        void onCancelled();
    }

    private Activity activity;
    private EditText nameEdit;
    private LinearLayout controlsFrame;
    private LinearLayout waitFrame;
    private ProgressBar progressBar;
    private TextView statusLabel;

    private ExportCallback callback;
    private SignExpandableAdapter signSelection;
    private AdventureList adventures;
    private TrackList tracks;
    private SignList signList;
    private File exportFile;
    private Shared.ExchangeFile exchangeFile;
    private String loadingMessage;

    /**
     * Reached only from the negative button. The callback is told before the fragment dismisses
     * itself.
     */
    private void cancelExport() {
        if (callback != null) {
            callback.onCancelled();
        }
        super.dismiss();
    }

    /**
     * INVISIBLE keeps the controls' space in the layout while the wait frame is shown.
     * signSelection reaches LoadTask as params[0].
     */
    private void startLoading() {
        waitFrame.setVisibility(View.VISIBLE);
        controlsFrame.setVisibility(View.INVISIBLE);
        new LoadTask(this).execute(signSelection);
    }

    /**
     * Without an adapter the dialog closes without calling the callback. An empty entry falls back
     * to the hint, which is the timestamp name plus the format extension. If both are empty,
     * nothing is exported.
     */
    private void startExport() {
        if (signSelection == null) {
            super.dismiss();
            return;
        }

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

        // The file goes into a "TML" folder under the maps root. A file of the same name is
        // deleted first, so an export overwrites it.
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
     * Runs on the UI thread from ExportTask.onPostExecute. Only a successful file is passed to
     * FileUtils.scanMediaFile, and the dialog is dismissed in both cases.
     */
    private void finishExport(boolean success, String path) {
        if (success) {
            FileUtils.scanMediaFile(exportFile);
        }
        if (callback != null) {
            callback.onFinished(success, path);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        // DBK fixes both the hint's extension and the format that ExchangeWriter writes.
        exchangeFile = Shared.ExchangeFile.DBK;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View rootView = inflater.inflate(R.layout.dialog_signs_export, null);

        nameEdit = (EditText) rootView.findViewById(R.id.txtName);
        controlsFrame = (LinearLayout) rootView.findViewById(R.id.frameControls);
        waitFrame = (LinearLayout) rootView.findViewById(R.id.frameWait);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        statusLabel = (TextView) rootView.findViewById(R.id.lblStatus);
        waitFrame.setVisibility(View.GONE);

        DateTime now = new DateTime();
        // The pattern gives year_month_day_hour_minute joined by underscores. A fixed Locale keeps
        // the default name independent of the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.ENGLISH);
        String defaultName = format.format(Long.valueOf(now.getMillis()));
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
        // Cancellation is turned off on both the builder and the created dialog. Outside touches
        // are turned off as well, so only the two buttons end the dialog.
        builder.setCancelable(false);
        String title = super.getString(R.string.action_data_exporting);
        builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, title));

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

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
                // Both buttons are disabled before export starts, so a second tap cannot start
                // another load or cancel a running one.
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
     * Call this before OK is pressed. A null adapter makes startExport simply dismiss.
     */
    public void setExportData(SignExpandableAdapter adapter, ExportCallback callback) {
        this.signSelection = adapter;
        this.callback = callback;
    }

    /**
     * A total of 0 switches the bar to indeterminate and is the only case that shows
     * loadingMessage. Every stage therefore publishes a total of 0 after setMessage.
     */
    private void updateProgress(int total, int progress) {
        // For example, total 5 and progress 2 give a determinate bar at 2 of 5.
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
     * Only stores the text; it appears at the next update with total 0. LoadTask calls this from
     * its background thread, while updateProgress reads the text on the UI thread.
     */
    private void setMessage(int resId) {
        loadingMessage = super.getString(resId);
    }

    /**
     * A false result closes the dialog without calling the callback.
     */
    private void onSignsLoaded(boolean result) {
        if (!result) {
            super.dismiss();
            return;
        }

        statusLabel.setText(R.string.label_exporting_signs);
        new ExportTask(this).execute();
    }

    private void setData(AdventureList advs, TrackList trks, SignList signs) {
        adventures = advs;
        tracks = trks;
        signList = signs;
    }

    /**
     * Progress is published as (progress, total) pairs, and onProgressUpdate swaps them into
     * updateProgress(total, progress). Each stage first publishes (0, 0) so its message shows.
     */
    private class LoadTask extends AsyncTask<SignExpandableAdapter, Integer, Boolean> {
        private int total = 0;
        private ExportSignsDialog owner;

        LoadTask(ExportSignsDialog owner) {
            this.owner = owner;
        }

        @Override
        protected Boolean doInBackground(SignExpandableAdapter... params) {
            owner.setMessage(R.string.label_loading);
            super.publishProgress(0, 0);
            SignExpandableAdapter adapter = params[0];

            AdventureList advs = AdventureList.createEmpty();
            TrackList trks = TrackList.emptyList();
            SignList signs = new SignList();
            boolean loadSigns = false;
            DatabaseWrapper main = Databases.getMainWritable();
            DatabaseWrapper poi = Databases.getPoiWritable();
            // total counts every item, including unselected ones, and progress advances once per
            // item. The bar therefore reaches its end. For example, containers of 3 and 4 items
            // give total 7.
            for (SignContainer container : adapter.getContainers()) total += container.getItems().size();

            int progress = 0;
            for (SignContainer container : adapter.getContainers()) {
                for (SignItem item : container.getItems()) {
                    if (item.isSelected()) {
                        // Adventure and Track items are loaded by id from the main database. Any
                        // other container type only sets loadSigns, which pulls in the signs tied
                        // to neither an adventure nor a track.
                        SignContainer.ContainerType type = container.getType();
                        if (type == SignContainer.ContainerType.Adventure) {
                            Adventure adventure = new Adventure(main, item.getId());
                            adventure.loadInfo(false);
                            advs.add(adventure);
                        } else if (type == SignContainer.ContainerType.Track) {
                            Track track = new Track();
                            track.loadFromDb(main, item.getId());
                            trks.add(track);
                        } else {
                            loadSigns = true;
                        }
                    }

                    progress++;
                    super.publishProgress(progress, total);
                }
            }

            owner.setMessage(R.string.label_loading_adventures);
            progress = 0;
            super.publishProgress(0, 0);
            // total is replaced only after (0, 0) is published, so the stage message shows before
            // the per-adventure count starts.
            total = advs.size();

            for (Adventure adventure : advs) {
                // Only top-level signs (parent = 0) are read here; children come later through
                // loadChildren. Results from every query go into one list through addUnique.
                String sql = "select * from signs where adv_id = " + adventure.getId() + " and parent = 0";
                Cursor cursor = poi.query(sql, null);
                while (cursor.moveToNext()) {
                    Sign sign = new Sign(cursor);
                    signs.addUnique(sign);
                }
                cursor.close();

                progress++;
                super.publishProgress(progress, total);
            }

            owner.setMessage(R.string.label_loading_tracks);
            progress = 0;
            super.publishProgress(0, 0);
            total = trks.size();

            for (Track track : trks) {
                String sql = "select * from signs where track_id = " + track.getTrackId() + " and parent = 0";
                Cursor cursor = poi.query(sql, null);
                while (cursor.moveToNext()) {
                    Sign sign = new Sign(cursor);
                    signs.addUnique(sign);
                }
                cursor.close();

                progress++;
                super.publishProgress(progress, total);
            }

            // The message is set even when loadSigns is false. In that case it first appears with
            // the (0, 0) publish of the final pass.
            owner.setMessage(R.string.label_loading_signs);
            progress = 0;
            if (loadSigns) {
                super.publishProgress(0, 0);
                String sql = "select * from " + "signs" + " where adv_id = 0 and track_id = 0 and parent = 0";
                Cursor cursor = poi.query(sql, null);
                // Here the bar's total is the row count of the cursor.
                total = cursor.getCount();
                while (cursor.moveToNext()) {
                    Sign sign = new Sign(cursor);
                    signs.addUnique(sign);
                    progress++;
                    super.publishProgress(progress, total);
                }
                cursor.close();
            }

            // Final pass over all collected signs. Each sign loads its children. A track
            // referenced by a sign but not yet in trks is loaded and appended, so the export
            // carries it. For example, a sign with track id 12 not in the list adds track 12.
            progress = 0;
            super.publishProgress(0, 0);
            total = signs.size();
            for (Sign sign : signs) {
                sign.loadChildren(poi);
                if ((sign.getTrackId() > 0) && !trks.containsId(sign.getTrackId())) {
                    Track track = new Track();
                    track.loadFromDb(main, sign.getTrackId());
                    trks.add(track);
                }

                progress++;
                super.publishProgress(progress, total);
            }

            // Both databases are closed before the lists are handed over. setData runs on the
            // background thread, and onPostExecute reads the result on the UI thread.
            main.close();
            poi.close();
            owner.setData(advs, trks, signs);
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            owner.onSignsLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            owner.updateProgress(values[1].intValue(), values[0].intValue());
        }
    }

    /**
     * ExchangeWriter calls onStage, onProgress and onAbort on the background thread. Each calls
     * publishProgress with the current value only, and the latest total is cached in the total
     * field. onStage resets that total to 0, so the stage's message shows on an indeterminate bar.
     */
    private class ExportTask extends AsyncTask<Void, Integer, Boolean> implements ExchangeWriter.ProgressListener {
        private String exportPath;
        private int total;
        private ExportSignsDialog owner;

        ExportTask(ExportSignsDialog owner) {
            this.owner = owner;
            // exportPath starts as the file's path and is replaced by the writer's errors on
            // failure. That value becomes the path argument of the callback.
            exportPath = owner.exportFile.getAbsolutePath();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            ExchangeWriter writer = new ExchangeWriter(owner.exchangeFile);
            writer.setProgressListener(this);
            boolean result = writer.exportSignpost(owner.exportFile, owner.adventures, owner.tracks, owner.signList);
            if (!result) {
                exportPath = writer.getErrors();
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            owner.finishExport(result, exportPath);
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
            // Publishes with whatever total is current. updateProgress shows the ready message
            // only when that total is 0.
            owner.setMessage(R.string.label_exporting_ready);
            super.publishProgress(0);
        }
    }
}
