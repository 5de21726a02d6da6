/*
 * Checks that ZipHelper packs folders and single files into one archive and unpacks them with the
 * same layout, and that a missing input makes zipping fail with the path in its log. Every file
 * lives under JUnit's TemporaryFolder, which each test gets fresh and which is deleted afterwards.
 */
package sollerix.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipsAFolderAndAFileAndUnzipsThemBack() throws Exception {
        File folder = tmp.newFolder("data");
        write(new File(folder, "a.txt"), "first");
        write(new File(folder, "sub/b.txt"), "second");
        File single = tmp.newFile("main.db");
        write(single, "db");
        File zip = new File(tmp.getRoot(), "backup.zip");

        ZipHelper helper = new ZipHelper();
        // The array mixes a folder, a null entry and a file; zipFiles must still return true.
        assertTrue(helper.zipFiles(new String[]{folder.getAbsolutePath(), null, single.getAbsolutePath()}, zip.getAbsolutePath()));

        File target = tmp.newFolder("restore");
        helper.unzip(zip.getAbsolutePath(), target.getAbsolutePath());
        // The folder comes back under its own name with its subfolder, while the single file sits
        // at the target's root.
        assertEquals("first", read(new File(target, "data/a.txt")));
        assertEquals("second", read(new File(target, "data/sub/b.txt")));
        assertEquals("db", read(new File(target, "main.db")));
    }

    @Test
    public void aMissingFileFailsWithTheReasonInTheLog() throws Exception {
        File zip = new File(tmp.getRoot(), "out.zip");
        ZipHelper helper = new ZipHelper();
        String missing = new File(tmp.getRoot(), "nothing.gpx").getAbsolutePath();
        // Uses the list form; the missing input makes it return false.
        assertFalse(helper.zipFiles(Arrays.asList(missing), zip.getAbsolutePath()));
        // The log names the path that could not be read.
        assertTrue(helper.getLog().contains(missing));
    }
}
