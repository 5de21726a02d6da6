package sollerix.lib.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 *Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class AdAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is created on each bind, and its binder is returned to the system.
        AccountAuthenticator authenticator = new AccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
