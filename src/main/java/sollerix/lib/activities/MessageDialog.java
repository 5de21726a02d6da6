/*
 * Shows a message with up to three optional buttons and an optional "show again" checkbox, and
 * reports the user's choice to a MessageListener. Callers set the message and label ids, the
 * checkbox state and the listener before the dialog is created, because onCreateDialog reads them
 * only once. onCreateDialog resolves the labels against the host activity, builds the view and
 * wires each visible button and the checkbox to the notify methods. Every button click dismisses
 * first and then tells the listener, if one is set. Orientation is locked when the dialog is built
 * and released in dismiss and onDismiss.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.NumberFormat;

public class MessageDialog extends DialogFragment {

	/**
	 * Host activity captured in onCreateDialog and reused by dismiss and onDismiss; it is null
	 * until the dialog has been created.
	 */
	private Activity activity;
	private String message;
	/**
	 * Resource ids where 0 means "no id", in which case the matching String label is left as it
	 * is.
	 */
	private int positiveLabelId;
	private int negativeLabelId;
	private int neutralLabelId;
	/**
	 * Filled by resolveLabels; an empty string means the matching button is never added to the
	 * builder.
	 */
	private String positiveLabel;
	private String negativeLabel;
	private String neutralLabel;
	/**
	 * showAgain decides whether the checkbox is visible at all, and showAgainChecked gives its
	 * initial state.
	 */
	private boolean showAgain;
	private boolean showAgainChecked;
	private MessageListener listener;
	
	/**
	 * Only reachable from the checkbox listener, which is registered only when showAgain is true.
	 */
	private void notifyShowAgainChanged(boolean showAgainChecked) {
		if(listener == null) return;
		listener.onShowAgainChanged(showAgainChecked);
	}

	/**
	 * The dialog is dismissed before the listener runs, so a missing listener still closes the
	 * dialog.
	 */
	private void notifyNegative() {
		dismiss();
		if(listener == null) return;
		listener.onNegative();
	}

	private void notifyNeutral() {
		dismiss();
		if(listener == null) return;
		listener.onNeutral();
	}
	
	private void notifyPositive() {
		dismiss();
		if(listener == null) return;
		listener.onPositive();
	}
	
	// Resolves button labels from resource ids; an empty label hides the button
	private void resolveLabels(Activity act) {
		// Example: setMessage(msg, id) leaves the negative and neutral ids at 0, so those labels
		// stay null, become "" below, and only the positive button is shown.
		if(positiveLabelId != 0) positiveLabel = act.getString(positiveLabelId);
		if(positiveLabel == null) positiveLabel = "";

		if(negativeLabelId != 0) negativeLabel = act.getString(negativeLabelId);
		if(negativeLabel == null) negativeLabel = "";

		if(neutralLabelId != 0) neutralLabel = act.getString(neutralLabelId);
		if(neutralLabel == null) neutralLabel = "";
	}

	@Override
	public void dismiss() {
		// Runs the orientation call before the framework dismiss, so it also applies when a button
		// click dismisses.
		Shared.applyAutoOrientation(activity);
		super.dismiss();
	}
	
	/**
	 * Must be called before the dialog is created, because the values are read only in
	 * onCreateDialog.
	 */
	public void setShowAgain(boolean show, boolean checked) {
		showAgain = show;
		showAgainChecked = checked;
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Shortcut for a single-button dialog: the negative and neutral ids are passed as 0.
	 */
	public void setMessage(String message, int positiveBtnLabelId) {
		setMessageAndLabels(message, positiveBtnLabelId, 0, 0);
	}

	public void setMessageAndLabels(String message, int positiveBtnLabelId, int negativeBtnLabelId, int neutralBtnLabelId) {
		this.message = message;
		positiveLabelId = positiveBtnLabelId;
		negativeLabelId = negativeBtnLabelId;
		neutralLabelId = neutralBtnLabelId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// Labels are resolved here rather than in the setters, because getString needs the
		// attached activity.
		resolveLabels(activity);
		
		// Paired with Shared.applyAutoOrientation in dismiss and onDismiss.
		Shared.lockOrientation(activity);

		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(0);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.dialog_message, null);
		
		TextView txtDescription = (TextView)dialogView.findViewById(R.id.lblMsg);
		txtDescription.setText(message);

		CheckBox chkShowAgain = (CheckBox) dialogView.findViewById(R.id.chkShowAgain);
		// When hidden, no change listener is attached, so onShowAgainChanged never fires.
		if(showAgain) {
			chkShowAgain.setChecked(showAgainChecked);
			chkShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					notifyShowAgainChanged(isChecked);
				}
			});
		} else {
			chkShowAgain.setVisibility(View.GONE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));
		builder.setView(dialogView);
		if(positiveLabel.length() > 0) {
			builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyPositive();
				}
			});
		}
		if(negativeLabel.length() > 0) {
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyNegative();
				}
			});
		}
		if(neutralLabel.length() > 0) {
			builder.setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					notifyNeutral();
				}
			});
		}
		builder.setCustomTitle(titleView);
		// The title is cleared after the custom title view is set, leaving only the custom header.
		builder.setTitle(null);
		AlertDialog dialog = builder.create();
		// Cancelling with back or an outside touch closes the dialog without calling any
		// MessageListener method.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}


	public interface MessageListener {
		void onPositive();
		void onNegative();
		void onNeutral();
		void onShowAgainChanged(boolean checked);
	}
}
