package sollerix.lib.crypto;

import sollerix.lib.AppBase;
import sollerix.lib.utils.Hashing;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Identifies this device: the Android id, a hash of it shown to the user and sent with exports,
 * and the unlock code stored for the device (0 when none was stored).
 */
public class DeviceIdentity {

    public static String getAndroidId() {
        String id = Settings.Secure.getString(AppBase.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceHash(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return Hashing.sha1Hex(id == null ? "" : id);
    }

    public static int getStoredCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("device_code", 0);
    }
}
