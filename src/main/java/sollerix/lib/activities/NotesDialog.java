/*
 * Lets the user edit a notes text in a dialog that cannot be cancelled and hands the trimmed
 * result to a NotesCallback. setContent supplies the title, the initial text and the callback, and
 * must come before onCreateDialog, which reads them. As in the name dialog, the OK button is
 * created without a listener and onStart attaches its own click handler. That handler disables
 * both buttons and calls submitNotes, which delivers non-empty text and dismisses; otherwise it
 * returns and leaves the dialog open.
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

public class NotesDialog extends DialogFragment {

	private Activity activity;
	private EditText txtNotes;
	private String title;
	private String notes;
	private NotesCallback callback;

	/**
	 * Hides the soft keyboard before the text is read and the dialog possibly closes.
	 */
	private void submitNotes() {
		View focusedView = getDialog().getCurrentFocus();
		if (focusedView != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive(focusedView)) imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}

		String notes = txtNotes.getText().toString().trim();
		// An empty entry falls back to the hint; if that is empty too, the method returns without
		// calling the callback or dismissing.
		if(notes.length() == 0) notes = txtNotes.getHint().toString();
		if(notes.length() == 0) return;

		if(callback != null) callback.onNotesEntered(notes);
		// The callback runs before the dismiss.
		super.dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.dialog_notes, null);
		txtNotes = (EditText)dialogView.findViewById(R.id.txtNotes);
		// Pre-fills the editor with the notes passed to setContent, so the user edits the existing
		// text.
		txtNotes.setText(notes);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		// Left without a listener here; onStart supplies the click handler for this button.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
		builder.setCancelable(false);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, title));
		AlertDialog dialog = builder.create();
		// Only the OK and Cancel buttons can close the dialog.
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}

	public void setContent(String title, String notes, NotesCallback callback) {
		this.title = title;
		this.notes = notes;
		this.callback = callback;
	}

	@Override
	public void onStart() {
		super.onStart();

		final AlertDialog dialog = (AlertDialog) super.getDialog();
		if(dialog == null) return;

		Button yesButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		final Button noButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabling both buttons prevents a double submit while submitNotes runs.
				noButton.setEnabled(false);
				v.setEnabled(false);
				submitNotes();
			}
		});
	}

	public interface NotesCallback {
		void onNotesEntered(String notes);
	}

}
