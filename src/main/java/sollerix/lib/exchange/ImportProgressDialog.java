/*
 * Runs an import in the background while showing a status line and two progress bars, then reports
 * success and an area to download to an ImportResultListener. setImport must supply the intent
 * before the dialog is created, because onCreateDialog starts ImportTask with it. The task reads
 * the file through Exporter.readFile, saves tracks, waypoints and routes to the main database
 * under the current project, and posts ProgressUpdate objects that updateProgress applies on the
 * UI thread. finish reports the result, restores orientation and dismisses the dialog.
 */
package sollerix.lib.exchange;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ImportProgressDialog extends DialogFragment
{
	private Activity activity;
	
	private TextView statusView;
	private ProgressBar progressBar, secondaryProgressBar;

	private Intent intent;
	private ImportResultListener listener;

	private class ImportTask extends AsyncTask<Intent, ProgressUpdate, Boolean>
		implements Track.ProgressListener, Route.SegmentProgressListener
	{
		/**
		 * True when the import has exactly one track. In that case point progress goes to the main
		 * bar; otherwise the main bar counts tracks and the secondary bar shows points.
		 */
		private boolean singleTrack;
		/**
		 * Slightly expanded bounds of all imported data, or null if no valid bounds were found;
		 * handed to the listener in onPostExecute.
		 */
		private GeoBounds download;

		private ImportProgressDialog owner;
		
		public ImportTask(ImportProgressDialog owner)
		{
			this.owner = owner;
		}

		@Override
		public void onProgress(int max, int progress)
		{
			if (singleTrack)
				publishProgress(new ProgressUpdate(0, max, progress));
			else
				publishProgress(new ProgressUpdate(0, -1, 0, max, progress));
		}

		@Override
		protected Boolean doInBackground(Intent... params)
		{
			if (params == null || params.length == 0)
				return false;
			
			Intent data = params[0];
			if (data == null)
				return false;

			publishProgress(new ProgressUpdate(R.string.label_importing_data));
			Exporter.ImportResult result = Exporter.readFile(data.getData(), owner.activity);
			// A failed read, an unknown format or a file with no data ends the task with false.
			if (result == null || result.hasData() == false)
				return false;

			GeoBounds geoBounds = result.buildDownload();
			if (geoBounds != null && geoBounds.isValid())
				download = geoBounds.expandSlightly();

			DatabaseWrapper database = Databases.getMainReadable();
			TrackList tracks;
			WaypointList pois;
			int i, size;
			long projectId;

			tracks = result.getTracks();
			size = tracks.size();
			publishProgress(new ProgressUpdate(R.string.label_importing_tracks, size, 0));
			singleTrack = size == 1;
			projectId = Project.currentId();
			i = 0;
			for (Track track : tracks)
			{
				// Tracks without points are not saved but still count toward progress.
				if (track.getPointsCount() > 0)
				{
					track.setProjectId(projectId);
					track.saveWithPoints(database, true, this);
				}

				if (!singleTrack)
				{
					i++;
					// With one track this step is skipped, and the save's own point callbacks
					// drive the main bar instead.
					publishProgress(new ProgressUpdate(0, size, i));
				}
			}

			pois = result.getPois();
			size = pois.size();
			publishProgress(new ProgressUpdate(R.string.label_importing_pois, size, 0));
			i = 0;
			for (Waypoint p : pois)
			{
				p.setProjectId(projectId);
				p.save(database);
				i++;
				publishProgress(new ProgressUpdate(0, size, i));
			}

			// routes (GPX rte) go to the routes table like those from the routing sources
			for (Route route : result.getRoutes())
			{
				if (route.getPoints().size() > 0)
				{
					double length = 0;
					// Length is the sum of distances between consecutive points: points with gaps
					// of 100 and 250 give 350, and a single point gives 0.
					for (int k = 1; k < route.getPoints().size(); k++)
						length += route.getPoints().get(k - 1).distanceTo(route.getPoints().get(k));
					route.setLength(length);
					route.setBounds(route.getBoundsOrCompute());
					// Route saves also report through onProgress and are shown in the mode chosen
					// from the track count.
					route.saveInternal(database, true, this);
				}
			}

			database.close();
			return true; 
		}

		@Override
		protected void onProgressUpdate(ProgressUpdate... values)
		{
			owner.updateProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			owner.finish(result, download);
		}
	}

	private class ProgressUpdate
	{
		int messageRes, max, progress, secondMax, secondProgress;

		ProgressUpdate(int messageRes)
		{
			this.messageRes = messageRes;
			// A message-only update. updateProgress still treats a max of 0 as determinate, so the
			// main bar ends up empty with max 0.
			max = progress = secondMax = secondProgress = 0;
		}

		ProgressUpdate(int messageRes, int max, int progress)
		{
			this.messageRes = messageRes;
			this.max = max;
			this.progress = progress;
			secondMax = secondProgress = 0;
		}

		ProgressUpdate(int messageRes, int max, int progress, int secondMax, int secondProgress)
		{
			this.messageRes = messageRes;
			this.max = max;
			this.progress = progress;
			this.secondMax = secondMax;
			this.secondProgress = secondProgress;
		}
	}

	private void updateProgress(ProgressUpdate status)
	{
		// A new message first makes the bar indeterminate; a max of 0 or more then switches it
		// back to determinate within the same call.
		if (statusView != null && status.messageRes != 0)
		{
			statusView.setText(status.messageRes);
			progressBar.setIndeterminate(true);
		}
		
		if (status.max >= 0)
		{
			progressBar.setIndeterminate(false);
			progressBar.setMax(status.max);
			progressBar.setProgress(status.progress);
		}

		// INVISIBLE rather than GONE, so the layout keeps its space while the bar is hidden.
		if (status.secondMax == 0)
			secondaryProgressBar.setVisibility(View.INVISIBLE);
		else
		{
			secondaryProgressBar.setVisibility(View.VISIBLE);
			secondaryProgressBar.setMax(status.secondMax);
			secondaryProgressBar.setProgress(status.secondProgress);
		}
	}

	public void finish(Boolean result, GeoBounds downloadCenter)
	{
		if (listener != null)
			listener.onResult(result, downloadCenter);
		Shared.applyAutoOrientation(activity);
		super.dismiss();
	}

	public void setImport(Intent data, ImportResultListener listener)
	{
		intent = data;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = super.getActivity();
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view =	inflater.inflate(R.layout.dialog_export, null);

		statusView = (TextView)view.findViewById(R.id.txtStatus);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		secondaryProgressBar = (ProgressBar)view.findViewById(R.id.progressBar2);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// prevent the dialog to be dismissed by the back button
				return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
			}
		});
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher,
			super.getString(R.string.action_import_data)));
		
		AlertDialog dialog = builder.create();
		// Not cancelable by the back key or an outside touch, so the dialog closes only through
		// finish.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The task starts here, once per created dialog, so intent must already have been set by
		// setImport.
		new ImportTask(this).execute(intent);
		
		return dialog;
	}

	public interface ImportResultListener
	{
		void onResult(boolean success, GeoBounds download);
	}
}
