/*
 * Dialog fragment that offers two ways to send, a share choice and an SMS choice, and reports the
 * one picked to an optional SendToInterface listener. Orientation is locked when the dialog is
 * built and restored in onDismiss, using the activity saved at creation. The dialog cannot be
 * cancelled by back or an outside touch, so a choice or the Cancel button is the only way to close
 * it.
 */
package sollerix.lib.activities;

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
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class DialogSendTo extends DialogFragment {
	private SendToInterface sendToListener;
	private Activity activity;

	private void dismissDialog() {
		super.dismiss();
	}

	/**
	 * Dismisses before notifying, so the listener runs with the dialog already closing. Without a
	 * listener the tap only closes the dialog.
	 */
	private void notifySendType(final SendToInterface.SendToType sendType) {
		dismissDialog();

		if (sendToListener == null) {
			return;
		}

		sendToListener.onSendTypeChosen(sendType);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_send_with, null);

		TextView txtMail = (TextView) view.findViewById(R.id.txtMail);
		// The view named txtMail reports the Share type, not an SMS.
		txtMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifySendType(SendToInterface.SendToType.Share);
			}
		});

		TextView txtSms = (TextView) view.findViewById(R.id.txtSms);
		txtSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notifySendType(SendToInterface.SendToType.Sms);
			}
		});

		builder.setView(view);

		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the dialog without calling the listener.
				dismissDialog();
			}
		});

		View viewTitle = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_share_msg));
		builder.setCustomTitle(viewTitle);

		AlertDialog dialog = builder.create();
		// Both the fragment and the dialog are made non-cancelable, and outside touches are
		// ignored too.
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return dialog;
	}

	/*
	 * PUBLIC METHODS
	 */
	public void setSendToListener(SendToInterface sendToListener) {
		// May be set to null. A choice then only dismisses the dialog.
		this.sendToListener = sendToListener;
	}

	/*
	 * OVERRIDDEN COMPONENT METHODS
	 */

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Undoes the lock from onCreateDialog, using the activity saved there.
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}

	/*
	 * DEFINITION OF SendToInterface
	 */
	public interface SendToInterface {
		enum SendToType {
			Sms, Share;
		}

		void onSendTypeChosen(SendToType sendType);
	}
}
