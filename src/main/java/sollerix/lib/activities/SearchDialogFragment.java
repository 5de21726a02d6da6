/*
 * Asks for a search text and hands the trimmed, non-blank query to a SearchListener before
 * closing. The positive button's listener is replaced in onStart, so a press first disables both
 * buttons and then runs onSubmitClicked. That method hides the keyboard, checks the text, and
 * either submits and dismisses or turns the buttons back on. The orientation the activity
 * requested before the dialog is restored on dismiss, not replaced by automatic orientation.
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
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class SearchDialogFragment extends DialogFragment {

	public static interface SearchListener {
		void onSubmitted(String query);
	}
	
	private Activity activity;
	private EditText nameField;
	private SearchListener listener;
	/**
	 * Holds the orientation the activity requested before lockOrientation ran; onDismiss sets it
	 * back.
	 */
	private int previousOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private void onSubmitClicked(){
		// The keyboard is hidden before the text is checked, so it also goes away when a blank
		// query keeps the dialog open.
		View view = getDialog().getCurrentFocus();
		if (view != null) {  
	        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        if(imm.isActive(view)){
	        	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	        }
	    }
		String text = nameField.getText().toString().trim();
		// A query that is blank after trimming returns without calling the listener or closing the
		// dialog; the buttons onStart disabled are enabled again.
		if(text.length() == 0){
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			((AlertDialog)getDialog()).getButton(Dialog.BUTTON_NEGATIVE).setEnabled(true);
			return;
		}
		if(listener!=null){
			listener.onSubmitted(text);
		}
		super.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// Read before lockOrientation, so the saved value is the host's own setting and not the
		// locked one.
		previousOrientation = activity.getRequestedOrientation();
		Shared.lockOrientation(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_search, null);
		nameField = (EditText)contentView.findViewById(R.id.txt);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SearchDialogFragment.this.dismiss();
			}
		});
		builder.setCancelable(false);
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_search_map));
		builder.setCustomTitle(titleView);
		AlertDialog dialog = builder.create();
		// Back presses and outside touches are ignored at both fragment and dialog level, leaving
		// the two buttons as the only way to close.
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
		
	public void setListener(SearchListener listener){
		this.listener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog){
		super.onDismiss(dialog);
		// activity is null when onCreateDialog never ran, and then there is no saved orientation
		// to restore.
		if(activity != null){
			activity.setRequestedOrientation(previousOrientation);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		final AlertDialog dialog = (AlertDialog)getDialog();
		if(dialog == null) return;
		final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		final Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
	    positiveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Disabling both buttons first keeps a second tap from submitting again while
				// onSubmitClicked runs.
				positiveButton.setEnabled(false);
				negativeButton.setEnabled(false);
				onSubmitClicked();
			}
	    	
	    });
	
	}
	
}
