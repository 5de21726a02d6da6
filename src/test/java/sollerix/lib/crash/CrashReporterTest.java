/*
 * Checks the app's logger acting as the uncaught-exception handler, after the same start-up steps
 * the app performs: preferences, config and storage paths. A crash handed to it must be written
 * into log/errors.txt under the storage path, together with its message and a version line. It
 * must then be forwarded, as the same object, to the default handler that was installed
 * beforehand.
 */
package sollerix.lib.crash;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void anUncaughtExceptionIsWrittenToTheLogFolderAndPassedOn() throws Exception {
        AppBase app = AppBase.getInstance();
        Preferences.init(app);
        Shared.loadConfig();
        StoragePaths.init(app, Shared.AppConfig.getStoragePath());
        final Throwable[] passedOn = new Throwable[1];
        // The replacement default handler stores what it receives in a one-element array, because
        // a lambda cannot assign a local variable; assertSame then proves the logger forwarded the
        // very same throwable.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);

        IllegalStateException crash = new IllegalStateException("compass lost");
        app.getLogger().uncaughtException(Thread.currentThread(), crash);

        // The storage path string is joined to "log" without adding a separator, so this lookup
        // relies on getStoragePath ending in one.
        File report = new File(StoragePaths.getStoragePath() + "log", "errors.txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("compass lost"));
        assertTrue(text.contains("Version: 4.0"));
        assertSame(crash, passedOn[0]);
    }
}
