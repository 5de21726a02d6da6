/*
 * Tests DataVersionChecker, UpdateDialog and AppDataSync against a local data server, started from
 * test resources with its URL written into the preferences. setUp resets the stored version of
 * every part to zero so that each part looks outdated. waitFor advances the main looper while
 * polling, because results arrive from background work; the other download tests in this package
 * reuse it. Counting the server's logged requests shows whether the version endpoint was asked.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.AppBase;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.database.Databases;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.server.DataServiceStandIn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The update check (once a day unless forced), the update dialog and the app list sync, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataVersionCheckerTest {

    /**
     * A new server per test, stopped in tearDown, so each test's request log starts empty.
     */
    private DataServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        AppBase.getInstance().initializeApp();
        // A device without the region's data (the databases outlive one test in the same run).
        for (String part : new String[] {"lycabettus_prefs_version_map", "lycabettus_prefs_version_book",
                "lycabettus_prefs_version_data", "prefs_version_help"})
            Databases.getSettings().setInt(part, 0);
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2500 rounds of 10 ms, about 25 seconds in all. Each round first runs whatever was
        // posted to the main looper, since callbacks delivered there would otherwise never run.
        for (int i = 0; i < 2500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Ends a timeout with the "timed out" message instead of letting later assertions fail on
        // results that never arrived.
        assertTrue("timed out", done.getAsBoolean());
    }

    private long versionRequests() {
        // Counts only version requests for this tag, so requests for other files do not change the
        // count.
        return server.getRequests().stream().filter(r -> r.contains("dataVersion.php?tag=lycabettus")).count();
    }

    @Test
    public void checksOnceADayUnlessForced() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The constructor starts a check by itself; the test only waits for the first callback.
        DataVersionChecker checker = new DataVersionChecker(c -> calls.incrementAndGet(), "lycabettus");
        waitFor(() -> calls.get() == 1);
        assertTrue(checker.isBookOutdated());
        assertTrue(checker.isMapOutdated());
        // The size comes from the version answer the local server returns for this tag.
        assertEquals(204800, checker.getRemoteVersions().getSize());

        // Same day: the stored answer is used, the server is not asked again.
        DataVersionChecker again = new DataVersionChecker(c -> calls.incrementAndGet(), "lycabettus");
        // No wait is needed here: on the same day the second checker calls back during
        // construction from the stored answer, so calls is already 2 and still only one version
        // request was made.
        assertEquals(2, calls.get());
        assertTrue(again.isHelpOutdated());
        assertEquals(1, versionRequests());

        // Forcing the check asks the server again despite the stored answer, which is seen as a
        // second version request.
        again.check(true);
        waitFor(() -> calls.get() == 3);
        assertEquals(2, versionRequests());
    }

    @Test
    public void updateDialogSetsTheChosenPartsAndTheAppListIsSynced() throws Exception {
        AtomicReference<DataVersionChecker> confirmed = new AtomicReference<>();
        // A null callback is accepted; the forced check's arrival is detected by the remote size
        // becoming non-zero.
        DataVersionChecker checker = new DataVersionChecker(null, "lycabettus");
        checker.check(true);
        waitFor(() -> checker.getRemoteVersions().getSize() > 0);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UpdateDialog dialog = new UpdateDialog();
        dialog.setCallbacks(checker, new UpdateDialog.UpdateListener() {
            @Override
            public void onConfirm(DataVersionChecker updateInfo) {
                confirmed.set(updateInfo);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show(host.getSupportFragmentManager(), "updates");
        shadowOf(Looper.getMainLooper()).idle();

        // Offered: information, data, map, help. The map is deselected.
        ListView list = dialog.getDialog().findViewById(sollerix.lib.R.id.list);
        // The list shows four parts; clicking row 2, the map, deselects it before the positive
        // button confirms.
        assertEquals(4, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list).performClick();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The flags are read from the checker handed to onConfirm, so they reflect the choices
        // made in the dialog.
        DataVersionChecker.UpdateFlags flags = confirmed.get().getFlags();
        assertTrue(flags.isBook());
        assertTrue(flags.isData());
        assertFalse(flags.isMap());
        assertTrue(flags.isHelp());

        // The region's archive brings two apps of this region where none were saved.
        AppList.saveApps(null);
        AtomicReference<AppList> updated = new AtomicReference<>();
        // The sync callback receives the original and the updated list; only the updated one is
        // kept and checked.
        new AppDataSync("lycabettus", (original, apps) -> updated.set(apps)).start();
        waitFor(() -> updated.get() != null);
        assertEquals(2, updated.get().size());
    }

    @Test
    public void anUpdateDialogRestoredWithoutItsCallbacksCloses() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        UpdateDialog dialog = new UpdateDialog();
        // The dialog is shown without a listener; only the checker is given.
        dialog.setCallbacks(new DataVersionChecker(null, "lycabettus"), null);
        dialog.show(host.get().getSupportFragmentManager(), "updates");
        shadowOf(Looper.getMainLooper()).idle();
        // a rotation: the system makes the dialog anew, without its callbacks
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After the activity is recreated the fragment manager holds no "updates" fragment, so the
        // restored dialog removed itself.
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("updates"));
    }
}
