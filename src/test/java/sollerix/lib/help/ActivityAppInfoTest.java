/*
 * Drives the info screen through Robolectric. It writes an encoded info file, opens
 * ActivityAppInfo, and checks the section pages in the pager and the drawer. It then sends each
 * link scheme through the web view's client and inspects the activity each one starts. The helpers
 * writeInfoFile, settle and click are shared by both tests. settle must run after setup, because
 * loading finishes on the main looper and on background threads.
 */
package sollerix.lib.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityAdventureDetails;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityPanorama;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.map.SubdomainTileSource;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.AppStart;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The info pages: sections of an encoded info file in the pager and the drawer, and the links of a page. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAppInfoTest {

    /** Writes text in the info file format: a four-byte key, then the UTF-8 bytes XORed with the key. */
    public static File writeInfoFile(File file, String text) throws IOException {
        // The key is written as the file's first four bytes; the reader takes it from there.
        byte[] key = { 0x5A, 0x13, (byte) 0xC4, 0x27 };
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(key);
            // The key repeats every four bytes: byte i is XORed with key[i % 4], so byte 5 uses
            // key[1].
            for (int i = 0; i < data.length; i++)
                out.write(data[i] ^ key[i % 4]);
        }
        return file;
    }

    static void settle(Activity activity, boolean untilPager) throws InterruptedException {
        // Runs at least 10 rounds of 100 ms of main-looper time, plus a real 20 ms sleep so
        // background threads can post results. When untilPager is set it keeps going, up to 60
        // rounds, until the pager has an adapter.
        for (int i = 0; i < 10 || (untilPager && i < 60 && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static Intent click(Activity activity, String url) {
        WebView web = activity.findViewById(R.id.webViewHelp);
        // The client must claim the URL by returning true. The method then returns the next intent
        // the activity started, which is null if it started none.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sectionsInTheDrawerAndLinksOpenTheirScreens() throws Exception {
        AdventureListTest.loadAdventures();
        // The info file name is the active tag followed by "_normal_en.dat"; it is written into
        // the info folder before the screen opens.
        String name = Shared.AppConfig.getActiveTag() + "_normal_en.dat";
        writeInfoFile(new File(StoragePaths.getInfoDir(), name),
                "<div class=\"divHeader\" id=\"intro\">Introduction</div><p>Welcome</p>"
                + "<div class=\"divHeader\" id=\"more\">More</div><p>Second page</p>");

        ActivityAppInfo info = Robolectric.buildActivity(ActivityAppInfo.class).setup().get();
        settle(info, true);

        ViewPager pager = info.findViewById(R.id.pager);
        // The file's two sections come after the pages of the user's own data, if any.
        int pages = pager.getAdapter().getCount();
        assertEquals("Introduction", pager.getAdapter().getPageTitle(pages - 2));
        assertEquals("More", pager.getAdapter().getPageTitle(pages - 1));
        ListView menu = info.findViewById(R.id.list_slidermenu);
        // The drawer menu holds one entry per pager page.
        assertEquals(pages, menu.getAdapter().getCount());

        // page:// selects the page of that section.
        click(info, "page://more");
        assertEquals(pages - 1, pager.getCurrentItem());

        Intent panorama = click(info, "panorama://pano/lyc/x/jpg");
        assertEquals(ActivityPanorama.class.getName(), panorama.getComponent().getClassName());
        assertEquals("pano/lyc/x/jpg", panorama.getStringExtra("image_panorama"));

        Intent gif = click(info, "gif://walk.gif?Summit");
        assertEquals(ActivityImageViewer.class.getName(), gif.getComponent().getClassName());
        assertEquals("gif://walk.gif", gif.getStringExtra("image_filename"));
        assertEquals("Summit", gif.getStringExtra("image_title"));

        // A photo opens only when its file is in the local cache.
        File photo = new File(new CachedFile("chapel.jpg").getLocalPath());
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        Intent photoIntent = click(info, "photo://chapel.jpg");
        assertEquals(ActivityImageViewer.class.getName(), photoIntent.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), photoIntent.getStringExtra("image_filename"));

        DatabaseWrapper db = Databases.getMainReadable();
        Cursor c = db.query("select web_path, tn_id from adventures where web_path <> '' order by tn_id", null);
        assertTrue(c.moveToFirst());
        String path = c.getString(0);
        long id = c.getLong(1);
        c.close();
        // Closes the cursor and the handle before the screen runs its own query.
        db.close();
        Intent adv = click(info, "adv://" + path);
        assertEquals(ActivityAdventureDetails.class.getName(), adv.getComponent().getClassName());
        assertEquals(id, adv.getLongExtra("adventure_id", 0));

        // file:// hands the document to a viewer. FileProvider keeps the storage roots of the first test
        // that used it in a static cache, and each test has other folders: forget them.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File pdf = new File(StoragePaths.getStoragePath(), "guide.pdf");
        pdf.createNewFile();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        Intent file = click(info, "file://" + pdf.getAbsolutePath());
        assertNotNull(file);
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertEquals("application/pdf", file.getType());

        // poi:// opens the map at the point and closes the info screen.
        Intent poi = click(info, "poi://23.74/37.98/16");
        assertEquals(ActivityMap.class.getName(), poi.getComponent().getClassName());
        assertNotNull(poi.getStringExtra("ADVENTURES_POI_STRING"));
        assertTrue(info.isFinishing());

        // goto://paths/ ends the screen asking the caller to show the adventures.
        ActivityAppInfo again = Robolectric.buildActivity(ActivityAppInfo.class).setup().get();
        settle(again, true);
        click(again, "goto://paths/");
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("ADVENTURES_SHOW", false));
    }

    @Test
    public void aMapsLegendOpensFromTheLegendFolder() throws Exception {
        // Starts the app on fresh databases before building the tile source and the caller.
        AppStart.run();
        SubdomainTileSource map = new SubdomainTileSource(RuntimeEnvironment.getApplication(), "otopo", "https://{S}.tile.opentopomap.org/",
                R.string.map_osm_map_topo, R.string.map_osm_map_desc, 0, 18, 4, new String[] { "a" })
                .withLegend("legend_opentopo", R.string.action_legend);
        FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Opening help for a map that has a legend starts the info screen with "legend" as the
        // appInfoFolder extra.
        AppInfoHelper.openAppInfoFor(caller, map);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals("legend", intent.getStringExtra("appInfoFolder"));

        // The started intent is handed to the new activity, so it reads the legend folder instead
        // of the normal info file.
        ActivityAppInfo info = Robolectric.buildActivity(ActivityAppInfo.class, intent).setup().get();
        settle(info, true);
        ViewPager pager = info.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Legend", pager.getAdapter().getPageTitle(0));
        // A second settle, without waiting for the pager, gives the web view time to receive the
        // page's HTML.
        settle(info, false);
        WebView web = info.findViewById(R.id.webViewHelp);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("OpenTopoMap"));
    }
}
