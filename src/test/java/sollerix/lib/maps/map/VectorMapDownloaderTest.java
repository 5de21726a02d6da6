package sollerix.lib.maps.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;
import sollerix.stubs.server.DataServiceStandIn;

/** The map screen asks the server for a newer offline map; the downloader service fetches it into the map folder. */
@RunWith(RobolectricTestRunner.class)
public class VectorMapDownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private DataServiceStandIn server;

	@After
	public void tearDown() throws Exception {
		// The server is only set once the test reaches its start, so a failure before that leaves
		// it null.
		if (server != null) server.stop();
		// Static fields keep their values between tests run in the same class loader, so the
		// server address, the map filter and the vector source's name and enabled flag are put
		// back to their defaults here.
		Preferences.getInstance().putString(DataServer.PREFERENCE, "");
		AppStart.setStatic(Shared.AppConfig.class, "mapFilter", new String[0]);
		AppStart.setStatic(VectorMapSource.class, "mapName", null);
		AppStart.setStatic(VectorMapSource.class, "enabled", false);
	}

	@Test
	public void aNewerVersionIsDownloadedIntoTheMapFolderAndShown() throws Exception {
		AppStart.run();
		Context app = RuntimeEnvironment.getApplication();
		AppStart.bindTrackingService();

		// the app's map "mapsforge-attica" is in the map folder; the server has version 3 of it
		File maps = folder.newFolder("maps");
		File local = new File(maps, "mapsforge-attica.map");
		// The one-argument overload gives the local copy the earlier fixed creation date.
		VectorMapSourceTest.writeMapFile(local);
		File served = new File(folder.newFolder("server", "files"), "mapsforge-attica_3.map");
		// The served copy carries a later creation date than the local one, and its name ends in
		// _3.
		VectorMapSourceTest.writeMapFile(served, 1600000000000L);
		server = DataServiceStandIn.start(new File(folder.getRoot(), "server"));
		Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
		Preferences.setCurrentMapPath(maps.getAbsolutePath() + "/");
		Preferences.setCurrentTileSource("");
		// Limiting the app's maps to this vector map makes it the map the screen opens; before any
		// download the stored version must read 1.
		AppStart.setStatic(Shared.AppConfig.class, "mapFilter", new String[] { "vector:mapsforge-attica" });
		VectorMapSource.initialize();
		assertEquals(1, VectorMapSource.getStoredVersion());

		ActivityMap map = Robolectric.buildActivity(ActivityMap.class, new Intent(app, ActivityMap.class)).setup().get();
		MapInfo before = CurrentMap.get();
		assertEquals("mapsforge-attica.map", before.getId());

		// the answer of maps.php comes back on the main thread as a question
		String question = "\n" + map.getString(R.string.msg_download_map_update) + "\n";
		// The dialog message is the string resource with a newline on each side, so the comparison
		// needs the same framing. Up to 500 rounds each advance the looper clock 50 ms and sleep
		// 20 ms of real time, and a dialog with any other message is passed over.
		AlertDialog ask = null;
		for (int i = 0; i < 500 && ask == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && question.equals(String.valueOf(shadowOf(latest).getMessage()))) ask = latest;
			else Thread.sleep(20);
		}
		assertTrue(server.getRequests().toString().contains(" /wms/mobileApps/maps.php?type=mapsforge&region=attica"));
		// Pressing the positive button and idling the looper lets the screen start the downloader
		// service.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The activity may have started other services first, so queued start intents are taken
		// off until one names the downloader class.
		Intent started = shadowOf(map).getNextStartedService();
		while (started != null && !VectorMapDownloader.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(map).getNextStartedService();
		assertEquals("mapsforge-attica_3.map", started.getStringExtra("args_remote_file"));
		// The captured intent is not run by itself here; the test creates the service from it and
		// delivers one start command with flags 0 and start id 1.
		ServiceController<VectorMapDownloader> service = Robolectric.buildService(VectorMapDownloader.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(map.getString(R.string.service_download_map), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's channel must exist in the notification manager, showing the service
		// registered the channel it posts on.
		assertNotNull(manager.getNotificationChannel(progress.getChannelId()));
		// the service stops itself, then has the map screen reopen the map on the main thread
		for (int i = 0; i < 1000 && CurrentMap.get() == before; i++) {
			// Each round advances the looper 50 ms and sleeps 20 ms. The loop, capped at 1000
			// rounds, ends when CurrentMap returns another object, which happens once the screen
			// has reopened the downloaded file.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		assertTrue(server.getRequests().contains("GET /files/mapsforge-attica_3.map"));
		// Equal bytes mean the download overwrote mapsforge-attica.map in place rather than adding
		// a file named mapsforge-attica_3.map.
		assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
		assertEquals(3, VectorMapSource.getStoredVersion());
		// the map screen reopened the map from the new file
		assertEquals("mapsforge-attica.map", CurrentMap.get().getId());
		// The same id on a different MapInfo object shows the map was reopened, not kept.
		assertNotSame(before, CurrentMap.get());
	}
}
