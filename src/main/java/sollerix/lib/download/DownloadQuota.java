/*
 * Caches download limits and an enabled flag in static fields. They are persisted in Preferences
 * as "downloads,bytes,time,enabled" with an optional fifth expiry value. A negative maxDownloads
 * marks the cache as not yet loaded, so each getter calls load() first in that case. load() turns
 * the flag off once the app's version code is above the stored expiry, and setEnabled stamps the
 * current version code as that expiry.
 */
package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;

public class DownloadQuota {
    private static int maxDownloads = -1;
    private static int maxBytes;
    private static int maxTime;
    private static boolean enabled;
    private static int expiryDay = 1;

    /**
     * Null or unparsable text becomes 0, and isAllowed treats 0 as a blocking limit.
     */
    static private int toInt(String s) {
        int n;
        try {
            n = Integer.parseInt(s);
        } catch (Exception e) {
            n= 0;
        }
        return n;
    }

    public static int getMaxBytes() {
        if (maxDownloads < 0) load();
        return maxBytes;
    }

    public static int getMaxTime() {
        if (maxDownloads < 0) load();
        return maxTime;
    }

    public static int getMaxDownloads() {
        if (maxDownloads < 0) load();
        return maxDownloads;
    }

    public static void load() {
        Preferences p = Preferences.getInstance();
        String s = p.getLastDownload();
        // With nothing stored the fields stay untouched, so maxDownloads stays -1 and the next
        // getter tries load() again.
        if (s == null) return;
        String[] items = s.split(",");
        // This also covers an empty string: "" splits into one item and resets everything to zero.
        if (items.length < 4) {
            reset();
            return;
        }
        maxDownloads = toInt(items[0]);
        maxBytes = toInt(items[1]);
        maxTime = toInt(items[2]);
        enabled = toInt(items[3]) == 1;
        if (items.length > 4)
            expiryDay = toInt(items[4]);
        // For example, a stored expiry of 41 with version code 42 disables the quota. An expiry of
        // 0 or less never expires.
        if (expiryDay > 0 && Shared.AppConfig.getVersionCode() > expiryDay)
            enabled = false;
    }

    public static boolean isEnabled() {
        if (maxDownloads < 0) load();
        return enabled;
    }

    public static boolean isAllowed() {
        if (maxDownloads < 0) load();
        // Any single zero limit is enough to block downloads.
        if (maxDownloads == 0) return false;
        if (maxBytes == 0) return false;
        if (maxTime == 0) return false;
        return true;
    }

    public static void reset() {
        maxDownloads = 0;
        maxBytes = 0;
        maxTime = 0;
        enabled = false;
    }

    public static void save(int maxDownloads, int maxBytes, int maxTime) {
        DownloadQuota.maxDownloads = maxDownloads;
        DownloadQuota.maxBytes = maxBytes;
        DownloadQuota.maxTime = maxTime;
        // The in-memory enabled flag and expiry are written back as they are; save does not take
        // them as parameters.
        String s = enabled ?"1" : "0";
        Preferences p = Preferences.getInstance();
        p.setLastDownload(DownloadQuota.maxDownloads + "," + DownloadQuota.maxBytes + "," + DownloadQuota.maxTime + ","+ s + "," + expiryDay);
    }

    public static void setEnabled(boolean value, int zoom) {
        enabled = value;
        expiryDay = Shared.AppConfig.getVersionCode();
        Preferences p;
        if (value) {
            // Enabling stores zero limits, so isAllowed stays false until save supplies real
            // values.
            Preferences.getInstance().setLastDownload("0,0,0,1" + "," + expiryDay);
            p = Preferences.getInstance();
        } else {
            Preferences.getInstance().setLastDownload("");
            p = Preferences.getInstance();
            // Disabling clears the stored string and forces the saved max zoom to 0.
            zoom = 0;
        }
        p.setLastDownloadMaxZoom(zoom);
    }
}
