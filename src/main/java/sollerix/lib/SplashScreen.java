/*
 * An Android service that shows a splash overlay with the app name and version centred over other
 * windows. It hides itself after seven seconds. The window manager, layout params, view, handler
 * and timer are static, so a repeated start reuses the shown view and restarts the timer. Removal
 * stops the service and detaches the view, then clears that state so the next start builds it
 * again.
 */
package sollerix.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreen extends Service {
    /**
     * Static state outlives a single service instance. removeSplash clears all of it except the
     * window manager.
     */
    private static WindowManager windowManager;
    private static WindowManager.LayoutParams layoutParams;

    private static Handler handler;
    private static Runnable hideTask;

    private static RelativeLayout splashView;

    private void initWindowManager() {
        if (windowManager != null) return;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    }

    private void initLayoutParams() {
        // Rebuilt after removeSplash sets the params to null.
        if (layoutParams != null) return;

        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                // From Android 8 an app may draw over others only with TYPE_APPLICATION_OVERLAY.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * After it runs once, everything it checks is null, so the second call from onDestroy that
     * follows hideSplash does nothing.
     */
    private void removeSplash() {
        if (splashView != null) {
            // Runs only while splashView is non-null, and it is set only after addView, so only a
            // view this class attached is removed.
            windowManager.removeView(splashView);
        }

        if (handler != null && hideTask != null) {
            handler.removeCallbacks(hideTask);
        }

        handler = null;
        hideTask = null;
        layoutParams = null;
        splashView = null;
    }

    private void hideSplash() {
        // stopSelf triggers onDestroy, which also calls removeSplash. The direct call here removes
        // the view right away.
        super.stopSelf();
        removeSplash();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeSplash();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        initWindowManager();
        initLayoutParams();

        // Only a newly inflated view is added to the window manager, because a reused view is
        // already attached.
        boolean newView = false;

        if (splashView == null) {
            newView = true;
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            splashView = (RelativeLayout) inflater.inflate(R.layout.splash, null);
        }

        String name = getString(R.string.app_name);
        String versionName = "";
        try {
            // If the package lookup fails, the version text stays empty.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // The null checks let layouts without these ids still show.
        TextView logoView = (TextView) splashView.findViewById(R.id.txtLogo);
        if (logoView != null) {
            logoView.setText(name);
        }

        TextView versionView = (TextView) splashView.findViewById(R.id.txtVersion);
        if (versionView != null) {
            versionView.setText(versionName);
        }

        TextView clientText = (TextView) splashView.findViewById(R.id.txtClient);

        if (clientText != null) {
            // INVISIBLE hides the client text but keeps its space in the layout.
            clientText.setVisibility(View.INVISIBLE);
        }

        if (newView) {
            windowManager.addView(splashView, layoutParams);
        }

        // Cancelling the old timer makes each start give a full seven seconds from the latest
        // call.
        if (handler != null && hideTask != null) {
            handler.removeCallbacks(hideTask);
        }

        handler = new Handler();
        hideTask = new Runnable() {
            @Override
            public void run() {
                hideSplash();
            }
        };

        handler.postDelayed(hideTask, 7000);

        // START_NOT_STICKY: the system does not recreate the service after killing it, so the
        // splash does not come back.
        return START_NOT_STICKY;

    }
}
