package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.server.DataServiceStandIn;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in at the login service stores the token, and authorised requests carry it. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {

    private DataServiceStandIn server;
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppBase.getInstance().initializeApp();
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
    }

    @After
    public void tearDown() {
        // Preferences outlives a test, so no later test is sent to this stopped server.
        Preferences.getInstance().putString(DataServer.PREFERENCE, "");
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void login(String user, String password) throws InterruptedException {
        replies.clear();
        new LoginSession(user, password).login(new LoginSession.LoginListener() {
            public void onResult(boolean result) {
                replies.add(result);
            }

            public void onError(int errorCode) {
                replies.add(errorCode);
            }

            public void onMessage(String message) {
                replies.add(message);
            }
        });
        waitFor(() -> replies.contains(true) || replies.contains(false));
    }

    /**
     * The Authorization header as a server receives it (HttpURLConnection does not show it to the
     * caller): one request through WebClient.createConnection to a probe on this machine.
     */
    private static String authorizationSent(boolean addLoginHeader) throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        probe.start();
        try {
            URL url = new URL("http://127.0.0.1:" + probe.getAddress().getPort() + "/adventures");
            HttpURLConnection connection = WebClient.createConnection(url, 10, 10, WebClient.ActionType.None, addLoginHeader);
            assertEquals(204, connection.getResponseCode());
            connection.disconnect();
            return received.get();
        } finally {
            probe.stop(0);
        }
    }

    @Test
    public void loginStoresTheTokenAndWebClientSendsItAsBearer() throws Exception {
        login("walker", "nope");
        assertEquals("Wrong user name or password", replies.get(0));
        assertEquals("", LoginSession.loadFromPrefs().getToken());

        login("walker", "trail1");
        assertEquals(true, replies.get(0));
        assertTrue(server.getRequests().contains("POST /login"));
        LoginSession session = LoginSession.loadFromPrefs();
        assertEquals("walker", session.getDisplayName());
        assertEquals(36, session.getToken().length());
        assertTrue(session.isAuthorized());
        assertTrue(session.isValid());
        // the password is not stored on the device; the token stands for it
        assertFalse(Preferences.getInstance().getString("prefs_user_info", "").contains("trail1"));

        // This app's build config leaves the account connection off, so no header is sent ...
        assertNull(authorizationSent(true));

        // ... and with it on, authorised requests carry the stored token; plain ones do not.
        Field connect = Shared.Endpoint.class.getDeclaredField("accountConnect");
        connect.setAccessible(true);
        connect.setBoolean(Shared.AppConfig.getLoginConfig(), true);
        try {
            assertEquals("Bearer " + session.getToken(), authorizationSent(true));
            assertNull(authorizationSent(false));
        } finally {
            connect.setBoolean(Shared.AppConfig.getLoginConfig(), false);
        }
    }
}
