/*
 * Shows a non-cancelable wait dialog whose title comes from a string resource set with
 * setMessageRes, and holds the screen orientation fixed while the dialog is up. onCreateDialog
 * locks the orientation, and onDismiss restores automatic orientation on the activity stored at
 * creation.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

public class WaitDialogFragment
		extends DialogFragment {

	private int messageRes;
	private Activity activity;

	//--------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//------------------------------
		activity= super.getActivity();

		Shared.lockOrientation(activity);
		//----------------------------------
		final AlertDialog.Builder builder=new AlertDialog.Builder(activity);

		final LayoutInflater inflater=LayoutInflater.from(activity);
			final View view=inflater.inflate(R.layout.dialog_wait, null);
		builder.setView(view)
			 .setCancelable(false);
		//-----------

		final View title=DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(this.messageRes));
		builder.setCustomTitle(title);

		//------------

		builder.setOnKeyListener(
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Returning true consumes the back key's release, so it is never handled
						// as a cancel; other key events fall through to the dialog.
						return (keyCode==KeyEvent.KEYCODE_BACK &&
										event.getAction()==KeyEvent.ACTION_UP
								);
					}
				}
		);
		//----------------

		final AlertDialog dlg=builder.create();
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		//--------------------
		return dlg;
	}

	//--------------------------

	public void setMessageRes(int res) {
		// Must be set before the dialog is created, because onCreateDialog resolves it with
		// getString for the title.
		this.messageRes=res;
	}

	//---------------------------

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(this.activity);
		super.onDismiss(dialog);
	}

	//-------------------------
}
