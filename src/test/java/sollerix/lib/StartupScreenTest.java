/*
 * Checks the start-up overlay over the map. The first map in a session starts the StartupScreen
 * service; each of the overlay's three frames opens help, adventures or POIs from the map and
 * closes the overlay; a second map in the same session does not start it again. Before each test
 * the app start runs, the tracking service is bound and overlays are allowed. The helpers drain
 * Robolectric's queues of started and stopped services to look for one class.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import sollerix.lib.activities.ActivityAdventures;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPois;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start-up overlay over the map: its frames open help, adventures and POIs. */
@RunWith(RobolectricTestRunner.class)
public class StartupScreenTest {

    @Before
    public void startApp() throws Exception {
        AppStart.run();
        AppStart.bindTrackingService();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Consumes started-service intents until one names the class. Intents read before the match
     * are dropped, and a miss empties the whole queue, so a later call sees only services started
     * after this one.
     */
    private static boolean started(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (service.getName().equals(intent.getComponent().getClassName())) return true;
        return false;
    }

    private static boolean stopped(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            if (service.getName().equals(intent.getComponent().getClassName())) return true;
        return false;
    }

    /** Starts the overlay and taps one of its frames; returns the screen the map opened. */
    private static String tap(ActivityMap map, int frame) {
        // Each call builds a new StartupScreen service, so every frame is tapped on a fresh
        // overlay; the previous tap has already closed the old one.
        Robolectric.buildService(StartupScreen.class).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View overlay = null;
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews())
            if (view.findViewById(R.id.frameInfo) != null) overlay = view;
        overlay.findViewById(frame).performClick();
        // the tap also closes the overlay
        assertFalse(((ShadowWindowManagerImpl) shadowOf(wm)).getViews().contains(overlay));
        return shadowOf(map).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMapShowsTheOverlayOnceAndItsFramesOpenHelpAdventuresAndPois() {
        ActivityMap map = Robolectric.buildActivity(ActivityMap.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(started(StartupScreen.class));
        assertTrue(Preferences.getInstance().isShowStartUpHelpInstance());
        // the launcher's splash goes 3 s after the map is set up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
        // 800 ms plus 2300 ms gives 3.1 s of looper time since setup, just past the splash's 3 s,
        // so its stop has been recorded by now.
        assertTrue(stopped(SplashScreen.class));

        assertEquals(ActivityAppInfo.class.getName(), tap(map, R.id.frameInfo));
        assertEquals(ActivityAdventures.class.getName(), tap(map, R.id.frameActivities));
        assertEquals(ActivityPois.class.getName(), tap(map, R.id.framePois));
        // the "show again" box stays ticked; a second map in the same session shows no overlay
        assertTrue(Preferences.getInstance().isShowStartUp());
        // started() has already drained the started-service queue, so the check below sees only
        // starts caused by this second map.
        Robolectric.buildActivity(ActivityMap.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(started(StartupScreen.class));
    }
}
