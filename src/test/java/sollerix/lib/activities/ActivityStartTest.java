package sollerix.lib.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.adventures.lycabettus.AdventureServiceLycabettus;
import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.database.Databases;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.ActivityWhatsNew;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;
import sollerix.stubs.server.DataServiceStandIn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {

    @Test
    public void theStartMenuOpensAdventuresPoisMapsAndAppInfo() {
        // Begins behind the start's checks: the app is set up as ActivityMain does.
        AppBase.getInstance().initializeApp();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // what's new shows once for this version
        assertEquals(ActivityWhatsNew.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(Robolectric.buildActivity(ActivityStart.class).setup().get()).getNextStartedActivity());

        start.onItemClick(R.id.action_adventures);
        assertEquals(ActivityAdventures.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onItemClick(R.id.action_pois);
        assertEquals(ActivityPois.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onItemClick(R.id.action_maps);
        assertEquals(ActivityMap.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.onItemClick(R.id.action_app_info);
        assertEquals(ActivityStartInfo.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The update dialog the start screen shows on its own or from its update button. */
    private static AlertDialog updates(ActivityStart start) throws InterruptedException {
        waitFor(() -> start.getSupportFragmentManager().findFragmentByTag("SelectUpdates") != null);
        return (AlertDialog) ((DialogFragment) start.getSupportFragmentManager().findFragmentByTag("SelectUpdates")).getDialog();
    }

    /** Yes on the update dialog: the start screen's download dialog runs until it ends. */
    private static void download(ActivityStart start, AlertDialog offer) throws InterruptedException {
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !DownloadDialog.isShowing());
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void theOfferedUpdateIsDownloadedOnceAndAStoppedServerEndsTheDownloadWithItsError() throws Exception {
        AppStart.run();
        File data = new File(getClass().getResource("/server").toURI());
        DataServiceStandIn server = DataServiceStandIn.start(data);
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
        // ActivityMain puts the app in the foreground before it opens the start screen.
        AppBase.setInForeground(true);

        // A device without the region's data: the start screen offers the server's versions.
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        AlertDialog offer = updates(start);
        ListView list = offer.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // Information, data and help are taken; the map is left for the tile download.
        list.getAdapter().getView(2, null, list).performClick();
        download(start, offer);

        // The archive is read into the adventures; info and help are where their pages read them.
        assertEquals(3, new AdventureList().size());
        assertArrayEquals(read(new File(data, "apps/user_manual/user_manual_en.dat")),
                read(ActivityAppInfo.findInfoFile(start, true, null)));
        assertTrue(ActivityAppInfo.readEncodedText(ActivityAppInfo.findInfoFile(start, false, "lycabettus")).endsWith("Lycabettus is the highest hill of central Athens.</p>"));
        // The adventure service the download starts stores the data version when it is done.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AdventureServiceLycabettus.class.getName(), started.getComponent().getClassName());
        ServiceController<AdventureServiceLycabettus> service = Robolectric.buildService(
                AdventureServiceLycabettus.class, started).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(2, Databases.getSettings().getInt("lycabettus_prefs_version_book"));
        assertEquals(5, Databases.getSettings().getInt("lycabettus_prefs_version_data"));
        assertEquals(4, Databases.getSettings().getInt("prefs_version_help"));

        // Opened again, the start screen offers only the map through its update button.
        ActivityStart again = Robolectric.buildActivity(ActivityStart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("SelectUpdates"));
        again.findViewById(R.id.imgAvailableUpdates).performClick();
        offer = updates(again);
        assertEquals(again.getString(R.string.label_updates_found_3), ((TextView) offer.findViewById(R.id.txtItem)).getText().toString());

        // With the server stopped, the download dialog ends with the connection's error.
        server.stop();
        download(again, offer);
        Dialog error = ShadowAlertDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(shadowOf((AlertDialog) error).getMessage().toString().contains("Connection refused"));
    }

    @Test
    public void theRegisterPromptShowsItsTextFirst() throws Exception {
        AppBase.getInstance().initializeApp();
        ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
        // this app needs no login, so its start asks for none; an app that needs one opens the prompt here
        Method showRegister = ActivityStart.class.getDeclaredMethod("showRegisterDialog");
        showRegister.setAccessible(true);
        showRegister.invoke(start);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog prompt = ((android.app.DialogFragment) start.getFragmentManager().findFragmentByTag("Register")).getDialog();
        TextView info = prompt.findViewById(R.id.txtInfo);
        assertTrue(info.isShown());
        assertEquals(start.getString(R.string.label_register_desc), info.getText().toString());
    }
}
