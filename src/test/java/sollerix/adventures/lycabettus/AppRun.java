package sollerix.adventures.lycabettus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import sollerix.lib.AppBase;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackingService;
import sollerix.stubs.server.DataServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): runs the app in Robolectric as Android starts it, from
 * ActivityMain (or from -Dapp.activity=class with -Dapp.extras="key=value;flag=true"), follows
 * every activity a screen starts, and prints each screen's class and visible texts, with a PNG of
 * each in -Dapp.out (default target/screens). The runtime permissions count as allowed by the
 * user; no installer is set and no debug file is written, so the store check decides as on a
 * device. A try from another activity first sets the app up as the start does (initializeApp).
 * -Dapp.open=FILE opens a file with the app as a file manager does.
 * -Dapp.do="step;step" takes a user's steps on the screens (see perform), each shown as above.
 * The app's data service is the stand-in (stubs/server) on its data folder, started here and
 * named by the preference data_server; -Dapp.server=URL names a server that is already running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    private static final int MAX_SCREENS = 8;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // Android creates the tracking service that the map and the GPS screen bind to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackingService.class),
                Robolectric.setupService(TrackingService.class).onBind(null));
        String serverUrl = System.getProperty("app.server", "");
        DataServiceStandIn server = null;
        if (serverUrl.isEmpty()) {
            server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
            serverUrl = server.getUrl();
        }
        Preferences.getInstance().putString(DataServer.PREFERENCE, serverUrl);
        System.out.println("== Data service: " + serverUrl);
        File out = new File(System.getProperty("app.out", "target/screens"));
        out.mkdirs();

        String name = System.getProperty("app.activity", ActivityMain.class.getName());
        if (!name.equals(ActivityMain.class.getName())) {
            // A try behind the start's checks: the app is set up as the start would have done
            // before it opens the start screen.
            AppBase.getInstance().initializeApp();
            AppBase.setInForeground(true);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, name);
        addExtras(intent, System.getProperty("app.extras", ""));
        String open = System.getProperty("app.open", "");
        if (!open.isEmpty()) {
            // A file opened with the app from a file manager: it lies in the phone's Download folder,
            // and the start hands its path on to the map as FILE_OPEN.
            File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + new File(open).getName());
            file.getParentFile().mkdirs();
            Files.copy(new File(open).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file)).putExtra("FILE_OPEN", file.getPath());
        }

        // The user's steps (-Dapp.do), each on the dialog on top or else on the screen on top.
        Deque<String> steps = new ArrayDeque<>();
        for (String step : System.getProperty("app.do", "").split(";"))
            if (!step.trim().isEmpty()) steps.add(step.trim());
        List<Activity> shown = new ArrayList<>();
        for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shown.add(activity);
            settle();
            show(activity, out, screen + "-" + type.getSimpleName());
            intent = shadowOf(activity).getNextStartedActivity();
            for (int step = 1; intent == null && !steps.isEmpty(); step++) {
                Activity top = activity;
                for (Activity a : shown) if (!a.isFinishing()) top = a;
                String done = perform(top, steps.poll());
                settle();
                System.out.println("-- " + done);
                show(top, out, screen + "." + step + "-" + top.getClass().getSimpleName());
                for (Activity a : shown) {
                    Intent next = shadowOf(a).getNextStartedActivity();
                    if (next != null) intent = next;
                }
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("   starts " + intent);
                intent = null;
            } else if (intent != null) {
                System.out.println("   starts " + intent.getComponent().getClassName());
            }
        }
        if (server != null) {
            System.out.println("== Requests to the data service:");
            for (String request : server.getRequests()) System.out.println("   " + request);
            server.stop();
        }
    }

    /** Prints the screen's texts and writes its PNG, and the same of a dialog on top. */
    private static void show(Activity activity, File out, String label) throws Exception {
        System.out.println("== Screen " + label + (activity.isFinishing() ? " (finished)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        shot(root, new File(out, label + ".png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            View dialogRoot = dialog.getWindow().getDecorView();
            printTexts(dialogRoot);
            shot(dialogRoot, new File(out, label + "-dialog.png"));
        }
    }

    /**
     * Lets the main looper and the app's background work run for a while (3 s of app time), and
     * runs the services the app starts, as Android would; with -Dapp.gps=lat,lon the GPS first
     * gives a fix there.
     */
    @SuppressWarnings("unchecked")
    private static void settle() throws Exception {
        String gps = System.getProperty("app.gps", "");
        if (!gps.isEmpty())
            AppStart.gpsFix(Double.parseDouble(gps.split(",")[0]), Double.parseDouble(gps.split(",")[1]));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                System.out.println("   runs " + service.getComponent().getClassName());
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
                        .create().startCommand(0, 1);
            }
        }
    }

    /**
     * One user's step on the dialog on top, else on the activity: "id" taps the view with that id
     * ("android:button1" names a dialog button), "id=text" types the text into it, "id#n" taps row
     * n of a list, "id@x,y" touches the view at that point (pixels from its top left; "id@x,y,x,y"
     * touches twice in a row, a double tap; "id@x,y~x,y" swipes from one point to the other; "@x,y"
     * touches the window as its PNG shows it), "menu:id" picks that item of the screen's menu, "back"
     * presses back, "wait" waits.
     */
    private static String perform(Activity activity, String step) {
        if (step.equals("wait")) return step;
        if (step.startsWith("menu:")) {
            shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName()));
            return step;
        }
        if (step.equals("back")) {
            activity.onBackPressed();
            return "back on " + activity.getClass().getSimpleName();
        }
        int eq = step.indexOf('='), row = step.indexOf('#'), at = step.indexOf('@');
        String id = eq > 0 ? step.substring(0, eq) : row > 0 ? step.substring(0, row) : at >= 0 ? step.substring(0, at) : step;
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        int resId = id.startsWith("android:") ? activity.getResources().getIdentifier(id.substring(8), "id", "android")
                : activity.getResources().getIdentifier(id, "id", activity.getPackageName());
        View view = id.isEmpty() ? root : resId == 0 ? null : root.findViewById(resId);
        if (view == null) return "no view " + id;
        if (eq > 0) {
            ((TextView) view).setText(step.substring(eq + 1));
        } else if (at >= 0 && step.indexOf('~') > at) {
            String[] from = step.substring(at + 1, step.indexOf('~')).split(","), to = step.substring(step.indexOf('~') + 1).split(",");
            float x0 = Float.parseFloat(from[0]), y0 = Float.parseFloat(from[1]), x1 = Float.parseFloat(to[0]), y1 = Float.parseFloat(to[1]);
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i <= 10; i++)
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                        x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        } else if (at >= 0) {
            String[] xy = step.substring(at + 1).split(",");
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i + 1 < xy.length; i += 2, down += 100) {
                float x = Float.parseFloat(xy[i]), y = Float.parseFloat(xy[i + 1]);
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
            }
        } else if (row > 0) {
            AdapterView<?> list = (AdapterView<?>) view;
            int n = Integer.parseInt(step.substring(row + 1));
            list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        } else {
            view.performClick();
        }
        return step;
    }

    private static void addExtras(Intent intent, String extras) {
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                System.out.println("   " + text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof WebView) {
            // A page has no drawn text here: its loaded HTML, without markup, stands for it.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String html = page != null ? page.data : shadowOf((WebView) view).getLastLoadData() == null ? null : shadowOf((WebView) view).getLastLoadData().data;
            if (html != null)
                System.out.println("   page: " + html.replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }

    private static void shot(View view, File file) throws Exception {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
