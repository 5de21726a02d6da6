/*
 * Forwards each minute-tick broadcast to a TimeListener's stopIfIdle; an instance is registered
 * with the filter from createFilter.
 */
package sollerix.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the system's once-a-minute time tick and hands it to its listener.
 */
public class TimeReceiver extends BroadcastReceiver {

    public interface TimeListener {
        void stopIfIdle();
    }

    private final TimeListener listener;

    public TimeReceiver(TimeListener listener) {
        this.listener = listener;
    }

    /**
     * The system sends ACTION_TIME_TICK only to receivers registered at run time, not to receivers
     * declared in the manifest.
     */
    public static IntentFilter createFilter() {
        return new IntentFilter(Intent.ACTION_TIME_TICK);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (listener != null && Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            listener.stopIfIdle();
        }
    }
}
