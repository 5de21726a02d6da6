/*
 * Runs DownloadDialog under an application configured as a Sites app, with a signed-in user stored
 * in the preferences and a local data server answering requests. SitesApp supplies SitesConfig as
 * its build config class, giving the id, provider, type, tag and version code for this run, and
 * Host is the activity that receives the dialog's callbacks. download marks the data part as
 * chosen, shows the dialog and waits for either callback. The test then compares the archive with
 * the server's file, looks for the device registration and adventures requests in the server log,
 * and counts the regions in the sites database.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import sollerix.adventures.lycabettus.TestApp;
import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.stubs.server.DataServiceStandIn;

import android.database.Cursor;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A Sites app's download dialog: a signed-in walker's device is registered first, and the sites are read into the database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DownloadDialogTest.SitesApp.class)
public class DownloadDialogTest {

    /** An app of the Sites type, which downloads its sites XML after the archive. */
    public static class SitesApp extends TestApp {
        @Override
        public Class<?> getBuildConfigClass() {
            // The public static fields of the returned class take the place of the generated build
            // config values for this test's app.
            return SitesConfig.class;
        }

        @Override
        public String getDefaultName() {
            return "http://files.example/sites/";
        }
    }

    public static final class SitesConfig {
        public static final String APPLICATION_ID = "sollerix.sites.lycabettus";
        public static final String ApplicationProvider = "sollerix";
        public static final String ApplicationType = "sites";
        public static final String ApplicationTag = "lycabettus";
        public static final int VERSION_CODE = 31;
    }

    public static class Host extends FragmentActivity implements DownloadDialog.Callback {
        /**
         * The dialog's callbacks write these fields and waitFor polls them from the test thread;
         * either one becoming non-null ends the wait.
         */
        DownloadType finished;
        String error;

        @Override
        public void onCancel() {
        }

        @Override
        public void onDownloadFinished(DownloadType type) {
            finished = type;
        }

        @Override
        public void onDownloadError(String message) {
            error = message;
        }
    }

    private DataServiceStandIn server;
    private File root;

    @Before
    public void setUp() throws Exception {
        AppBase.getInstance().initializeApp();
        root = new File(getClass().getResource("/server").toURI());
        server = DataServiceStandIn.start(root);
        // Points the data server preference at the local server so every request lands in its log.
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
        // The walker is logged in: display name, password, login name.
        Preferences.getInstance().putString("prefs_user_info", "walker~trail1~walker@example.org");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Host download(File archive) throws Exception {
        DataVersionChecker checker = DataVersionChecker.getInstance();
        // The data flag on the shared checker instance is set before the dialog reads the flags.
        checker.getFlags().setData(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DownloadDialog dialog = new DownloadDialog();
        // The third argument is the path the archive is written to; the test later reads that same
        // file.
        dialog.setDownloadType(new DownloadType(DownloadType.Type.Adventures, "Athens", archive.getAbsolutePath(), 0, "en"), checker);
        dialog.show(host.getSupportFragmentManager(), "download");
        // Waits for either outcome; a failed download sets error, which the first assertion of the
        // test then reports.
        DataVersionCheckerTest.waitFor(() -> host.finished != null || host.error != null);
        return host;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void registersASignedInWalkersDeviceAndReadsTheSitesIntoTheDatabase() throws Exception {
        File archive = new File(StoragePaths.getStoragePath(), "download/lycabettus.json");
        Host host = download(archive);

        assertNull(host.error);
        // The downloaded archive must have the same text as the server's resource file.
        assertEquals(read(new File(root, "adventures/lycabettus.json")), read(archive));
        List<String> requests = server.getRequests();
        // matches needs the whole logged request to fit the pattern, ending in a lowercase hex
        // device id.
        assertTrue(requests.stream().anyMatch(r -> r.matches("GET /api/lycabettus/walker/ios/register/[0-9a-f]+")));
        assertTrue(requests.stream().anyMatch(r -> r.contains("get_adventures_by_tag_android.php?tag=lycabettus&uuid=")));
        // The sites' regions.
        DatabaseWrapper sites = Databases.getSitesWritable();
        // try-with-resources closes the cursor, and finally closes the writable wrapper even when
        // the count assertion fails.
        try (Cursor regions = sites.query("select count(*) from regions", null)) {
            regions.moveToFirst();
            assertEquals(2, regions.getInt(0));
        } finally {
            sites.close();
        }
    }
}
