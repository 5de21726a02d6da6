package sollerix.lib.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.net.DataServer;
import sollerix.lib.settings.Preferences;
import sollerix.stubs.server.DataServiceStandIn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register and sign in from the settings' account page, against the stand-in account service. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAuthenticationTest {

    /**
     * A new server is started for each test, so its request log counts only that test's calls.
     */
    private DataServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        // The app is initialized first, because Preferences.getInstance is used right after.
        AppBase.getInstance().initializeApp();
        server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
        Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
        // Clears any AccountInfo instance left by an earlier test, so the test starts without a
        // known account.
        AccountInfo.clearInstance();
    }

    @After
    public void tearDown() {
        AccountInfo.clearInstance();
        // Static state outlives a test: no later test sees this account or this stopped server.
        Preferences.getInstance().putString(DataServer.PREFERENCE, "");
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 2500 rounds of idling plus a 10 ms sleep give a wait of at least 25 s; after that
        // the assertion fails with "timed out".
        for (int i = 0; i < 2500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static ActivityAuthentication open() {
        Intent intent = new Intent(AppBase.getContext(), ActivityAuthentication.class);
        intent.putExtra("args_from_settings", true);
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null while no alert has been shown; the message is trimmed, so comparisons ignore
     * surrounding whitespace.
     */
    private static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString().trim();
    }

    private static Account[] accounts() {
        return AccountManager.get(AppBase.getContext()).getAccountsByType(AccountType.getAccountType());
    }

    @Test
    public void signInRefusesAnEmptyMailAndAWrongPassword() throws Exception {
        ActivityAuthentication activity = open();

        // A mail of one space is blank; the request count of 1 checked below shows that this
        // attempt never reached the server.
        type(activity, R.id.txtMail, " ");
        type(activity, R.id.txtPassword, "trail1");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(activity.getString(R.string.msg_no_mail), lastMessage());

        type(activity, R.id.txtMail, "walker@example.org");
        type(activity, R.id.txtPassword, "wrong");
        activity.findViewById(R.id.btnLogin).performClick();
        // The wrong password is checked by the server, so its reply arrives asynchronously and
        // must be waited for.
        waitFor(() -> "Wrong password".equals(lastMessage()));
        assertEquals(1, server.getRequests().size());
        // A refused sign-in stores no account and leaves the screen open for another try.
        assertEquals(0, accounts().length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registerCreatesTheAccountOnTheServerAndHere() throws Exception {
        ActivityAuthentication activity = open();
        // The register link shows the name and password-check fields that are filled next.
        activity.findViewById(R.id.linkRegister).performClick();

        type(activity, R.id.txtNameFirst, "Nikos");
        type(activity, R.id.txtNameLast, "Petrou");
        type(activity, R.id.txtMail, "nikos@example.org");
        type(activity, R.id.txtPassword, "olive");
        type(activity, R.id.txtPasswordVerify, "olive");
        activity.findViewById(R.id.btnRegister).performClick();
        // The screen finishing is the sign that registration succeeded; the account checks only
        // make sense after that.
        waitFor(activity::isFinishing);

        assertEquals(1, accounts().length);
        AccountInfo info = AccountInfo.getInstance();
        assertEquals("nikos@example.org", info.getMail());
        assertEquals("Nikos", info.getFirstName());
        assertEquals("olive", info.getPassword());

        // The screen now starts filled from the stored account; registering the same mail again
        // is refused with the server's message.
        ActivityAuthentication again = open();
        again.findViewById(R.id.linkRegister).performClick();
        // Only the mail is typed; the other fields keep what the screen put in them.
        type(again, R.id.txtMail, "nikos@example.org");
        again.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> "An account with this e-mail exists".equals(lastMessage()));
        // The refusal keeps the screen open, just as a wrong password does.
        assertFalse(again.isFinishing());
    }
}
