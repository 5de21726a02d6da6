/*
 * Shows one of two fixed messages, picked by the inbound flag set through configure. The OK button
 * and, for inbound messages, a delayed task both go through dismissAndNotify, which tells the
 * DismissCallback and then dismisses. Orientation is locked in onCreateDialog and released in
 * onDismiss.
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
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PdopDialog extends DialogFragment {
	
	private Activity activity;
	private DismissCallback listener;
	private boolean inbound;
	
	/**
	 * The listener is notified before the dismiss; both paths that close the dialog this way call
	 * it.
	 */
	private void dismissAndNotify() {
		if(listener != null) listener.onDismissed();
		super.dismiss();
	}

	/**
	 * Lets callers see which of the two messages this instance shows.
	 */
	public boolean isInbound() {
		return inbound;
	}

	/**
	 * Must be called before the dialog is created, since inbound picks the message text and the
	 * timer there.
	 */
	public void configure(boolean inbound, DismissCallback listener) {
		this.inbound = inbound;
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		LayoutInflater inflater  = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.dialog_pdop, null);
		TextView txtDescription = (TextView) dialogView.findViewById(R.id.txtDescription);
		// true gives msg_pdop_in, false gives msg_pdop_out.
		txtDescription.setText(inbound ? R.string.msg_pdop_in : R.string.msg_pdop_out);
		String msg = activity.getString(R.string.app_name);
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		builder.setCustomTitle(titleView);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAndNotify();
			}
		});
		AlertDialog dialog = builder.create();
		// Back presses or outside touches close the dialog without calling the DismissCallback.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		// The inbound message closes itself after five seconds
		if(inbound) {
			// new Handler() posts to the looper of the thread running onCreateDialog; the delay is
			// 5000 ms.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					dismissAndNotify();
				}
			}, 5000);
		}
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}



	public interface DismissCallback {
		void onDismissed();
	}
}
