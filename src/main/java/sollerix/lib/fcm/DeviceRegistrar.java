/*
 * Registers this device's Firebase messaging token with the login server. register checks the app
 * configuration and fetches the token asynchronously, then hands it to sendToken; FcmService can
 * also call sendToken directly when the token changes. sendToken builds a form request describing
 * the device and posts it with WebClient. onRegistered then sets the token-validated flag in
 * Preferences when the server accepts it.
 */
package sollerix.lib.fcm;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.authentication.AccountInfo;
import sollerix.lib.crypto.DeviceIdentity;
import sollerix.lib.db.lib.Request;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.json.JSONObject;

public class DeviceRegistrar {
    /**
     * Firebase is initialised first so getInstance has an app to bind to. The token arrives later
     * on the success listener, and a null or empty token ends the chain before any request is
     * made.
     */
    private void fetchToken() {
        FirebaseApp.initializeApp(AppBase.getContext());
        FirebaseInstanceId instance = FirebaseInstanceId.getInstance();

        if (instance == null) {
            return;
        }

        instance.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult data) {
                String token = data.getToken();

                if (token == null || token.length() == 0) {
                    return;
                }

                sendToken(token);
            }
        });
    }

    /**
     * Both conditions come from Shared.AppConfig: a tag id above 1000, such as 1001, or a disabled
     * FCM connection blocks registration.
     */
    private boolean canRegister() {
        if (Shared.AppConfig.getApplicationTagId() > 1000) {
            return false;
        }

        if (!Shared.AppConfig.isFcmConnect()) {
            return false;
        }

        return true;
    }

    /**
     * Returns null when no FCM app id is configured, or when no account is present and a mail is
     * required; either case cancels sending. With no account and no such requirement, the literal
     * 'empty' is sent as the mail.
     */
    protected Request buildRequest(String token) {
        String vendor = Shared.AppConfig.getFcmAppId();

        if (vendor == null) {
            return null;
        }

        AccountInfo info = AccountInfo.getInstance();

        String mail;
        if (info == null) {
            if (Shared.AppConfig.isFcmMailRequired()) {
                return null;
            } else {
                mail = "empty";
            }
        } else {
            mail = info.getMail();
        }

        Request fcmArgs = new Request(mail, "addDevice");
        fcmArgs.put("deviceId", DeviceIdentity.getAndroidId());
        // Joined as manufacturer, one space, then model.
        fcmArgs.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        fcmArgs.put("deviceVersion", Build.VERSION.RELEASE);
        fcmArgs.put("deviceType", "Android");
        fcmArgs.put("cloudMessagingID", token);
        fcmArgs.put("receiveMessages", true);
        fcmArgs.put("vendor", vendor);
        fcmArgs.put("application", Shared.AppConfig.getApplicationId());

        return fcmArgs;
    }

    /**
     * Only an OK status can set the validated flag. An OK reply whose 'response' field is 'error'
     * logs a non-empty message under the AppLib tag and leaves the flag unset.
     */
    protected void onRegistered(String token, WebResponse response) {
        if (response.getStatusCode() != WebResponse.StatusCodeType.OK) {
            return;
        }

        try {
            JSONObject json = new JSONObject(response.getBody());
            String status = json.getString("response");

            if (status.equals("error")) {
                String error = json.getString("message");

                if (error.length() > 0) {
                    Log.e("AppLib", error);
                }

                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Preferences.setFirebaseTokenValidated(true);
    }

    public void register() {
        if (!canRegister()) {
            return;
        }

        fetchToken();
    }

    /**
     * The connect flag is checked again here because this public method can be reached without
     * going through register. The reply is handed to onRegistered together with the same token.
     */
    public void sendToken(String token) {
        if (!Shared.AppConfig.isFcmConnect()) {
            return;
        }

        Request fcmArgs = buildRequest(token);

        if (fcmArgs == null) {
            return;
        }

        WebClient client = new WebClient();
        client.setListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                onRegistered(token, response);
            }
        });

        client.postForm(DataServer.resolve(Shared.AppConfig.getLoginConfig().getUrl()), fcmArgs);
    }
}
