/*
 * Runs the app's adventure service against a local HTTP server that serves the /server test
 * resources. It waits until the service stops itself, then checks the requests the server recorded
 * and the files stored on disk. Finally it feeds one progress report to the service and reads the
 * notification it posts. The data server preference must point at the server before the service
 * starts.
 */
package sollerix.lib.maps.data.adventures.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.adventures.lycabettus.AdventureServiceLycabettus;
import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.data.adventures.PhotoFileCodec;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.stubs.server.DataServiceStandIn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Downloading the adventures through the app's adventure service from the stand-in data server. */
@RunWith(RobolectricTestRunner.class)
public class AdventureServiceTest {

    /**
     * Stopped after each test so the server does not keep running into the next one.
     */
    private DataServiceStandIn server;

    @After
    public void tearDown() {
        // server stays null if the test fails before the server is started.
        if (server != null) server.stop();
    }

    /**
     * Matches by substring against each recorded request line.
     */
    private static boolean contains(List<String> requests, String part) {
        for (String r : requests)
            if (r.contains(part)) return true;
        return false;
    }

    @Test
    public void downloadsTracksPhotosExternalPoisAndFilesInTurn() throws Exception {
        AdventureListTest.loadAdventures();
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        // The service reads its base URL from this preference, so it must be set before the
        // service starts.
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());

        ServiceController<AdventureServiceLycabettus> controller = Robolectric.buildService(
                AdventureServiceLycabettus.class, AppBase.getInstance().createMapIntent(false)).create().startCommand(0, 1);
        // Each phase runs on the downloader's threads and reports back on the main looper.
        for (int i = 0; i < 1000 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        List<String> requests = server.getRequests();
        assertTrue(contains(requests, "read_adventure.php?name=lycabettus"));
        assertTrue(contains(requests, "read_adventure.php?name=parnitha"));
        assertTrue(contains(requests, "GET /photos/lyc1.jpg"));
        assertTrue(contains(requests, "POST /wms/mobileApps/getPoisOfPath.php"));
        assertTrue(contains(requests, "GET /files/guide.pdf"));

        // The track, the photo, the external POIs along the track and the user file are stored.
        Adventure lycabettus = new Adventure(101);
        lycabettus.loadInfo(false);
        // The stored track has four points and one photo, and the photo file is on disk.
        assertEquals(4, lycabettus.getPoints().size());
        assertEquals(1, lycabettus.getPhotos().size());
        assertTrue(Adventure.getAdventurePhoto(lycabettus.getPhotos().get(0), false).exists());
        String pois = PhotoFileCodec.readText(Adventure.getAdventureExtPoisFile(101));
        // The stored POIs include Kolonaki but not Acharnes.
        assertTrue(pois.contains("Kolonaki") && !pois.contains("Acharnes"));
        // The user file is saved in the info folder, named with the application tag id and
        // "_guide.pdf".
        assertTrue(new File(StoragePaths.getInfoDir(), Shared.AppConfig.getApplicationTagId() + "_guide.pdf").exists());

        // The downloader reports (queued, done): 1 of 3 adventures done shows as a bar at 1 of 3.
        controller.get().onAdventuresProgress(3, 1);
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts a single notification, and get(0) is the one updated by the progress
        // call above.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(1, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(3, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
}
