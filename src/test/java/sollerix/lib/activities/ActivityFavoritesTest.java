/*
 * Tests ActivityFavorites, which lists points of interest and adventures as ListItem rows whose
 * payloads are Poi or Adventure objects. With is_near and a latitude and longitude, it lists what
 * lies within a radius set by a seek bar. With is_near but no position, it waits for a fix through
 * onPointUpdated; without is_near, it lists favourites. Data comes from ActivityPoisTest.loadPois
 * or from storeAdventures, and each test waits with ActivityPoisTest.settle before reading the
 * list.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.adventures.list.ListItem;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackPoint;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Near me and favourites on the test POIs and adventures: the springs within 2 km by distance with distance and bearing, a favourite toggled and listed; adventures by their route's distance, the starred one alone. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFavoritesTest {

    /**
     * Returns adapter positions rather than items, so a row can later be inflated from them; rows
     * with other payloads are skipped.
     */
    private static List<Integer> poiRows(ListAdapter adapter) {
        List<Integer> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ListItem) adapter.getItem(i)).getPayload() instanceof Poi) {
                rows.add(i);
            }
        }
        return rows;
    }

    /**
     * Ids come in adapter order, so the assertions check the order of the list as well as its
     * content.
     */
    private static List<Long> adventureIds(ListAdapter adapter) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object payload = ((ListItem) adapter.getItem(i)).getPayload();
            if (payload instanceof Adventure) {
                ids.add(((Adventure) payload).getId());
            }
        }
        return ids;
    }

    /** Two adventures stored as the download stores them, east-west lines passing 0.5 km (401) and 1.5 km (402) north of 37.97, 23.75; their ends are 1.8 and 2.3 km away. */
    private static void storeAdventures() throws Exception {
        AdventureListTest.init();
        File archive = new File(StoragePaths.getStoragePath(), "advs.json");
        archive.getParentFile().mkdirs();
        // Each bbox gives latitude then longitude, and both corners share one latitude: each
        // adventure is an east-west line from 23.73 to 23.77.
        Files.writeString(archive.toPath(), "{\"advs\": {"
                + "\"a1\": {\"id\": 401, \"name_EN\": \"Near\", \"bbox\": \"BOX(37.9745 23.73,37.9745 23.77)\"},"
                + "\"a2\": {\"id\": 402, \"name_EN\": \"Far\", \"bbox\": \"BOX(37.9835 23.73,37.9835 23.77)\"}}}");
        AdventureFileParser.parseFile(archive);
        for (String[] adventure : new String[][] { { "401", "37.9745" }, { "402", "37.9835" } }) {
            // Each details file holds the route as two points, x the longitude and y the latitude,
            // along the same line as its bbox.
            File details = Adventure.getAdventureFile(Long.parseLong(adventure[0]));
            details.getParentFile().mkdirs();
            Files.writeString(details.toPath(),
                    "{\"detail_en\": {\"text\": \"A path\"}, \"data\": {\"coor\": {\"0\": {\"x\": 23.73, \"y\": " + adventure[1]
                    + "}, \"1\": {\"x\": 23.77, \"y\": " + adventure[1] + "}}}}");
        }
    }

    @Test
    public void favouritesListTheStarredAdventureAlone() throws Exception {
        storeAdventures();
        // Only 402 is starred, and it is saved before the activity is built so the first load sees
        // it.
        Adventure starred = new Adventure(402);
        starred.setFavorite(true);
        starred.save();
        ActivityController<ActivityFavorites> controller = Robolectric.buildActivity(ActivityFavorites.class).setup();
        ActivityPoisTest.settle(controller.get());
        // 401 is stored but not starred, so it must not appear.
        assertEquals(Arrays.asList(402L), adventureIds(((ListView) controller.get().findViewById(R.id.list)).getAdapter()));
        controller.pause().stop().destroy();
    }

    @Test
    public void nearMeListsTheAdventuresWhoseRoutePassesWithinTheRadius() throws Exception {
        storeAdventures();
        // 37.97, 23.75 is the point both routes are measured from: 401 lies 0.5 km north of it,
        // 402 lies 1.5 km north.
        Intent near = new Intent().putExtra("is_near", true).putExtra("latitude", 37.97).putExtra("longitude", 23.75);
        ActivityController<ActivityFavorites> controller = Robolectric.buildActivity(ActivityFavorites.class, near).setup();
        ActivityFavorites activity = controller.get();
        ActivityPoisTest.settle(activity);
        ListView list = activity.findViewById(R.id.list);
        // 2 km, as it opens: both routes pass within it.
        assertEquals(Arrays.asList(402L, 401L), adventureIds(list.getAdapter()));

        // 1 km on the bar: only the route 0.5 km away.
        SeekBar seek = activity.findViewById(R.id.seekBarNear);
        seek.setProgress(0);
        // setProgress fires onProgressChanged but not onStopTrackingTouch, so the test calls the
        // stop callback itself; the list changes only after that call.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        ActivityPoisTest.settle(activity);
        // Route 402, 1.5 km away, falls outside 1 km.
        assertEquals(Arrays.asList(401L), adventureIds(list.getAdapter()));
        controller.pause().stop().destroy();
    }

    @Test
    public void nearMeListsPoisByDistanceAndFavouritesListsTheStarredOne() throws Exception {
        ActivityPoisTest.loadPois();
        // 100 m south of the Kaisariani spring: both springs are within the 2 km radius, the church (5 km) is not.
        Intent near = new Intent().putExtra("is_near", true).putExtra("latitude", 37.9591).putExtra("longitude", 23.7990);
        ActivityController<ActivityFavorites> controller = Robolectric.buildActivity(ActivityFavorites.class, near).setup();
        ActivityFavorites activity = controller.get();
        ActivityPoisTest.settle(activity);

        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<Integer> rows = poiRows(adapter);
        // Only the two springs; the church, 5 km away, is outside the radius.
        assertEquals(2, rows.size());
        Poi nearest = (Poi) ((ListItem) adapter.getItem(rows.get(0))).getPayload();
        assertEquals("Kaisariani spring", nearest.getName());
        // Distance in metres, within 2 m of the 100 m offset.
        assertEquals(100, nearest.getDistance(), 2);
        // Due north: the arrow points up (bearing 0 less a heading of 0) and the distance is shown.
        View row = adapter.getView(rows.get(0), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtDistance).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.txtDistance)).getText().length() > 0);
        // Rotation in degrees, within 1 of 0.
        assertEquals(0, row.findViewById(R.id.imgBearing).getRotation(), 1);

        // "Add to favourites" in the row's menu stars it.
        row.findViewById(R.id.imgMenu).performClick();
        // imgMenu opens a popup; the shadow returns the last one shown, and its listener is called
        // directly as a tap on the item would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_favorites_add));
        // A new Poi built from the id checks the favourite state apart from the listed object.
        assertTrue(new Poi(nearest.getId()).isFavorite());
        // The near-me screen is torn down before a favourites screen is built on the same data.
        controller.pause().stop().destroy();

        // The favourites list (no position) shows that spring only.
        controller = Robolectric.buildActivity(ActivityFavorites.class).setup();
        activity = controller.get();
        ActivityPoisTest.settle(activity);
        adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        rows = poiRows(adapter);
        // Only the starred spring is listed.
        assertEquals(1, rows.size());
        assertEquals(nearest.getId(), ((Poi) ((ListItem) adapter.getItem(rows.get(0))).getPayload()).getId());
        controller.pause().stop().destroy();
    }

    @Test
    public void nearMeOpenedWithoutPositionFillsOnTheFirstFix() throws Exception {
        ActivityPoisTest.loadPois();
        ActivityController<ActivityFavorites> controller =
                Robolectric.buildActivity(ActivityFavorites.class, new Intent().putExtra("is_near", true)).setup();
        ActivityFavorites activity = controller.get();
        ListView list = activity.findViewById(R.id.list);
        // No adapter is set while no position is known.
        assertEquals(null, list.getAdapter());

        // A fix at the same spot as the near-me test is fed straight to the screen, with null as
        // the first argument.
        activity.onPointUpdated(null, new TrackPoint(37.9591, 23.7990));
        // Waits up to 100 rounds of 20 ms for the background load to set an adapter.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The same two springs as when the position comes with the intent.
        assertEquals(2, poiRows(list.getAdapter()).size());
        controller.pause().stop().destroy();
    }
}
