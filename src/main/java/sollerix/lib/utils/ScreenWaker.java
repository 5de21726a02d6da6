/*
 * Wakes a dark screen for ten seconds through a timed wake lock and leaves a screen that is
 * already on alone.
 */
package sollerix.lib.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen on for a moment, e.g. for a navigation alert.
 */
public class ScreenWaker {

    private static final long WAKE_MILLIS = 10000;

    @SuppressWarnings("deprecation")
    public static void wakeUp(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null || manager.isInteractive()) {
            return;
        }
        PowerManager.WakeLock lock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "sollerix:ScreenWaker");
        // The timeout releases the lock by itself, so no reference to it is kept.
        lock.acquire(WAKE_MILLIS);
    }
}
