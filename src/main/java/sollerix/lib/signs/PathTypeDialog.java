/*
 * Asks the user to pick one of the selectable path types from PathWorks and hands the chosen
 * PathType to an OnPathTypeSelectedListener. The type array is loaded when the dialog is built.
 * The adapter takes one label per type from each type's label resource, so row positions and array
 * indexes line up. The dialog has no buttons, and cancel by back key, by touch outside or by API
 * is turned off, so choosing a row is the way out.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import sollerix.lib.utils.DialogTitles;

public class PathTypeDialog extends DialogFragment {
	private Activity activity;
	private OnPathTypeSelectedListener listener;
	/**
	 * Filled in onCreateDialog. selectPathType indexes it with the tapped row, which works only
	 * because the adapter was built from this same array.
	 */
	private PathWorks.PathType[] pathTypes;

	private class PathTypeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] labels;

		/**
		 * Makes one label per type in array order; three selectable types, for example, give three
		 * rows, and row i maps back to types[i].
		 */
		PathTypeAdapter(Context context, PathWorks.PathType[] types) {
			inflater = LayoutInflater.from(context);
			labels = new String[types.length];
			for (int i=0; i<types.length; i++) {
				labels[i] = context.getString(types[i].getLabelRes());
			}
		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			return labels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			View view;

			if (rowView != null) {
				view = rowView;
			} else {
				view = inflater.inflate(R.layout.list_item_simple_big, null);
			}
			TextView text = (TextView)view.findViewById(R.id.txtValue);
			text.setText(labels[position]);

			return view;
		}
	}

    private void selectPathType(int position) {
        // A listener must be set before showing. Otherwise a tap returns before dismissing, and
        // with cancel disabled the dialog offers no other exit.
        if (listener == null)
	        return;

    	PathWorks.PathType type = pathTypes[position];
		listener.onSelected(type);
        super.dismiss();
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();
		// Loaded here rather than through a setter, so the list shows selectableTypes as it is at
		// the moment the dialog is built.
		pathTypes = PathWorks.PathType.selectableTypes();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_list, null);

		ListView listView = (ListView)layout.findViewById(R.id.list);
		listView.setAdapter(new PathTypeAdapter(activity, pathTypes));
		listView.setDividerHeight(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPathType(position);
			}
		});

		builder.setView(layout);
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, 
			super.getString(R.string.select_works_tracking_type)));
		
		// Swallow the back key so a type has to be chosen
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
               // Consumes only the back key release. Every other key, and the back key press,
               // returns false and keeps its default handling.
               return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP);
	        }
	    });

		// Turned off on the builder and again on the built dialog, and outside touches are ignored
		// as well.
		builder.setCancelable(false);

		AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);

		return dlg;
	}

	/**
	 * Must be set before the user taps a row; see selectPathType.
	 */
	public void setOnPathTypeSelectedListener(OnPathTypeSelectedListener listener){
		this.listener = listener;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public interface OnPathTypeSelectedListener {
		public void onSelected(PathWorks.PathType type);
	}
}
