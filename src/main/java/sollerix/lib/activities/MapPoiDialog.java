/*
 * Shows a point of interest's icon and name in a simple dialog with a close button. setPoi must be
 * called before the dialog is created, because onCreateDialog reads both values when filling the
 * layout. Nothing is reported back to a caller.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class MapPoiDialog extends DialogFragment {

	private int iconRes;
	private String poiName;
	
    private void closeDialog() {
    	super.dismiss();
    }
    
    @Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = super.getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        
    	// Create dialog
    	View view = inflater.inflate(R.layout.dialog_map_poi, null);
    	
    	// Get controls
    	ImageView imageView = (ImageView)view.findViewById(R.id.imgIco);
    	imageView.setImageResource(iconRes);
    	TextView textView = (TextView)view.findViewById(R.id.txtName);
    	textView.setText(poiName);
		
        // Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(view);
		// Close only dismisses the dialog; no result is passed on.
		builder.setNegativeButton(R.string.label_close, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	     	   closeDialog();
	        }
		});
		
		// Title
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name)));
		
		// Create alert dialog
		return builder.create();
	}	
	
    /**
     * Stores the values that onCreateDialog later puts into the image and text views.
     */
    public void setPoi(int aIconRes, String aName) {
    	iconRes = aIconRes;
    	poiName = aName;
    }
	
}
