package sollerix.lib.download;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Message to inform an update process can be started. User might choose which updates will be carried out
 *
 */
public class UpdateDialog extends DialogFragment {

	/**
	 * Listener interface to notify calling class about changes in dialog result.
	 *
	 */
	public interface UpdateListener {
		public void onConfirm(DataVersionChecker updateInfo);

		public void onCancel();
	}

	private UpdateItemList updateItems;
	private DataVersionChecker updateInfo;

	private UpdateListener listener;

	private static UpdateDialog activeDialog;
	
	/**
	 * Sends cancellation to listener and dismiss dialog.
	 */
	private void onCancelClicked() {
		if (listener != null)
			listener.onCancel();
		super.dismiss();
	}

	
	/**
	 * Sends confirmation to listener and dismiss dialog.
	 */
	private void onConfirmClicked() {
		if (listener != null) {
			// Selections are written into updateInfo only when a listener exists to receive them.
			updateItems.applySelections(updateInfo);
			listener.onConfirm(updateInfo);
		}
		super.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Before opening a new dialog, close old dialog to avoid
		// multiple dialogs can be open at the same time
		if (activeDialog != null) {
			try {
				activeDialog.dismiss();
			} catch (Exception ex) {
				
			}
		}
		
		// Restored by the system without setCallbacks: nothing would hear the choice, so it closes.
		if (updateInfo == null) {
			super.dismissAllowingStateLoss();
			return super.onCreateDialog(savedInstanceState);
		}

		final Activity activity = super.getActivity();
		final LayoutInflater li = LayoutInflater.from(activity);
		final View v = li.inflate(R.layout.dialog_update, null);
		
		// Setup list of update items to be displayed
		updateItems = new UpdateItemList(updateInfo);
		
		// A single item is shown as plain text with no checkbox. Its selection stays at the
		// default true, so Yes applies it. An empty list takes the list branch.
		if (updateItems.size() == 1) {
			// Only one item: It will be directly displayed
			v.findViewById(R.id.info).setVisibility(View.VISIBLE);
			TextView txt = (TextView) v.findViewById(R.id.txtItem);
			txt.setText(updateItems.get(0).titleRes);
			txt = (TextView) v.findViewById(R.id.txtSize);
			txt.setText(updateItems.get(0).sizeText);
		} else {
			// Setup adapter
			ListView list = (ListView) v.findViewById(R.id.list);
			list.setVisibility(View.VISIBLE);
			list.setAdapter(new UpdateAdapter(activity, updateItems));
		}

		// Setup title view
		String tagOrTitle = Shared.AppConfig.isHasRegions() ? Shared.AppConfig.getApplicationTag() : activity.getString(R.string.app_name);
		View title = DialogTitles.createDefaultTitleView(li, tagOrTitle + " - " + activity.getString(R.string.label_updates));

		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setView(v);
		ab.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onConfirmClicked();
			}
		});
		ab.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCancelClicked();
			}
		});

		ab.setCustomTitle(title)
			.setTitle(null);

		final AlertDialog warning = ab.create();
		// Back and outside touches are ignored, so the listener only hears about the result
		// through the two buttons.
		super.setCancelable(false);
		warning.setCancelable(false);
		warning.setCanceledOnTouchOutside(false);

		activeDialog = this;
		return warning;
	}
	
	public void setCallbacks(DataVersionChecker upInfo, UpdateListener listener) {
		updateInfo = upInfo;
		this.listener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		activeDialog = null;
		super.onDismiss(dialog);
	}

	private class UpdateAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private UpdateItemList items;

		private UpdateAdapter(Context ctx, UpdateItemList items) {
			this.inflater = LayoutInflater.from(ctx);
			this.items = items;

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UpdateItem item = items.get(position);
			ViewHolder vh = null;

			if (convertView != null) {
				vh = (ViewHolder) convertView.getTag();
				// A recycled view from another row is discarded and inflated anew, so the holder
				// always matches its row.
				if (vh.position != position)
					convertView = null;
			}

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_update, null);
				vh = new ViewHolder();
				vh.position = position;
				vh.checkBox = (CheckBox) convertView.findViewById(R.id.chk);
				vh.titleView = (TextView) convertView.findViewById(R.id.txt);
				vh.sizeView = (TextView) convertView.findViewById(R.id.size);
				convertView.setTag(vh);
			}
			vh.titleView.setText(item.titleRes);
			vh.checkBox.setChecked(item.selected);
			vh.sizeView.setText(item.sizeText);

			// Toggle selection on click
			final CheckBox checkBox = vh.checkBox;
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is stored on the item, not the view, so it survives scrolling
					// and is what applySelections reads.
					item.selected = !item.selected;
					checkBox.setChecked(item.selected);
				}
			});

			return convertView;
		}

	}

	/**
	 * Internal item list for usage in BaseAdapter for list in update dialog.
	 *
	 */
	private class UpdateItemList extends ArrayList<UpdateItem> {

		/**
		 * Constructor. Will fill list with outdated data versions which may be updated.
		 * 
		 * @param info version information telling which parts are outdated
		 */
		private UpdateItemList(DataVersionChecker info) {
			super();
			if (info.isBookOutdated())
				super.add(new UpdateItem(UpdateItem.BOOK, R.string.label_updates_found_1, 0));
			// Data and map updates are not offered while their services are already running.
			if (info.isDataOutdated() && !AdventureService.isRunning())
				super.add(new UpdateItem(UpdateItem.DATA, R.string.label_updates_found_2, 0));
			if (info.isMapOutdated() && !TileDownloadService.isRunning())
				super.add(new UpdateItem(UpdateItem.MAP, R.string.label_updates_found_3, info.getRemoteVersions().getSize()));
			if (info.isHelpOutdated())
				super.add(new UpdateItem(UpdateItem.DOCS, R.string.label_updates_found_4, 0));
		}

		/**
		 * Applies the selections of update items to the update flags.
		 * 
		 * @param info - version information whose flags are modified by list item selection.
		 */
		private void applySelections(DataVersionChecker info) {
			DataVersionChecker.UpdateFlags flgs = info.getFlags();
			// All flags are cleared first, so parts not in the list are never updated.
			flgs.setMap(false);
			flgs.setBook(false);
			flgs.setHelp(false);
			flgs.setData(false);

			for (UpdateItem item : this) {
				switch (item.type) {
				case (UpdateItem.BOOK):
					flgs.setBook(item.selected);
					break;
				case (UpdateItem.DATA):
					flgs.setData(item.selected);
					break;
				case (UpdateItem.MAP):
					flgs.setMap(item.selected);
					break;
				case (UpdateItem.DOCS):
					flgs.setHelp(item.selected);
					break;
				}
			}
		}
	}

	/**
	 * Item definition to represent a part of the application which can be updated.
	 *
	 */
	private class UpdateItem {

		private static final int BOOK = 1;
		private static final int DATA = 2;
		private static final int MAP = 3;
		private static final int DOCS = 4;

		private UpdateItem(int type, int titleRes, int sizeKb) {
			this.type = type;
			this.titleRes = titleRes;

			String sizeText = "";
			if (sizeKb != 0) {
				// The value is divided by 1024 before getting the MB label. 204800 shows "200 MB",
				// and 1572864 becomes 1536 and then "1.5 GB". A value of zero leaves the text
				// empty.
				float sizeF = sizeKb / 1024f;
				String unit = " MB";
				if (sizeF > 1024) {
					sizeF /= 1024;
					unit = " GB";
				}
				// Formatting follows the device locale with at most one fraction digit, so 1.5 may
				// appear as "1,5".
				NumberFormat sollerixFormat = NumberFormat.getInstance(Locale.getDefault());
				sollerixFormat.setMaximumFractionDigits(1);
				sollerixFormat.setMinimumFractionDigits(0);
				sizeText = sollerixFormat.format(sizeF) + unit;
			}
			this.sizeText = sizeText;
		}

		private int type;
		private int titleRes;
		private String sizeText;
		/**
		 * Every offered update starts selected.
		 */
		private boolean selected = true;
	}

	/**
	 * Holds the views of a list item and its position.
	 * 
	 */
	private class ViewHolder {
		int position;
		TextView titleView;
		TextView sizeView;
		CheckBox checkBox;
	}

}
