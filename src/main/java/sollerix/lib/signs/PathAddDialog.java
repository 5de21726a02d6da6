/*
 * Collects a path number and a sub name, checks them, rejects a pair already stored in sign_paths,
 * then inserts a new row and reports its id. onCreateDialog builds the form, and onStart points
 * the OK button at submit. submit runs its checks in order: number present, number nonzero, sub
 * name present, pair not yet stored. Each failure shows a message through showMessage and returns
 * without closing the dialog.
 */
package sollerix.lib.signs;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class PathAddDialog extends DialogFragment {

    /**
     * Callback for the host; it receives the row id that the insert returns.
     */
    public interface PathAddListener {
        void onPathAdded(long id);
    }

    private EditText numberInput;
    private EditText subNameInput;
    private PathAddListener listener;
    private Activity activity;

    private void dismissDialog() {
        super.dismiss();
    }

    /**
     * Runs on every OK tap, and each early return leaves the form open for correction.
     */
    private void submit() {
        String numberText = this.numberInput.getText().toString();
        if (numberText.length() == 0) {
            this.showMessage(R.string.msg_path_enter_number);
            this.numberInput.requestFocus();
            return;
        }
        // Text that is not an int, such as "abc" or "99999999999", leaves number at 0. It then
        // gets the same prompt as a typed 0.
        int number = 0;
        try {
            number = Integer.parseInt(numberText);
        } catch (Exception ignored) {
        }
        if (number == 0) {
            this.showMessage(R.string.msg_path_enter_number);
            return;
        }
        String sub = this.subNameInput.getText().toString();
        if (sub.length() == 0) {
            this.showMessage(R.string.msg_path_enter_revision);
            this.subNameInput.requestFocus();
            return;
        }
        DatabaseWrapper dbw = Databases.getPoiWritable();
        // sqlEscapeString quotes the sub name, so O'Neil becomes 'O''Neil' inside the query. The
        // number is an int and needs no quoting.
        String sql = "select _id from sign_paths where path_number = " + number + " and path_sub = "
                + DatabaseUtils.sqlEscapeString(sub);
        Cursor cursor = dbw.query(sql, null);
        // Any matching row, however many, counts as a duplicate and stops the insert.
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        dbw.close();
        if (exists) {
            this.showMessage(R.string.msg_path_exists);
            return;
        }
        dbw = Databases.getPoiReadable();
        ContentValues values = new ContentValues();
        values.put("path_number", number);
        values.put("path_sub", sub);
        long result = dbw.insert("sign_paths", null, values);
        dbw.close();
        // The listener is optional; without one the row is still inserted and the dialog still
        // closes.
        if (this.listener != null) {
            this.listener.onPathAdded(result);
        }
        super.dismiss();
    }

    /**
     * Opens a separate alert over the form, with the app title and the message padded by blank
     * lines above and below. The form underneath stays open.
     */
    private void showMessage(int resId) {
        View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(),
                R.drawable.ic_launcher, super.getString(R.string.app_name));
        new AlertDialog.Builder(activity)
                .setMessage("\n" + super.getString(resId) + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(titleView)
                .show();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = super.getActivity();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dialog_path, null);
        numberInput = view.findViewById(R.id.txtNumber);
        subNameInput = view.findViewById(R.id.txtSubName);
        alertBuilder.setView(view);
        // The empty handler makes the builder create an OK button; onStart later replaces its
        // click listener.
        alertBuilder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PathAddDialog.this.dismissDialog();
            }
        });
        alertBuilder.setCustomTitle(DialogTitles.createTitleView(layoutInflater,
                R.drawable.ic_launcher, super.getString(R.string.poi_add)));
        return alertBuilder.create();
    }

    public void setListener(PathAddListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, and getButton can find the button only after this call.
        super.onStart();
        final AlertDialog dlg = (AlertDialog) super.getDialog();
        if (dlg == null) {
            return;
        }
        // Own click handler keeps the dialog open when validation fails
        dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PathAddDialog.this.submit();
            }
        });
    }
}
