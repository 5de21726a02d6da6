/*
 * Opens the app's info, help, map legend and what's-new screens. It keeps the installed version
 * code in preferences so that what's new is shown once per version. openWhatsNew compares the
 * stored code with the package's current one, saves the new code and then starts the screen. The
 * other openers build intents for ActivityAppInfo, with extras that select what it shows.
 */
package sollerix.lib.help;

import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class AppInfoHelper
{
    static void saveVersionCode(Context context, String prefKey)
    {
        int versionCode = getVersionCode(context);
        // A zero code means the package lookup failed, so nothing is stored; a missing Preferences
        // instance is also skipped.
        if (versionCode == 0) return;
        Preferences pref = getPreferences();
        if (pref == null) return;
        pref.putInt(prefKey, versionCode);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  private
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static Preferences getPreferences()
    {
        return Preferences.getInstance();
    }

    private static int getVersionCode(Context context)
    {
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        }
        catch (Exception ignored)
        {
        }
        // Any lookup failure falls through to 0.
        return 0;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  public
    //
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static void openAppInfo(FragmentActivity context)
    {
        // Started for a result with request code 1002.
        context.startActivityForResult(new Intent(context, ActivityAppInfo.class), 1002);
    }

    public static void openAppInfoFor(FragmentActivity context, MapInfo mapInfo)
    {
        // Null or unavailable map info opens nothing.
        if (mapInfo == null) return;
        if (!mapInfo.isAvailable()) return;

        Intent intent = new Intent(context, ActivityAppInfo.class);
        Bundle b = new Bundle();
        b.putString("appInfoId", mapInfo.getLegend());
        // The legend pages are the assets "legend/<id>_<lang>.htm".
        b.putString("appInfoFolder", "legend");
        b.putString("appInfoHeader", context.getString(mapInfo.getHeaderResId()));
        intent.putExtras(b);
        context.startActivity(intent);
    }

    /**
     * Shows "what's new" once for each installed version: the version code it was last shown for
     * is kept under "whatsNewVersion".
     */
    public static void openWhatsNew(FragmentActivity context)
    {
        // On first run the default 0 differs from the real code, so the screen is shown. If the
        // lookup fails, both sides are 0 and nothing opens.
        if (getPreferences().getInt("whatsNewVersion", 0) == getVersionCode(context)) return;
        saveVersionCode(context, "whatsNewVersion");
        context.startActivity(new Intent(context, ActivityWhatsNew.class));
    }

    public static void openAppHelp(FragmentActivity context)
    {
        Intent intent = new Intent(context, ActivityAppInfo.class);
        Bundle b = new Bundle();
        // Only the appHelp flag is passed, with no id, folder or header.
        b.putBoolean("appHelp", true);
        intent.putExtras(b);
        context.startActivity(intent);
    }
}
