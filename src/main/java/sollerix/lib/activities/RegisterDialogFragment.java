/*
 * Runs a small state machine for signing up. The dialog first shows an info text, the positive
 * button then reveals a mail and password form, and a second press checks the fields and starts a
 * LoginSession. While the session runs, the form gives way to a wait view with both buttons
 * disabled; a successful result notifies the RegisterListener and closes the dialog, otherwise the
 * form returns. Session errors and messages open separate alerts, and the back key and outside
 * touches do not close the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.LoginSession;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RegisterDialogFragment extends DialogFragment {

	public static interface RegisterListener {
		void onRegistered();
	}
	
	private Activity activity;
	/**
	 * Read in onCreateDialog; zero gives an empty info text.
	 */
	private int infoResId;
	private RegisterListener listener;
	private String infoText;
	private TextView infoView;
	private TextView mailField;
	private TextView passwordField;
	private LinearLayout loginFrame;
	private FrameLayout waitFrame;
	/**
	 * Step currently shown by setState; onPositiveClick reads it to choose between showing the
	 * form and registering.
	 */
	private int state;
	private Button positiveButton;
	private Button negativeButton;
	
	public void setListener(RegisterListener listener){
		this.listener = listener;
	}
	
	public void setInfoResource(int resId){
		infoResId = resId;
	}
	
	/**
	 * State 0 advances to the form, and any other state calls register; in the wait state the
	 * button is disabled, so a tap does not reach this path.
	 */
	private void onPositiveClick(){
		if(state==0){
			showForm();
		} else {
			register();
		}
	}
	
	private void showForm(){
		setState(1);
	}

	/**
	 * An empty field stops here with a message and leaves the form in place; any text of at least
	 * one character, spaces included, moves on to the wait state.
	 */
	private void register(){
		String mail = mailField.getText().toString();
		if(mail.length() == 0){
			showMessageRes(R.string.msg_email);
			return;
		}
		String password = passwordField.getText().toString();
		if(password.length() == 0){
			showMessageRes(R.string.msg_no_password1);
			return;
		}
		setState(2);
		final LoginSession session  = new LoginSession(mail, password);
		session.login(new LoginSession.LoginListener() {
			
			@Override
			public void onError(int resId) {
				showMessageRes(resId);
			}
			
			@Override
			public void onResult(boolean result) {
				onRegistrationResult(session, result);
			}

			@Override
			public void onMessage(String message) {
				showMessage(message);
				
			}
		});
	}

	// 0: info text, 1: login form, any other state: wait view with buttons disabled
	private void setState(int state){
		this.state = state;
		switch(state){
		case 0:
			infoView.setVisibility(View.VISIBLE);
			loginFrame.setVisibility(View.GONE);
			break;
		case 1:
			infoView.setVisibility(View.GONE);
			loginFrame.setVisibility(View.VISIBLE);
			break;
		default:
			infoView.setVisibility(View.GONE);
			loginFrame.setVisibility(View.GONE);
			waitFrame.setVisibility(View.VISIBLE);
			setButtonEnabled(positiveButton, false);
			setButtonEnabled(negativeButton, false);
			return;
		}
		waitFrame.setVisibility(View.GONE);
		setButtonEnabled(positiveButton, true);
		setButtonEnabled(negativeButton, true);
	}
	
	/**
	 * The button fields stay null until onStart fills them, and setState already runs from
	 * onCreateDialog, so the null check is needed on that first call.
	 */
	private void setButtonEnabled(Button button, boolean flag){
		if(button==null) return;
		button.setEnabled(flag);
	}
	
	private void showMessageRes(int resId){
		showMessage(super.getString(resId));
	}

	private void showMessage(String msg){
		View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
		new AlertDialog.Builder(activity)
		.setMessage("\n"+msg+"\n")
		.setPositiveButton(R.string.label_ok, null)
		.setCustomTitle(titleView)
		.show();
	}
	
	private void onRegistrationResult(LoginSession session, boolean result){
		// The form is restored before the result is checked, so a failed attempt brings the user
		// back to the fields with the typed text still in them.
		setState(1);
		if(result){
			if(listener!=null){
				listener.onRegistered();
			}
			super.dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		// infoText is resolved once per fragment instance; later calls reuse the first string.
		if(infoText == null){
			infoText = (infoResId==0) ? "" : activity.getString(infoResId);
		}
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_register, null);
		infoView = (TextView)contentView.findViewById(R.id.txtInfo);
		infoView.setText(Html.fromHtml(infoText));
		infoView.setMovementMethod(LinkMovementMethod.getInstance());
		mailField = (TextView)contentView.findViewById(R.id.txtMail);
		passwordField = (TextView)contentView.findViewById(R.id.txtPassword);
		loginFrame = (LinearLayout)contentView.findViewById(R.id.frameLogin);
		waitFrame = (FrameLayout)contentView.findViewById(R.id.frameWait);
		setState(0);
		View titleView = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView);
		// Passing null here and attaching the real listener in onStart keeps AlertDialog from
		// closing itself on a positive press, which the multi-step flow depends on.
		builder.setPositiveButton(R.string.label_register, null);
		builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RegisterDialogFragment.this.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface dialogInterface, int keyCode,
		            KeyEvent event) {
		        // swallow the back key so the dialog stays open
		        if ((keyCode == KeyEvent.KEYCODE_BACK)
		                && (event.getAction() == KeyEvent.ACTION_UP)) {
		        	return true;
		        } else {
		        	return false;
		        }

		    }
		});
		builder.setCustomTitle(titleView);
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// An AlertDialog's buttons are only available once it has been shown, so they are fetched
		// here and not in onCreateDialog.
		AlertDialog dialog = (AlertDialog)getDialog();
		if(dialog == null) return;
		positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onPositiveClick();
			}
			
		});
		negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
	}
	
}
