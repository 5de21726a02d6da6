/*
 * Lists the writable storage locations with their type, path and free space, and reports the one
 * the user picks to a PathSelectListener. onCreateDialog locks orientation and works out which
 * path to mark as selected, using the current map path and the first storage volume. It then
 * computes free space for every path once and builds an adapter that labels each row. Tapping a
 * row reports that row's path at once, while the OK button reports the preselected path. Back and
 * outside touches do not cancel the dialog.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StorageTarget;
import sollerix.lib.storage.StorageUtils;
import sollerix.lib.storage.VolumeList;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.os.EnvironmentCompat;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;

public class MapPathDialog extends DialogFragment {

	public interface PathSelectListener {
		public void onPathSelected(String path);
	}
	
    private PathSelectListener listener;
    private CharSequence internalLabel;
    private CharSequence externalLabel;
    private CharSequence commonLabel;
    private CharSequence appLabel;
    /**
     * Compared with the start of each path to tell emulated internal storage from other storage.
     */
    private String emulatedStorageTarget = "";
    private String selectedPath;
    private String[] paths;
    private String[] freeSpaceLabels; 
    private Activity activity;

	private void confirmSelection() {
		notifyPathSelected(selectedPath);
	}  
    
    private String getEnvironmentValue(String aName) {
        String result = System.getenv(aName);
        // A missing variable becomes "-", which no absolute path starts with, so every path then
        // gets its mount state checked.
        if (result == null) {
     	   result = "-";
        }
        result = result.trim();
        return result;        		
    }
    
    private void selectPath(int position) {
    	// The position indexes paths, the same array the adapter shows, so the reported path is
    	// the tapped row's.
    	notifyPathSelected(paths[position]);
    }
    
    private void notifyPathSelected(String path) {
	    if (listener == null) return;
	    listener.onPathSelected(path);
    }
    
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog;
        AlertDialog.Builder builder;
        View view;
        ListView listView;
        VolumeList volumes;
        
        activity = super.getActivity();
        Shared.lockOrientation(activity);
         
        internalLabel = activity.getText(R.string.label_storage_internal);
        externalLabel = activity.getText(R.string.label_storage_external);
        appLabel = activity.getText(R.string.label_storage_app);
        commonLabel = activity.getText(R.string.label_storage_common);
        emulatedStorageTarget = getEnvironmentValue("EMULATED_STORAGE_TARGET");
		
		// Get storage volume list
		selectedPath = Preferences.getCurrentMapPath();
		// The current map path is the starting selection; it is replaced below when the first
		// volume offers targets.
		volumes = new VolumeList(selectedPath);
		if (volumes.size() > 0) {
			ArrayList<StorageTarget> targets = volumes.get(0).getTargets();
			for(StorageTarget target : targets) {
				// Media targets are skipped; a non-media target's directory becomes the selection
				// with a trailing separator, matching the form of the list paths it is compared
				// with.
				if (target.getMediaFlag()) continue;
				selectedPath = target.getDirectory().getAbsolutePath();
				if (!selectedPath.endsWith(File.separator)) {
					selectedPath = selectedPath + File.separator; 
					break;
				}
			}
			// If no selection came out of the loop, the first target's directory is used
			// regardless of its media flag.
			if (selectedPath == null || selectedPath.length() == 0) {
				if (targets.size() > 0) {
					selectedPath = targets.get(0).getDirectory().getAbsolutePath();
					if (!selectedPath.endsWith(File.separator)) {
						selectedPath = selectedPath + File.separator;
					}
				}
			}
		}

    	paths = volumes.getWritablePathsWithSeparator();
    	freeSpaceLabels = new String[paths.length];
    	// Free space is read once here, so the labels stay fixed while the dialog is open and
    	// getView does no disk work for it.
    	for (int i = 0; i < paths.length; i++) freeSpaceLabels[i] = Formatter.formatFileSize(activity, new File(paths[i]).getFreeSpace());
 
    	builder = new AlertDialog.Builder(activity);
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	view= inflater.inflate(R.layout.dialog_map_path, null);
    	listView = (ListView) view.findViewById(R.id.list);
    	
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.list_item_sdcard, paths) {
        	
        	class ViewHolder {
        		int position;
        		TextView typeView;
        		TextView typeDescView;
        		TextView pathView;
        		TextView freeView;
        		RadioButton checkBox;
        	}
        	
        	ViewHolder holder;
        	
        	@Override
        	public View getView(final int position, View convertView, ViewGroup parent) {

        		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		
        		// Get container from holder
        		if (convertView != null) {
        			// A recycled row is reused only when it was built for this same position;
        			// otherwise a new row is inflated.
        			holder = (ViewHolder) convertView.getTag();
        			if(holder != null && holder.position!=position) {
        				// Holder doesn't match position, so clear to regenerate
        				convertView = null;
        			}
        		}
        		
        		// On new
        		if (convertView == null) {
                	convertView = layoutInflater.inflate(R.layout.list_item_sdcard, null); 
                	holder = new ViewHolder();
                	holder.position = position;
                    holder.typeView = (TextView) convertView.findViewById(R.id.txtType);
                    holder.typeDescView = (TextView) convertView.findViewById(R.id.txtTypeDesc);
                    holder.pathView = (TextView) convertView.findViewById(R.id.txtPath);
                    holder.freeView = (TextView) convertView.findViewById(R.id.txtFree);
                    holder.checkBox = (RadioButton) convertView.findViewById(R.id.chkMapFolder);
                    convertView.setTag(holder);
                }

        		boolean isExternal = false;
        		String path = paths[position];
        		CharSequence typeDesc = commonLabel;
        		// Paths inside an app data folder, matched case-insensitively, get the app label;
        		// all others get the common label.
        		if (path.toLowerCase().contains("/android/data/")) {
        			typeDesc = appLabel;
        		}

            	// Paths under the emulated storage target are labeled internal; other paths count
            	// as external only when their root's storage state is "mounted".
            	if (!path.startsWith(emulatedStorageTarget) ) {
	            	String rootPath = StorageUtils.getRootPath(new File(paths[position]));
		        	String storageState = EnvironmentCompat.getStorageState(new File(rootPath));
		        	isExternal = "mounted".equals(storageState);
            	}
        	
                holder.typeView.setText(isExternal ? externalLabel : internalLabel);
                holder.typeDescView.setText(typeDesc);
                holder.pathView.setText(paths[position]);
                holder.freeView.setText(freeSpaceLabels[position]);
                // The radio button marks the row whose path equals the selection, ignoring case.
                holder.checkBox.setChecked(selectedPath.equalsIgnoreCase(paths[position]));
                
                return convertView;
            }
        };
        
        // Add listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectPath(position);
            }
          }); 
        
        listView.setAdapter(adapter);
		builder.setView(view);
		// The OK label sits on the negative button; it confirms the preselected path, not a tapped
		// row.
		builder.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   confirmSelection();
		           }
		});		
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.label_select_map_path)));
		
		// Create alert dialog
		dialog = builder.create();
 
		// Set properties
		super.setCancelable(false);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		return dialog;
	}

    public void setListener(PathSelectListener pathSelectListener) {
    	this.listener = pathSelectListener;
    }
	
}
