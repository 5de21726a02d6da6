/*
 * Edits a copy of a profile's colour, time interval and distance interval, and writes them to the
 * profile only when OK is pressed. setProfile must run before the dialog is built, because
 * onCreateDialog reads the profile for the title and the colour for the preview. A click on the
 * colour frame opens ColorPickerDialog, and its confirmation comes back through onColorConfirmed.
 * The screen orientation is locked when the dialog is created and released again in onDismiss.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.tracking.ActivityProfile;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Edits a profile's colour and two intervals. The working copies reach
 * the profile only when OK is pressed.
 */
public class ColorPickerDialog2 extends DialogFragment
		implements ColorPickerDialog.ColorPickerListener {
	/**
	 * Set only in onAttach, and only when the host activity implements ProfileListener; otherwise
	 * it stays null.
	 */
	private ProfileListener listener;
	private ImageView colorPreview;
	private ActivityProfile profile;
	/**
	 * Nothing in this class changes the two intervals after setProfile, so OK writes them back
	 * exactly as they were loaded.
	 */
	private int timeInterval;
	private int distanceInterval;
	private int color;
	/**
	 * Captured in onCreateDialog and reused by pickColor and onDismiss, so neither may run before
	 * the dialog is created.
	 */
	private Activity activity;

	private void cancelEdit() {
		if (listener != null)
			listener.onProfileCancelled(profile);

		// Cancel does not touch the profile; the working copies are simply discarded.
		super.dismiss();
	}

	private void save() {
		// With no listener attached, OK writes nothing and leaves the dialog open.
		if (listener == null)
			return;

		super.dismiss();
		profile.setTimeInterval(timeInterval);
		profile.setDistanceInterval(distanceInterval);
		profile.setColor(color);
		profile.save();
		listener.onProfileSaved(profile);
	}

	private void pickColor() {
		ColorPickerDialog dialog = new ColorPickerDialog();

		dialog.setListener(this);
		dialog.presentColor(activity, color);
		dialog.show(activity.getFragmentManager(), "ColorChange");
	}

	/**
	 * Updates both the working value and the preview swatch, so what is shown always matches what
	 * OK will save.
	 */
	private void setColor(int color) {
		this.color = color;
		colorPreview.setImageDrawable(new ColorDrawable(color));
		colorPreview.invalidate();
	}

	public void setProfile(ActivityProfile profile) {
		this.profile = profile;
		timeInterval = profile.getTimeInterval();
		distanceInterval = profile.getDistanceInterval();
		color = profile.getColor();
	}

	/**
	 * A reset leaves the working colour and the preview as they are.
	 */
	@Override
	public void onColorReset() {
	}

	@Override
	public void onColorConfirmed(int color) {
		setColor(color);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The instanceof test means the cast below cannot fail, so the catch is never reached.
			if (!(activity instanceof ProfileListener))
				return;

			listener = (ProfileListener) activity;
		}
		catch (ClassCastException e) {
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// Locked here and released in onDismiss, so the picker is not rebuilt by a rotation while
		// it is open.
		Shared.lockOrientation(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.dialog_profile_small, null);

		super.getResources();

		colorPreview = (ImageView) view.findViewById(R.id.imgColor);
		colorPreview.setImageDrawable(new ColorDrawable(color));

		FrameLayout rangeColors = (FrameLayout) view.findViewById(R.id.rangeColors);

		rangeColors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickColor();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(view);
		// A null listener for now, because the real handler is attached in onShow. That keeps
		// AlertDialog from closing itself, so save() decides when the dialog closes.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelEdit();
			}
		});
		// A profile must already be set here, since its icon and title resources are read.
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, profile.getIconRes(), activity.getString(profile.getTitleRes())));

		AlertDialog dialog = builder.create();

		// Back presses and outside touches are ignored, so OK and Cancel are the only ways to
		// close the dialog.
		super.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// override the positive button action
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						save();
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}

	public interface ProfileListener {
		void onProfileSaved(ActivityProfile profile);

		void onProfileCancelled(ActivityProfile profile);
	}
}
