/*
 * Dialog fragment that edits one work item. setup supplies the item and a save listener, and
 * onCreateDialog inflates the form and hands it to a WorkItemEditor through the WorkItemHost
 * methods. The editor's save calls onItemSaved, which notifies the listener and closes the dialog.
 * Screen orientation is locked while the dialog is built and restored in onDismiss. OK and Cancel
 * get their handlers after the dialog is shown, so neither closes the dialog on its own, and
 * Cancel asks before discarding edited text.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class WorkItemDialog extends DialogFragment implements WorkItemEditor.WorkItemHost
{
	private Activity activity;
	private WorkItem item;
	private View dialogView;
	private WorkItemEditor controller;
	private OnSaveListener listener;

	public interface OnSaveListener
	{
		public void onSave(WorkItem item);
	}
	
	/**
	 * DialogFragment needs a public no-argument constructor; the item and listener come from setup
	 * instead.
	 */
	public WorkItemDialog()
	{
	}

	@Override
	public void onDismiss(DialogInterface dlg)
	{
		Shared.applyAutoOrientation(activity);
		super.onDismiss(dlg);
	}	

    /**
     * With no text changes the dialog just closes; otherwise "yes" closes it without saving and
     * "no" leaves it open.
     */
    private void confirmExit()
    {
		if(controller.isTextChanged()) {
			AlertDialog.Builder builder;
			View titleView;

			titleView = DialogTitles.createTitleView(
					activity.getLayoutInflater(),
					R.drawable.ic_launcher, super.getString(R.string.app_name));
			builder = new AlertDialog.Builder(activity);

			builder.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dismiss();
						}
					})
					.setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(titleView)
					.show();
		}
		else {
			super.dismiss();
		}
    }

	private void saveItem()
	{
		controller.save();
	}

	@Override
	public void addSubItem()
	{
	}

	@Override
	public Context getHostContext()
	{
		return activity;
	}

	@Override
	public View getContentView()
	{
		return dialogView;
	}

	@Override
	public boolean canAddPhoto()
	{
		return false;
	}

	/**
	 * Built from the item's own stored coordinates and altitude, not from a live fix.
	 */
	@Override
	public TrackPoint getGpsPoint()
	{
		TrackPoint trackPoint = new TrackPoint(item.getLatitude(), item.getLongitude());

		trackPoint.setAltitude(item.getAltitude());

		return trackPoint;
	}

	@Override
	public TrackPoint getCrossingPoint()
	{
		return null;
	}

	@Override
	public WorkItem getWorkItem()
	{
		return item;
	}

	/**
	 * Must be called before the dialog is created, since onCreateDialog reads the item's icon
	 * path, title and id.
	 */
	public void setup(OnSaveListener hostCallback, WorkItem workItem)
	{
		listener = hostCallback;
		item = workItem;
    }

	/**
	 * Called by WorkItemEditor.save after the record is written; a null listener just skips the
	 * notification.
	 */
	@Override
	public void onItemSaved(WorkItem workItem)
	{
		if(listener != null) {
			listener.onSave(workItem);
		}

		super.dismiss();
	}

	@Override
	public void onPhotoSelected(ImageView imageView)
	{
	}

	@Override
	public void onSubItemSelected(WorkItem workItem)
	{
	}
		
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	LayoutInflater inflater;
    	AlertDialog dialog;
		AlertDialog.Builder builder;

    	activity = super.getActivity();
		Shared.lockOrientation(activity);

		inflater = LayoutInflater.from(activity);
		dialogView = inflater.inflate(R.layout.activity_workitem, null);
		builder = new AlertDialog.Builder(activity);

		builder.setView(dialogView);
		// Together with setCancelable and setCanceledOnTouchOutside below, this stops back presses
		// and outside touches from closing the form past the unsaved-changes check.
		builder.setCancelable(false);
		// A null listener here only creates the button. Its real handler is set in onShow, so
		// pressing OK does not dismiss the dialog automatically, and dismissal waits for
		// onItemSaved.
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				confirmExit();
			}
		});

		View titleView;
		Bitmap titleBitmap;

		titleBitmap = SvgBitmap.bitmapFromAsset(item.getIconPath(), SvgBitmap.ViewType.Small);
		titleView = DialogTitles.createBitmapTitleView(inflater, titleBitmap, super.getString(item.getSignTitleRes()));

		builder.setCustomTitle(titleView);

		dialog = builder.create();
		super.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			public void onShow(DialogInterface dialog)
			{
				AlertDialog dlg = (AlertDialog)dialog;

				Button ok = dlg.getButton(DialogInterface.BUTTON_POSITIVE);  
				ok.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						saveItem();
					}
				});

				// Replaces the builder's cancel handler for the same reason, so a cancel that is
				// not confirmed keeps the dialog open.
				Button cancel = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);  
				cancel.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						confirmExit();
					}
				});
			}
		});
		
		// Created after dialogView is inflated, because the editor's constructor reads the view,
		// item and context through this host.
		controller = new WorkItemEditor(this);
		
		long itemId = item.getId();

		// An item with a positive id already exists, so the keyboard starts hidden; a new item (id
		// 0 or less) opens with the keyboard shown.
		dialog.getWindow().setSoftInputMode(
				itemId > 0 ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN : WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
    }
}
