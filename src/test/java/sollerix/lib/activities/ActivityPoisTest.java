package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiSection;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackPoint;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.layers.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** The POI browser on three POIs parsed from a file: sections, the name filter, show/hide of a section, favourite. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPoisTest {

    /** Starts the app and parses a file of POIs into the main database (two springs, one church in a group). */
    public static void loadPois() throws Exception {
        AdventureListTest.init();
        File file = new File(StoragePaths.getStoragePath(), "pois.json");
        file.getParentFile().mkdirs();
        try (InputStream in = ActivityPoisTest.class.getResourceAsStream("/server/adventures/lycabettus.json")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        AdventureFileParser.parseFile(file);
    }

    /** Lets the background tasks finish. */
    static void settle(android.app.Activity activity) throws InterruptedException {
        View wait = activity.findViewById(R.id.frameWait);
        for (int i = 0; i < 10 || (i < 50 && wait != null && wait.getVisibility() == View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void sectionsFilterShowHideAndFavourite() throws Exception {
        loadPois();
        ActivityController<ActivityPois> controller = Robolectric.buildActivity(ActivityPois.class).setup();
        ActivityPois activity = controller.get();
        settle(activity);

        ExpandableListView list = activity.findViewById(R.id.list);
        ExpandableListAdapter all = list.getExpandableListAdapter();
        // The church's group section and one category section for the two springs.
        assertEquals(2, all.getGroupCount());
        assertEquals(3, all.getChildrenCount(0) + all.getChildrenCount(1));

        // Sorted by distance, the springs follow the position as it moves.
        int springs = ((PoiSection) all.getGroup(0)).isCategory() ? 0 : 1;
        shadowOf(activity).clickMenuItem(R.id.action_sort_distance);
        activity.onPointUpdated(null, new TrackPoint(37.9701, 23.8000));
        assertEquals("Saint John spring", ((Poi) all.getChild(springs, 0)).getName());
        activity.onPointUpdated(null, new TrackPoint(37.9599, 23.7990));
        assertEquals("Kaisariani spring", ((Poi) all.getChild(springs, 0)).getName());

        // A submitted query filters by name and is kept, lower-cased, in the "pois" history.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Spring"));
        settle(activity);
        ExpandableListAdapter found = list.getExpandableListAdapter();
        assertEquals(1, found.getGroupCount());
        assertEquals(2, found.getChildrenCount(0));
        assertTrue(new SearchHistory("pois").loadHistory().contains("spring"));

        // The eye of a group section shows it on the map (saved as the visible category); a second tap hides it again.
        int church = ((PoiSection) all.getGroup(0)).isCategory() ? 1 : 0;
        View header = all.getGroupView(church, false, null, list);
        header.findViewById(R.id.imgView).performClick();
        assertEquals("churches", Preferences.getInstance().getVisiblePoiCategory());
        header.findViewById(R.id.imgView).performClick();
        assertEquals("", Preferences.getInstance().getVisiblePoiCategory());

        // "Add to favourites" in a POI row's menu stores the favourite in the database.
        Poi poi = (Poi) all.getChild(church, 0);
        assertFalse(new Poi(poi.getId()).isFavorite());
        View row = all.getChildView(church, 0, true, null, list);
        row.findViewById(R.id.imgMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorites_add));
        assertTrue(new Poi(poi.getId()).isFavorite());

        // "Go to point" (a POI without a page) asks for the routes to it.
        all.getChildView(church, 0, true, null, list).findViewById(R.id.imgMenu).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.actions_poi_navigate));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("Routes"));
        controller.pause().stop().destroy();
    }

    @Test
    public void reopenedListRestoresTheFirstChildOfTheOpenedSection() throws Exception {
        loadPois();
        ActivityController<ActivityPois> controller = Robolectric.buildActivity(ActivityPois.class).setup();
        ExpandableListView list = controller.get().findViewById(R.id.list);
        settle(controller.get());
        // Opening the first POI of the second section saves (1, 0) as the list position.
        list.expandGroup(1);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(ActivityPois.class).setup();
        list = controller.get().findViewById(R.id.list);
        settle(controller.get());
        assertTrue(list.isGroupExpanded(1));
        controller.pause().stop().destroy();
    }

    @Test
    public void showingASectionReloadsThePoisOfTheMapUnderneath() throws Exception {
        loadPois();
        AppStart.bindTrackingService();
        ActivityController<ActivityMap> mapController = Robolectric.buildActivity(ActivityMap.class).setup();
        ActivityMap map = mapController.get();
        ActivityController<ActivityPois> controller = Robolectric.buildActivity(ActivityPois.class).setup();
        ActivityPois activity = controller.get();
        settle(activity);

        // The eye of the church's group section puts its one POI on the map's POI layer.
        ExpandableListView list = activity.findViewById(R.id.list);
        ExpandableListAdapter all = list.getExpandableListAdapter();
        int church = ((PoiSection) all.getGroup(0)).isCategory() ? 1 : 0;
        all.getGroupView(church, false, null, list).findViewById(R.id.imgView).performClick();
        PoiLayer pois = null;
        for (Layer layer : map.getMap().layers())
            if (layer instanceof PoiLayer) pois = (PoiLayer) layer;
        assertEquals(1, pois.size());
        controller.pause().stop().destroy();
        mapController.pause().stop().destroy();
    }
}
