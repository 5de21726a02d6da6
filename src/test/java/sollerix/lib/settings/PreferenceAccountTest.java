package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.authentication.AccountInfo;
import sollerix.lib.authentication.ActivityAuthentication;
import sollerix.lib.net.DataServer;
import sollerix.stubs.server.DataServiceStandIn;

import android.app.Activity;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The account page opens the sign-in screen and then shows the signed-in name. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceAccountTest {

	private DataServiceStandIn server;

	@Before
	public void setUp() throws Exception {
		server = DataServiceStandIn.start(new File(getClass().getResource("/server").toURI()));
		SettingsPages.startApp();
		// Must follow startApp, because Preferences.getInstance needs the settings initialised.
		Preferences.getInstance().putString(DataServer.PREFERENCE, server.getUrl());
		// Clears any account kept in static state so the page opens signed out.
		AccountInfo.clearInstance();
	}

	@After
	public void tearDown() {
		AccountInfo.clearInstance();
		// Static state outlives a test: no later test sees this account or this stopped server.
		Preferences.getInstance().putString(DataServer.PREFERENCE, "");
		server.stop();
	}

	@Test
	public void signInFromTheAccountPageShowsTheName() throws Exception {
		ActivityPreference host = SettingsPages.open(PreferenceAccount.class);
		PreferenceAccount page = SettingsPages.page(host);
		Preference account = page.findPreference("edit_account");
		assertEquals(host.getString(R.string.prefs_account_add), account.getTitle().toString());
		assertTrue(!page.findPreference("shareLocation").isEnabled());

		SettingsPages.click(page, "edit_account");
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(ActivityAuthentication.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(started.intent.getBooleanExtra("args_from_settings", false));

		ActivityAuthentication signIn = Robolectric.buildActivity(ActivityAuthentication.class, started.intent).setup().get();
		((EditText) signIn.findViewById(R.id.txtMail)).setText("walker@example.org");
		((EditText) signIn.findViewById(R.id.txtPassword)).setText("trail1");
		signIn.findViewById(R.id.btnLogin).performClick();
		// The login reaches the server off the main thread. This loop drains the main looper and
		// sleeps 10 ms per round, up to 2500 rounds or about 25 seconds, until the screen
		// finishes.
		for (int i = 0; i < 2500 && !signIn.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());

		// The result is handed to the page directly, with the request code the page started with
		// and null data.
		page.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
		assertEquals("Eleni Walker", account.getTitle().toString());
		assertEquals("walker@example.org", account.getSummary().toString());
		assertTrue(page.findPreference("shareLocation").isEnabled());
	}
}
