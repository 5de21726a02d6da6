/*
 * Asks for a project name and optional comments, saves a new Project and hands it to the listener.
 * The screen orientation is locked while the dialog exists and released again in onDismiss. The
 * dialog closes only through its buttons. OK goes through submit, which keeps the dialog open
 * until a name is entered.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class ProjectDialog extends DialogFragment {

    private EditText nameInput;
    private EditText commentsInput;
    private ProjectCreatedListener listener;
    private Activity activity;

    private void dismissDialog() {
        super.dismiss();
    }

    /**
     * Only the name is checked, and comments may be empty. The project is saved before the
     * listener sees it.
     */
    private void submit() {
        String name = this.nameInput.getText().toString();
        if (name.length() == 0) {
            View view = DialogTitles.createTitleView(
                    activity.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
            new AlertDialog.Builder(activity)
                    .setMessage("\n" + super.getString(R.string.msg_enter_name) + "\n")
                    .setPositiveButton(R.string.label_ok, null).setCustomTitle(view).show();
            return;
        }
        String comments = this.commentsInput.getText().toString();
        Project project = new Project(name, comments);
        project.save();
        if (listener != null) {
            listener.onProjectCreated(project);
        }
        super.dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        // Paired with applyAutoOrientation in onDismiss, so the lock lasts as long as the dialog.
        Shared.lockOrientation(activity);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_project, null);
        nameInput = view.findViewById(R.id.txtName);
        commentsInput = view.findViewById(R.id.txtComments);
        alertBuilder.setView(view);
        alertBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ProjectDialog.this.dismissDialog();
            }
        });
        // No listener is given here; onStart attaches submit once the button exists.
        alertBuilder.setPositiveButton(R.string.label_ok, null);
        alertBuilder.setCancelable(false);
        alertBuilder.setCustomTitle(DialogTitles.createTitleView(layoutInflater, R.drawable.ic_launcher,
                super.getString(R.string.label_add_project)));
        AlertDialog ad = alertBuilder.create();
        // The fragment, the builder and the dialog are all non-cancelable, and taps outside are
        // ignored. Back presses and outside taps therefore do nothing.
        super.setCancelable(false);
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        return ad;
    }

    public void setListener(ProjectCreatedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after both OK and Cancel, since both end in dismiss, so the orientation is always
        // released.
        Shared.applyAutoOrientation(activity);
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog; before that, getButton finds no button.
        super.onStart();
        final AlertDialog dlg = (AlertDialog) super.getDialog();
        if (dlg == null) {
            return;
        }
        // Own click handler keeps the dialog open when validation fails
        dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProjectDialog.this.submit();
            }
        });
    }

    public interface ProjectCreatedListener {
        void onProjectCreated(Project project);
    }
}
