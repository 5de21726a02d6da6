/*
 * Tests the launcher screen's start-up decisions under Robolectric. Each test sets up permissions,
 * the installer package name and preferences, then builds ActivityMain and reads what it started
 * or showed. Without the store installer it stops at a message screen. Otherwise it asks for
 * permissions when they are missing, asks for the licence until it is accepted, and then opens the
 * map or the start screen depending on "gotoMap". A GPX file passed as a VIEW intent opens the map
 * with that file's path.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import sollerix.adventures.lycabettus.ActivityMain;
import sollerix.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainBaseTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before every test, so the permission dialogs appear only
        // where a test revokes them again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Behind the store check: the test says the store installed the app. */
    private void installedFromStore() {
        // Setting the installer package is the only thing that gets a test past the no-store
        // screen.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    private void licenceAcceptedWithMapFolder(boolean gotoMap) {
        // Three preferences are set: the licence flag, a map folder inside the app's files
        // directory, and whether start-up goes straight to the map.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("licenseAgreement", true)
                .putString("map_path", app.getFilesDir().getAbsolutePath() + "/").putBoolean("gotoMap", gotoMap).apply();
    }

    @Test
    public void theHonestStartEndsAtTheNoStoreScreen() {
        // No installer is set here, so the screen shows the no-store message and starts nothing.
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String msg = ((TextView) main.findViewById(R.id.txtMsg)).getText().toString();
        assertTrue(msg.contains("not installed from the store"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void allowingThePermissionsGoesOnToTheLicence() {
        // Permissions are revoked so that start-up takes the dialog path.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        installedFromStore();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The permissions dialog, then the note before the location question.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each dialog button posts work to the main looper. Idling after each click lets the next
        // dialog appear before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The permissions the activity asked for are granted in the shadow first, so later
        // permission checks agree with the result passed in.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // The test passes 10001 as the request code and one grant for each of the two permissions
        // asked.
        main.onRequestPermissionsResult(10001, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ActivityLicense.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aFirstStartFromTheStoreAsksForTheLicence() {
        installedFromStore();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // With no "licenseAgreement" preference, the licence is started for a result rather than
        // started directly.
        ShadowActivity.IntentForResult licence = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityLicense.class.getName(), licence.intent.getComponent().getClassName());

        // Declining (back on the licence screen) ends the app.
        shadowOf(main).receiveResult(licence.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void acceptingTheLicenceGoesOnToTheMap() {
        installedFromStore();
        // The licence flag is left unset, so the licence is asked for first. gotoMap set to true
        // decides what follows once it is accepted.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("map_path", app.getFilesDir().getAbsolutePath() + "/").putBoolean("gotoMap", true).apply();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowActivity.IntentForResult licence = shadowOf(main).getNextStartedActivityForResult();

        // The licence screen is built from the same intent the main screen sent, as the system
        // would do.
        Activity licenceScreen = Robolectric.buildActivity(ActivityLicense.class, licence.intent).setup().get();
        licenceScreen.findViewById(R.id.btnLicense).performClick();
        assertTrue(licenceScreen.isFinishing());
        // The result code the licence screen set is handed back to the main screen. With gotoMap
        // true, that result leads to the map.
        shadowOf(main).receiveResult(licence.intent, shadowOf(licenceScreen).getResultCode(), null);
        assertEquals(ActivityMap.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAcceptedLicenceOpensTheMapOrTheStartScreen() {
        installedFromStore();
        licenceAcceptedWithMapFolder(true);
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(ActivityMap.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The same preferences with gotoMap false make a freshly built main screen open
        // ActivityStart instead.
        licenceAcceptedWithMapFolder(false);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(ActivityStart.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGpxFileOpensTheMapWithIt() {
        installedFromStore();
        licenceAcceptedWithMapFolder(false);
        // Uri.parse turns this string into a file URI whose path is "/sdcard/Download/walk.gpx",
        // and that path is what the map receives.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/walk.gpx"));
        Activity main = Robolectric.buildActivity(ActivityMain.class, view).setup().get();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        assertEquals("/sdcard/Download/walk.gpx", map.getStringExtra("FILE_OPEN"));
    }
}
