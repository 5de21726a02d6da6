package sollerix.lib.maps.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.PoiProximityChecker;
import sollerix.lib.tracking.TrackingListeners;

import android.content.Intent;
import android.database.MatrixCursor;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.event.Gesture;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The POIs of the map screen: the one it is sent to (PoiLayer3) and those of the chosen group (PoiLayer). */
@RunWith(RobolectricTestRunner.class)
public class PoiLayer3Test {

	private Poi spring, chapel;

	/** A POI of the "water" group, saved as the app saves the ones it downloads. */
	private static Poi save(String tnId, String name, double lat, double lon) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "poi_type", "name_gr", "name_gr_cap",
				"name_en", "name_en_cap", "name_fr", "name_fr_fap", "name_de", "name_de_fap", "lat", "lon",
				"level", "hasinfo", "favorite", "tn_id", "group_id", "area", "is_sign"});
		c.addRow(new Object[] {0, "0", name, null, name, null, null, null, null, null, lat, lon,
				0, 0, 0, tnId, "water", null, 0});
		c.moveToFirst();
		Poi poi = new Poi(c);
		c.close();
		DatabaseWrapper db = Databases.getMainReadable();
		poi.save(db, Shared.AppConfig.getActiveTag());
		db.close();
		return poi;
	}

	@Before
	public void savePois() throws Exception {
		AppStart.run();
		spring = save("p1", "Spring", MapTestSupport.LAT + 0.005, MapTestSupport.LON);
		chapel = save("p2", "Chapel", MapTestSupport.LAT, MapTestSupport.LON - 0.005);
	}

	private static String bubbleTitle(MapTestSupport m) {
		return m.text(R.id.bubble_title);
	}

	@Test
	public void thePoiTheMapIsSentToShowsItsBubbleOnATapAndTheMapsOnALongPress() throws Exception {
		MapTestSupport m = new MapTestSupport(new Intent().putExtra("ADVENTURES_POI", chapel.getId()));
		// the extras are handled 750 ms after the screen opens
		m.idleFor(800);
		assertEquals(1, m.layer(PoiLayer3.class).size());
		m.map.setMapPosition(MapTestSupport.LAT, MapTestSupport.LON, 1 << 14);

		m.gesture(Gesture.TAP, chapel.getGeoPoint());
		// the map moves to the POI and the bubble shows 600 ms later
		m.idleFor(700);
		// the POI's own bubble, with a link row
		assertNotNull(m.activity.findViewById(R.id.linkInfo));
		assertEquals("Chapel", bubbleTitle(m));

		m.gesture(Gesture.LONG_PRESS, chapel.getGeoPoint());
		m.idleFor(700);
		// the map screen's plain POI bubble takes its place
		assertNull(m.activity.findViewById(R.id.linkInfo));
		assertEquals("Chapel", bubbleTitle(m));
	}

	@Test
	public void aTapOnAPoiOfTheChosenGroupOpensItsPage() throws Exception {
		AdventureSite page = new AdventureSite();
		page.setPoiId("p1");
		page.setDescriptionEn("<p>Spring water all year</p>");
		page.setDescriptionGr("<p>Spring water all year</p>");
		DatabaseWrapper db = Databases.getMainReadable();
		page.saveToDb(db);
		db.close();
		Preferences.getInstance().setVisiblePoiCategory("water");
		MapTestSupport m = new MapTestSupport();

		m.gesture(Gesture.TAP, spring.getGeoPoint());
		m.idleFor(700);
		View bubble = m.activity.findViewById(R.id.linkInfo);
		((View) bubble.getParent()).performClick();
		Intent started = shadowOf(m.activity).getNextStartedActivity();
		assertEquals("sollerix.lib.activities.ActivityLinkPoi", started.getComponent().getClassName());
		assertEquals("p1", started.getStringExtra("poi_id"));
	}

	@Test
	public void aFixWithin20MetresOfAPoiShowsItsBubble() throws Exception {
		// the check runs at most once in 30 s and one at a time, and an earlier test's fixes may just have started it
		AppStart.setStatic(PoiProximityChecker.class, "lastRun", 0L);
		AppStart.setStatic(PoiProximityChecker.class, "busy", false);
		// the map screens of earlier tests are never destroyed, so they still listen
		java.lang.reflect.Field listeners = TrackingListeners.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		((java.util.List<?>) listeners.get(null)).clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		MapTestSupport m = new MapTestSupport();

		// 11 m south of the spring
		AppStart.gpsFix(spring.getLatitude() - 0.0001, spring.getLongitude());
		m.idleFor(700);
		assertEquals("Spring", bubbleTitle(m));
	}
}
