package sollerix.lib.permissions;

import sollerix.lib.R;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * The runtime permissions of the start: the fine location is required, notifications are
 * optional and are asked for once only (markOptionalAsked).
 */
public class PermissionList extends ArrayList<Permission> {

    private static final String KEY_OPTIONAL_ASKED = "permissions_optional_asked";

    private final SharedPreferences preferences;

    public PermissionList(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        add(context, Manifest.permission.ACCESS_FINE_LOCATION, true, R.string.permission_location);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(context, Manifest.permission.POST_NOTIFICATIONS, false, R.string.permission_notifications);
        }
    }

    private void add(Context context, String name, boolean required, int messageId) {
        boolean granted = ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
        add(new Permission(name, required, messageId, granted));
    }

    private boolean isOptionalAsked() {
        return preferences.getBoolean(KEY_OPTIONAL_ASKED, false);
    }

    public void markOptionalAsked() {
        preferences.edit().putBoolean(KEY_OPTIONAL_ASKED, true).apply();
    }

    public boolean isRequiredGranted() {
        for (Permission p : this) {
            if (p.isRequired() && !p.isGranted()) return false;
        }
        return true;
    }

    /**
     * True when nothing is left to ask: every required permission is granted and each optional
     * one is granted or was asked for before.
     */
    public boolean isAllGranted() {
        return getDeniedNames().length == 0;
    }

    /**
     * The permissions still to ask for: required ones not granted, and optional ones not granted
     * and not asked for before.
     */
    public String[] getDeniedNames() {
        ArrayList<String> names = new ArrayList<>();
        boolean optionalAsked = isOptionalAsked();
        for (Permission p : this) {
            if (!p.isGranted() && (p.isRequired() || !optionalAsked)) names.add(p.getName());
        }
        return names.toArray(new String[0]);
    }

    public String[] getPermissions() {
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++) names[i] = get(i).getName();
        return names;
    }

    /**
     * Takes the answer of requestPermissions; with markAsked the optional permissions count as
     * asked from now on, granted or not.
     */
    public void onPermissionsResult(String[] names, int[] results, boolean markAsked) {
        for (int i = 0; i < names.length && i < results.length; i++) {
            for (Permission p : this) {
                if (p.getName().equals(names[i])) p.setGranted(results[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
        if (markAsked) markOptionalAsked();
    }
}
