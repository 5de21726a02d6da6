/*
 * Lets the user tick paths in a list, add new ones, and get the ticked set back as one
 * comma-joined string. setPaths splits the incoming string into the initial selection, and
 * SignPathAdapter receives it when the dialog is built. Row taps toggle entries in the adapter,
 * and OK reports adapter.joinSelected() to the OnPathsChangedListener. The Add button opens a
 * child PathAddDialog, and the id of the new path is selected in the adapter through onPathPicked.
 * Add leaves this dialog open because onStart replaces its click handler.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import sollerix.lib.utils.DialogTitles;

public class PathListDialog extends DialogFragment {
	private Activity activity;
	private SignPathAdapter pathAdapter;
	private OnPathsChangedListener listener;
	/**
	 * Holds the initial selection as split pieces, read once when the adapter is created and later
	 * replaced by the result of selectById.
	 */
	private String[] paths;

	private void showAddPathDialog() {
		PathAddDialog dlg = new PathAddDialog();
		dlg.setListener(new PathAddDialog.PathAddListener() {
			@Override
			public void onPathAdded(long id) {
				onPathPicked(id);
			}
		});

		// Shown through the child fragment manager, so the add dialog is tied to this dialog's
		// lifecycle.
		dlg.show(super.getChildFragmentManager(), "ADDPATH");
	}

	/**
	 * selectById returns the adapter's updated selection, which replaces the local copy; OK still
	 * reports what the adapter itself holds.
	 */
	private void onPathPicked(long id) {
		paths = pathAdapter.selectById(id);
	}

    private void onCancelClicked() {
        super.dismiss();
    }

    private void onConfirmClicked() {
        if (listener != null) {
        	listener.onChanged(pathAdapter.joinSelected());
        }
    	// Unlike the other list dialogs, this one is dismissed even when no listener is set.
    	super.dismiss();
    }

    protected void togglePath(int position) {
    	pathAdapter.togglePath(position);
    }

    public void setOnPathsChangedListener(OnPathsChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * For example, "a,b" becomes {"a", "b"} and null becomes an empty array. The value only takes
	 * effect if this runs before onCreateDialog builds the adapter.
	 */
	public void setPaths(String paths) {
		if (paths == null) {
			this.paths = new String[0];
		} else {
			this.paths = paths.split(",");
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View layout = inflater.inflate(R.layout.dialog_list, null);

		pathAdapter = new SignPathAdapter(activity, paths);

		ListView listView = (ListView)layout.findViewById(R.id.list);
		listView.setAdapter(pathAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				togglePath(position);
			}
		});

		builder.setView(layout);

        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				onConfirmClicked();
   			}
 		});

		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
 				onCancelClicked();
   			}
 		});

        // Real handler is attached in onStart so the dialog stays open
        builder.setNeutralButton(R.string.label_add, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int id) {
   			}
 		});

		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.poi_add)));

		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() shows the dialog, which creates its buttons, so reading the button
        // before that call would give null. getDialog returns null when the fragment has no
        // dialog.
        AlertDialog dlg = (AlertDialog)super.getDialog();
        if (dlg == null)
        	return;

        Button button = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A View click listener on the button replaces the AlertDialog handler that would
        // otherwise dismiss the dialog after the click.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
       			showAddPathDialog();
       		}
        });
    }

    public interface OnPathsChangedListener {
		public void onChanged(String paths);
	}
}
