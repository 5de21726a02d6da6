/*
 * Checks Shared.loadConfig against the app's build settings, and against a tag stored in the
 * default shared preferences. Each test binds Preferences to the current Robolectric application
 * first, then calls loadConfig itself, so every value asserted comes from that call.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import sollerix.lib.settings.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Binding here, before any loadConfig call, gives each test's Preferences the fresh
        // application Robolectric made for that test.
        Preferences.init(app);
    }

    @Test
    public void loadConfigReadsTheAppsBuildConfigThenTheLibrarys() {
        Shared.loadConfig();
        assertEquals("sollerix.adventures.lycabettus", Shared.AppConfig.getApplicationId());
        assertEquals("lycabettus", Shared.AppConfig.getApplicationTag());
        assertEquals("lycabettus", Shared.AppConfig.getActiveTag());
        assertEquals(1600, Shared.AppConfig.getApplicationUniqueId());
        assertEquals(1600, Shared.AppConfig.getApplicationTagId());
        assertEquals(Shared.ProviderType.Sollerix, Shared.AppConfig.getProvider());
        assertEquals(31, Shared.AppConfig.getVersionCode());
        // The app's BuildConfig has no AccountUrl: the library's is used, with the provider put in.
        assertEquals("https://mapservice.example/api/sollerix/user.php", Shared.AppConfig.getLoginConfig().getUrl());
    }

    @Test
    public void aStoredListingReplacesTheBuildTag() {
        // All three keys are written with apply() before loadConfig runs, so the stored listing is
        // there when it reads. The expectations below show that the active tag and tag id take the
        // stored values, while the build's application tag stays lycabettus.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefs_application_tag", "hymettus").putInt("prefs_application_tag_id", 1700)
                .putString("prefs_application_text", "Hymettus Adventures").apply();
        Shared.loadConfig();
        assertEquals("hymettus", Shared.AppConfig.getActiveTag());
        assertEquals(1700, Shared.AppConfig.getApplicationTagId());
        assertEquals("lycabettus", Shared.AppConfig.getApplicationTag());
        assertTrue(Shared.AppConfig.getApplicationText().startsWith("Hymettus"));
    }
}
