/*
 * Shows a modal progress dialog while a background task writes waypoints and tracks from the main
 * database to an export file. The caller sets the format, base name, content and share choice
 * through setExportParams before the dialog is created, because onCreateDialog hands those fields
 * to the task and starts it at once. The task reports progress as triples of status text, bar
 * maximum and bar value. When the task finishes, it may open a share chooser for the file, shows a
 * result dialog, closes itself and restores automatic screen orientation.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.Shared.ExchangeFile;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class ExportDialogFragment extends DialogFragment {
	
	//  inner classes -----------------------------------------------------------------
	
	/**
	 * Background task creating the export file, started in {@link ExportDialogFragment#onCreateDialog(Bundle)}.
	 */
	private class ExportTask extends AsyncTask<Void, Integer, String> {
		
		private boolean includeTracks;
		private boolean includePoints;

		private ExportDialogFragment fragment;

		private ExchangeFile file;
		
		// base name of the export file
		private String baseName;
		
		/**
		 * The trks and wpts flags choose whether tracks or checked waypoints are loaded; a skipped
		 * kind is exported as an empty list.
		 */
		public ExportTask(ExportDialogFragment fragment, ExchangeFile file, String baseName, boolean trks, boolean wpts) {
			this.file = file;
			this.fragment = fragment;
			this.baseName = baseName;
			this.includeTracks = trks;
			this.includePoints = wpts;
		}
		
		@Override
		protected String doInBackground(Void... unused) {
			
			super.publishProgress(R.string.action_data_export_init, -1, -1);
			DatabaseWrapper db = Databases.getMainReadable();
			
			WaypointList wpts;
			if (includePoints) {
				super.publishProgress(R.string.action_data_export_points, -1, -1);
				wpts = WaypointList.loadChecked(db);
			} else {
				wpts = WaypointList.empty();
			}

			TrackList trcks;
			if (includeTracks) {
				super.publishProgress(R.string.action_data_export_tracks, -1, -1);
				trcks = TrackList.loadClosed(db);
				
				// Sets the bar maximum to the track count, or makes it indeterminate when there
				// are no tracks. With 3 tracks it sends (0,3,-1), then (0,-1,1), (0,-1,2) and
				// (0,-1,3).
				super.publishProgress(0, trcks.size(), -1);
				int c = 0;
				for (Track trk : trcks) {
					// Each track's points are loaded before the exporter sees the list.
					trk.loadPoints(db);
					c++;
					super.publishProgress(0, -1, c);
				}
			} else {
				trcks = TrackList.emptyList();
			}
			
			// A maximum of 0 switches the bar to indeterminate, because the write step gives no
			// progress.
			super.publishProgress(R.string.action_data_export_write, 0, -1);
			// The result path goes to onPostExecute; null or empty is shown as an error.
			return Exporter.exportFile(file, new File(StoragePaths.getMapsRootDir()), trcks, wpts, baseName);
		}

		@Override
		protected void onPostExecute(String msg) {
			fragment.onExportFinished(msg);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			fragment.updateProgress(progress);
		}
	}

	//  fields ------------------------------------------------------------------------
	
	private ExchangeFile exchangeFile;
	
	/**
	 * These are copied from setExportParams and passed to ExportTask when the dialog is created.
	 */
	private boolean includeTracks;
	private boolean includePoints;
	
	private Activity activity;
	
	private String fileName;
	
	private ProgressBar progressBar;
	private TextView statusText;
	
	private boolean shareAfter;
	
	
	//  private methods ---------------------------------------------------------------
	
	/**
	 * Called when the export is done: shares the file if requested, shows the result
	 * and closes the dialog.
	 */
	private void onExportFinished(String filePath) {
		// This undoes the orientation lock set in onCreateDialog.
		Shared.applyAutoOrientation(activity);
		
		if (shareAfter && filePath != null) {
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			Uri uri = FileUtils.getFileUri(activity, new File(filePath));
			share.putExtra(Intent.EXTRA_STREAM, uri);
			// The MIME type follows the export format: GPX, KMZ and ZIP have their own types, and
			// any other format is sent as KML.
			share.setType(exchangeFile == ExchangeFile.GPX ? "application/gpx+xml"
					: exchangeFile == ExchangeFile.KMZ ? "application/vnd.google-earth.kmz"
					: exchangeFile == ExchangeFile.ZIP ? "application/zip" : "application/vnd.google-earth.kml+xml");
			Intent chooser = Intent.createChooser(share, super.getString(R.string.label_share_choose));
			startActivity(chooser);
		}
		
		// The result dialog is built on the activity, not on this fragment, so it stays visible
		// after the dismiss that follows.
		showResultDialog(filePath);
		super.dismiss();
	}
	
	private void setProgressMax(int max) {
		if (progressBar == null) return;
		
		if (max == 0) {
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
	}
	
	private void setStatusText(int id) {
		if (statusText == null) return;
		statusText.setText(id);
	}
	
	private void setProgressValue(int pos) {
		if (progressBar == null) return;
		progressBar.setProgress(pos);
	}
	
	/**
	 * Called with the progress updates of the export task.
	 */
	private void updateProgress(Integer[] values) {
		// A status of 0 keeps the current text, and -1 keeps the current maximum or value.
		if (values[0] != 0) setStatusText(values[0]);
		if (values[1] > -1) setProgressMax(values[1]);
		if (values[2] > -1) setProgressValue(values[2]);
	}
	
	/**
	 * Creates a result dialog and shows it.
	 */
	private void showResultDialog(String filePath) {
		String msg;
		if (filePath == null || filePath.length() == 0) {
			msg = activity.getString(R.string.action_data_export_results_error);
		} else {
			msg = activity.getString(R.string.action_data_export_results_ok, filePath);
		}
		
		View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(),
				R.drawable.ic_launcher, super.getString(R.string.app_name));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCustomTitle(titleView);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back-key releases are reported as handled, and with cancelable off the result
				// stays until OK is pressed.
				return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
			}
		});
		AlertDialog resultDialog = builder.create();
		resultDialog.setCancelable(false);
		resultDialog.setCanceledOnTouchOutside(false);
		resultDialog.show();
	}
	

	//  override/implement ------------------------------------------------------------
	
	public void setExportParams(ExchangeFile file, String baseName, boolean tracks, boolean points, boolean share) {
		this.exchangeFile = file;
		this.fileName = baseName;
		this.includeTracks = tracks;
		this.includePoints = points;
		this.shareAfter = share;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View appearance = inflater.inflate(R.layout.dialog_export, null);
		statusText  = (TextView)    appearance.findViewById(R.id.txtStatus);
		progressBar = (ProgressBar) appearance.findViewById(R.id.progressBar);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(appearance);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, 
				R.drawable.ic_launcher, super.getString(R.string.action_data_exporting)));
		AlertDialog answer = builder.create();
		// Both the fragment and its dialog are made non-cancelable so that back presses and
		// outside taps cannot interrupt a running export.
		super.setCancelable(false);
		answer.setCancelable(false);
		answer.setCanceledOnTouchOutside(false);
		answer.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The task starts here, so every export parameter must already be set.
		new ExportTask(this, exchangeFile, fileName, includeTracks, includePoints).execute();
		return answer;
	}
	
}
