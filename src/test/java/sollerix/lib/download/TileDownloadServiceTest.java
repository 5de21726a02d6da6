/*
 * Starts the tile download service under an application whose config selects the tile server map
 * format. A tile source, an adventure boundary and a current activity are set first, so the
 * service can show its question. With the large boundary from setUp the service asks first:
 * declining stops it, stores the version code under dontDownloadMap and no tile is requested. With
 * a small boundary it fetches without asking, and the test stops it twice by the notification's
 * stop broadcast to check that the second run does not request the first tile again.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.adventures.lycabettus.TestApp;
import sollerix.adventures.lycabettus.TileDownloadServiceLycabettus;
import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.server.DataServiceStandIn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map tiles of the adventures' boundary: more than 1500 tiles are only fetched after the user agrees; a stopped download resumes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TileDownloadServiceTest.TileServerApp.class)
public class TileDownloadServiceTest {

    /** The app with its map as single tiles from a tile server instead of a zipped archive. */
    public static class TileServerApp extends TestApp {
        @Override
        public Class<?> getBuildConfigClass() {
            // TileServerConfig supplies the build config values, including MapFormat, for this
            // test's application.
            return TileServerConfig.class;
        }
    }

    public static final class TileServerConfig {
        public static final String APPLICATION_ID = "sollerix.adventures.lycabettus";
        public static final String ApplicationProvider = "sollerix";
        public static final String ApplicationType = "adventures";
        public static final String ApplicationTag = "lycabettus";
        public static final String MapFormat = "tileserver";
        /**
         * This version code is what declining the question stores under dontDownloadMap.
         */
        public static final int VERSION_CODE = 31;
    }

    private DataServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        AppBase.getInstance().initializeApp();
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        Preferences prefs = Preferences.getInstance();
        prefs.putString(DataServer.PREFERENCE, server.getUrl());
        Preferences.setCurrentTileSource("osm");
        // This default boundary is large enough that the service asks before fetching; the resume
        // test narrows it.
        prefs.setAdventureBoundary(new GeoBounds(37.95, 23.70, 38.03, 23.78));
        // Gives the service a current activity to show its question on.
        AppBase.setCurrentActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void manyTilesAreFetchedOnlyAfterTheUserAgrees() throws Exception {
        // Both tests start the service with these same extras.
        Intent intent = new Intent().putExtra("args_force", true).putExtra("start_command", 1);
        Robolectric.buildService(TileDownloadServiceLycabettus.class, intent).create().startCommand(0, 1);
        // The question appears from the service's work, so the test polls for the latest alert
        // dialog.
        DataVersionCheckerTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(question).getMessage().toString();
        // The message is passed as the assertion text so a failure shows what the dialog actually
        // said.
        assertTrue(message, message.startsWith("The map of this area has "));
        // The negative button declines the download.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(TileDownloadService.isRunning());
        // The default 0 makes the check fail if nothing was stored.
        assertEquals(31, Preferences.getInstance().getInt("dontDownloadMap", 0));
        // Declining means no png tile request ever reached the server.
        assertFalse(server.getRequests().stream().anyMatch(r -> r.endsWith(".png")));
    }
    /**
     * Counts png requests over the whole server log, across every run in the test rather than per
     * run.
     */
    private long tileRequests() {
        return server.getRequests().stream().filter(r -> r.endsWith(".png")).count();
    }

    @Test
    public void aStoppedDownloadResumesAfterItsLastTile() throws Exception {
        // The Lycabettus hill: fewer than 1500 tiles, fetched without asking.
        Preferences.getInstance().setAdventureBoundary(new GeoBounds(37.979, 23.740, 37.985, 23.746));
        Intent intent = new Intent().putExtra("args_force", true).putExtra("start_command", 1);
        Robolectric.buildService(TileDownloadServiceLycabettus.class, intent).create().startCommand(0, 1);
        DataVersionCheckerTest.waitFor(() -> tileRequests() >= 10);
        // The stop action is "stopDownload" followed by the notification id, which is derived from
        // the app's tag id plus a fixed offset.
        int notificationId = Shared.AppConfig.getApplicationTagId() + 4099;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("stopDownload" + notificationId));
        DataVersionCheckerTest.waitFor(() -> !TileDownloadService.isRunning());
        // Remembers the first tile of the first run, and the log size at this point, so that only
        // requests made after the restart are searched.
        String first = server.getRequests().stream().filter(r -> r.endsWith(".png")).findFirst().get();
        long before = server.getRequests().size();

        // A new service with the same intent starts the second run.
        Robolectric.buildService(TileDownloadServiceLycabettus.class, intent).create().startCommand(0, 1);
        // The count covers both runs, so this waits until their combined tile requests reach 20.
        DataVersionCheckerTest.waitFor(() -> tileRequests() >= 20);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("stopDownload" + notificationId));
        DataVersionCheckerTest.waitFor(() -> !TileDownloadService.isRunning());

        // The second start goes on from the saved tile: the first one is not fetched again.
        assertFalse(server.getRequests().subList((int) before, server.getRequests().size()).contains(first));
    }
}
