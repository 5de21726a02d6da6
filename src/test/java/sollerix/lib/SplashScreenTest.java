/*
 * Checks the splash overlay service. Started by hand, it adds one view to the window manager
 * showing the app's name and version; after seven seconds of main-looper time it stops itself and
 * its view is gone. A second test checks that the launcher activity, on a prepared device, opens
 * the map and starts the splash service.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import sollerix.adventures.lycabettus.ActivityMain;
import sollerix.lib.activities.ActivityMap;

/** The splash overlay: the app's name and version, gone by itself after 7 seconds. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void showsNameAndVersionAndStopsAfterSevenSeconds() {
        ServiceController<SplashScreen> controller = Robolectric.buildService(SplashScreen.class).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views added to it, so a size of exactly one means
        // the splash added its overlay and nothing else is on screen.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
        assertEquals(1, views.size());
        View splash = views.get(0);
        assertEquals("Lycabettus Adventures", ((TextView) splash.findViewById(R.id.txtLogo)).getText().toString());
        assertEquals("4.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());

        // The two idles bracket the 7 s timeout: at 6.9 s the service must still be running, and
        // after 0.2 s more (7.1 s in all) it must have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6900));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(((ShadowWindowManagerImpl) shadowOf(wm)).getViews().isEmpty());
        controller.destroy();
    }

    @Test
    public void theLauncherShowsTheSplashOnItsWayToTheMap() {
        Application app = RuntimeEnvironment.getApplication();
        // The granted permissions, store installer name, accepted licence, map path, go-to-map
        // flag and overlay permission together make a device on which the launcher is expected to
        // go straight to the map.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.POST_NOTIFICATIONS);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("licenseAgreement", true)
                .putString("map_path", app.getFilesDir().getAbsolutePath() + "/").putBoolean("gotoMap", true).apply();
        ShadowSettings.setCanDrawOverlays(true);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(ActivityMap.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedService takes the earliest start not yet read, so the splash must be the
        // first service the launcher started.
        Intent splash = shadowOf(app).getNextStartedService();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
    }
}
