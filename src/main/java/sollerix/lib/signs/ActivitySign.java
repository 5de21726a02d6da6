/*
 * Edits, saves and deletes one sign post, starting either as a new sign at a given GPS or cross
 * point or as an existing sign loaded by id from the intent extras. onCreate wires the form and
 * calls readIntentExtras to build the Sign, then copies its fields into the views; later edits go
 * straight into the Sign or set hasChanges. Segment clicks on the SignControl open either an item
 * picker (simple signs) or a child-sign dialog (other types). Saving copies the form back into the
 * Sign and writes it, possibly after asking whether to use the projected point. Back and home ask
 * before closing when hasChanges is set.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.controls.SignControl;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.autocomplete.AutoCompleteView;
import sollerix.lib.signs.autocomplete.AutoCompleteWatcher;
import sollerix.lib.signs.autocomplete.SearchData;
import sollerix.lib.signs.work.ItemListAdapter;
import sollerix.lib.signs.work.SignAlertTracker;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.DialogTitles;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

public class ActivitySign extends ActivityWorkPhoto implements SignControl.OnSignControlClickListener
{
    // Replaced in onCreate by the orientation the app is configured to use
    private static int requestedOrientation = 1000000;

    /**
     * The sign being edited; it stays null when readIntentExtras returns false, and every save,
     * delete and segment handler reads it.
     */
    private Sign sign;
    private SignControl signControl;
    private AutoCompleteView nameView;
    private AutoCompleteView nameEnView;
    private TextView commentView;
    private TextView heightView;
    private Spinner whereSpinner;
    private Spinner locationSpinner;
    /**
     * Location choices whose ids are 0 (current point), 1 (GPS) and 2 (cross); positions in the
     * spinner differ from these ids when entries are skipped.
     */
    private ItemListAdapter.ItemEntryList locationOptions;
    /**
     * Held so the delete item can be hidden once the menu exists; null until onCreateOptionsMenu
     * runs.
     */
    private Menu optionsMenu;
    /**
     * Read from the intent; it only decides the track id given to a new sign.
     */
    private boolean fromTracking;
    /**
     * True only when the sign is being created; it hides the delete action and the "current point"
     * location choice.
     */
    private boolean newPole;
    /**
     * Both flags start true but are overwritten from the extras whenever an intent is present.
     */
    private boolean hasGpsPoint = true;
    private boolean hasCrossPoint = true;
    private TrackPoint gpsPoint;
    private TrackPoint crossPoint;
    /**
     * Set by text edits through markEdited and directly by child and direction saves; confirmExit
     * uses it to decide whether to ask before closing.
     */
    private boolean hasChanges;
    /**
     * Becomes true only at the end of onCreate, so text set while filling the form is not counted
     * as an edit.
     */
    private boolean initialized;

    /**
     * Looks up an autocomplete field and attaches a watcher that searches the given SearchData
     * type and reports back to the listener.
     */
    private AutoCompleteView bindAutoComplete(int id, SearchData.SearchType type, AutoCompleteWatcher.SearchListener listener)
    {
        AutoCompleteView view = findViewById(id);
        view.addTextChangedListener(new AutoCompleteWatcher(type, this, view, listener));
        return view;
    }

    /**
     * Tells the photo base class which stored photo belongs to this sign.
     */
    @Override
    protected String getPhotoPath()
    {
        return sign.getPhoto();
    }

    /**
     * Called by the photo base class when a picture is ready; the path goes into the sign, so it
     * is written on the next save, and the bitmap is shown in the control.
     */
    @Override
    protected void onPhotoLoaded(String path, Bitmap image)
    {
        sign.setPhoto(path);
        signControl.setPhoto(image);
    }

    /**
     * Re-applies the configured orientation before the photo menu opens.
     */
    @Override
    public void onCameraClick()
    {
        lockOrientation();
        showPhotoMenu(signControl);
    }

    /**
     * The clicked segment is used both as an angle for the direction icon and as the code that
     * finds a child sign.
     */
    @Override
    public void onSegmentClick(int segment)
    {
        hideKeyboard();

        Sign.Direction direction = Sign.Direction.fromAngle(segment);
        final int directionIcon = direction.getNextLetterIcon();

        // Simple signs edit their own items per direction; other types hold one child sign per
        // segment.
        if (sign.getType() == Sign.Type.Simple)
        {
            SignItemsFragment fragment = new SignItemsFragment();
            fragment.setSign(sign, segment);
            fragment.setListener(new SignItemsFragment.SignSelectionListener()
            {
                @Override
                public void onSignSelected(Sign item, Sign.Direction direction)
                {
                    onDirectionSaved(item, direction);
                }
            });
            fragment.show(getSupportFragmentManager(), "Sign");
        }
        else
        {
            // Reuses the child already stored for this segment, otherwise builds a new simple
            // child with adventure 0 and no point, linked to this sign's id.
            boolean created = false;
            Sign childSign = sign.getChildSigns().findByDirectionCode(segment);
            if (childSign == null)
            {
                // created tells SignDialog whether this child is new.
                childSign = new Sign(Sign.Type.Simple, 0, null);
                childSign.setDirectionAngle(segment);
                childSign.setParent(sign.getSignId());
                created = true;
            }

            SignDialog signDialog = new SignDialog();
            signDialog.setSign(childSign, created, directionIcon);
            signDialog.setOnSignSelectedListener(new SignDialog.OnSignSelectedListener()
            {
                @Override
                public void onSignSelected(Sign sign)
                {
                    onSignSaved(sign);
                }
            });
            signDialog.show(getSupportFragmentManager(), "Sign");
        }
    }

    /**
     * Adds the dialog's result to the parent and redraws that segment's header; the write to
     * storage happens only in persistSign.
     */
    private void onSignSaved(Sign child)
    {
        sign.addChild(child);
        signControl.applySignHeader(child);
        hideKeyboard();
        hasChanges = true;
    }

    /**
     * Both arguments are ignored; the control is redrawn from the parent sign's current direction
     * data.
     */
    private void onDirectionSaved(Sign item, Sign.Direction direction)
    {
        signControl.applyDirectionFlags(sign);
        hideKeyboard();
        hasChanges = true;
    }

    /**
     * Applies whatever requestedOrientation holds; before onCreate sets it, that is the initial
     * static value.
     */
    @SuppressLint("WrongConstant")
    private void lockOrientation()
    {
        setRequestedOrientation(requestedOrientation);
    }

    private void readDefaultOrientation()
    {
        int value = requestedOrientation;
    }

    /**
     * Always returns true so the menu event counts as handled, even when the name is missing and
     * nothing is saved.
     */
    private boolean saveSign()
    {
        final String name = nameView.getText().toString().trim();
        if (name.length() == 0)
        {
            showMessageFromResource(R.string.alert_name);
            nameView.requestFocus();
            return true;
        }

        // The distance between the stored and pending points is checked only for Complex signs
        // with both points set; any other case counts as 0 and saves at once.
        double diff;
        if ((Shared.AppConfig.getSignType() == Sign.Type.Complex)
                && (sign.getPoint() != null && sign.getPendingPoint() != null))
        {
            diff = sign.getPoint().distanceTo(sign.getPendingPoint());
        }
        else
        {
            diff = 0;
        }
        // A positive distance offers three choices: save at the projected point, save at the real
        // point, or cancel and keep editing.
        if (diff > 0)
        {
            View title = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage("\n" + getString(R.string.msg_sign_projected_point, diff) + "\n")
                    .setPositiveButton(R.string.label_projected_point, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            saveWithProjectedPoint(name);
                        }
                    })
                    .setNegativeButton(R.string.label_real_point, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            persistSign(name);
                        }
                    })
                    .setNeutralButton(R.string.label_cancel, null)
                    .setCustomTitle(title)
                    .setCancelable(false)
                    .create();
            // Cancel is turned off both on the builder and on the dialog, and touches outside are
            // ignored, so only the three buttons close it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else
        {
            persistSign(name);
        }

        return true;
    }

    /**
     * Copies the form into the sign and writes it; the activity finishes only when save returns
     * non-zero, otherwise it stays open with the form intact.
     */
    private void persistSign(String name)
    {
        sign.setNameNative(name);
        sign.setNameEn(nameEnView.getText().toString());
        sign.setComment(commentView.getText().toString());
        // An empty height becomes 0; Integer.parseInt throws NumberFormatException for any other
        // text that is not a plain integer, such as "12.5".
        String height = heightView.getText().toString().trim();
        sign.setHeight(height.isEmpty() ? 0 : Integer.parseInt(height));

        // On success the names are recorded through SearchData, the map is told to refresh, the
        // alert distance is reset, and RESULT_OK is returned to the caller.
        if (sign.save() != 0)
        {
            SearchData.saveEntry(sign.getNameNative(), sign.getNameEn());
            ActivityMap.scheduleRefresh();
            SignAlertTracker.resetDistance();
            finishWithResult(RESULT_OK);
        }
    }

    /**
     * Moves the pending point into the sign before the normal save.
     */
    private void saveWithProjectedPoint(String name)
    {
        sign.applyPendingPoint();
        persistSign(name);
    }

    /**
     * A missing sign or one with id 0 has nothing stored, so no dialog is shown; true is returned
     * in every case.
     */
    private boolean confirmDeleteSign()
    {
        if (sign == null)
        {
            return true;
        }

        final long signId = sign.getSignId();
        if (signId == 0)
        {
            return true;
        }

        View title = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.msg_delete_sign_post) + "\n")
                .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1)
                    {
                        deleteSign(signId);
                    }
                })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(title)
                .setCancelable(false)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return true;
    }

    private void deleteSign(long signId)
    {
        DatabaseWrapper db = Databases.getPoiReadable();

        // Removes the sign and every row whose parent is its id, then the item rows keyed to the
        // sign id.
        db.execSql("delete from signs where _id = " + signId + " or parent = " + signId);
        db.execSql("delete from sign_items where sign_id = " + signId);
        db.close();

        ActivityMap.scheduleRefresh();
        finishWithResult(RESULT_OK);
    }

    /**
     * Ignores text changes until onCreate has finished.
     */
    private final void markEdited()
    {
        if (!initialized)
        {
            return;
        }

        hasChanges = true;
    }

    /**
     * With unsaved changes, "yes" closes without saving and "no" keeps the screen open; without
     * changes it closes at once. Returns true in both cases.
     */
    private boolean confirmExit()
    {
        if (hasChanges)
        {
            View title = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
            new AlertDialog.Builder(this)
                    .setMessage("\n" + getString(R.string.msg_exit_save) + "\n")
                    .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            closeScreen();
                        }
                    })
                    .setNegativeButton(R.string.label_no, null)
                    .setCustomTitle(title)
                    .show();
            return true;
        }
        else
        {
            readDefaultOrientation();
            closeActivity();
            return true;
        }
    }

    private void closeScreen()
    {
        closeActivity();
    }

    @Override
    protected boolean handleBackPress()
    {
        return confirmExit();
    }

    /**
     * Stores the spinner position as the where-to value, which works because the where entries use
     * ids 0 to 3 in position order.
     */
    private void setWhere(int position)
    {
        if (sign == null)
        {
            return;
        }

        sign.setWhereTo(position);
    }

    /**
     * Called from both onCreate and onCreateOptionsMenu because either may run first; the guard
     * covers the case where the menu does not exist yet.
     */
    private void updateDeleteMenuItem()
    {
        if (optionsMenu == null)
        {
            return;
        }

        MenuItem item = optionsMenu.findItem(R.id.action_delete_data);
        item.setVisible(!newPole);
    }

    // Key 0 keeps the current point, 1 prefers the GPS point, 2 prefers the cross point
    private void selectLocationPoint(int index)
    {
        // The entry's id decides the point. Example: a new pole with only a cross point has one
        // entry, id 2, at position 0; if id 1 were chosen but gpsPoint were null, crossPoint would
        // be used instead. When both points are null the sign's point is left as it was.
        int code = locationOptions.get(index).getId();
        if (code == 0)
        {
            return;
        }

        TrackPoint point;
        if (code == 1)
        {
            point = gpsPoint;
        }
        else
        {
            point = crossPoint;
        }
        if (point == null)
        {
            point = (code == 1) ? crossPoint : gpsPoint;
        }
        if (point == null)
        {
            return;
        }

        sign.setPoint(point);
    }

    /**
     * Builds the form, then fills it from the sign when readIntentExtras succeeds, and only at the
     * end marks the screen as initialized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Passes null, so the base class restores nothing and the screen is always rebuilt from
        // the intent extras.
        super.onCreate(null);

        setContentView(R.layout.activity_sign);

        // Must run before lockOrientation at the end of onCreate, which applies this value.
        requestedOrientation = Shared.getOrientationCode(this);

        setTitle(R.string.app_name);
        setHomeButtonVisible(true);

        signControl = findViewById(R.id.signControl);
        signControl.setSupportsPhoto(true);
        signControl.setOnSignControlOnClickListener(this);

        // Picking a suggestion in one name field fills the other field with the matching text.
        nameView = bindAutoComplete(R.id.txtName, SearchData.SearchType.Native, new AutoCompleteWatcher.SearchListener()
        {
            @Override
            public void onQueryChanged()
            {
                markEdited();
            }

            @Override
            public void onItemSelected(String text)
            {
                nameEnView.setText(text);
            }
        });

        nameEnView = bindAutoComplete(R.id.txtNameEn, SearchData.SearchType.English, new AutoCompleteWatcher.SearchListener()
        {
            @Override
            public void onQueryChanged()
            {
                markEdited();
            }

            @Override
            public void onItemSelected(String text)
            {
                nameView.setText(text);
            }
        });

        commentView = findViewById(R.id.txtComment);
        heightView = findViewById(R.id.txtHeight);
        whereSpinner = findViewById(R.id.spinWhere);

        // Ids 0 to 3 equal the list positions, so setWhere can store the position as the value.
        ItemListAdapter.ItemEntryList whereItems = ItemListAdapter.ItemEntryList.create();
        whereItems.addEntry(0, getString(R.string.label_mark_on_tree));
        whereItems.addEntry(1, getString(R.string.label_mark_on_pole));
        whereItems.addEntry(2, getString(R.string.label_mark_on_pole_power));
        whereItems.addEntry(3, getString(R.string.label_mark_on_rock));

        ItemListAdapter whereAdapter = new ItemListAdapter(this, whereItems);
        whereSpinner.setAdapter(whereAdapter);
        // Defaults new signs to the pole entry; existing signs overwrite it with their stored
        // value below.
        whereSpinner.setSelection(1);
        whereSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                setWhere(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Child headers are drawn before the text fields are filled; initialized is still false
        // here, so the setText calls do not mark the sign as changed.
        if (readIntentExtras())
        {
            signControl.setType(sign.getType());
            for (Sign item : sign.getChildSigns())
            {
                signControl.applySignHeader(item);
            }
            nameView.setText(sign.getNameNative());
            nameEnView.setText(sign.getNameEn());
            commentView.setText(sign.getComment());
            heightView.setText(Integer.toString(sign.getHeight()));
            whereSpinner.setSelection(sign.getWhereTo());
            loadPhoto(sign.getPhoto());
            if (sign.getType() == Sign.Type.Simple)
            {
                signControl.applyDirectionFlags(sign);
            }

            // The "current point" entry is offered only for an existing sign, since a new sign has
            // no earlier point to keep.
            locationOptions = ItemListAdapter.ItemEntryList.create();
            if (!newPole)
            {
                locationOptions.addEntry(0, getString(R.string.point_stop));
            }
            if (hasGpsPoint)
            {
                locationOptions.addEntry(1, getString(R.string.point_gps));
            }
            if (hasCrossPoint)
            {
                locationOptions.addEntry(2, getString(R.string.point_cross));
            }
            if (locationOptions.size() == 0)
            {
                findViewById(R.id.framePoint).setVisibility(View.GONE);
            }
            else
            {
                ItemListAdapter locationAdapter = new ItemListAdapter(this, locationOptions);
                locationSpinner = findViewById(R.id.spinLocationType);
                // The listener is attached before the adapter, and every selection changes the
                // sign's point through selectLocationPoint.
                locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        selectLocationPoint(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
                locationSpinner.setAdapter(locationAdapter);
            }
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        lockOrientation();
        initialized = true;

        // Hides delete for a new pole if the menu was already created.
        updateDeleteMenuItem();
    }

    /**
     * Returns false when there is no intent or when a new sign has neither point; in those cases
     * sign stays null and the form keeps its defaults.
     */
    private boolean readIntentExtras()
    {
        Intent intent = getIntent();
        if (intent == null)
        {
            return false;
        }

        fromTracking = intent.getBooleanExtra("args_tracking", false);
        long id = intent.getLongExtra("args_sign_id", 0);
        long adventureId = intent.getLongExtra("args_adventure_id", 0);
        // Signs created during tracking get track id -1, all others 0.
        long trackId = fromTracking ? -1 : 0;

        gpsPoint = intent.getParcelableExtra("args_sign_point_gps");
        hasGpsPoint = gpsPoint != null;
        crossPoint = intent.getParcelableExtra("args_sign_point_cross");
        hasCrossPoint = crossPoint != null;

        if (id == 0)
        {
            // A new sign starts at the GPS point when one is given, otherwise at the cross point.
            TrackPoint startPoint = (gpsPoint != null) ? gpsPoint : crossPoint;

            if (startPoint == null)
            {
                return false;
            }

            newPole = true;
            sign = new Sign(Shared.AppConfig.getSignType(), adventureId, startPoint);
            sign.setTrackId(trackId);
            // For an adventure with a name, the default sign name is that name plus the next
            // number. Example: "Ridge" with 3 stored signs gives "Ridge - 4"; if the count query
            // returns no row, the plain name is used.
            if (adventureId > 0)
            {
                Adventure adventure = new Adventure(adventureId);
                String name = adventure.getName();
                if (name != null && name.length() > 0)
                {
                    String numberedName = null;
                    DatabaseWrapper db = Databases.getPoiWritable();
                    Cursor cursor = db.query("select count(_id) from signs where adv_id = " + adventureId, null);
                    if (cursor.moveToFirst())
                    {
                        numberedName = name + " - " + (cursor.getInt(0) + 1);
                    }
                    cursor.close();
                    db.close();

                    sign.setNameNative(numberedName == null ? name : numberedName);
                }
            }
            setSubtitleFromResource(R.string.sign_add_pole);
        }
        else
        {
            // An existing sign is loaded from storage by id, and its name becomes the subtitle.
            sign = new Sign(id);
            sign.reload();

            setSubtitleText(sign.getNameNative());
        }

        return true;
    }

    /**
     * Keeps the menu for updateDeleteMenuItem and applies the delete visibility now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        optionsMenu = menu;

        getMenuInflater().inflate(R.menu.sign, menu);

        updateDeleteMenuItem();

        return true;
    }

    /**
     * Home uses the same exit confirmation as back; save and delete return their handlers'
     * results.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            return confirmExit();
        }
        else if (id == R.id.actions_sign_save)
        {
            return saveSign();
        }
        else if (id == R.id.action_delete_data)
        {
            return confirmDeleteSign();
        }

        return super.onOptionsItemSelected(item);
    }
}
