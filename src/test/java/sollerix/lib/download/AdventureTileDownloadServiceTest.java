package sollerix.lib.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.gps.simplify.GeoMath;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.stubs.server.DataServiceStandIn;

import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.Tile;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map tiles around an adventure, fetched from the stand-in into the tile cache until the notification's stop. */
@RunWith(RobolectricTestRunner.class)
public class AdventureTileDownloadServiceTest {

    private DataServiceStandIn server;

    private static void copy(String resource, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = AdventureTileDownloadServiceTest.class.getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppBase.getInstance().initializeApp();
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
        Preferences.setCurrentTileSource("osm");
        // The region's adventures and the details (track points) of adventure 101.
        File archive = new File(StoragePaths.getStoragePath(), "adventures_import.json");
        copy("/server/adventures/lycabettus.json", archive);
        AdventureFileParser.parseFile(archive);
        copy("/server/adventure/lycabettus", Adventure.getAdventureFile(101));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private long tileRequests() {
        return server.getRequests().stream().filter(r -> r.endsWith(".png")).count();
    }

    @Test
    public void fetchesTheAdventuresTilesIntoTheCacheUntilStopped() throws Exception {
        Intent intent = new Intent().putExtra("adv_command", 101L);
        Robolectric.buildService(AdventureTileDownloadService.class, intent).create().startCommand(0, 1);
        DataVersionCheckerTest.waitFor(() -> tileRequests() >= 10);

        // The notification's stop action.
        int notificationId = Shared.AppConfig.getApplicationTagId() + 0x1003 + 2;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("stopDownload" + notificationId));
        DataVersionCheckerTest.waitFor(() -> !AdventureTileDownloadService.isRunning());
        // A chain that was already past its check may finish the tile in hand; then nothing more is asked.
        Thread.sleep(1500);
        long fetched = tileRequests();
        Thread.sleep(1000);
        assertEquals(fetched, tileRequests());

        // Zoom by zoom from 10: the tile under the adventure's start at zoom 10 is in the cache.
        Tile start = new Tile((int) GeoMath.lonToTileX(10, 23.7400), (int) GeoMath.latToTileY(10, 37.9790), (byte) 10);
        assertNotNull(new TileDiskCache().getTile(MapSourceRegistry.getInstance().getSource("osm"), start));
    }
}
