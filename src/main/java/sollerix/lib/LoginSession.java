/*
 * Keeps one user's login state: display and login names, password, token and expiry. It restores
 * these from preferences as "display~password~login" and saves them back. login posts the
 * credentials as JSON. The reply arrives through a WebClient callback, which updates token and
 * expiry, persists them, and reports to the listener passed to login.
 */
package sollerix.lib;

import sollerix.lib.db.lib.SafeJson;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.RequestHeaders;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import org.json.JSONObject;

public class LoginSession {
    private String displayName = "";
    private String password = "";
    private String loginName = "";
    private boolean authorized = false;
    /**
     * Compared with DateTime millis in isValid; 0 means no expiry.
     */
    private long expiry = 0;
    private String token = "";
    /**
     * Replaced on every login call; the notify helpers do nothing while it is null.
     */
    private LoginListener listener;


    public interface LoginListener {
        public void onResult(boolean result);

        public void onError(int errorCode);

        public void onMessage(String message);
    }

    // Only self-guided apps and adventure apps that require a login stay unauthorized without credentials
    private void refreshAuthState() {
        // Only a session that is not yet authorized can stay unauthorized. Every other app type is
        // authorized even without credentials.
        if (!authorized) {
            if (Shared.AppConfig.getAppType() == Shared.AppType.SelfGuided) {
                return;
            } else if (Shared.AppConfig.getAppType() == Shared.AppType.Adventures) {
                if (Shared.AppConfig.getLoginConfig().isNeedsLogin()) return;
            }
        }

        this.authorized = true;
    }

    /**
     * All fields are empty here, so the app-type rules in refreshAuthState alone decide whether
     * the session is authorized.
     */
    private LoginSession() {
        refreshAuthState();
    }

    public LoginSession(String displayName, String password) {
        this(displayName, password, displayName);
    }

    public LoginSession(String displayName, String password, String loginName) {
        this.displayName = normalize(displayName);
        this.password = normalize(password);
        this.loginName = normalize(loginName);

        // An empty display name takes the login name. For example, ("", pw, "bob") shows as "bob".
        if (this.displayName.length() == 0) {
            this.displayName = this.loginName;
        }

        // A non-empty name authorizes the session, and refreshAuthState can still authorize a
        // nameless one.
        this.authorized = (this.displayName.length() > 0);
        refreshAuthState();
    }

    public static LoginSession createEmpty() {
        return new LoginSession();
    }

    public static LoginSession loadFromPrefs() {
        Preferences prefs = Preferences.getInstance();

        String data = prefs.getString("prefs_user_info", "");
        if (data == null || data.length() == 0) {
            return createEmpty();
        }

        // "Ann~~ann" gives first=3 and last=4, so the password is "" and the login name is "ann".
        // "Ann~pw" has first==last, which gives the password "pw" and an empty login name. "Ann"
        // with no '~' gives only a display name.
        int first = data.indexOf('~');
        int last = data.lastIndexOf('~');
        String displayName = (first < 0) ? data : data.substring(0, first);
        String password = (first < 0) ? "" : (first == last) ? data.substring(first + 1) : data.substring(first + 1, last);
        String loginName = (first == last) ? "" : data.substring(last + 1);

        LoginSession session = new LoginSession(displayName, password, loginName);
        // Expiry and token are not constructor arguments, so they are restored after construction.
        session.expiry = prefs.getLong("prefs_user_info_exp", 0);
        session.token = prefs.getString("prefs_user_info_token", "");
        return session;
    }

    private void notifyResult(boolean result) {
        if (this.listener == null) return;
        this.listener.onResult(result);
    }

    private void notifyError(int errorId) {
        if (this.listener == null) return;
        this.listener.onError(errorId);
    }

    private void notifyMessage(String message) {
        if (this.listener == null) return;
        this.listener.onMessage(message);
    }

    private String normalize(String value) {
        return (value == null) ? "" : value.trim();
    }

    /**
     * JSONObject.quote wraps the value in quotes and escapes it. Dropping the outer quotes leaves
     * text that can go between the quotes of the template: a"b becomes a\"b.
     */
    private static String jsonEscape(String value) {
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * An empty body reports an error and never calls onResult. An "auth" field means a failed
     * login, with the server message preferred over the generic error. A reply with "auth" true
     * also ends with onResult(false).
     */
    private void handleLoginResponse(WebResponse response) {
        String json = response.getBody();

        if (json == null || json.length() == 0) {
            notifyError(R.string.msg_registration_error);
            return;
        }

        SafeJson obj = new SafeJson(json);
        boolean verified = false;

        if (obj.has("auth")) {
            if (!obj.getBoolean("auth")) {
                String msg = obj.getString("message");

                if (msg.length() > 0) { //message from server api
                    notifyMessage(msg);
                } else {
                    notifyError(R.string.msg_registration_error);
                }
            }
        } else {
            String username = obj.getString("username");
            // The returned username must match the display name, ignoring case. On a mismatch,
            // nothing is stored and the result is false.
            if (username.toLowerCase().equals(this.displayName.toLowerCase())) {
                verified = true;
                this.expiry = obj.getLong("exp");
                this.token = obj.getString("token");
                this.saveToPrefs();
            }
        }

        notifyResult(verified);
    }

    public String getToken() {
        return token;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Expiry 0, as in a fresh or never-verified session, counts as valid.
     */
    public boolean isValid() {
        if (this.expiry == 0) return true;

        DateTime currentDate = new DateTime();
        long timeLeft = (this.expiry - currentDate.getMillis());

        return (timeLeft > 0);
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * The listener is stored before the request is posted, because handleLoginResponse reports to
     * it when the reply arrives.
     */
    public void login(LoginListener listener) {
        this.listener = listener;

        WebClient client = new WebClient();
        client.setListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse response) {
                handleLoginResponse(response);
            }
        });

        String apiUrl = DataServer.resolve("https://203.0.113.10:15083/login");
        RequestHeaders headers = new RequestHeaders();

        // With debug on, the body becomes {"u":"..","p":"..","a":"topoguide","dev":1}. The closing
        // brace is appended afterwards so the optional field fits inside.
        String json = "{\"u\":\"%s\",\"p\":\"%s\",\"a\":\"topoguide\"";
        if (DebugFlags.isDebug()) {
            json += ",\"dev\":1";
        }

        json += "}";
        // The values are escaped before formatting, so quotes or backslashes in them cannot break
        // the JSON.
        json = String.format(json, jsonEscape(loginName), jsonEscape(password));

        client.post(apiUrl, headers, json);
    }

    public void saveToPrefs() {
        Preferences prefs = Preferences.getInstance();
        // The password field stays empty: the stored token, not the password, authorises requests.
        prefs.putString("prefs_user_info", displayName + "~~" + loginName);
        prefs.putLong("prefs_user_info_exp", this.expiry);
        prefs.putString("prefs_user_info_token", this.token);
    }
}
