/*
 * An Android service that shows a full-width panel at the bottom of the screen over other windows,
 * with shortcuts to the help, adventures and POI sections of the map activity. Every button or
 * shortcut calls dismiss. It stops the service, saves the "show at startup" checkbox to
 * preferences, and removes the panel. The view, params and window manager are static and shared
 * across starts. The checkbox is an instance field that is filled in onStartCommand and read by
 * dismiss.
 */
package sollerix.lib;

import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class StartupScreen extends Service {
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams layoutParams;
    private static LinearLayout view;
    /**
     * Set true in onStartCommand and false in onDestroy.
     */
    private static boolean running;
    /**
     * Must be set by onStartCommand before dismiss reads it.
     */
    private CheckBox startupCheckBox;

    private void initWindowManager() {
        if (windowManager != null) return;

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    private void initLayoutParams() {
        if (layoutParams != null) return;

        // MATCH_PARENT width with BOTTOM gravity makes the panel span the bottom edge, and it
        // fades in and out with the style's animation.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                // From Android 8 an app may draw over others only with TYPE_APPLICATION_OVERLAY.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.windowAnimations = R.style.NotificationFadeDialogAnimation;


    }

    /**
     * The window manager is kept, while the params and view are cleared and rebuilt on the next
     * start.
     */
    private void removeView() {
        if (view != null) {
            windowManager.removeView(view);
        }

        layoutParams = null;
        view = null;
    }

    /**
     * ActivityMap.getInstance can be null, and then the panel is only dismissed.
     */
    private void openActivities() {
        ActivityMap mainActivity = ActivityMap.getInstance();
        if (mainActivity != null) {
            mainActivity.openAdventures();
        }

        dismiss();
    }

    private void openInfo() {
        ActivityMap mainActivity = ActivityMap.getInstance();
        if (mainActivity != null) {
            mainActivity.openHelp();
        }

        dismiss();
    }

    private void openPois() {
        ActivityMap mainActivity = ActivityMap.getInstance();
        if (mainActivity != null) {
            mainActivity.openPois();
        }

        dismiss();
    }

    /**
     * A checked box stores true, so the panel shows again on a later start. Unchecking it before
     * closing stores false.
     */
    private void dismiss() {
        super.stopSelf();
        Preferences.getInstance().setShowStartUp(startupCheckBox.isChecked());
        removeView();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After dismiss the view is already null, so this does not remove it twice.
        removeView();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        running = true;
        initWindowManager();
        initLayoutParams();

        boolean newView = false;

        if (view == null) {
            newView = true;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            view = (LinearLayout) inflater.inflate(R.layout.help_main, null);
        }

        // The box is reset to checked on every start, so the user must uncheck it each time to
        // store false.
        startupCheckBox = view.findViewById(R.id.chkStartup);
        startupCheckBox.setChecked(true);

        Button button = view.findViewById(R.id.btnOk);
        // The listeners are set again on every start. On a reused view they replace the earlier
        // ones, which were bound to the previous service instance.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        LinearLayout layout = view.findViewById(R.id.frameInfo);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInfo();
            }
        });

        layout = view.findViewById(R.id.frameActivities);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivities();
            }
        });

        layout = view.findViewById(R.id.framePois);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPois();
            }
        });

        // Only a newly inflated view is added; a reused one is still attached.
        if (newView) {
            windowManager.addView(view, layoutParams);
        }

        // START_NOT_STICKY: the panel is not shown again if the system kills the service.
        return START_NOT_STICKY;
    }
}
