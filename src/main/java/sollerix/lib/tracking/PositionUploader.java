/*
 * Sends the newest track point to the login server as a userPosition request, throttled to one
 * upload per configured interval in seconds. configure must run first to read the account, the
 * device id and the sharing preferences. onPoint stores each point and uploads at once when no
 * throttle applies or the last attempt was refused. Uploads run on a background thread. A
 * successful reply records the time and arms a timer that retries the pending point after the
 * interval. All of this state lives in static fields shared by these paths.
 */
package sollerix.lib.tracking;

import sollerix.lib.Shared;
import sollerix.lib.authentication.AccountInfo;
import sollerix.lib.crypto.DeviceIdentity;
import sollerix.lib.db.lib.Request;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.os.Handler;

import org.json.JSONObject;

public class PositionUploader {
    /**
     * Seconds between uploads. Values below 2 turn off both throttling and the timers.
     */
    private static long interval;
    /**
     * Second of the last successful upload. 0 means none yet or the last attempt was refused,
     * which lets the next point upload directly.
     */
    private static long lastUpload;
    private static TrackPoint pendingPoint;
    /**
     * Share condition from the preferences; 1 limits uploads to times when Tracker reports
     * recording.
     */
    private static int mode;
    private static boolean enabled;
    private static String deviceId;
    private static AccountInfo authentication;
    private static Handler handler;
    private static Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            onTimer();
        }
    };

    static void onTimer() {
        upload();
    }


    public static void configure() {
        // With location sharing off in the app config nothing is read, so enabled keeps its prior
        // value, which is false until set.
        if (!Shared.AppConfig.isLocationSharing()) {
            return;
        }
        authentication = AccountInfo.getInstance();
        deviceId = DeviceIdentity.getAndroidId();
        if (authentication == null) {
            enabled = false;
        } else {
            Preferences prefs = Preferences.getInstance();
            enabled = prefs.isShareLocation();
            mode = prefs.getShareLocationCondition();
            interval = prefs.getShareLocationInterval();
        }
    }

    private static void recordUploadTime() {
        lastUpload = new DateTime().getMillis() / 1000;
        if (interval < 2) return;
        scheduleUpload();
    }

    private static void scheduleUpload() {
        // Cancels the earlier handler's pending run before queuing a new one, so an older timer
        // does not fire alongside the new one.
        if (handler != null) {
            handler.removeCallbacks(uploadRunnable);
            handler = null;
        }
        handler = new Handler();
        handler.postDelayed(uploadRunnable, interval * 1000);
    }

    private static void upload() {
        if (pendingPoint == null) return;
        if (!enabled) { lastUpload = 0; return; }
        if (mode == 1 && !Tracker.isInstanceRecording()) { lastUpload = 0; return; }
        // Example: with interval 60 and the last upload at second 1000, a timer call at 1050
        // returns without sending, and one at 1060 sends.
        if (interval > 1 && lastUpload > 0) {
            DateTime now = new DateTime();
            long nowTime = now.getMillis() / 1000;
            if (nowTime - lastUpload < interval) return;
        }
        // The point is captured now, so a newer point arriving during the request waits for the
        // next call.
        UploadTask ut = new UploadTask(authentication, deviceId, pendingPoint);
        ut.start();
    }

    /**
     * Only the newest point is kept, and points arriving between uploads are replaced. With
     * throttling, only the first point since an upload was last skipped triggers an upload
     * directly; later ones wait for the timer.
     */
    public static void onPoint(TrackPoint pt) {
        pendingPoint = pt;
        if (interval < 2 || lastUpload == 0) {
            upload();
        }
    }

    private static class UploadTask extends Thread {
        private AccountInfo authentication;
        private TrackPoint point;
        private String deviceId;

        UploadTask(AccountInfo token, String deviceId, TrackPoint pt) {
            this.authentication = token;
            this.point = pt;
            this.deviceId = deviceId;
        }

        @Override
        public void run() {
            if (authentication == null || point == null) {
                return;
            }
            Request req = new Request(authentication.getMail(), "userPosition");
            req.put("deviceId", deviceId);
            req.put("latitude", point.getLatitude());
            req.put("longitude", point.getLongitude());
            req.put("altitude", (int)point.getAltitude());
            // Point time is divided by 1000, so seconds are sent.
            req.put("time", point.getTime() / 1000);
            WebClient wc = new WebClient();
            wc.setListener(new WebClient.ResponseListener() {
                @Override
                public void onResponse(WebResponse resp) {
                    try {
                        if (resp.getStatusCode() == WebResponse.StatusCodeType.OK) {
                            JSONObject jResponse = new JSONObject(resp.getBody());
                            String status = jResponse.getString("response");
                            // Only an "ok" reply updates lastUpload; any other outcome arms a retry timer.
                            if (status.equals("ok")) {
                                recordUploadTime();
                                return;
                            } else if (status.equals("error")) {
                                String message = jResponse.getString("message");
                                int k = status.length();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (interval > 1) scheduleUpload();
                }
            });
            wc.postForm(DataServer.resolve(Shared.AppConfig.getLoginConfig().getUrl()), req);
        }
    }
}
