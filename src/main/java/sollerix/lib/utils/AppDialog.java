/*
 * Shows a one-off alert over an activity fixed at construction; the no-argument constructor takes
 * whichever activity is in front at that moment. Callers set the title, message, button labels,
 * callback and auto-dismiss delay, then call show, which builds a new AlertDialog from these
 * fields. The button and cancel handlers read the callback field only when they fire, so a
 * callback set after show still gets the events.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * A simple message box over an activity; without one given, over the activity in front
 * (AppBase.getCurrentActivity), so that services can ask the user too. Cancelling reports
 * onNeutral.
 */
public class AppDialog {

    public interface DialogActions {
        void onPositive();

        void onNegative();

        void onNeutral();
    }

    private final Activity activity;
    private String title;
    private String message;
    private int positiveRes;
    private int negativeRes;
    /**
     * Zero or less keeps the dialog open until the user closes it; 5 closes it after 5000 ms.
     */
    private int autoDismissSeconds;
    private DialogActions callback;
    private AlertDialog dialog;

    public AppDialog() {
        this(AppBase.getCurrentActivity());
    }

    public AppDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * False when there is no activity to show the dialog over.
     */
    public boolean isValid() {
        return activity != null && !activity.isFinishing();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageRes(int messageRes) {
        // The text is looked up at once through the activity; with no activity it stays null, and
        // show would not run anyway.
        this.message = activity == null ? null : activity.getString(messageRes);
    }

    public void setPositiveRes(int positiveRes) {
        this.positiveRes = positiveRes;
    }

    public void setPositiveAndNegativeRes(int positiveRes, int negativeRes) {
        this.positiveRes = positiveRes;
        this.negativeRes = negativeRes;
    }

    public void setAutoDismissSeconds(int seconds) {
        this.autoDismissSeconds = seconds;
    }

    public void setCallback(DialogActions callback) {
        this.callback = callback;
    }

    public void show() {
        if (!isValid()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        // A label resource of 0 leaves that button out.
        if (positiveRes != 0) {
            builder.setPositiveButton(positiveRes, (d, which) -> {
                if (callback != null) callback.onPositive();
            });
        }
        if (negativeRes != 0) {
            builder.setNegativeButton(negativeRes, (d, which) -> {
                if (callback != null) callback.onNegative();
            });
        }
        // Tapping a button closes the dialog without cancelling it, so onNeutral comes only from a
        // cancel such as the back key; the timed dismiss calls no callback at all.
        builder.setOnCancelListener(d -> {
            if (callback != null) callback.onNeutral();
        });
        dialog = builder.create();
        dialog.show();
        if (autoDismissSeconds > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, autoDismissSeconds * 1000L);
        }
    }

    public void dismiss() {
        // Only the dialog from the latest show is closed, and one that is already gone is left
        // alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
