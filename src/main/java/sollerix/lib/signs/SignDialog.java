/*
 * Edits one sign: a SignControl shows its direction segments and a drag-sort list shows its items,
 * both built from the Sign passed to setSign before the dialog is created. Tapping a segment opens
 * SignItemFragment for a new item at that direction, and tapping a row opens it for that item. The
 * fragment then calls onSignItemAdded or onSignItemModified, and the adapter calls onSignRemoved;
 * each of these refreshes the control's direction flags and the empty view. OK writes the row
 * order to the database and passes the sign on. The camera button offers choosing a picture or
 * taking one.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.controls.SignControl;
import sollerix.lib.controls.dragablelistview.DragSortListView;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignDialog extends DialogFragment implements SignControl.OnSignControlClickListener, SignsAdapter.RemoveListener, SignItemFragment.SignItemListener {
	private Activity activity;
	private SignControl signControl;
	private DragSortListView listView;
	private TextView emptyView;
	private OnPictureIntentListener pictureListener;
	private OnSignSelectedListener selectedListener;
	private SignsAdapter itemAdapter;
	/**
	 * Title icon resource; 0 falls back to the launcher icon.
	 */
	private int iconRes;
	/**
	 * onCreateDialog reads this sign's type and items, so setSign has to run before the dialog is
	 * created.
	 */
	private Sign sign;

	private SignsAdapter.ChangeListener refreshListener = new SignsAdapter.ChangeListener() {
		@Override
		public void onChanged() {
			refresh();
		}
	};

	private void addItem(int direction) {
		showItemDialog(null, direction);
	}

	/**
	 * Only builds a path in the public Pictures folder and does not create the file. The name
	 * follows yyyyMMdd_HHmmss plus .jpg, so two calls within the same second give the same path.
	 */
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = stamp + ".jpg";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(storageDir, fileName);
	}
	
	private void takePicture() {
	    // If no app resolves the capture intent, or the file path can't be made, nothing happens
	    // and the dialog stays open.
	    Intent picIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
		if (picIntent.resolveActivity(activity.getPackageManager()) != null) {
		    // Create the File where the photo should go
		    File photoFile = null;
	        	try {
	            	photoFile = createImageFile();
	        	} catch (IOException ex) {}

		    // Continue only if the File was successfully created
	        	if (photoFile != null) {
			    // The camera app writes the full picture to this URI, which FileUtils makes from
			    // the file.
			    picIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getFileUri(activity, photoFile));
				// The intent is handed to the listener together with the sign but is not started
				// here, and the dialog closes whether or not a listener is set.
				if (pictureListener != null) {
					pictureListener.onPictureIntentReady(sign, picIntent);
				}
				
				super.dismiss();
    		}
		}
	}

	private void editItem(int position) {
		showItemDialog((SignDetail)itemAdapter.getItem(position), 0);
	}

	/**
	 * A null detail means a new item at the given direction. Otherwise the item's own direction in
	 * degrees is used and direction is ignored, which is why editItem passes 0.
	 */
	private void showItemDialog(SignDetail detail, int direction) {
		SignItemFragment frg = new SignItemFragment();
		frg.setSign(detail, detail != null ? detail.getDirection().getDegrees() : direction);
		frg.setListener(this);
		frg.show(super.getChildFragmentManager(), "SignItem");
	}

	/**
	 * The order is saved before the listener runs, so the listener sees sort_pos already written.
	 */
	private void onSaveClicked() {
		saveItemOrder();

		if (selectedListener != null) {
			selectedListener.onSignSelected(sign);
		}
		
		super.dismiss();
	}

	private void showPictureMenu(View anchor) {
		PackageManager manager = activity.getPackageManager();
		boolean hasCamera = manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) || 
							manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		// Below Honeycomb there is no PopupMenu, so the camera opens directly when the device has
		// one, and choosing a picture isn't offered.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (hasCamera) {
				takePicture();
			}
			
			return;
		}

		PopupMenu popup = new PopupMenu(activity, anchor);
	    Menu menu = popup.getMenu();
	    popup.getMenuInflater().inflate(R.menu.picture, menu);

	    MenuItem item = menu.findItem(R.id.action_show_picture);
	    // The show picture action is hidden, leaving only select and take.
	    item.setVisible(false);

	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
	            int itemId = item.getItemId();
	            if (itemId == R.id.action_select_picture) {
	            	selectPicture();
	            } else if (itemId == R.id.action_take_picture) {
	            	takePicture();
	            }
	            
		        return true;
		    }
	    });

	    popup.show();
	}

	/**
	 * Writes each row's index plus one into sort_pos in the adapter's current order, so three rows
	 * get 1, 2 and 3. Returns early when the dialog was never created and has no adapter.
	 */
	private void saveItemOrder() {
		if (itemAdapter == null) {
			return;
		}

		DatabaseWrapper db = Databases.getPoiReadable();

		for (int i=0; i<itemAdapter.getCount(); i++) {
			SignDetail item = (SignDetail) itemAdapter.getItem(i);
			db.execSql("UPDATE sign_items SET sort_pos = " + (i + 1) + " WHERE _id = " + item.getId());
		}

		db.close();
	}

	private void selectPicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Started from the activity, so the result with request code 2002 reaches the activity's
		// onActivityResult and not this fragment; the dialog stays open.
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.label_select_picture)), 2002);
	}

	private void refresh() {
	}

	/**
	 * Uses INVISIBLE rather than GONE, so both views keep their place in the layout.
	 */
	private void updateEmptyView() {
		if (itemAdapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			emptyView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_sign, null);
		
		signControl = (SignControl)layout.findViewById(R.id.signControl);
		if (sign != null) {
			signControl.setType(sign.getType());
		}
		
		signControl.setOnSignControlOnClickListener(this);

		builder.setView(layout);

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				onSaveClicked();
   			}
 		});

        itemAdapter = new SignsAdapter(activity, sign.getItems());
        itemAdapter.setRemoveListener(this);
        itemAdapter.setChangeListener(refreshListener);

        emptyView = (TextView)layout.findViewById(R.id.txtNoItems);
		listView = (DragSortListView)layout.findViewById(R.id.list);
		listView.setAdapter(itemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editItem(position);
			}
		});

		// Sets the initial state once here; the item callbacks run it again after each change.
		updateEmptyView();
		signControl.applyDirectionFlags(sign);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater,
			iconRes == 0 ? R.drawable.ic_launcher : iconRes, super.getString(R.string.sign_pole)));
		
		AlertDialog dlg = builder.create();
		// Cancel is turned off on both the fragment and the dialog, and outside touches are
		// ignored. The dialog therefore closes only through its own dismiss calls, on OK or after
		// a picture intent is prepared.
		super.setCancelable(false);
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dlg;
	}

	public void setOnSignSelectedListener(OnSignSelectedListener listener){
		this.selectedListener = listener;
	}

	@Override
	public void onCameraClick() {
		showPictureMenu(signControl);
	}

	/**
	 * Only stores the values, which onCreateDialog reads later, so call this before show.
	 */
	public void setSign(Sign sign, boolean editing, int icon) {
		this.sign = sign;
		iconRes = icon;
	}

	@Override
	public void onSignItemAdded(SignDetail detail) {
		// Adds the new detail to the sign's list, then refreshes the control flags, the list and
		// the empty view in turn.
		sign.getItems().add(detail);
		signControl.applyDirectionFlags(sign);
		itemAdapter.notifyDataSetChanged();
		updateEmptyView();
	}

	@Override
	public void onSegmentClick(int segment) {
		addItem(segment);
	}

	@Override
	public void onSignRemoved(SignDetail detail) {
		detail.setChanged(true);
		sign.removeItem(detail);
		signControl.applyDirectionFlags(sign);
		updateEmptyView();
	}

	@Override
	public void onSignItemModified(SignDetail detail) {
		itemAdapter.notifyDataSetChanged();
		signControl.applyDirectionFlags(sign);
		updateEmptyView();
	}

	/**
	 * The picture listener is told on every dismiss, whether it comes from OK, from taking a
	 * picture or from anywhere else.
	 */
	@Override
    public void onDismiss(DialogInterface dialog) {
		if (pictureListener != null) {
			pictureListener.onDismiss();
		}

		super.onDismiss(dialog);
	}

	/**
	 * onPictureIntentReady receives the capture intent with EXTRA_OUTPUT already set, and
	 * onDismiss follows when the dialog closes.
	 */
	public interface OnPictureIntentListener {
		void onPictureIntentReady(Sign sign, Intent intent);
		public void onDismiss();
	}

	public interface OnSignSelectedListener {
		public void onSignSelected(Sign sign);
	}
}
