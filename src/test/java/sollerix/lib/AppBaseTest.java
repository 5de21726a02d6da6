/*
 * Checks that initialising the running application under Robolectric loads the lycabettus build
 * settings, creates the storage directory, installs the app's logger as the default
 * uncaught-exception handler and creates a data manager. The single test calls initializeApp
 * itself before it asserts anything.
 */
package sollerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import sollerix.adventures.lycabettus.App;
import sollerix.lib.storage.StoragePaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {

    @Test
    public void initializeAppOnTheRealAppSetsUpConfigStorageAndCrashLog() {
        AppBase app = AppBase.getInstance();
        assertTrue(app instanceof App);
        app.initializeApp();

        assertEquals("lycabettus", Shared.AppConfig.getApplicationTag());
        assertEquals(1600, Shared.AppConfig.getApplicationUniqueId());
        assertTrue(AppBase.isMainBrand());
        assertTrue(new File(StoragePaths.getStoragePath()).isDirectory());
        // assertSame rather than assertEquals: the default handler must be the very logger object
        // the app returns.
        assertSame(app.getLogger(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(app.getDataManager());
        // Under Robolectric the app has no installer, so it does not count as from a store.
        assertTrue(!app.isInstalledFromStore());
    }
}
