/*
 * List preference that lets the user choose the folder where maps are stored. init reads the
 * current map path, asks VolumeList for the writable paths and measures their free space once.
 * onPrepareDialogBuilder shows the paths in a custom single-choice list; a tap records the index
 * and closes the dialog as if confirmed. onDialogClosed then stores the chosen path, reinitializes
 * the vector map source, creates an empty file at the path and updates the preference value.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.storage.StorageTarget;
import sollerix.lib.storage.StorageUtils;
import sollerix.lib.storage.VolumeList;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.os.EnvironmentCompat;

import java.io.File;

public class MapFolderSelector extends ListPreference {

    private String currentPath;
    private String[] paths;
    private String[] freeSpaces;

    /**
     * Index into paths of the last tapped row, set only by the row click listener.
     */
    private int selectedIndex;
    private Context context;
    private VolumeList storageHelper;
    /**
     * Prefix of emulated storage; getView treats paths that start with it as internal.
     */
    private String emulatedPath = "";
    private CharSequence externalLabel;
    private CharSequence internalLabel;
    private CharSequence appLabel;
    private CharSequence commonLabel;

    public MapFolderSelector(Context context) {
        super(context);
        this.init(context);
    }

    public MapFolderSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    @SuppressLint("NewApi")
    public MapFolderSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    @SuppressLint("NewApi")
    public MapFolderSelector(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.init(context);
    }

    private void init(Context context) {
        this.context = context;

        this.internalLabel = context.getText(R.string.label_storage_internal);
        this.externalLabel = context.getText(R.string.label_storage_external);
        this.appLabel = context.getText(R.string.label_storage_app);
        this.commonLabel = context.getText(R.string.label_storage_common);

        {
            // An unset variable becomes "-", so startsWith in getView never receives null.
            String path = System.getenv("EMULATED_STORAGE_TARGET");
            if (path == null) {
                path = "-";
            }
            this.emulatedPath = path.trim();
        }

        this.currentPath = Preferences.getCurrentMapPath();

        VolumeList store = new VolumeList(currentPath);
        this.storageHelper = store;

        // These strings serve as the visible entries and as the source of the saved path; the
        // entry values come from getWritablePaths.
        this.paths = store.getWritablePathsWithSeparator();
        this.freeSpaces = new String[this.paths.length];
        // Free space is measured once here, so the dialog shows figures from when the preference
        // was built, not from when it opens.
        for (int i = 0; i < this.paths.length; i++) {
            this.freeSpaces[i] = Formatter.formatFileSize(context, new File(this.paths[i]).getFreeSpace());
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int index = this.selectedIndex;
            if (index >= 0) {
                String[] paths = this.paths;
                if (paths != null) {
                    // The saved path comes from paths, the same array shown in the rows, not from
                    // the entry values.
                    String newPath = paths[index].toString();
                    // The order is: store the preference, reinitialize the vector map source,
                    // create the empty file, then notify the listeners and set the value.
                    Preferences.setCurrentMapPath(newPath);
                    VectorMapSource.initialize();
                    StorageTarget.createEmptyFileAt(newPath);
                    super.callChangeListener(newPath);
                    super.setValue(newPath);
                    // Keeping currentPath in step makes the radio in the next dialog mark the new
                    // folder.
                    this.currentPath = newPath;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // Entries and entry values are set each time the dialog is prepared.
        super.setEntries(this.paths);
        super.setEntryValues(this.storageHelper.getWritablePaths());
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, R.layout.list_item_sdcard, this.paths) {

            class ViewHolder {

                int position;
                TextView typeView, typeDescView, pathView, freeView;
                RadioButton checkBox;
            }

            ViewHolder holder;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A recycled row is reused only when it was built for the same position; otherwise
                // a new one is inflated, so each holder keeps its position.
                if ((convertView == null) || (((ViewHolder) convertView.getTag()).position != position)) {

                    convertView = inflater.inflate(R.layout.list_item_sdcard, null);
                    this.holder = new ViewHolder();
                    this.holder.position = position;
                    this.holder.typeView = (TextView) convertView.findViewById(R.id.txtType);
                    this.holder.typeDescView = (TextView) convertView.findViewById(R.id.txtTypeDesc);
                    this.holder.pathView = (TextView) convertView.findViewById(R.id.txtPath);
                    this.holder.freeView = (TextView) convertView.findViewById(R.id.txtFree);
                    this.holder.checkBox = (RadioButton) convertView.findViewById(R.id.chkMapFolder);

                    convertView.setTag(this.holder);
                } else {
                    this.holder = (ViewHolder) convertView.getTag();
                }

                String path = MapFolderSelector.this.paths[position];
                // Paths containing /android/data/, in any case, get the app label; all others get
                // the common label.
                CharSequence typeDesc = (path.toLowerCase().contains("/android/data/") ? MapFolderSelector.this.appLabel : commonLabel);
                // A path counts as external only when it lies outside the emulated prefix and the
                // root of its storage reports mounted; a path under the emulated prefix is always
                // labelled internal.
                boolean external = ((!path.startsWith(MapFolderSelector.this.emulatedPath)) && ("mounted".equals(EnvironmentCompat.getStorageState(new File(StorageUtils.getRootPath(new File(MapFolderSelector.this.paths[position])))))));
                this.holder.typeView.setText(external ? MapFolderSelector.this.externalLabel : MapFolderSelector.this.internalLabel);
                this.holder.typeDescView.setText(typeDesc);
                this.holder.pathView.setText(MapFolderSelector.this.paths[position]);
                this.holder.freeView.setText(MapFolderSelector.this.freeSpaces[position]);

                // The radio reflects the saved path, compared ignoring case, not the row most
                // recently tapped.
                this.holder.checkBox.setChecked(MapFolderSelector.this.currentPath.equalsIgnoreCase(MapFolderSelector.this.paths[position]));

                return convertView;
            }
        };

        // A tap stores the index, then runs this preference's onClick with BUTTON_POSITIVE, so the
        // dismissal makes onDialogClosed receive a positive result.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MapFolderSelector.this.selectedIndex = which;
                MapFolderSelector.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
        // With no positive button, choosing a row both selects and confirms.
        builder.setPositiveButton(null, null);
    }
}
