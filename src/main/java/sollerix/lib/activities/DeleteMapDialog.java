/*
 * Asks the user to confirm deleting a map's directory, then deletes it on a background thread
 * while the dialog shows progress. configure must supply the map and listener before the dialog is
 * created, since onCreateDialog puts the map's display name into the message. onStart replaces the
 * Yes button's handler so the dialog stays open during deletion, and setBusy then hides the
 * message, shows the progress bar and disables both buttons. When the task finishes, the listener
 * is told and the dialog closes, restoring the automatic screen orientation that was locked on
 * creation.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;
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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class DeleteMapDialog extends DialogFragment {

	private Activity activity;
	private MapInfo mapItem;
	private TextView messageView;
	private ProgressBar progressBar;
	private Button positiveButton;
	private Button negativeButton;
	private DeleteListener listener;
	
	public interface DeleteListener {
		public void onDeleted();
	}
	
    /**
     * Holds the dialog explicitly and calls back into it from onPostExecute, which runs on the UI
     * thread.
     */
    private class DeleteTask extends AsyncTask<MapInfo, Void, Void> {

		private DeleteMapDialog owner;
		
    	DeleteTask(DeleteMapDialog aOwner) {
    		owner = aOwner;
    	}
    	
		@Override
		protected Void doInBackground(MapInfo... mapInfos) {
			MapInfo mapInfo = mapInfos[0];
			// The directory is the current map path joined directly to the map's directory name;
			// no separator is inserted between the two parts.
			String dir = (Preferences.getCurrentMapPath() + mapInfo.getDirectoryName());
			FileUtils.deleteRecursively(new File(dir));
			// Lets the MapInfo update its own state once its files are gone.
			mapInfo.refreshState();
			return null;
		}
    	
		@Override
    	protected void onPostExecute(Void result) {
    		owner.onDeletionFinished();
    	}
    	
    }
	
    private void closeDialog() {
    	// Undoes the orientation lock taken in onCreateDialog before dismissing.
    	Shared.applyAutoOrientation(activity);
    	super.dismiss();
    }
    
    private void startDeletion() {
		// The buttons are disabled first, so a second tap cannot start another deletion.
		setBusy(true);
		new DeleteTask(this).execute(mapItem);
    }  
    
    private void onDeletionFinished() {
    	if (listener != null) listener.onDeleted();
    	closeDialog();
    }
    
    public void configure(MapInfo aMapItem, DeleteListener aListener) {
    	mapItem = aMapItem;
    	listener = aListener;
    }
    
    /**
     * Relies on onStart having stored both buttons.
     */
    private void setBusy(boolean busy) {
		messageView.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
		progressBar.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
		positiveButton.setEnabled(!busy);
		negativeButton.setEnabled(!busy);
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

        // Create dialog
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	view = inflater.inflate(R.layout.dialog_delete_map, null);
    	
    	// Get controls
    	messageView = (TextView)view.findViewById(R.id.txtMsg);
    	progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
    	messageView.setText(String.format(super.getText(R.string.map_delete_cache).toString(), mapItem.getDisplayName()));
    	
    	// Title
		titleView = DialogTitles.createDefaultTitleView(inflater, super.getString(R.string.app_name));
		
        // Create dialog
		builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		// No listener here; onStart attaches one directly to the button, because a builder
		// listener would dismiss the dialog right after the click.
		builder.setPositiveButton(R.string.label_yes, null);
		builder.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	     	   closeDialog();
	        }
		});
		builder.setOnKeyListener(new Dialog.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            // Consumes the release of the back key, so back does not close the dialog; with
	            // the non-cancelable settings, the exits are No and a finished deletion.
	            return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
	        }
	    });		
		builder.setCustomTitle(titleView);
		builder.setCancelable(false);
		builder.setTitle(null);

		// Create alert dialog
		dialog = builder.create();
 
		// Set properties
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
		
	}	
	
	@Override
	public void onStart() {
        super.onStart();
        
        // Add custom on click listener to prevent dialog from closing 
        final AlertDialog dialog = (AlertDialog) super.getDialog();
        // Without a dialog there are no buttons to wire.
        if (dialog == null) return;
        
        positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
            	startDeletion();
            }
        });

        // Cancels dialog 
        // Kept only so setBusy() can disable it during deletion.
        negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
    }
	
}
