/*
 * Shows a non-cancelable dialog with a message and a progress bar that the caller updates while
 * work runs. The setters store message, maximum and progress in fields and also push them into the
 * views when those exist, so updates may arrive before or after the dialog is built.
 * onCreateDialog then applies the stored values to the new views. Orientation is locked while the
 * dialog is up and released on dismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogFragment extends DialogFragment {

	private Activity activity;
	private String title;
	private String message;
	private View contentView;
	private ProgressBar progressBar;
	private TextView messageView;
	private int max;
	private int progress;
	
	public void setProgressInfo(String message, int max){
		this.message = message;
		this.max = max;
		if(messageView != null){
			messageView.setText(message);
		}
		if(progressBar!=null){
			// A maximum of zero marks an unknown total and puts the bar into indeterminate mode;
			// any other value becomes the bar's maximum.
			if(max ==0){
				progressBar.setIndeterminate(true);
			} else {
				progressBar.setIndeterminate(false);
				progressBar.setMax(max);
			}
		}
	}
	
	public void setTitle(String title){
		this.title  = title;
	}
	
	public void setProgress(int progress){
		this.progress = progress;
		if(progressBar != null){
			progressBar.setProgress(progress);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		contentView = inflater.inflate(R.layout.dialog_download, null);
		progressBar = (ProgressBar)contentView.findViewById(R.id.progressBar);
		if(max==0){
			progressBar.setIndeterminate(true);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setMax(max);
		}
		progressBar.setProgress(progress);
		messageView = (TextView)contentView.findViewById(R.id.txtDescription);
		messageView.setText(message);
		View titleView = DialogTitles.createDefaultTitleView(inflater, title);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		builder.setCustomTitle(titleView);
		builder.setTitle(null);
		AlertDialog dialog = builder.create();
		// Cancelable is turned off on both the fragment and the dialog, and outside touches are
		// ignored, so the dialog closes only through a dismiss call in code.
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog){
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}
	
}
