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
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Downloading a region's data through the download dialog: register, archive, info, help, sites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DownloadDialogTest.SitesApp.class)
public class DownloadDialogTest {

    /** An app of the Sites type whose downloads need a login, so the device is registered first. */
    public static class SitesApp extends TestApp {
        @Override
        public Class<?> getBuildConfigClass() {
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
        public static final boolean NeedsLogin = true;
        public static final int VERSION_CODE = 31;
    }

    public static class Host extends FragmentActivity implements DownloadDialog.Callback {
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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DataServiceStandIn server;
    private File root;

    @Before
    public void setUp() throws Exception {
        AppBase.getInstance().initializeApp();
        root = folder.newFolder("server");
        File data = new File(getClass().getResource("/server").toURI());
        for (Path path : Files.walk(data.toPath()).collect(Collectors.toList())) {
            File target = new File(root, data.toPath().relativize(path).toString());
            if (Files.isDirectory(path)) target.mkdirs();
            else Files.copy(path, target.toPath());
        }
        server = DataServiceStandIn.start(root);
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
        checker.getFlags().setBook(true);
        checker.getFlags().setHelp(true);
        checker.getFlags().setData(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        DownloadDialog dialog = new DownloadDialog();
        dialog.setDownloadType(new DownloadType(DownloadType.Type.Adventures, "Athens", archive.getAbsolutePath(), 0, "en"), checker);
        dialog.show(host.getSupportFragmentManager(), "download");
        DataVersionCheckerTest.waitFor(() -> host.finished != null || host.error != null);
        return host;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheRegionsDataIntoFilesAndDatabase() throws Exception {
        File archive = new File(StoragePaths.getStoragePath(), "download/lycabettus.json");
        Host host = download(archive);

        assertNull(host.error);
        assertEquals(read(new File(root, "adventures/lycabettus.json")), read(archive));
        List<String> requests = server.getRequests();
        assertTrue(requests.stream().anyMatch(r -> r.matches("GET /api/lycabettus/walker/ios/register/[0-9a-f]+")));
        assertTrue(requests.stream().anyMatch(r -> r.contains("get_adventures_by_tag_android.php?tag=lycabettus&uuid=")));
        // Info text without its image list, help page, and the sites' regions.
        assertEquals("Lycabettus is the highest hill of central Athens.",
                read(new File(StoragePaths.getInfoDir(), "lycabettus_normal_en.dat")));
        assertEquals(read(new File(root, "apps/user_manual/user_manual_en.dat")),
                read(new File(StoragePaths.getStoragePath(), "user_manual_en.dat")));
        DatabaseWrapper sites = Databases.getSitesWritable();
        try (Cursor regions = sites.query("select count(*) from regions", null)) {
            regions.moveToFirst();
            assertEquals(2, regions.getInt(0));
        } finally {
            sites.close();
        }
    }

    @Test
    public void aRegionTheServerDoesNotKnowEndsWithAnError() throws Exception {
        Preferences.getInstance().putString("prefs_user_info", "");
        new File(root, "adventures/lycabettus.json").delete();

        Host host = download(new File(StoragePaths.getStoragePath(), "download/lycabettus.json"));

        assertTrue(host.error, host.error.contains("404"));
    }
}
