/*
 * Dialog fragment that asks which extras go with a location share and, on OK, reports the map and
 * photo checkbox states through OptionsListener. setCallback has to be called before the dialog is
 * shown, because onCreateDialog reads trackAvailable to show or hide the track checkbox. The
 * screen orientation is locked while the dialog is built and restored in onDismiss.
 */
package sollerix.lib.exchange.share;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

public class ShareOptionsDialog extends DialogFragment {

	private CheckBox mapBox;
	private CheckBox photoBox; 
	private CheckBox trackBox;
	private boolean trackAvailable;
	
	/**
	 * When null, OK only closes the dialog and no share follows.
	 */
	private ShareOptionsDialog.OptionsListener listener;
	private Activity activity;
	
	//-------------------------------------------------------

	public interface OptionsListener {
		void onOptionsChosen(boolean withMap, boolean withPhoto);
	}
	
	//-------------------------------------------------------

	private void onNegativeClicked() {
		// Closes without calling the listener, so the share flow stops here.
		super.dismiss();
	}

	private void onPositiveClicked() {
		if (listener != null) {
			// The track checkbox state is never reported; only map and photo reach the listener.
			listener.onOptionsChosen(this.mapBox.isChecked(), photoBox.isChecked());
		}
	}
	
	//-------------------------------------------------------
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		
		LayoutInflater vi = LayoutInflater.from(activity);
		View view = vi.inflate(R.layout.dialog_share_location, null);

		this.mapBox = (CheckBox) view.findViewById(R.id.chkMap);  
		this.photoBox = (CheckBox) view.findViewById(R.id.chkPhoto);
		this.trackBox = (CheckBox) view.findViewById(R.id.chkTrack);
		// Hidden entirely when no track is available, rather than shown disabled.
		this.trackBox.setVisibility(trackAvailable ? View.VISIBLE : View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onPositiveClicked();
			}
		});

		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				onNegativeClicked();
			}
		});
		
		builder.setCustomTitle(DialogTitles.createTitleView(vi, R.drawable.ic_launcher,
				super.getString(R.string.app_name)));
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Undoes the lock from onCreateDialog; AlertDialog buttons dismiss the dialog, so this
		// runs after OK and Cancel alike.
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}

	//-------------------------------------------------------
	
	public void setCallback(ShareOptionsDialog.OptionsListener listener, boolean trackAvailable) {
		this.listener = listener;
		// Stored for onCreateDialog, which reads it when the dialog is built.
		this.trackAvailable = trackAvailable;
	}

	//-------------------------------------------------------
	
}
