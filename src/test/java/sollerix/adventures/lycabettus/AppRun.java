package sollerix.adventures.lycabettus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrackingService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app in Robolectric as Android starts it, from
 * ActivityMain (or from -Dapp.activity=class with -Dapp.extras="key=value;flag=true"), follows
 * every activity a screen starts, and prints each screen's class and visible texts, with a PNG of
 * each in -Dapp.out (default target/screens). The runtime permissions count as allowed by the
 * user; no installer is set and no debug file is written, so the store check decides as on a
 * device. A try from another activity first sets the app up as the start does (initializeApp).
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
        File out = new File(System.getProperty("app.out", "target/screens"));
        out.mkdirs();

        String name = System.getProperty("app.activity", ActivityMain.class.getName());
        if (!name.equals(ActivityMain.class.getName())) {
            // A try behind the start's checks: the app is set up as the start would have done.
            AppBase.getInstance().initializeApp();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        addExtras(intent, System.getProperty("app.extras", ""));

        for (int screen = 1; screen <= MAX_SCREENS && name != null; screen++) {
            intent.setClassName(app, name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity activity = controller.get();

            System.out.println("== Screen " + screen + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            shot(root, new File(out, screen + "-" + type.getSimpleName() + ".png"));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("   dialog:");
                View dialogRoot = dialog.getWindow().getDecorView();
                printTexts(dialogRoot);
                shot(dialogRoot, new File(out, screen + "-" + type.getSimpleName() + "-dialog.png"));
            }

            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                name = null;
            } else {
                System.out.println("   starts " + next.getComponent().getClassName());
                name = next.getComponent().getClassName();
                intent = next;
            }
        }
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
