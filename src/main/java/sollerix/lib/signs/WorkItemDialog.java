/*
 * Lists work items from WorkItemAdapter and reports the tapped item's type, not its row, to an
 * OnWorkItemSelectedListener. The two flags from setFlags go to the adapter when the dialog is
 * built, so they must be set before showing; both start as false. The Cancel button only
 * dismisses.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import sollerix.lib.utils.DialogTitles;

public class WorkItemDialog extends DialogFragment {
	private Activity activity;
	private OnWorkItemSelectedListener listener;
	private WorkItemAdapter workAdapter;
	private boolean basicOnly;
	private boolean extra;

    private void onCancelClicked() {
        super.dismiss();
    }

    private void selectWorkItem(int position) {
        if (listener == null)
	        return;

		// The row's WorkItem supplies the type code sent to the listener. With no listener the tap
		// is ignored and the dialog stays open.
		WorkItem item = (WorkItem)workAdapter.getItem(position);
		listener.onSelected(item.getType());
        super.dismiss();
    }

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();

		workAdapter = new WorkItemAdapter(activity, basicOnly, extra);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_list, null);

		ListView listView = (ListView)layout.findViewById(R.id.list);
		listView.setAdapter(workAdapter);
		listView.setDividerHeight(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectWorkItem(position);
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

	public void setOnWorkItemSelectedListener(OnWorkItemSelectedListener listener){
		this.listener = listener;
	}

	/**
	 * Read only in onCreateDialog, so changes made after the dialog is created have no effect.
	 */
	public void setFlags(boolean basicOnly, boolean extra) {
		this.basicOnly = basicOnly;
		this.extra = extra;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	public interface OnWorkItemSelectedListener {
		public void onSelected(int type);
	}
}
