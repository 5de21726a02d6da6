/*
 * Shows a cancelable list dialog of option labels and reports the tapped row's index to a listener
 * set through setListener. onCreateDialog builds the list on OptionAdapter, which takes its labels
 * from string resources and its row count from the app configuration read when the adapter is
 * created. A tap goes through onOptionChosen, which calls the listener and then dismisses. The
 * Cancel button, the back key or a touch outside closes the dialog without calling the listener.
 * This class extends the androidx DialogFragment, while the other dialogs here extend the
 * framework one.
 */
package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog listing selection options; a tapped row's index goes to the listener, then the dialog is dismissed.
 */
public class OptionPickerDialog
		extends DialogFragment {

	public interface OnOptionChosenListener {

		/**
		 * position is the row: 0 is color, 1 is activity, and 2 is category, which exists only
		 * when signs are supported.
		 */
		void onChosen(int position);
	}

	//--------------------------

	private OnOptionChosenListener listener;
	/**
	 * Set from getActivity() in onCreateDialog and used as the context for inflating, building the
	 * adapter and resolving the title string.
	 */
	private Activity activity;

	//-------------------------------

	private class OptionAdapter
			extends BaseAdapter {

		private LayoutInflater inflater;
		private String[]labels;

		//-------------------------

		OptionAdapter(Context context) {
			//------------------------
			inflater = LayoutInflater.from(context);

			// The signs flag fixes the array size: with it on there are three rows (positions 0 to
			// 2), otherwise two. With it off, position 2 is never reported.
			final boolean showCategory= Shared.AppConfig.isSupportsSigns();

			labels=new String[showCategory?3:2];

			labels[0]=context.getString(R.string.lbl_select_color);
			labels[1]=context.getString(R.string.lbl_select_activity);

			if (showCategory) labels[2] = context.getString(R.string.lbl_select_category);
		}

		//-------------------------

		@Override
		public int getCount() {
			return labels.length;
		}

		//-------------------------

		@Override
		public Object getItem(int i) {
			return labels[i];
		}

		//-------------------------

		@Override
		public long getItemId(int i) {
			return i;
		}

		//-------------------------

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			//---------------------------
			if (row==null) {
				// A row is inflated only when the list offers no view to recycle; a recycled row
				// just has its label replaced below.
				row=inflater.inflate(R.layout.list_item_general, null);
			}
				((TextView) row.findViewById(R.id.txt)).setText(labels[position]);

			return row;
		}
	}

	//------------------------------

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//--------------------
		this.activity = super.getActivity();
		//---------------------
		final LayoutInflater inflater = LayoutInflater.from(this.activity);

		final View view = inflater.inflate(R.layout.dialog_list, null);
			final ListView list = (ListView) view.findViewById(R.id.list);

				final OptionAdapter adapter = new OptionAdapter(this.activity);
			list.setAdapter(adapter);
			list.setDivider(null);

				// The click position equals the label index, because the adapter maps rows to
				// labels one to one.
				list.setOnItemClickListener(
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> av, View currentView, int position, long id) {
							onOptionChosen(position);
						}
						//----------------------------------------
					}
			);
		//-----------------

		final AlertDialog.Builder builder=new AlertDialog.Builder(this.activity)
				.setView(view)
				.setCancelable(true)
				.setNegativeButton(R.string.label_cancel,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel dismisses directly, so no option reaches the listener.
								OptionPickerDialog.super.dismiss();
							}
						}
				);
		// The title is a custom view built from the launcher icon and the menu_select string.
		final View title= DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, this.activity.getString(R.string.menu_select));
		builder.setCustomTitle(title);
		//----------------

		final AlertDialog dlg=builder.create();
		// Cancelable is set on both the builder and the created dialog, and
		// cancel-on-touch-outside is on, so back or a tap outside closes it without a choice.
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		//-------------

		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dlg;
	}

	//-----------------------------------

	private void onOptionChosen(int position) {
		// The listener is optional; with none set, a pick still dismisses the dialog.
		if (this.listener!=null) this.listener.onChosen(position);
		// Dismissal comes after the callback, so the listener runs while the dialog is still
		// showing.
		super.dismiss();
	}

	//-----------------------------------

	public void setListener(OnOptionChosenListener listener) {
		// The listener lives only in this field, so a fragment instance recreated by the system
		// starts without one, and a pick then only dismisses.
		this.listener = listener;
	}

}
