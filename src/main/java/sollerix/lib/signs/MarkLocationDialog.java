/*
 * Shows a list of four fixed places where a mark can sit and reports the tapped row's position to
 * an OnMarkSelectedListener. The inner adapter builds its labels once from string resources. A row
 * tap goes through selectMark, which calls the listener and then dismisses. The Cancel button only
 * dismisses, and the listener has to be set before a row is tapped.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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

public class MarkLocationDialog extends DialogFragment {
	private Activity activity;
	private OnMarkSelectedListener listener;

	/**
	 * The row position is the value handed to the listener, so the order of labels here fixes what
	 * each number means: 0 is tree, 1 pole, 2 power pole and 3 rock.
	 */
	private class MarkLocationAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] labels;

		MarkLocationAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			labels = new String[4];
			labels[0] = context.getString(R.string.label_mark_on_tree);
			labels[1] = context.getString(R.string.label_mark_on_pole);
			labels[2] = context.getString(R.string.label_mark_on_pole_power);
			labels[3] = context.getString(R.string.label_mark_on_rock);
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

			// A recycled row is reused as it is, but its text is always rewritten below, so it
			// never keeps the label of an earlier position.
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

    private void dismissDialog() {
        super.dismiss();
    }

    private void selectMark(int position) {
        // With no listener set, a tap returns before dismissing, so the selection goes nowhere.
        if (listener == null)
	        return;

		listener.onSelected(position);
        super.dismiss();
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity feeds the builder, the inflater and the adapter, and it is only valid
		// while the fragment is attached.
		activity = super.getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_list, null);

		ListView listView = (ListView)layout.findViewById(R.id.list);
		listView.setAdapter(new MarkLocationAdapter(activity));
		listView.setDividerHeight(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectMark(position);
			}
		});

		builder.setView(layout);
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				dismissDialog();
   			}
 		});

		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add)));
		
		AlertDialog dlg = builder.create();
		// Keeps the soft keyboard hidden when the dialog opens, since the list has no text input.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dlg;
	}

	/**
	 * The listener lives only in this fragment instance and is not saved in any bundle, so it is
	 * lost if the fragment is recreated; set it before show.
	 */
	public void setOnMarkSelectedListener(OnMarkSelectedListener listener){
		this.listener = listener;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Receives the row position, 0 to 3, of the chosen mark.
	 */
	public interface OnMarkSelectedListener {
		public void onSelected(int position);
	}
}
