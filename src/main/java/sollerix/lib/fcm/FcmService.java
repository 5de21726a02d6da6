/*
 * Receives Firebase messaging callbacks. Data messages that carry an 'app' key go, with the app
 * name lowercased, to the client from AppBase once the app is initialised. Each new non-empty
 * token is sent on for registration.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    private void registerToken(String token) {
        if (token == null || token.length() == 0) {
            return;
        }

        AppBase.getInstance().createFcmService().sendToken(token);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages without an 'app' entry are dropped before any app initialisation.
        Map<String, String> data = message.getData();
        String app = data.get("app");
        if (app == null) {
            return;
        }

        AppBase.getInstance().initializeApp();
        AppBase.getInstance().createFcmClient(this).onMessage(app.toLowerCase(), new MessagePayload(data));
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        registerToken(token);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);
    }
}
