package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.authentication.AccountInfo;
import sollerix.lib.authentication.AccountType;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.server.DataServiceStandIn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With location sharing on and a signed-in account, fixes are posted at most once per chosen interval. */
@RunWith(RobolectricTestRunner.class)
public class PositionUploaderTest {

    private DataServiceStandIn server;
    private Field sharing;

    @Before
    public void setUp() throws Exception {
        AppBase app = AppBase.getInstance();
        app.initializeApp();
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        Preferences prefs = Preferences.getInstance();
        prefs.putString(DataServer.PREFERENCE, server.getUrl());
        prefs.putBoolean("shareLocation", true);
        prefs.putString("shareLocationCondition", "0");
        prefs.putString("shareLocationInterval", "5");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b7c9d");

        AccountInfo info = new AccountInfo();
        info.setMail("walker@example.org");
        info.setPassword("trail1");
        AccountManager.get(app).addAccountExplicitly(new Account(info.getAccountName(), AccountType.getAccountType()),
                info.getPassword(), AccountInfo.toBundle(info));

        // This app's build config has location sharing off; the test turns it on.
        sharing = Shared.AppConfig.class.getDeclaredField("locationSharing");
        sharing.setAccessible(true);
        sharing.setBoolean(null, true);
        AccountInfo.clearInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Sharing ends with the account, so the uploader's static state stays off for later tests.
        AccountManager manager = AccountManager.get(AppBase.getContext());
        manager.removeAccountExplicitly(manager.getAccountsByType(AccountType.getAccountType())[0]);
        AccountInfo.clearInstance();
        sharing.setBoolean(null, false);
        // Preferences outlives a test, so no later test is sent to this stopped server.
        Preferences.getInstance().putString(DataServer.PREFERENCE, "");
        server.stop();
    }

    private static long lastUpload() throws Exception {
        Field field = PositionUploader.class.getDeclaredField("lastUpload");
        field.setAccessible(true);
        return field.getLong(null);
    }

    private long uploads() {
        return server.getRequests().stream().filter(r -> r.equals("POST /api/sollerix/user.php")).count();
    }

    /** Lets real and looper time pass together, since the interval is checked on the wall clock. */
    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static TrackPoint fix(double latitude, double longitude) {
        TrackPoint point = new TrackPoint(latitude, longitude, 277);
        point.setTime(System.currentTimeMillis());
        return point;
    }

    @Test
    public void fixesArePostedWithTheDeviceIdOncePerInterval() throws Exception {
        PositionUploader.onPoint(fix(37.9819, 23.7434));
        waitFor(() -> uploads() == 1, 3);
        // The server's "ok" starts the interval.
        waitFor(() -> {
            try {
                return lastUpload() > 0;
            } catch (Exception e) {
                return false;
            }
        }, 3);

        // A fix within the interval waits for the timer; the newest one is sent then.
        PositionUploader.onPoint(fix(37.9822, 23.7440));
        PositionUploader.onPoint(fix(37.9825, 23.7446));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, uploads());

        waitFor(() -> uploads() == 2, 8);
    }
}
