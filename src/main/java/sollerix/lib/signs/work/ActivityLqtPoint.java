/*
 * Screen for creating, editing or deleting a single SignPoint with its name, location and photo.
 * onCreate reads the launching intent: an id loads an existing point, while a type creates a new
 * one at the passed GPS position. The GPS and crosshair positions fill a location spinner. Edits
 * call markChanged, which counts only after setup sets initialized, so leaving via back or home
 * asks for confirmation only after real changes. Save and delete both finish with a result intent
 * carrying the key id or deleted_id.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.ActivityWorkPhoto;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class ActivityLqtPoint extends ActivityWorkPhoto {

	//region Private members

	private Menu menu;
	private ImageView photoView;
	private boolean changed;
	private boolean creating;
	private boolean initialized;
	/**
	 * Set from the from_map extra; when true, savePoint also calls
	 * ActivityMap.replaceWorkItemInstance with the saved id.
	 */
	private boolean fromMap;
	
	private AutoCompleteView nameInput;
	private Spinner locationSpinner;
	private ItemListAdapter.ItemEntryList pointTypes;

	private TrackPoint gpsPoint;
	private TrackPoint crossPoint;
	private SignPoint point;

	/**
	 * True when the point's project is read-only, in which case the location row is hidden.
	 */
	private boolean readOnly;

	//endregion
	
	//region Private methods
	
	private boolean confirmExit(){
		
		// With no edits the screen closes at once. Returning true in both paths tells the caller
		// the press is handled.
		if (!isChanged()) {
			
			closeActivity();
			
			return true;
		}
		
		LayoutInflater inflater = getLayoutInflater();
		
		View title = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, getString(R.string.app_name));
		
		new AlertDialog
			.Builder(this)
			.setMessage("\n" + getString(R.string.msg_exit_save) + "\n")
			.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				
				// Yes closes without calling savePoint, so the edits are discarded; No just
				// dismisses the dialog and stays.
				public void onClick(DialogInterface dialog, int which) {
					
					ActivityLqtPoint.this.closeActivity();
				}
			})
			.setNegativeButton(R.string.label_no, null)
			.setCustomTitle(title)
			.show();
		
		return true;
	}
	
	private AutoCompleteView bindAutoComplete(int viewId, SearchData.SearchType searchType) {
		
		final AutoCompleteView autoComplete = (AutoCompleteView) findViewById(viewId);

		autoComplete.addTextChangedListener(new AutoCompleteWatcher(searchType, this, autoComplete, new AutoCompleteWatcher.SearchListener() {

			@Override
			public void onQueryChanged() {

				markChanged();
			}

			@Override
			public void onItemSelected(String name) {

				autoComplete.setText(name);
			}
		}));
		
	    // On the keyboard's Next action, focus moves to the next view to the right, or else to the
	    // one below. Returning false when nothing took focus lets the default handling run.
	    autoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					
					boolean moved;
					
					TextView next = (TextView) v.focusSearch(View.FOCUS_RIGHT);
					
					if (next != null)
						moved = next.requestFocus(View.FOCUS_RIGHT);
					else {							
						
						next = (TextView) v.focusSearch(View.FOCUS_DOWN);
						moved = next != null && next.requestFocus(View.FOCUS_DOWN);
					}
					
					if (moved)
						return true;
				}
							
				return false;
			}
		});
	    
	    return autoComplete;
	}
	
	private boolean confirmDelete() {
		
		LayoutInflater inflater = getLayoutInflater();
		int iconId = R.drawable.ic_launcher;
		String title = getString(R.string.app_name);
		View titleView = DialogTitles.createTitleView(inflater, iconId, title);
		
		new AlertDialog.Builder(this)
			.setMessage("\n" + getString(R.string.delete_selected) + "\n")
			.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
					deletePoint();
				}
			})
			.setNegativeButton(R.string.label_no, null)
			.setCustomTitle(titleView)
			.show();
		
		return true;
	}
	
	private void deletePoint() {
		
		DatabaseWrapper db = Databases.getPoiReadable();
		
		if (db == null) return;
		
		// The row is deleted by id before finishing, and the caller learns the removed id from the
		// deleted_id extra.
		db.execSql("delete from lqt_points where _id = " + point.getId());
		db.close();
		
		Intent result = new Intent();
		result.putExtra("deleted_id", point.getId());
		
		finishWithResultIntent(Activity.RESULT_OK, result);
	}
	
	private void hideRow(int rowId) {
		
		setRowVisible(rowId, false);
	}
	
	private void loadPhoto() {
		
		String filename = point.getPhoto();
		Bitmap bmp;
		
		// A missing path, or a file that no longer exists, leaves the photo view as it is.
		if (filename == null || filename.length() == 0) return;
		
		File f = new File(filename);
		
		if (!f.exists()) return;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
		
		photoView.setImageBitmap(bmp);
	}
	
	private void setRowVisible(int rowId, boolean visible) {
		
		TableRow row = (TableRow) super.findViewById(rowId);
		
		if (row == null) return;
		
		row.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void onLocationSelected(int position){
		
		ItemListAdapter.ItemEntry entry = pointTypes.get(position);
		int locationType = entry.getId();
		
		// Entry id 0 is the stop choice, which keeps the point's current location.
		if (locationType == 0) return;
		
		TrackPoint useLocation;
		
		if (locationType == 1)
			useLocation = gpsPoint;
		else
			useLocation = crossPoint;
		
		// If the chosen position is missing, the other one is used: choosing GPS with gpsPoint
		// null falls back to crossPoint. With both null nothing changes.
		if (useLocation == null)
			useLocation = locationType == 1 ? crossPoint : gpsPoint;
		
		if (useLocation == null) return;
		
		point.setTrackPoint(useLocation);
		markChanged();
	}
	
	private void updateDeleteMenu(){
		
		// Called from both onCreate and onCreateOptionsMenu because either may run first; the menu
		// is null until it is inflated.
		if (menu == null) return;
		
		MenuItem deleteItem = menu.findItem(R.id.actions_work_delete);
		// The delete action is hidden while a new point is being created.
		deleteItem.setVisible(!creating);
	}
	
	//endregion

	//region Overridden methods
	
	@Override
	protected boolean handleBackPress() {
		
		return confirmExit();
	}
	
	@Override
	protected String getPhotoPath() {
		
		return point.getPhoto();
	}

	@Override
	protected void onPhotoLoaded(String photoPath, Bitmap image) {
		
		// Any photo result, including a null image, is stored as the new path and counts as a
		// change. A null image shows the transparent background.
		point.setPhoto(photoPath);
		markChanged();

		if (image == null)
			photoView.setImageResource(R.drawable.button_background_transparent);
		else
			photoView.setImageBitmap(image);
	}
	
	//endregion

	//region Public methods
	
	public boolean isChanged() {
		
		return changed;
	}
	
	public void onPhotoClicked() {
		
		showPhotoMenu(photoView);
	}
	
	public boolean savePoint() {

		// The name is read from the input only at save time. The spinner and photo choices were
		// already applied to point as they happened.
		point.setName(nameInput.getText().toString());
		point.save();

		if (fromMap)
			ActivityMap.replaceWorkItemInstance(point.getId());

		Intent result = new Intent();
		result.putExtra("id", point.getId());

		finishWithResultIntent(Activity.RESULT_OK, result);

		return true;
	}

	public void markChanged() {
		
		// Edits count only while initialized is true. Otherwise changed stays false and exit skips
		// the confirmation.
		if (!initialized) return;
		
		changed = true;
	}
	
	//endregion

	//region Activity overridden methods
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(null);
		
		setContentView(R.layout.activity_lqt_point);
		
		Shared.lockOrientation(this);
		
		setTitle(R.string.app_name);
		setHomeButtonVisible(true);
		
		Intent data = super.getIntent();
		
		// Without an intent, setup stops before any point is loaded.
		if (data == null) return;
		
		fromMap = data.getBooleanExtra("from_map", false);
		
		boolean hasGpsLocation;
		
		nameInput = bindAutoComplete(R.id.txtName, SearchData.SearchType.Native);
		creating = false;
		
		gpsPoint = new TrackPoint(
				data.getDoubleExtra("lat", 0),
				data.getDoubleExtra("lng", 0),
				data.getDoubleExtra("alt", 0));
		
		// A coordinate of exactly 0 counts as absent, so lat 0 with lng 12.5 yields no GPS entry.
		hasGpsLocation = gpsPoint.getLatitude() != 0 && gpsPoint.getLongitude() != 0;
		
		crossPoint = new TrackPoint(
				data.getDoubleExtra("lat_cross", 0),
				data.getDoubleExtra("lng_cross", 0));
		
		boolean hasCrossLocation = crossPoint.getLatitude() != 0 && crossPoint.getLongitude() != 0;
		
		long id = data.getLongExtra("id", 0);
		
		// An id of 0 means a new point. A nonzero type is then required; without it, setup stops
		// with point still null.
		if (id == 0) {
			
			int type = data.getIntExtra("type", 0);
			
			if (type == 0) return;
			
			creating = true;
			point = new SignPoint(getResources(), type, gpsPoint);
		} else
			point = new SignPoint(id);
		
		// For a stored point the soft keyboard starts hidden.
		if (point.getId() > 0)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		setSubtitleText(point.getName());
		
		readOnly = Project.isReadOnlyById(point.getProjectId());
		
		pointTypes = ItemListAdapter.ItemEntryList.create();
		
		// Entries carry ids, not positions: 0 is stop, 1 is GPS, 2 is crosshair. Creating with
		// only a crosshair position gives one entry at position 0 with id 2, which
		// onLocationSelected resolves through the list.
		if (!creating)
			pointTypes.addEntry(0, getString(R.string.point_stop));
		
		if (hasGpsLocation)
			pointTypes.addEntry(1, getString(R.string.point_gps));
		
		if (hasCrossLocation)
			pointTypes.addEntry(2, getString(R.string.point_cross));
		
		// With no choices, or for a read-only project, the whole location row is hidden and
		// locationSpinner stays null.
		if (pointTypes.size() == 0 || readOnly)
			hideRow(R.id.rowLocationType);
		else {
			
			ItemListAdapter locationTypeAdapter = new ItemListAdapter(this, pointTypes);
			
			locationSpinner = (Spinner) super.findViewById(R.id.spinLocationType);
			locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

					ActivityLqtPoint.this.onLocationSelected(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {

				}
			});
			locationSpinner.setAdapter(locationTypeAdapter);
		}
		
		// Runs before initialized becomes true, so any markChanged triggered by the name's text
		// watcher for this text is ignored.
		nameInput.setText(point.getName());
		// From here on a change of the name is the user's edit.
		initialized = true;
		
		((TextView) super.findViewById(R.id.lblTypeName)).setText(point.getTitle());		
		((TextView) super.findViewById(R.id.lblTypeDescription)).setText(point.getDescription());
		
		photoView = (ImageView) findViewById(R.id.imgPhoto);
		photoView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				onPhotoClicked();
			}
		});
		
		// Must run after photoView is looked up above, since it draws into it.
		loadPhoto();
		updateDeleteMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.getMenuInflater().inflate(R.menu.work, menu);
		
		// Kept so that updateDeleteMenu can toggle the delete action later.
		this.menu = menu;
		
		updateDeleteMenu();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final int id = item.getItemId();
		
		// The home button goes through the same exit confirmation as back.
		if (id == android.R.id.home)
			return confirmExit();
		
		if (id == R.id.actions_work_save)
			return savePoint();
		
		if (id == R.id.actions_work_delete)
			return confirmDelete();
		
		return super.onOptionsItemSelected(item);
	}
	
	//endregion
}
