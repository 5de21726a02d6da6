/*
 * Shows the stored projects in a list and reports the user's choice: a project, null for none, or
 * a request to add a new one. onCreateDialog builds the list and buttons and calls loadProjects.
 * loadProjects shows a wait frame while ProjectLoadTask reads all projects off the main thread,
 * and showProjects then fills the list. Each choice path calls the listener if one is set and then
 * dismisses.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

public class ProjectPickerDialog extends DialogFragment {
    /**
     * onProjectSelected receives null when the user picks no project through the neutral button.
     */
    public interface PickerListener {
        void onProjectSelected(Project project);
        void onAddRequested();
    }

    private Activity activity;
    private ListView listView;
    private ProjectAdapter adapter;
    private FrameLayout waitFrame;
    private PickerListener listener;

    private void addNew() {
        if (this.listener != null) {
            this.listener.onAddRequested();
        }
        super.dismiss();
    }

    private void dismissDialog() {
        super.dismiss();
    }

    /**
     * With no stored projects there is nothing to pick, so it asks the host to add one straight
     * away and closes.
     */
    private void showProjects(ProjectList list) {
        if (list.size() == 0) {
            if (this.listener != null) {
                this.listener.onAddRequested();
                super.dismiss();
            }
        } else {
            // Row taps reach selectProject both through this adapter callback and through the
            // ListView item listener. The visibility and check callbacks are ignored in this
            // picker.
            this.adapter = new ProjectAdapter(this.activity, list, false);
            this.adapter.setListener(new ProjectAdapter.ItemListener() {
                @Override
                public void onVisibilityToggled(Project item) {
                }

                @Override
                public void onCheckToggled(Project item) {
                }

                @Override
                public void onItemClicked(Project item) {
                    ProjectPickerDialog.this.selectProject(item);
                }
            });
            this.listView.setAdapter(this.adapter);
            // Swaps the wait frame for the list, reversing what loadProjects set up.
            this.waitFrame.setVisibility(View.GONE);
            this.listView.setVisibility(View.VISIBLE);
        }
    }

    private void clearSelection() {
        if (this.listener != null) {
            this.listener.onProjectSelected(null);
        }
        super.dismiss();
    }

    private void loadProjects() {
        this.waitFrame.setVisibility(View.VISIBLE);
        this.listView.setVisibility(View.GONE);
        new ProjectLoadTask(this).execute();
    }

    private void selectAt(int pos) {
        // Before the load finishes there is no adapter, and the choice falls back to null.
        Project project = this.adapter != null ? (Project) this.adapter.getItem(pos) : null;
        this.selectProject(project);
    }

    private void selectProject(Project project) {
        if (this.listener != null) {
            this.listener.onProjectSelected(project);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.activity = super.getActivity();
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this.activity);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        View layout = inflater.inflate(R.layout.dialog_data, null);
        this.listView = layout.findViewById(R.id.list);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProjectPickerDialog.this.selectAt(position);
            }
        });
        this.waitFrame = layout.findViewById(R.id.frameWait);
        dlgBuilder.setView(layout);
        dlgBuilder.setPositiveButton(R.string.label_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProjectPickerDialog.this.addNew();
            }
        });
        dlgBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProjectPickerDialog.this.dismissDialog();
            }
        });
        dlgBuilder.setNeutralButton(R.string.label_select_none, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProjectPickerDialog.this.clearSelection();
            }
        });
        // Unlike the project form, this picker closes on back or an outside tap without calling
        // the listener.
        dlgBuilder.setCancelable(true);
        dlgBuilder.setCustomTitle(DialogTitles.createTitleView(inflater,
                R.drawable.ic_launcher, super.getString(R.string.label_select_project)));
        AlertDialog ad = dlgBuilder.create();
        ad.setCancelable(true);
        ad.setCanceledOnTouchOutside(true);
        // Started here so the list loads while the dialog is first shown; it uses the list and
        // wait views found just above.
        this.loadProjects();
        return ad;
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Static, so it reaches the dialog only through owner. doInBackground runs on a worker thread,
     * and onPostExecute hands the list back on the main thread.
     */
    static private class ProjectLoadTask extends AsyncTask<Void, Void, ProjectList> {
        private ProjectPickerDialog owner;

        ProjectLoadTask(ProjectPickerDialog owner) {
            this.owner = owner;
        }

        @Override
        protected ProjectList doInBackground(Void... params) {
            return ProjectList.getAll();
        }

        @Override
        protected void onPostExecute(ProjectList projects) {
            this.owner.showProjects(projects);
        }
    }
}
