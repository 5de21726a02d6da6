/*
 * Asks the user for a name in a dialog that cannot be cancelled, and passes the trimmed text, or
 * the hint when nothing was typed, to a NameCallback. setHintAndCallback must run before the
 * dialog is created, since the hint is applied in onCreateDialog. The OK button is created without
 * a listener, and onStart attaches its own click handler. That handler disables both buttons and
 * calls submitName, which either delivers the name and dismisses, or re-enables the buttons and
 * keeps the dialog open when both the text and the hint are empty.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class NameDialog extends DialogFragment {

	private Activity activity;
	private EditText txtName;
	private String hint;
	private NameCallback callback;

	/**
	 * Hides the soft keyboard first if the focused view owns it, so it does not stay on screen
	 * after the dialog closes.
	 */
	private void submitName() {
		View focusedView = getDialog().getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(focusedView)) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		// Falls back to the hint when nothing was typed
		String name = txtName.getText().toString().trim();
		// Example: typed "  " with hint "Archive" trims to "", so the name becomes "Archive"; a
		// null hint gives "".
		if(name.length() == 0) name = txtName.getHint() == null ? "" : txtName.getHint().toString();
		// Nothing usable: re-enable the two buttons that the OK click disabled, so the user can
		// type again or cancel.
		if(name.length() == 0) {
			AlertDialog dialog = (AlertDialog) getDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
			return;
		}

		// The callback runs before the dialog is dismissed.
		if(callback != null) callback.onNameEntered(name);
		super.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.dialog_name, null);
		txtName = (EditText)dialogView.findViewById(R.id.txtName);
		txtName.setHint(hint);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		// A null listener here; onStart replaces it with a click handler that does not close the
		// dialog on its own.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		// Back presses and outside touches cannot close the dialog, so only OK or Cancel can end
		// it.
		builder.setCancelable(false);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.prefs_herrco_database_archive)));
		AlertDialog dialog = builder.create();
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}

    public void setHintAndCallback(String hint, NameCallback callback) {
        this.hint = hint;
		this.callback = callback;
    }

	@Override
	public void onStart() {
		super.onStart();

		final AlertDialog dialog = (AlertDialog) super.getDialog();
		// No dialog means there are no buttons to wire.
		if(dialog == null) return;

		// The positive button gets its own listener so the dialog is not closed automatically
		Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		final Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons are disabled at once, so a second tap cannot submit twice or cancel
				// halfway through.
				noButton.setEnabled(false);
				v.setEnabled(false);
				submitName();
			}
		});
	}

	public interface NameCallback {
		void onNameEntered(String name);
	}

}
