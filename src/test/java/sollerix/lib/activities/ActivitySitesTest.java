package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.SiteButton;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Region2;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteXmlParser;
import sollerix.lib.storage.StoragePaths;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sites screens on sites parsed from a file: region tiles, type tiles, a region's sites with favourite and page. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySitesTest {

    /**
     * Starts the app as a Sites app (the sites database exists only for that type) and stores the test sites file
     * the way the download's SitesTask does: two regions, one church, two springs, and a point without region.
     */
    public static void loadSites() throws Exception {
        AdventureListTest.init();
        Field type = Shared.AppConfig.class.getDeclaredField("appType");
        type.setAccessible(true);
        type.set(null, Shared.AppType.Sites);
        Field db = Databases.class.getDeclaredField("sitesDatabase");
        db.setAccessible(true);
        db.set(null, null);
        Databases.openDatabases();

        File file = new File(StoragePaths.getStoragePath(), "sites.xml");
        file.getParentFile().mkdirs();
        try (InputStream in = ActivitySitesTest.class.getResourceAsStream("/server/sites/lycabettus/lycabettus.xml")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DatabaseWrapper sites = Databases.getSitesReadable();
        sites.execSql("delete from regions");
        sites.execSql("delete from sites");
        for (Region2 region : SiteXmlParser.parse(file)) {
            region.save(sites);
        }
        sites.close();
    }

    private static List<SiteButton> tiles(ActivitySites activity) {
        List<SiteButton> tiles = new ArrayList<>();
        ViewGroup rows = activity.findViewById(R.id.frameSites);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                tiles.add((SiteButton) row.getChildAt(i));
            }
        }
        return tiles;
    }

    private static String name(View tile) {
        return ((TextView) tile.findViewById(R.id.txtName)).getText().toString();
    }

    @Test
    public void regionAndTypeTilesOpenTheirSites() throws Exception {
        loadSites();
        Preferences.getInstance().setSitesSortType(Adventure.SortType.Region);
        ActivityController<ActivitySites> controller = Robolectric.buildActivity(ActivitySites.class).setup();
        ActivitySites activity = controller.get();
        ActivityPoisTest.settle(activity);

        // Two regions and the 'all' tile, which is the one shown on the map while nothing was chosen.
        List<SiteButton> tiles = tiles(activity);
        assertEquals(3, tiles.size());
        assertEquals("Athens", name(tiles.get(0)));
        assertEquals("Hymettus", name(tiles.get(1)));
        assertEquals(1002, tiles.get(2).getLocalId());

        // Showing Hymettus on the map saves it as the visible region.
        tiles.get(1).findViewById(R.id.imgView).performClick();
        assertEquals(2, Preferences.getInstance().getLong("prefs_site_visible_region", 0));
        assertEquals(0, Preferences.getInstance().getLong("prefs_site_visible_type", -1));

        tiles.get(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySitesList.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getLongExtra("region_id", 0));

        // By type: one tile per POI type, named by the theme's plural, and the 'all' tile.
        activity.setSortType(Adventure.SortType.Type);
        tiles = tiles(activity);
        List<String> names = new ArrayList<>();
        for (SiteButton tile : tiles) {
            names.add(name(tile));
        }
        assertEquals(3, tiles.size());
        assertTrue(names.toString(), names.contains("Churches") && names.contains("Springs") && names.contains("All"));
        tiles.get(names.indexOf("Springs")).performClick();
        open = shadowOf(activity).getNextStartedActivity();
        assertEquals(5, open.getLongExtra("type_id", 0));
        controller.pause().stop().destroy();

        // The region's list: its two springs, a favourite star, and a tap opens the site's page.
        ActivityController<ActivitySitesList> listController = Robolectric.buildActivity(ActivitySitesList.class, open).setup();
        ActivitySitesList list = listController.get();
        ActivityPoisTest.settle(list);
        ListView view = list.findViewById(R.id.list);
        assertEquals(2, view.getAdapter().getCount());
        Site spring = (Site) view.getAdapter().getItem(0);
        assertEquals("Kaisariani spring", spring.getName());
        assertFalse(Site.findById(spring.getDbId()).isFavorite());
        view.getAdapter().getView(0, null, view).findViewById(R.id.imgFavorite).performClick();
        assertTrue(Site.findById(spring.getDbId()).isFavorite());

        shadowOf(view).performItemClick(0);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityLinkPoi.class.getName(), page.getComponent().getClassName());
        assertEquals(spring.getDbId(), page.getLongExtra("site_id", 0));
        listController.pause().stop().destroy();
    }
}
