/*
 * Lists the permissions from a PermissionList that are not yet granted, split into required and
 * optional groups, and lets the user confirm or cancel. setPermissions must be called before the
 * dialog is created, because the list is walked in onCreateDialog. The listener comes from the
 * host activity in onAttach when that activity implements PermissionsListener. Confirming calls
 * onAccepted and dismisses. Cancelling goes through finishPermissions, which marks the optional
 * permissions as asked once all required ones are granted and reports whether any required
 * permission is still missing.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.permissions.Permission;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class PermissionsDialog extends DialogFragment {

	private Activity activity;
	private PermissionList permissions;
	
	private PermissionsListener listener;
	
	/**
	 * Handles the cancel button: updates the permission state and informs the listener before the
	 * dismiss.
	 */
	private void onCancelClicked() {
		finishPermissions();
		super.dismiss();
	}
	
	private void finishPermissions() {
		// The optional permissions are marked as asked only once every required permission is
		// granted.
		if(permissions.isRequiredGranted()) permissions.markOptionalAsked();
		if(listener != null) {
			// true means at least one required permission is still not granted.
			boolean required = !permissions.isRequiredGranted();
			listener.onPermissionsChanged(required);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		Shared.lockOrientation(activity);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.dialog_permissions, null);

		// Lists the missing permissions, split into required and optional ones
		String required = "";
		String optional = "";
		// Example: required A and optional B are missing and C is granted; required becomes A's
		// message, optional becomes B's, C is skipped, and several entries are joined by newlines.
		for(Permission p : permissions) {
			if(p.isGranted()) continue;
			if(p.isRequired()) {
				if(required.length() > 0) required += "\n";
				required += super.getString(p.getMessageId());
			} else {
				if(optional.length() > 0) optional += "\n";
				optional += super.getString(p.getMessageId());
			}
		}
		TextView lblRequired = (TextView)dialogView.findViewById(R.id.lblPermissions1);
		// An empty group hides both its list and its heading message, so the dialog shows only the
		// groups that have entries.
		if(required.length() == 0) {
			lblRequired.setVisibility(View.GONE);
			TextView lblRequiredMsg = (TextView)dialogView.findViewById(R.id.lblMessage1); 
			lblRequiredMsg.setVisibility(View.GONE);
		} else lblRequired.setText(required);
			
		TextView lblOptional = (TextView)dialogView.findViewById(R.id.lblPermissions2);
		if(optional.length() == 0) {
			lblOptional.setVisibility(View.GONE);
			TextView lblOptionalMsg = (TextView)dialogView.findViewById(R.id.lblMessage2); 
			lblOptionalMsg.setVisibility(View.GONE);
		} else lblOptional.setText(optional);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.permission_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmClicked();
			}
		});
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
			}
		});
		// Swallows the release of the back key
		builder.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes only the release of the back key; key-down events and
				// other keys get the default handling.
				return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
			}
		});
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name)));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				onCancelClicked();
			}
		});
		return dialog;
	}
	
	/**
	 * Confirming does not call finishPermissions; it reports onAccepted and dismisses. Subclasses
	 * can override this because it is protected.
	 */
	protected void onConfirmClicked() {
		if(listener != null) listener.onAccepted();
		super.dismiss();
	}

	public void setPermissions(PermissionList permissions) {
		this.permissions = permissions;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the interface, listener stays null and every callback
			// is skipped.
			if(activity instanceof PermissionsListener) listener = (PermissionsListener)activity;
		} catch (ClassCastException e) {}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// A framework cancel updates the permission state and informs the listener before the
		// default cancel handling.
		finishPermissions();
		super.onCancel(dialog);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}


	public interface PermissionsListener {
		void onAccepted();
		void onPermissionsChanged(boolean required);
	}
}
