/*
 * Tests the main map screen under Robolectric. Before each test the app start-up runs and the
 * tracking service is bound. Each test then opens ActivityMap, sometimes with an extra or a result
 * from another screen, and checks the map's layers, its position, or where a camera move ends.
 * Menu and drawer actions are checked against the screens they start. Tracking, location,
 * coordinate and dialog actions are driven on a simulated GPS fix. A name search runs against a
 * small POI database written beside a map file. Shared state such as CurrentMap, Preferences and
 * the databases is reached through static accessors, and the last test resets the current map.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sollerix.lib.MapDefaults;
import sollerix.lib.R;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.maps.map.CurrentMap;
import sollerix.lib.maps.map.LocalVectorMapSource;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.layers.AdventureTouchLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.signs.ActivityProjects;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.state.TrackRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.layers.Layer;
import org.oscim.layers.TileGridLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapTest {

    @Before
    public void startApp() throws Exception {
        // The app's own start-up, and the tracking service the map's tracker binds to.
        AppStart.run();
        // The service is bound after the app start-up has run, because the map's tracker in each
        // test relies on it.
        AppStart.bindTrackingService();
    }

    private ActivityMap open(Intent intent) {
        // setup() runs the activity through create, start and resume, so the layers and views
        // exist when it returns.
        return Robolectric.buildActivity(ActivityMap.class, intent).setup().get();
    }

    /** Where the running animation ends: VTM's animator keeps the move as a delta from the start. */
    private static MapPosition animationTarget(ActivityMap map) {
        // Only x and y are summed, so the result is meaningful just for latitude and longitude.
        // For example, a start x of 0.5 with a delta of 0.01 ends at x 0.51.
        MapPosition start = map.getMap().getMapPosition();
        MapPosition delta = map.getMap().animator().getEndPosition();
        MapPosition end = new MapPosition();
        end.x = start.x + delta.x;
        end.y = start.y + delta.y;
        return end;
    }

    /**
     * Counts layers by isInstance, so subclasses of the given type are counted as well.
     */
    private static int count(ActivityMap map, Class<?> type) {
        int n = 0;
        for (Layer layer : map.getMap().layers())
            if (type.isInstance(layer)) n++;
        return n;
    }

    @Test
    public void theMapOpensAtTheSavedPositionWithItsLayers() {
        MapPosition saved = new MapPosition();
        saved.setPosition(37.9838, 23.7275);
        saved.setZoomLevel(14);
        // The position is saved before the activity opens, because the map reads it while opening.
        Preferences.saveMapPosition(saved);

        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        assertSame(map, ActivityMap.getInstance());
        MapPosition shown = map.getMap().getMapPosition();
        assertEquals(37.9838, shown.getLatitude(), 1e-6);
        assertEquals(23.7275, shown.getLongitude(), 1e-6);
        assertEquals(14, shown.getZoomLevel());
        // adventures, saved tracks and saved points
        assertEquals(1, count(map, AdventureOverlay.class));
        assertEquals(1, count(map, TrackLayer2.class));
        assertEquals(1, count(map, WaypointLayer.class));
    }

    @Test
    public void withNothingSavedTheMapMovesToTheDefaultCentre() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        // the move starts 2 s after the screen opens
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        MapPosition target = animationTarget(map);
        MapPosition centre = MapDefaults.defaultCenter();
        assertEquals(centre.getLatitude(), target.getLatitude(), 1e-4);
        assertEquals(centre.getLongitude(), target.getLongitude(), 1e-4);
        // the default map is kept under its own id, the folder its tiles are stored in
        assertEquals(CurrentMap.get().getId(), Preferences.getCurrentTileSource());
    }

    /** The menu and drawer actions that open a screen, with the screen each names. */
    private static Map<Integer, Class<?>> screens() {
        // A LinkedHashMap keeps insertion order, so failures are reported in this order. The keys
        // are menu ids. Several ids share one screen: three open ActivityAppInfo and two open
        // ActivityFavorites.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.action_maps, ActivitySelectMap.class);
        screens.put(R.id.action_adventures, ActivityAdventures.class);
        screens.put(R.id.action_sites, ActivitySites.class);
        screens.put(R.id.action_app_info, ActivityAppInfo.class);
        screens.put(R.id.action_help, ActivityAppInfo.class);
        screens.put(R.id.action_legend, ActivityAppInfo.class);
        screens.put(R.id.action_data, ActivityData.class);
        screens.put(R.id.action_settings, ActivityPreference.class);
        screens.put(R.id.action_about, ActivityAbout.class);
        screens.put(R.id.action_profile, ActivityProfiles.class);
        screens.put(R.id.action_pois, ActivityPois.class);
        screens.put(R.id.action_favorites, ActivityFavorites.class);
        screens.put(R.id.action_nearme, ActivityFavorites.class);
        screens.put(R.id.action_signs, ActivitySigns.class);
        screens.put(R.id.action_projects, ActivityProjects.class);
        screens.put(R.id.action_trip_computer, ActivityTripComputer.class);
        screens.put(R.id.action_gps_info, ActivityGpsInfo.class);
        screens.put(R.id.action_sun_moon, ActivityAstro.class);
        return screens;
    }

    @Test
    public void menuActionsStartTheScreensTheyName() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<Integer, Class<?>> screen : screens().entrySet()) {
            // The resource entry name makes a failure readable, for example "action_sites ->
            // nothing".
            String name = map.getResources().getResourceEntryName(screen.getKey());
            shadowOf(map).clickMenuItem(screen.getKey());
            // getNextStartedActivity removes the intent it returns, so each pass sees only what
            // its own click started.
            Intent started = shadowOf(map).getNextStartedActivity();
            if (started == null || !screen.getValue().getName().equals(started.getComponent().getClassName()))
                wrong.add(name + " -> " + (started == null ? "nothing" : started.getComponent().getClassName()));
        }
        // Collecting every mismatch and comparing with an empty list reports all wrong actions in
        // one failure.
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void drawerEntriesStartTheScreensTheyName() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        ListView drawer = map.findViewById(R.id.list_slidermenu);
        Map<Integer, Class<?>> screens = screens();
        List<String> wrong = new ArrayList<>();
        int opened = 0;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The adapter's item ids are the same menu ids used as keys in screens(), so the same
            // table checks the drawer.
            int id = (int) drawer.getAdapter().getItemId(i);
            // Entries without a screen in the table are skipped, and only clicked entries add to
            // "opened".
            if (!screens.containsKey(id)) continue;
            drawer.performItemClick(null, i, id);
            Intent started = shadowOf(map).getNextStartedActivity();
            if (started == null || !screens.get(id).getName().equals(started.getComponent().getClassName()))
                wrong.add(map.getResources().getResourceEntryName(id) + " -> " + (started == null ? "nothing" : started.getComponent().getClassName()));
            opened++;
        }
        assertEquals(new ArrayList<String>(), wrong);
        // data, favourites, near me, map source, the map's legend, settings, trip computer, GPS info, sun/moon, help
        assertEquals(10, opened);
    }

    private static long savePoint(double lat, double lon) {
        DatabaseWrapper db = Databases.getMainReadable();
        // The point is saved with altitude 300, and its database id becomes the extra.
        long id = new Waypoint(lat, lon, 300).save(db);
        db.close();
        return id;
    }

    @Test
    public void aPointFocusExtraMovesTheMapToThatPoint() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
        intent.putExtra("POINT_FOCUS", savePoint(37.9818, 23.7434));
        ActivityMap map = open(intent);
        // The extras are handled 750 ms after onCreate.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        MapPosition target = animationTarget(map);
        assertEquals(37.9818, target.getLatitude(), 1e-4);
        assertEquals(23.7434, target.getLongitude(), 1e-4);
    }

    @Test
    public void anAdventureSourceExtraShowsThatAdventure() throws Exception {
        Adventure adventure = lycabettusWithDetails();
        // 2535 s is shown as "42 min 15 s", since 42 × 60 = 2520 and 15 s remain.
        adventure.setAscentTime(2535);
        adventure.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
        intent.putExtra("ADVENTURES_SOURCE", adventure.getId());
        ActivityMap map = open(intent);
        // handled 750 ms after onCreate, then loaded 500 ms later
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);

        TextView name = map.findViewById(R.id.txtAdventureNameBig);
        assertEquals(adventure.getName(), name.getText().toString());
        assertEquals("42 min 15 s", ((TextView) map.findViewById(R.id.txtAdvTime)).getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.frameGraphAdventureSimulation).getVisibility());
        // the preview starts with the graph panel collapsed; its button opens it
        assertEquals(View.GONE, map.findViewById(R.id.frameGraphDetails).getVisibility());
        map.findViewById(R.id.imgGraphExpand).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.frameGraphDetails).getVisibility());

        // following it from the map's action on a GPS fix: the tracker's first directions show
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Remembering the activity type lets tracking start without a dialog that would block the
        // click.
        Preferences.getInstance().setActivityTypeRemember(true);
        AppStart.gpsFix(37.98, 23.74);
        shadowOf(map).clickMenuItem(R.id.action_tracking_start_adventure);
        // Starting tracking posts work to the main looper, which must run before isRecording is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getTracker().isRecording());
        assertEquals("120.00 m", ((TextView) map.findViewById(R.id.txtCrossAltitude)).getText().toString());

        // the tracker's directions along it: the distance left, with its words and unit
        TrackPoint here = new TrackPoint(37.98, 23.74, 200);
        // Only the 1200 among these values shows in the distance text, as "at 1200 m".
        map.onDirectionsUpdated(new TrackingDirections(TrackingDirections.TrackingTypeEnum.Initializing,
                1L, false, here, here, 0L, 0f, here, 40L, 90f, 300L, 1200L, 1500L, null, null, null, null));
        assertEquals("at 1200 m", ((TextView) map.findViewById(R.id.txtMeters)).getText().toString());
    }

    @Test
    public void aTrackChosenInMyDataComesBackIntoTheMap() {
        Track track = new Track();
        // The loop gives three points at latitude 38.00, 38.01 and 38.02, all at longitude 23.9,
        // so the middle one is 38.01.
        for (int i = 0; i < 3; i++)
            track.getPoints().add(new TrackPoint(38.0 + i * 0.01, 23.9, 200));
        DatabaseWrapper db = Databases.getMainReadable();
        long trackId = track.saveWithPoints(db, true, null);
        db.close();

        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        shadowOf(map).clickMenuItem(R.id.action_data);
        Intent data = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityData.class.getName(), data.getComponent().getClassName());
        // The result is delivered as if My data had returned, with the saved track's id under
        // "TRACK_FOCUS".
        shadowOf(map).receiveResult(data, Activity.RESULT_OK, new Intent().putExtra("TRACK_FOCUS", trackId));

        // the map moves to the track: its middle point is the centre of the move
        MapPosition target = animationTarget(map);
        assertEquals(38.01, target.getLatitude(), 1e-3);
        assertEquals(23.9, target.getLongitude(), 1e-3);
    }

    @Test
    public void aMapChosenInSelectMapReplacesTheShownOne() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        // The opened map starts on the "tn_gr" source. The chosen result then replaces it with
        // "osm".
        assertEquals("tn_gr", CurrentMap.get().getId());
        shadowOf(map).clickMenuItem(R.id.action_maps);
        Intent select = shadowOf(map).getNextStartedActivity();
        shadowOf(map).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("MAP_SOURCE", "osm"));

        assertEquals("osm", CurrentMap.get().getId());
        // the new map's grid and tiles take the old ones' place, beneath the other layers (the
        // tiles just above VTM's event layer)
        assertEquals(1, count(map, TileGridLayer.class));
        assertEquals(1, count(map, AdventureTouchLayer.class));
        assertTrue(map.getMap().layers().get(2) instanceof AdventureTouchLayer);
    }

    @Test
    public void theInfoScreensShowPathsResultOpensTheAdventures() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        shadowOf(map).clickMenuItem(R.id.action_app_info);
        org.robolectric.shadows.ShadowActivity.IntentForResult info = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityAppInfo.class.getName(), info.intent.getComponent().getClassName());
        // The info screen is started for a result with request code 1002. Its "ADVENTURES_SHOW"
        // answer is what leads on to the adventures list.
        assertEquals(1002, info.requestCode);
        shadowOf(map).receiveResult(info.intent, Activity.RESULT_OK, new Intent().putExtra("ADVENTURES_SHOW", true));
        assertEquals(ActivityAdventures.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /** Adventure 101, Lycabettus hill, with its details file. */
    private Adventure lycabettusWithDetails() throws Exception {
        // Adventures are loaded first so that id 101 exists. Then the details are copied to the
        // file path Adventure gives for that id.
        AdventureListTest.loadAdventures();
        File details = Adventure.getAdventureFile(101);
        // The parent folder may not exist yet in a fresh sandbox, and Files.copy does not create
        // it.
        details.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/server/adventure/lycabettus")) {
            // REPLACE_EXISTING keeps the copy from throwing when the file is already there.
            Files.copy(in, details.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new AdventureList().findById(101);
    }


    @Test
    public void trackingActionsWorkOnTheGpsFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // the activity type is remembered, so tracking starts without asking for it
        Preferences.getInstance().setActivityTypeRemember(true);
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        // The fix is delivered only after the map has opened, so the map's tracker receives it as
        // its last point.
        AppStart.gpsFix(37.9715, 23.7257);
        assertNotNull(map.getTracker().getLastPoint());

        shadowOf(map).clickMenuItem(R.id.action_location_center);
        // Centring starts an animation, so the check reads where it ends rather than the current
        // position.
        MapPosition target = animationTarget(map);
        assertEquals(37.9715, target.getLatitude(), 1e-4);
        assertEquals(23.7257, target.getLongitude(), 1e-4);

        // the left menu offers the other one of the location lock pair
        View popup = map.findViewById(R.id.popupLeft);
        shadowOf(map).clickMenuItem(R.id.action_location_lock_on);
        // The popup's buttons are tagged with their action ids, which lets findViewWithTag reach
        // each one.
        assertEquals(View.GONE, popup.findViewWithTag(R.id.action_location_lock_on).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewWithTag(R.id.action_location_lock_off).getVisibility());
        shadowOf(map).clickMenuItem(R.id.action_location_lock_off);
        assertEquals(View.VISIBLE, popup.findViewWithTag(R.id.action_location_lock_on).getVisibility());

        // UTM coordinates show in their own status text, in place of the two degree texts
        map.onContextItemSelected(new RoboMenuItem(R.id.action_coordinates_type_utm));
        TextView utm = map.findViewById(R.id.txtStatus4);
        assertEquals(View.VISIBLE, utm.getVisibility());
        // Longitude 23.7257 lies in UTM zone 34, because floor((23.7257 + 180) / 6) + 1 = 34, so
        // the text begins with the zone.
        assertTrue(utm.getText().toString(), utm.getText().toString().startsWith("34"));
        // The coordinate type is set back to degrees and minutes, so later status texts use the
        // degree format again.
        map.onContextItemSelected(new RoboMenuItem(R.id.action_coordinates_type_dmm));

        shadowOf(map).clickMenuItem(R.id.action_share_location);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(map.getSupportFragmentManager().findFragmentByTag("ShareOptions"));

        shadowOf(map).clickMenuItem(R.id.action_tracking_start);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getTracker().isRecording());
        // pause and resume: the tracker stops and goes on recording the service's fixes
        shadowOf(map).clickMenuItem(R.id.action_tracking_pause);
        // Pausing keeps the tracker showing on the map without recording, which isMapOnly reports
        // as true.
        assertTrue(map.getTracker().isMapOnly());
        shadowOf(map).clickMenuItem(R.id.action_tracking_resume);
        assertFalse(map.getTracker().isMapOnly());

        shadowOf(map).clickMenuItem(R.id.action_tracking_stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.getTracker().isRecording());
    }

    @Test
    public void dialogActionsOpenTheirDialogs() {
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        shadowOf(map).clickMenuItem(R.id.action_add_point);
        shadowOf(map).clickMenuItem(R.id.action_select_project);
        shadowOf(map).clickMenuItem(R.id.action_select_region);
        // All four actions are clicked before one idle. Each of them adds a dialog fragment or
        // starts a measurement.
        shadowOf(map).clickMenuItem(R.id.action_measure_start);
        // the compass button on the map opens the compass menu
        ((ViewGroup) map.findViewById(R.id.mapView).getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager fm = map.getSupportFragmentManager();
        // The framework fragment manager commits its dialogs later. Running its pending
        // transactions lets findFragmentByTag see them.
        map.getFragmentManager().executePendingTransactions();
        assertNotNull(fm.findFragmentByTag("Point"));
        // with no project yet the picker hands on to the new-project dialog
        assertNotNull(fm.findFragmentByTag("SelectProject"));
        assertNotNull(map.getFragmentManager().findFragmentByTag("SelectTag"));
        assertNotNull(map.getFragmentManager().findFragmentByTag("MsgMeasurement"));
        assertNotNull(map.getFragmentManager().findFragmentByTag("CompasContextMenu"));
        // Starting a measurement puts the static TrackRecorder into recording.
        assertTrue(TrackRecorder.isRecording());
        // the measure bar's stop ends the measurement
        map.findViewById(R.id.editControl).findViewById(R.id.btnStop).performClick();
        assertFalse(TrackRecorder.isRecording());
    }

    @Test
    public void aFixNearAnAdventureFillsTheAvailableAdventuresButton() throws Exception {
        lycabettusWithDetails();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        // 17 m north of the start of adventure 101
        AppStart.gpsFix(37.97915, 23.7400);
        AvailableAdventuresButton button = map.findViewById(R.id.imgAvailableAdventures);
        // the nearby adventures are looked up off the UI thread
        for (int i = 0; i < 1000 && button.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("1", ((TextView) button.findViewById(R.id.txt)).getText().toString());
    }

    /** A map file name with a POI file (.mai) beside it that holds one POI, its name stored plainly (rotation 0). */
    private static File poiFile(String name, double lat, double lon) {
        // Only the .mai database is written. The returned map file is a path beside it that is not
        // created here.
        File map = new File(RuntimeEnvironment.getApplication().getCacheDir(), "search.map");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(map.getParent(), "search.mai"), null);
        db.execSQL("create table metadata (name text, value text)");
        db.execSQL("create table poi_index (id integer, x integer, y integer, z integer, p integer)");
        db.execSQL("create table poi_data (id integer, t integer, g text, e text, gs text, es text)");
        db.execSQL("insert into metadata values ('sn', '000000000000')");
        db.execSQL("insert into poi_index values (1, ?, ?, 14, 1)", new Object[] {
                Math.round(lat * 1E6) - 30000000, Math.round(lon * 1E6) - 19200000 });
        // The name is stored as typed and in upper case, in the two columns the search reads.
        db.execSQL("insert into poi_data values (1, 5, null, ?, null, ?)", new Object[] { name, name.toUpperCase() });
        db.close();
        return map;
    }

    @Test
    public void aNameSearchShowsPoisAndAdventuresOnTheSearchLayer() throws Exception {
        Adventure adventure = lycabettusWithDetails();
        ActivityMap map = open(new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class));
        File mapFile = poiFile("Lycabettus chapel", 37.9850, 23.7460);
        // The local vector source points at the test map file, so its POI database is the one the
        // search reads.
        CurrentMap.set(new LocalVectorMapSource(map, mapFile.getName(), mapFile.getAbsolutePath(), 12, 16, true));
        MapPosition position = new MapPosition();
        position.setPosition(adventure.getMarkerPoint());
        position.setZoomLevel(15);
        // The map is centred on the adventure's marker point, which is why a tap in the middle of
        // the map reaches that marker.
        map.getMap().setMapPosition(position);

        // What the long-press menu's "Search the map" runs (the menu offers it only on a SolleRix
        // map file, which the test has none of): the name dialog opens.
        Method searchAt = ActivityMap.class.getDeclaredMethod("searchAt", double.class, double.class);
        searchAt.setAccessible(true);
        searchAt.invoke(map, position.getLatitude(), position.getLongitude());
        shadowOf(Looper.getMainLooper()).idle();
        SearchDialogFragment dialog = (SearchDialogFragment) map.getSupportFragmentManager().findFragmentByTag("SearchName");
        ((EditText) dialog.getDialog().findViewById(R.id.txt)).setText("Lycabettus");
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SearchMarkerLayer results = null;
        for (Layer layer : map.getMap().layers())
            if (layer instanceof SearchMarkerLayer) results = (SearchMarkerLayer) layer;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < results.size(); i++)
            found.add(results.createItem(i).getTitle());
        // Both the POI from the file and the adventure match "Lycabettus". They appear in this
        // order on the search layer.
        assertEquals(java.util.Arrays.asList("Lycabettus chapel", "Lycabettus hill"), found);
        // The search term is kept in the "pois" history in lower case.
        assertTrue(new SearchHistory("pois").loadHistory().contains("lycabettus"));

        // a tap on the adventure's marker in the middle of the map selects it
        android.view.MotionEvent touch = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP,
                map.getMap().getWidth() / 2f, map.getMap().getHeight() / 2f, 0);
        assertTrue(results.onGesture(Gesture.TAP, new AndroidMotionEvent().wrap(touch)));
        TextView name = map.findViewById(R.id.txtAdventureNameBig);
        assertEquals(adventure.getName(), name.getText().toString());
        // CurrentMap is static. Resetting it keeps the local test source out of later tests.
        CurrentMap.set(null);
    }
}
