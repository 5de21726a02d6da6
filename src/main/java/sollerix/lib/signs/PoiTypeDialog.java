/*
 * Offers the kinds of point that can be added and reports the chosen entry's id, not its row, to
 * an OnPoiTypeSelectedListener. onCreateDialog builds the entry list each time the dialog is
 * created. The plain point entry is always there, while the sign entries depend on the app config
 * and on the track type loaded from PathWorks. The inner adapter only reads that shared list. A
 * tap goes through selectPoiType, and Cancel just dismisses.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.signs.work.ItemListAdapter.ItemEntryList;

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

public class PoiTypeDialog extends DialogFragment {
	private Activity activity;
	private OnPoiTypeSelectedListener listener;
	/**
	 * The adapter holds this same list. Entry ids are fixed codes from 0 to 4, while positions
	 * shift with which entries are present.
	 */
	private ItemEntryList poiTypes;

	/* Poi adapter */
	private class PoiTypeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ItemEntryList poiTypes;

		PoiTypeAdapter(Context context, ItemEntryList poiTypes) {
			inflater = LayoutInflater.from(context);
			this.poiTypes = poiTypes;
		}

		@Override
		public int getCount() {
			return poiTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return poiTypes.get(position);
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
			// Shows the entry's text, rewritten on every call so recycled rows stay correct.
			text.setText(poiTypes.get(position).getText());

			return view;
		}
	}

    private void onCancelClicked() {
        super.dismiss();
    }

    private void selectPoiType(int position) {
        if (listener == null)
	        return;

		// Passes the entry id. For example, with signs supported and the Lqt track type the rows
		// are ids 0 and 4, so tapping the second row (position 1) reports 4.
		listener.onSelected(poiTypes.get(position).getId());
        super.dismiss();
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();

		// Rebuilt each time the dialog is created, so a changed track type or config shows up the
		// next time it opens.
		poiTypes = ItemEntryList.create();
		poiTypes.addEntry(0, activity.getString(R.string.poi_add_poi));

		// Without sign support only entry 0 is listed. With it, Lqt hides ids 1 to 3, Normal hides
		// id 4, and any other type shows all five.
		if (Shared.AppConfig.isSupportsSigns()) {
			PathWorks.PathType type = PathWorks.loadTrackType();
			if (type != PathWorks.PathType.Lqt) {
				poiTypes.addEntry(1, activity.getString(R.string.poi_add_sign));
				poiTypes.addEntry(2, activity.getString(R.string.sign_add_work));
				poiTypes.addEntry(3, activity.getString(R.string.sign_add_repair));
			}

			if (type != PathWorks.PathType.Normal) {
				poiTypes.addEntry(4, activity.getString(R.string.sign_add_lqt_point));
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_list, null);

		ListView listView = (ListView)layout.findViewById(R.id.list);
		listView.setAdapter(new PoiTypeAdapter(activity, poiTypes));
		listView.setDividerHeight(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPoiType(position);
			}
		});

		builder.setView(layout);
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				onCancelClicked();
   			}
 		});

		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add)));
		
		AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dlg;
	}

	public void setOnPoiTypeSelectedListener(OnPoiTypeSelectedListener listener){
		this.listener = listener;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Receives the entry id, 0 to 4, of the chosen kind.
	 */
	public interface OnPoiTypeSelectedListener {
		public void onSelected(int type);
	}
}
