/*
 * Saves each kind of row the other parts keep and reads it back: tracks, routes, waypoints, app
 * messages, search history, profiles and settings in the main database, plus a site in the
 * separate sites database. setUp reuses DatabasesTest's start-up and reopen, so every test works
 * on freshly opened handles. Because the file is not deleted here, tests find their rows by the
 * returned id or by a unique name instead of assuming empty tables.
 */
package sollerix.lib.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.fcm.MessagePayload;
import sollerix.lib.routing.Route;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.tracking.ProfileList;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Waypoint;

/** Rows the other parts save in the main database come back as they were saved. */
@RunWith(RobolectricTestRunner.class)
public class SavedRowsTest {

	@Before
	public void setUp() throws Exception {
		DatabasesTest.startApp();
		DatabasesTest.reopenDatabases();
	}

	@Test
	public void trackKeepsItsPoints() {
		TrackPointList points = new TrackPointList();
		// The third TrackPoint argument is the altitude, read back at index 1 as 277.
		points.add(new TrackPoint(37.9819, 23.7430, 150));
		points.add(new TrackPoint(37.9833, 23.7436, 277));
		Track track = new Track(points, Color.RED);
		track.setName("Lycabettus");
		DatabaseWrapper db = Databases.getMainWritable();
		// saveWithPoints returns the new row id; the writable wrapper is closed before TrackList
		// reads the saved tracks.
		long id = track.saveWithPoints(db, true, null);
		db.close();

		Track loaded = null;
		// TrackList reads all saved tracks and the loop keeps the one with the returned id. If
		// none matches, loaded stays null and the next assertion fails with a
		// NullPointerException.
		for (Track saved : new TrackList()) {
			if (saved.getTrackId() == id) loaded = saved;
		}
		assertEquals("Lycabettus", loaded.getName());
		assertEquals(2, loaded.getPoints().size());
		assertEquals(277, loaded.getPoints().get(1).getAltitude(), 1e-9);
	}

	@Test
	public void routeKeepsItsPoints() {
		// The start and end points go to the constructor, and the two added points are what
		// loadPoints must later return.
		Route route = new Route(Route.RouteType.fromCode(0), new TrackPoint(37.97, 23.72), new TrackPoint(37.98, 23.74));
		route.setName("To the summit");
		route.setBounds(new GeoBounds(37.97, 23.72, 37.98, 23.74));
		route.addPoint(new TrackPoint(37.97, 23.72, 80));
		route.addPoint(new TrackPoint(37.98, 23.74, 277));
		long id = route.saveToDatabase(true);

		// Constructing by id gives the saved name, but the points are read only by the separate
		// loadPoints call.
		Route loaded = new Route(id);
		loaded.loadPoints();
		assertEquals("To the summit", loaded.getName());
		assertEquals(2, loaded.getPoints().size());
		assertEquals(23.74, loaded.getPoints().get(1).getLongitude(), 1e-9);
	}

	@Test
	public void waypointIsReadBackById() {
		Waypoint point = new Waypoint(37.9819, 23.7430, 277);
		point.setName("Chapel");
		DatabaseWrapper db = Databases.getMainWritable();
		long id = point.save(db);
		// The waypoint is read back by id through the same open wrapper, before that wrapper is
		// closed.
		Waypoint loaded = new Waypoint(db, id);
		db.close();
		assertEquals("Chapel", loaded.getName());
		assertEquals(23.7430, loaded.getLatLong().getLongitude(), 1e-9);
	}

	@Test
	public void appMessageKeepsItsType() {
		Map<String, String> data = new HashMap<>();
		// The payload's type string "5" must come back from the saved row as UserMessage, along
		// with the title.
		data.put("type", "5");
		data.put("title", "Meeting point");
		data.put("message", "At the chapel");
		long id = new FcmMessage(new MessagePayload(data)).save();

		FcmMessage loaded = new FcmMessage(id);
		assertEquals(FcmMessage.MessageTypeEnum.UserMessage, loaded.getType());
		assertEquals("Meeting point", loaded.getTitle());
	}

	@Test
	public void searchHistoryIsKeptPerType() {
		new SearchHistory("poi").recordQuery("Agios Georgios");
		// The query is read back lower-cased, so "Agios Georgios" is found as "agios georgios".
		// History is kept per type name, so the adventure history does not contain it.
		assertTrue(new SearchHistory("poi").loadHistory().contains("agios georgios"));
		assertFalse(new SearchHistory("adventure").loadHistory().contains("agios georgios"));
	}

	@Test
	public void profileAndSettingSurviveReload() {
		ProfileList profiles = new ProfileList();
		// Profile 0 is changed and saved; a new ProfileList reads the profiles again, so 17 proves
		// the value reached the database.
		profiles.get(0).setTimeInterval(17);
		profiles.get(0).save();
		assertEquals(17, new ProfileList().get(0).getTimeInterval());

		// Settings are stored as key-value pairs, so an int written under a key is read back under
		// the same key.
		Databases.getSettings().setInt("map_zoom", 14);
		assertEquals(14, Databases.getSettings().getInt("map_zoom"));
	}

	@Test
	public void siteIsSavedInTheSitesDatabase() {
		sollerix.lib.sites.Site site = new sollerix.lib.sites.Site();
		site.setNameEn("Lycabettus Theatre");
		// Sites are kept in their own database, which is wrapped in DatabaseWrapper to use the
		// same save and query calls.
		SitesDatabase sites = SitesDatabase.create();
		DatabaseWrapper db = DatabaseWrapper.wrap(sites.getWritableDatabase());
		site.save(db);
		Cursor c = db.query("select name_en from sites where name_en = ?", new String[] { "Lycabettus Theatre" });
		assertTrue(c.moveToFirst());
		c.close();
		db.close();
	}
}
