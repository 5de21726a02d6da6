/*
 * Binds a work item to an editing form and writes it back. The constructor pulls the context, form
 * view and item from a WorkItemHost, fills the widgets and shows only the rows the item's has...
 * methods allow. It then lets the item inflate and fill its own stub. save reads the widgets back
 * into the item, stores it and its child items in the POI database, and reports to the host
 * through onItemSaved. Linear items show a list of child items instead of the measurement rows;
 * read-only projects disable the inputs but still save the progress text.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

public class WorkItemEditor
{
	/**
	 * The constructor reads getHostContext, getContentView and getWorkItem once; the other methods
	 * are called back on location, child item, photo and save events.
	 */
	public interface WorkItemHost
	{
		Context getHostContext();
		View getContentView();
		WorkItem getWorkItem();
		TrackPoint getGpsPoint();
		TrackPoint getCrossingPoint();
		void addSubItem();
		void onItemSaved(WorkItem workItem);
		void onSubItemSelected(WorkItem workItem);
		boolean canAddPhoto();
		void onPhotoSelected(ImageView imageView);
	}
	
	private boolean readOnly;
	/**
	 * Set only through markTextChanged once initialized is true, so filling the form in the
	 * constructor never counts as a change.
	 */
	private boolean textChanged;
	private boolean initialized;
	/**
	 * Set by onLocationTypeSelected and read in save to decide whether the sign alert distance is
	 * reset.
	 */
	private boolean locationSet;
	private boolean allowGps;
	private boolean allowCross;
	private boolean isNew;
	private WorkItemHost host;
	private Context context;
	private WorkItem item;
	private View rootView;
	private TextView typeText;
	private Spinner typeSpinner;
	private Spinner subTypeSpinner;
	private Spinner prioritySpinner;
	private TextView sizeLabel;
	private AutoCompleteView nameField;
	private EditText widthField;
	private EditText lengthField;
	private EditText heightField;
	private EditText depthField;
	private EditText slopeField;
	private EditText sizeField;
	private CheckBox railCheck;
	private AutoCompleteView progressField;
	private AutoCompleteView commentsField;
	private ItemListAdapter.ItemEntryList locationTypes;
	/**
	 * Stays null when the location row is hidden.
	 */
	private Spinner locationSpinner;
	private ChildWorkItemAdapter subItemAdapter;
	private ImageView photoView;

	public WorkItemEditor(WorkItemHost host)
	{
		// isNew is true while GPS and crossing are false, so no location type is added and
		// that row is hidden.
		this(host, false, false, true);
	}
	
	public WorkItemEditor(WorkItemHost host, boolean allowGps, boolean allowCrossing, boolean isNew)
	{
		this.allowGps = allowGps;
		this.allowCross = allowCrossing;
		this.isNew = isNew;
		this.host = host;
		context = host.getHostContext();
		rootView = host.getContentView();
		item = host.getWorkItem();
		readOnly = Project.isReadOnlyById(item.getProjectId());
		typeText = (TextView)rootView.findViewById(R.id.txtType);
		typeSpinner = (Spinner)rootView.findViewById(R.id.spinType);
		subTypeSpinner = (Spinner)rootView.findViewById(R.id.spinSubType);
		prioritySpinner = (Spinner)rootView.findViewById(R.id.spinPriority);
		sizeLabel = (TextView)rootView.findViewById(R.id.lblSize);
		nameField = bindAutoComplete(R.id.txtName, SearchData.SearchType.Native);
		widthField = (EditText)rootView.findViewById(R.id.txtWidth);
		lengthField = (EditText)rootView.findViewById(R.id.txtLength);
		heightField = (EditText)rootView.findViewById(R.id.txtHeight);
		depthField = (EditText)rootView.findViewById(R.id.txtDepth);
		slopeField = (EditText)rootView.findViewById(R.id.txtSlope);
		sizeField = (EditText)rootView.findViewById(R.id.txtSize);
		railCheck = (CheckBox)rootView.findViewById(R.id.chkRail);
		progressField = (AutoCompleteView)rootView.findViewById(R.id.txtProgress);
		commentsField = bindAutoComplete(R.id.txtComments, SearchData.SearchType.Native);
		
		// Entry ids are fixed whatever the flags are: 0 stop, 1 GPS, 2 crossing. Positions map to
		// ids through locationTypes, so with only GPS allowed, position 0 holds id 1.
		locationTypes = ItemListAdapter.ItemEntryList.create();

		if(!this.isNew) {
			locationTypes.addEntry(0, getString(R.string.point_stop));
		}

		if(this.allowGps) {
			locationTypes.addEntry(1, getString(R.string.point_gps));
		}

		if(this.allowCross) {
			locationTypes.addEntry(2, getString(R.string.point_cross));
		}

		// In read-only projects the location choice is hidden even when types are available.
		if(locationTypes.size() == 0 || readOnly) {
			hideRow(R.id.rowLocationType);
		}
		else {
			ItemListAdapter adapter = new ItemListAdapter(context, locationTypes);

			locationSpinner = (Spinner)rootView.findViewById(R.id.spinLocationType);
			locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					onLocationTypeSelected(position);
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			locationSpinner.setAdapter(adapter);
		}

		// Priorities 1 to 3 sit at positions 0 to 2. The form selects priority - 1 and save stores
		// position + 1, so priority 2 is shown at position 1.
		ItemListAdapter.ItemEntryList prioriyList = ItemListAdapter.ItemEntryList.create();

		prioriyList.addEntry(1, getString(R.string.label_priority_1));
		prioriyList.addEntry(2, getString(R.string.label_priority_2));
		prioriyList.addEntry(3, getString(R.string.label_priority_3));
		
		prioritySpinner.setAdapter(new ItemListAdapter(context, prioriyList));
		
		if(item == null) {
			return;
		}

		// Linear items edit a list of child items; the add button is wired only when the project
		// is writable.
		if(item.isLinear()) {
			hideRow(R.id.rowType);
			hideRow(R.id.rowSubType);
			hideRow(R.id.rowWidth);
			hideRow(R.id.rowLength);
			hideRow(R.id.rowHeight);
			hideRow(R.id.rowDepth);
			hideRow(R.id.rowSlope);
			hideRow(R.id.rowSize);
			hideRow(R.id.rowRail);

			if(!readOnly) {
				((Button)rootView.findViewById(R.id.btnAdd)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						WorkItemEditor.this.host.addSubItem();
					}
				});
			}
			
			subItemAdapter = new ChildWorkItemAdapter(context, item.getChildItems());
			subItemAdapter.setPositionListener(new ChildWorkItemAdapter.OnPositionSelectedListener()
			{
				public void onPositionSelected(int position)
				{
					WorkItemEditor.this.openSubItem(position);
				}
			});
			
			ListView listView = (ListView)rootView.findViewById(R.id.listItems);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> view, View child, int position, long id)
				{
					WorkItemEditor.this.openSubItem(position);
				}
			});
			listView.setAdapter(subItemAdapter);
		}
		else {
			// Non-linear items hide the child-item frame and show the type rows only when the
			// item's small-style list has entries.
			View frame = rootView.findViewById(R.id.frameContainer);
			
			frame.setVisibility(View.GONE);

			ItemListAdapter smallStyle = item.getSmallStyle(context);

			if(smallStyle.getCount() == 0) {
				hideRow(R.id.rowType);
				hideRow(R.id.rowSubType);
			}
			else {
				typeText.setText(item.getTypeLabelRes());
				typeSpinner.setAdapter(smallStyle);
				typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						onTypeSelected(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
			// Selecting the stored subtype below can trigger onTypeSelected through the listener.
			// That call stores the subtype again, rebuilds the sub-type spinner and refreshes the
			// rows.
			updateRowVisibility();

			if(smallStyle.getCount() > 0) {
				typeSpinner.setSelection(smallStyle.findPosition(item.getSubType()));
			}
			
			sizeLabel.setText(item.getLabelRes());
			
			// Zero is shown as an empty field, and parseIntField turns an empty field back into 0.
			setIntText(widthField, item.getWidth());
			setIntText(lengthField, item.getLength());
			setIntText(heightField, item.getHeight());
			setIntText(depthField, item.getDepth());
			setIntText(slopeField, item.getSlope());
			setIntText(sizeField, item.getSize());
			
			railCheck.setChecked(item.isRail());
			progressField.setText(item.getProgress());
			prioritySpinner.setSelection(item.getPriority() - 1);
		}
		
		// In WorkItemDialog canAddPhoto is false, so there the photo row is always hidden and
		// photoView stays null.
		if(host.canAddPhoto() && item.hasPhoto()) {
			photoView = (ImageView)rootView.findViewById(R.id.imgPhoto);
			photoView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					WorkItemEditor.this.onPhotoClick();
				}
			});
			loadPhoto();
		}
		else {
			setRowVisible(R.id.rowPhoto, false);
		}
		
		nameField.setText(item.getName());
		commentsField.setText(item.getComments());
		setReadOnly();

		// This type and subtype pair hides the type rows, even after they were set up above.
		if(item.getType() == 2 && item.getSubType() == 3) {
			hideRow(R.id.rowType);
			hideRow(R.id.rowSubType);
		}
		
		// inflateStub must come before fillStub, which pushes the stored values into the stub's
		// widgets.
		item.inflateStub((ViewStub)rootView.findViewById(R.id.viewStub));
		item.fillStub();
		// Set last so that the setText calls above, which fire the autocomplete watchers, do not
		// mark the form as changed.
		initialized = true;
	}

	/**
	 * Finds the field and gives it a watcher that marks the form changed on each query change and
	 * replaces the text with a picked suggestion. It also moves focus on the keyboard's "next"
	 * action.
	 */
	private AutoCompleteView bindAutoComplete(int viewId, SearchData.SearchType searchType)
	{
		final AutoCompleteView field = (AutoCompleteView)rootView.findViewById(viewId);

	    field.addTextChangedListener(new AutoCompleteWatcher(searchType, context, field, new AutoCompleteWatcher.SearchListener()
	    {
			public void onQueryChanged()
			{
				WorkItemEditor.this.markTextChanged();
			}
			
			public void onItemSelected(String value)
			{
				field.setText(value);			
			}
	    }));

	    field.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
	    	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	    	{
	    		// On "next", move focus to the right, or down if nothing is to the right
	    		if(actionId == EditorInfo.IME_ACTION_NEXT) {
		            TextView nextView = (TextView)view.focusSearch(View.FOCUS_RIGHT);
		            boolean moved = false;
		            
		            if(nextView != null) {
		            	moved = nextView.requestFocus(View.FOCUS_RIGHT);
		            }
		            else {
		                nextView = (TextView)view.focusSearch(View.FOCUS_DOWN);
		                if(nextView != null) {
		                	moved = nextView.requestFocus(View.FOCUS_DOWN);
		                }
		            }
		            if(moved) {
	            		return true;
		            }
	            }
			
				// Other actions, and a "next" that found nowhere to move, get the view's own
				// handling.
				return false;
			}
	    });
	    
	    return field;
	}

	/**
	 * Takes effect only for read-only projects. progressField is not disabled: the progress row is
	 * shown only in read-only mode, and save writes progress in every mode.
	 */
	private void setReadOnly()
	{
		if(!readOnly) {
			return;
		}

		typeSpinner.setEnabled(false);
		subTypeSpinner.setEnabled(false);
		nameField.setEnabled(false);
		widthField.setEnabled(false);
		lengthField.setEnabled(false);
		heightField.setEnabled(false);
		depthField.setEnabled(false);
		slopeField.setEnabled(false);
		sizeField.setEnabled(false);
		railCheck.setEnabled(false);
		commentsField.setEnabled(false);
		if(photoView != null) {
			photoView.setEnabled(false);
		}
		prioritySpinner.setEnabled(false);
	}
	
	/**
	 * The child item at that position in the adapter is passed on to the host.
	 */
	private void openSubItem(int position)
	{
		host.onSubItemSelected((WorkItem)subItemAdapter.getItem(position));
	}

	/**
	 * Empty or non-numeric text yields 0; "12" gives 12, "-4" gives -4 and "1.5" gives 0.
	 */
	private int parseIntField(EditText field)
	{
		String value = field.getText().toString();
		int intValue = 0;

		if(value.length() == 0) {
			return 0;
		}

		try {
			intValue = Integer.parseInt(value);
		}
		catch(Exception e) {
			intValue = 0;
		}

		return intValue;
	}
	
	private String getString(int id)
	{
		return context.getString(id);
	}

	/**
	 * Non-empty values are recorded with SearchData.saveEntry before being returned; empty text is
	 * returned but not recorded.
	 */
	private String readAndRemember(AutoCompleteView field)
	{
		String value = field.getText().toString();

		if(value.length() > 0) {
			SearchData.saveEntry(value, "");
		}

		return value;
	}
	
	private void hideRow(int id)
	{
		setRowVisible(id, false);
	}
	
	private void onPhotoClick()
	{
		host.onPhotoSelected(photoView);
	}
	
	/**
	 * Does nothing when the item has no photo path or the file is missing; otherwise decodes the
	 * file at full size as ARGB_8888 into photoView.
	 */
	private void loadPhoto()
	{
		String path = item.getPhoto();

		if(path == null || path.length() == 0) {
			return;
		}

		File file = new File(path);

		if(!file.exists()) {
			return;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		photoView.setImageBitmap(bitmap);
	}

	/**
	 * Ids with no matching row in the layout are ignored; GONE removes the row from the layout
	 * instead of leaving a gap.
	 */
	private void setRowVisible(int id, boolean visible)
	{
		TableRow row = (TableRow)rootView.findViewById(id);

		if(row == null) {
			return;
		}

		row.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void updateRowVisibility()
    {
        setRowVisible(R.id.rowWidth, item.hasWidth());
        setRowVisible(R.id.rowLength, item.hasLength());
        setRowVisible(R.id.rowHeight, item.hasHeight());
        setRowVisible(R.id.rowDepth, item.hasDepth());
        setRowVisible(R.id.rowSlope, item.hasSlope());
        setRowVisible(R.id.rowSize, item.supportsSize());
        setRowVisible(R.id.rowRail, item.hasRail());
        // The progress row appears only for read-only projects.
        setRowVisible(R.id.rowProgress, readOnly);
    }

    /**
     * The chosen entry's id is stored as the subtype, then the sub-type spinner is rebuilt for it.
     */
    private void onTypeSelected(int position)
	{
		item.setSubType(((ItemListAdapter.ItemEntry) typeSpinner.getItemAtPosition(position)).getId());

		setRowVisible(R.id.rowSubType, item.supportsSize());
		
		subTypeSpinner.setAdapter(item.getTextStyle(context));
		subTypeSpinner.setSelection(item.getSubTypeSelection());

		updateRowVisibility();
	}

	private void setIntText(EditText field, int value)
	{
		field.setText(value == 0 ? "" : Integer.toString(value));
	}

	/**
	 * Stop (id 0) keeps the stored coordinates. GPS or crossing uses the chosen point, falls back
	 * to the other one when it is null, and leaves the coordinates alone when both are null.
	 * locationSet becomes true when a GPS point exists for the GPS choice, or when the crossing is
	 * chosen and lies closer to the GPS point than the sign reminder interval, e.g. distance 30
	 * with an interval of 50.
	 */
	private void onLocationTypeSelected(int position)
	{
		int type = locationTypes.get(position).getId();

		if(type == 0) {	
			return;
		}

		TrackPoint trackPoint = type == 1 ? host.getGpsPoint() : host.getCrossingPoint();
		
		if(trackPoint == null) {
			trackPoint = type == 1 ? host.getCrossingPoint() : host.getGpsPoint();
		}
		else {
			if(type == 1) {
				locationSet = true;
			}
			else if(host.getGpsPoint() != null && host.getCrossingPoint().distanceTo(host.getGpsPoint()) < Preferences.getInstance().getSignReminderInterval()) {
				locationSet = true;
			}
		}
		
		if(trackPoint == null) {
			return;
		}

		item.setLatitude(trackPoint.getLatitude());
		item.setLongitude(trackPoint.getLongitude());
		item.setAltitude(trackPoint.getAltitude());
	}

	/**
	 * subItemAdapter exists only for linear items.
	 */
	public WorkItemList getSubItemList()
	{
		return subItemAdapter.getItems();
	}
	
	public boolean isTextChanged()
	{
		return textChanged;
	}

	public void refreshList()
	{
		if(subItemAdapter == null) {
			return;
		}

		subItemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Writes nothing and skips onItemSaved when the POI database cannot be opened. Read-only
	 * projects keep every field except progress.
	 */
	public void save()
	{
		DatabaseWrapper database = Databases.getPoiReadable();

		if(database == null) {
			return;
		}

		// The selected entry's id is the subtype; no selection gives subtype 0.
		int subType = 0;

		if(typeSpinner.getSelectedItemPosition() >= 0) {
			subType = ((ItemListAdapter.ItemEntry) typeSpinner.getSelectedItem()).getId();
		}

		if(!readOnly) {
			item.setSubType(subType);
			item.setName(readAndRemember(nameField));
			item.setWidth(parseIntField(widthField));
			item.setLength(parseIntField(lengthField));
			item.setHeight(parseIntField(heightField));
			item.setDepth(parseIntField(depthField));
			item.setSlope(parseIntField(slopeField));
			item.setSize(parseIntField(sizeField));
			item.setRail(railCheck.isChecked());
			item.setComments(readAndRemember(commentsField));
			// The third type is the sub-type spinner's position, not an entry id.
			item.setThirdType(subTypeSpinner.getSelectedItemPosition());
			item.setPriority(prioritySpinner.getSelectedItemPosition() + 1);
			// Runs last so that the item's own stub fields, such as the bridge start and end
			// types, are read from their widgets.
			item.readStub();
		}
		
		item.setProgress(readAndRemember(progressField));

		// saveRecord returns the stored row id, and each child item then records it as its parent,
		// both in memory and in the workitems table.
		long recordId = item.saveRecord(database);

		for(WorkItem workItem : item.getChildItems()) {
			workItem.setParentId(recordId);
			
			database.execSql("update workitems set parent_id = " + recordId + " where _id = " + workItem.getId());
			database.execSql("update workitems set parent_size = " + workItem.getParentSize() + " where _id = " + workItem.getId());
		}

		// The alert distance is reset only when a usable location was picked during this edit and
		// the item is of type 1.
		if(locationSet) {
			if(item.getType() == 1) {
				SignAlertTracker.resetDistance();
			}
		}

		database.close();

		// The database is closed before the host is told, and WorkItemDialog closes itself in that
		// callback.
		host.onItemSaved(item);
	}

	public void markTextChanged()
	{
		if(!initialized) {
			return;
		}

		textChanged = true;
	}

	/**
	 * A null bitmap shows the transparent background drawable instead; photoView exists only when
	 * the photo row was set up.
	 */
	public void setPhoto(Bitmap bitmap)
	{
		if(bitmap == null) {
			photoView.setImageResource(R.drawable.button_background_transparent);
		}
		else {
			photoView.setImageBitmap(bitmap);
		}
	}
}
