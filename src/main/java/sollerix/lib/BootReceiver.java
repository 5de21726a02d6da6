package sollerix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of the apps' boot receivers (registered for BOOT_COMPLETED). The app keeps no service
 * running across a restart, so a boot needs nothing from it: the services start again from the
 * app's screens.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
