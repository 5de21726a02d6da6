/*
 * Builds an adventure list around a track point on a background thread and lets the user pick one
 * entry. setData supplies the adventures and the point before creation. onCreateDialog locks
 * orientation, builds the list with a wait frame and starts the load task, whose result swaps the
 * wait frame for the list. A tap passes the chosen adventure to the listener and closes the
 * dialog, and onDismiss restores automatic orientation when the dialog closes.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.adventures.list.NearAdventureAdapter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.text.NumberFormat;
import java.util.ArrayList;

public class SelectAdventureDialog extends DialogFragment {
	
	// Controls
	private ListView listView;
	private FrameLayout waitFrame;
	
	// Adapter
	private NearAdventureAdapter adapter;
	private AdventureList adventureList;
	
	private Activity activity;
	
	// Notification
	public interface AdventureSelectListener {
		public void onAdventureSelected(Adventure adventure);
	}
	
	private AdventureSelectListener listener;
	
	/**
	 * Raw list handed in by setData; the loaded AdventureList replaces it as the source for the
	 * adapter and for selection.
	 */
	private ArrayList<Adventure> adventures;
	private TrackPoint trackPoint;
	
	private class AdventureLoadTask extends AsyncTask<TrackPoint, Void, AdventureList> {
		
		private SelectAdventureDialog owner;
		/**
		 * The task's own reference to the list, taken on the UI thread when the task is created.
		 */
		private ArrayList<Adventure> adventures;
		
		public AdventureLoadTask(SelectAdventureDialog aOwner, ArrayList<Adventure> aAdventures) {
			owner = aOwner;
			adventures = aAdventures;
		}
		
		@Override
		protected AdventureList doInBackground(TrackPoint... aTrackPoints) {
			// A missing input list yields null, which onAdventuresLoaded treats as a reason to
			// close.
			if (adventures == null) return null;
			TrackPoint trackPoint = aTrackPoints[0];
			// Building the list is the work done off the UI thread.
			return new AdventureList(adventures, trackPoint);
		}
		
		@Override
		protected void onPostExecute(AdventureList aAdventures) {
			owner.onAdventuresLoaded(aAdventures);
		}
		
	}
	
	/**
	 * Runs on the UI thread after loading. A null result closes through super.dismiss(), skipping
	 * the override below; onDismiss still restores the orientation.
	 */
	private void onAdventuresLoaded(AdventureList aAdventures) {
		if (aAdventures == null) {
			super.dismiss();
			return;
		}
		
		// Show loaded adventures
		adventureList = aAdventures;
		// The adapter is created only after loading, so until then the list has nothing to show or
		// click.
		adapter = new NearAdventureAdapter(activity, adventureList);
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);
		waitFrame.setVisibility(View.GONE);
		
	}
	
	private void selectAdventure(int aPosition) {
		if (listener != null) {
			// Any exception from the lookup or the listener is swallowed, so the dialog still
			// closes.
			try {
				listener.onAdventureSelected(adventureList.get(aPosition));
			} catch(Exception e) {
				// Selection errors are ignored
			} 
		}
		super.dismiss();
	}
	
    @Override 
    public void dismiss() {
    	// Orientation is restored here as well as in onDismiss; the Close button goes through this
    	// method.
    	Shared.applyAutoOrientation(activity);
    	super.dismiss();
    }
	
    public void setListener(AdventureSelectListener aListener) {
    	listener = aListener;
    }
    
    public void setData(ArrayList<Adventure> aAdventures, TrackPoint aTrackPoint) {
    	adventures = aAdventures;
    	trackPoint = aTrackPoint;
    }
    
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        View view;
        View titleView;

        // Activity
        activity = super.getActivity();
        Shared.lockOrientation(activity);
        
        // Set number format 
        NumberFormat numberFormat = NumberFormat.getInstance(); 
        numberFormat.setMinimumFractionDigits(0); 
        numberFormat.setMaximumFractionDigits(0);

        // Create view
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	view= inflater.inflate(R.layout.activity_select_adventures, null);

    	// Get controls
		waitFrame = (FrameLayout)view.findViewById(R.id.frameWait);
    	listView = (ListView)view.findViewById(R.id.list);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectAdventure(position);
            }
          });    	
    	
    	// Title
		titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_select_adventure));
		
        // Create dialog
		builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Resolves to this class's overridden dismiss.
		        	   dismiss();
		           }
		});		
		builder.setCustomTitle(titleView);
		builder.setTitle(null);

		// Create alert dialog
		dialog = builder.create();
 
		// Set properties
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		// Load adventures
		new AdventureLoadTask(this, adventures).execute(trackPoint);
		
		return dialog;
	}
	
	@Override
    public void onDismiss(DialogInterface dialog) {
        Shared.applyAutoOrientation(activity);
        super.onDismiss(dialog);
    }
	
}
