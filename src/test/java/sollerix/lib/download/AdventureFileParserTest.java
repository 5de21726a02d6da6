/*
 * Parses a region's adventure JSON, copied from test resources into the storage folder, and checks
 * where the results end up. The extent appears both in the returned result and in the stored
 * adventure boundary. Three adventures appear in the result and in a freshly read AdventureList,
 * and two apps are saved. A second test imports the same file and then a file whose advs object is
 * empty, and expects the saved adventures to be cleared.
 */
package sollerix.lib.download;

import static org.junit.Assert.assertEquals;

import sollerix.lib.AppBase;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Importing a region's adventure file: extent, apps and adventures land in the preferences, files and database. */
@RunWith(RobolectricTestRunner.class)
public class AdventureFileParserTest {

    @Before
    public void startApp() {
        // Runs the app's full start-up before each test so storage paths, preferences and the
        // database are available to the parser.
        AppBase.getInstance().initializeApp();
        // StoragePaths.init makes <storage>/info only once <root>/sollerix exists (note to core).
        new File(StoragePaths.getInfoDir()).mkdirs();
    }

    private static File copy(String resource) throws Exception {
        // Every copy goes to the same file name and replaces what was there, so the second test's
        // empty file overwrites the first import's copy.
        File file = new File(StoragePaths.getStoragePath(), "adventures_import.json");
        file.getParentFile().mkdirs();
        // getResourceAsStream returns null for a missing resource, and Files.copy then throws, so
        // a misnamed resource fails here.
        try (InputStream in = AdventureFileParserTest.class.getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void importsExtentAppsAndAdventures() throws Exception {
        AdventureFileParser.ParseResult result = AdventureFileParser.parseFile(copy("/server/adventures/lycabettus.json"));

        // The extent prints as four comma-separated numbers; finding the same string in the
        // preferences shows the parser stored the boundary.
        assertEquals("37.9,23.6,38.25,23.9", result.getExtent().toString());
        assertEquals("37.9,23.6,38.25,23.9", Preferences.getInstance().getAdventureBoundary().toString());
        assertEquals(3, result.getAdventures().size());
        assertEquals(3, new AdventureList().size());
        assertEquals(2, AppList.loadSavedApps(false).size());
    }

    @Test
    public void aFileWithoutAdventuresClearsTheRegionsAdventures() throws Exception {
        AdventureFileParser.parseFile(copy("/server/adventures/lycabettus.json"));
        File empty = copy("/server/adventures/lycabettus.json");
        // The copy is overwritten with a file holding only an empty advs object, with no extent or
        // app entries.
        Files.write(empty.toPath(), "{\"advs\":{}}".getBytes(StandardCharsets.UTF_8));

        AdventureFileParser.parseFile(empty);

        assertEquals(0, new AdventureList().size());
    }
}
