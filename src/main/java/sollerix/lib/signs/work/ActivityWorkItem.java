/*
 * Creates or edits one work item in a screen that extends the photo activity and hosts a
 * WorkItemEditor. onCreate reads the intent extras (GPS point, crossing point, id or type, parent
 * id), then loads or creates the item and builds the editor. The editor calls back here for the
 * item, the points, the photo and the sub-item actions. Sub-items are created or edited through
 * WorkItemDialog and joined to the list that the editor holds. Saving goes through the editor, and
 * onItemSaved sets the result. Leaving deletes every row with parent_id -1; the delete action
 * removes this item and returns its id.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

public class ActivityWorkItem extends ActivityWorkPhoto implements WorkItemEditor.WorkItemHost {

	/**
	 * Both points come from the intent extras and are 0,0 when the extras are absent.
	 */
	private TrackPoint point, cross_point;
	private WorkItem work_item;
	/**
	 * is_new is true only when the screen starts with no id and a non-zero type, and it hides the
	 * delete action. from_map makes onItemSaved tell ActivityMap about the saved item.
	 */
	private boolean is_new, from_map;
	private WorkItemEditor editor;
	/**
	 * Stays null until onCreateOptionsMenu runs, so updateDeleteVisibility has to check it.
	 */
	private Menu menu;

	/**
	 * Points the sub-item at this item and adds it to the editor's list unless an entry with the
	 * same id is already there. An edited sub-item is therefore not added twice, but the list is
	 * refreshed in both cases.
	 */
	private void attachWorkItem(WorkItem subItem) {
		super.vibrate(250);
		subItem.setParentId(work_item.getId());
		boolean exists = false;
		ArrayList<WorkItem> items = editor.getSubItemList();
		for (WorkItem item : items) {
			if (item.getId() == subItem.getId()) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			items.add(subItem);
			// Marking a change makes confirmExit ask before the screen is left.
			editor.markTextChanged();
		}
		editor.refreshList();
	}

	/**
	 * The new sub-item has no point and a parent size of 1. It joins the list only when the dialog
	 * reports a save.
	 */
	private void createWorkItem(int typeIndex) {
		WorkItem item = WorkItem.create(typeIndex, null);
		item.setParentId(work_item.getId());
		item.setParentSize(1);
		WorkItemDialog dialog = new WorkItemDialog();
		dialog.setup(new WorkItemDialog.OnSaveListener() {
			@Override
			public void onSave(WorkItem item) {
				attachWorkItem(item);
			}
		}, item);
		dialog.show(super.getFragmentManager(), "DialogWorkItem");
	}

	/**
	 * Returns true at once, which consumes the menu event; the row is deleted only if Yes is
	 * chosen.
	 */
	private boolean confirmDelete() {
		View title_view = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
		new AlertDialog.Builder(this)
				.setMessage("\n" + getString(R.string.delete_selected) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteWorkItem();
					}
				})
				.setNegativeButton(R.string.label_no, null)
				.setCustomTitle(title_view)
				.show();
		return true;
	}

	/**
	 * With unsaved changes it asks first: Yes discards the drafts and closes, and No keeps the
	 * screen open. Without changes it discards and closes straight away. It returns true in every
	 * case, which consumes the back or home press.
	 */
	private boolean confirmExit() {
		if (editor.isTextChanged()) {
			View title_view = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
			new AlertDialog.Builder(this)
					.setMessage("\n" + super.getString(R.string.msg_exit_save) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							discardDrafts();
						}
					})
					.setNegativeButton(R.string.label_no, null)
					.setCustomTitle(title_view)
					.show();
			return true;
		}
		discardDrafts();
		return true;
	}

	/**
	 * If the database cannot be opened, nothing is deleted and the screen stays open. Otherwise
	 * the result carries the removed id under "deleted_id".
	 */
	private void deleteWorkItem() {
		DatabaseWrapper db = Databases.getPoiReadable();
		if (db != null) {
			db.execSql("delete from workitems where _id = " + work_item.getId());
			db.close();
		} else {
			return;
		}
		Intent result = new Intent();
		result.putExtra("deleted_id", work_item.getId());
		super.finishWithResultIntent(RESULT_OK, result);
	}

	/**
	 * Removes every row whose parent_id is -1 and then closes the screen, which it also does when
	 * the database is unavailable.
	 */
	private void discardDrafts() {
		DatabaseWrapper db = Databases.getPoiReadable();
		if (db != null) {
			db.execSql("delete from workitems where parent_id = -1");
			db.close();
		}
		super.closeActivity();
	}

	private void updateDeleteVisibility() {
		if (menu == null) {
			return;
		}
		menu.findItem(R.id.actions_work_delete).setVisible(!is_new);
	}

	@Override
	public boolean canAddPhoto() {
		return true;
	}

	@Override
	public void addSubItem() {
		sollerix.lib.signs.WorkItemDialog dlg = new sollerix.lib.signs.WorkItemDialog();
		dlg.setFlags(true, false);
		dlg.setOnWorkItemSelectedListener(new sollerix.lib.signs.WorkItemDialog.OnWorkItemSelectedListener() {
			@Override
			public void onSelected(int typeIndex) {
				createWorkItem(typeIndex);
			}
		});
		dlg.show(super.getSupportFragmentManager(), "SelectPoint");
	}

	@Override
	public Context getHostContext() {
		return this;
	}

	@Override
	public View getContentView() {
		return super.findViewById(R.id.frameRoot);
	}

	@Override
	public TrackPoint getCrossingPoint() {
		return cross_point;
	}

	@Override
	public TrackPoint getGpsPoint() {
		return point;
	}

	@Override
	protected String getPhotoPath() {
		return work_item.getPhoto();
	}

	@Override
	protected boolean handleBackPress() {
		return confirmExit();
	}

	@Override
	protected void onCreate(Bundle state) {
		// Passes null instead of the saved state, so the superclass does not restore it.
		super.onCreate(null);
		setContentView(R.layout.activity_workitem);
		Shared.lockOrientation(this);
		setTitle(R.string.app_name);
		super.setHomeButtonVisible(true);
		final Intent args = getIntent();
		if (args == null) {
			return; // ignore invalid call
		}
		from_map = args.getBooleanExtra("from_map", false);
		is_new = false;
		point = new TrackPoint(
				args.getDoubleExtra("lat", 0),
				args.getDoubleExtra("lng", 0),
				args.getDoubleExtra("alt", 0));
		// An exact 0 on either axis counts as no fix. For example, lat 0 with lng 5 gives goodpt
		// false. The editor receives both flags.
		boolean goodpt = point.getLatitude() != 0 && point.getLongitude() != 0;
		cross_point = new TrackPoint(
				args.getDoubleExtra("lat_cross", 0),
				args.getDoubleExtra("lng_cross", 0));
		boolean goodcross = cross_point.getLatitude() != 0 && cross_point.getLongitude() != 0;
		// An id of 0 means add; a new item also needs a non-zero type.
		long edit_id = args.getLongExtra("id", 0);
		if (edit_id == 0) {           // adding new
			int type_index = args.getIntExtra("type", 0);
			if (type_index == 0) {
				return; // ignore invalid call
			}
			is_new = true;
			work_item = WorkItem.create(type_index, point);
			long parent_id = args.getLongExtra("parent_id", 0);
			// Only a positive parent id is applied, and setParentId then raises parentSize to at
			// least 1.
			if (parent_id > 0) {
				work_item.setParentId(parent_id);
			}
		} else {                      // editing existing
			work_item = WorkItem.load(edit_id);
		}
		// Items created here keep id -1, so the keyboard is hidden only for rows that are already
		// stored.
		if (work_item.getId() > 0) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		super.setSubtitleFromResource(work_item.getSignTitleRes());
		// The editor is built after work_item is set, because it reads the item back through
		// getWorkItem.
		editor = new WorkItemEditor(this, goodpt, goodcross, is_new);
		// The menu may not exist yet; onCreateOptionsMenu repeats this call.
		updateDeleteVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.work, menu);
		this.menu = menu;
		updateDeleteVisibility();
		return true;
	}

	@Override
	public void onItemSaved(WorkItem item) {
		// Sets the result with the saved id but does not finish the screen.
		if (from_map) {
			ActivityMap.replaceWorkItemInstance(item.getId());
		}
		Intent result = new Intent();
		result.putExtra("id", item.getId());
		super.setResult(RESULT_OK, result);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int item_id = item.getItemId();
		if (item_id == android.R.id.home) {
			return confirmExit();
		}
		if (item_id == R.id.actions_work_save) {
			return save();
		}
		if (item_id == R.id.actions_work_delete) {
			return confirmDelete();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPhotoLoaded(String filename, Bitmap bitmap) {
		// Only the filename is stored here; the file is renamed later, when saveRecord calls
		// renamePhoto.
		work_item.setPhoto(filename);
		editor.setPhoto(bitmap);
	}

	@Override
	public void onPhotoSelected(ImageView image_view) {
		showPhotoMenu(image_view);
	}

	@Override
	public void onSubItemSelected(final WorkItem item) {
		WorkItemDialog dlg = new WorkItemDialog();
		dlg.setup(new WorkItemDialog.OnSaveListener() {
			@Override
			public void onSave(WorkItem work_item) {
				attachWorkItem(work_item);
			}
		}, item);
		dlg.show(super.getFragmentManager(), "DialogWorkItem");
	}

	/**
	 * Returns true every time so that the menu event counts as handled.
	 */
	public boolean save() {
		editor.save();
		return true;
	}

	@Override
	public WorkItem getWorkItem() {
		return work_item;
	}
}
