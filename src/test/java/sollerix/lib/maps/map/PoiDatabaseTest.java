/*
 * Checks offline POI search in the .mai SQLite file that lies beside the current map. The test
 * builds such a file with the tables metadata, poi_index and poi_data, makes an athens.map source
 * current, and expects searchPoisByName and findNearestPoi to read the POIs back. Names are stored
 * shifted along ALPHABET and coordinates as offset integers, so the helpers here write them in the
 * form the search reads.
 */
package sollerix.lib.maps.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.core.BoundingBox;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.settings.Preferences;

/** Offline POI search in the POI file (.mai) that lies beside the current map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PoiDatabaseTest {

	/**
	 * Holds 54 characters: 26 upper-case letters, 26 lower-case letters, a full stop and a space;
	 * encode shifts their positions.
	 */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz. ";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void tearDown() {
		// CurrentMap is shared state, and clearing it keeps this test's map source from reaching
		// later tests.
		CurrentMap.set(null);
	}

	// Names are stored with each letter moved 'rotation' places on in the alphabet.
	private static String encode(String text, int rotation) {
		// Each character found in ALPHABET moves on by the rotation, wrapping at the end; any
		// other character, such as a digit, passes unchanged. With rotation 2, "P" becomes "R",
		// and "." at index 52 goes to (52 + 2) % 54 = 0, which is "A".
		StringBuilder encoded = new StringBuilder();
		for (char c : text.toCharArray()) {
			int i = ALPHABET.indexOf(c);
			encoded.append(i < 0 ? c : ALPHABET.charAt((i + rotation) % ALPHABET.length()));
		}
		return encoded.toString();
	}

	private void addPoi(SQLiteDatabase db, int id, double lat, double lon, String greek, String english) {
		ContentValues index = new ContentValues();
		index.put("id", id);
		// Coordinates are stored as whole micro-degrees less a fixed offset. Latitude 37.9680
		// gives 37968000 − 30000000 = 7968000, and longitude 23.7195 gives 23719500 − 19200000 =
		// 4519500.
		index.put("x", (int) Math.round(lat * 1E6) - 30000000);
		index.put("y", (int) Math.round(lon * 1E6) - 19200000);
		index.put("z", 14);
		index.put("p", 1);
		db.insert("poi_index", null, index);
		ContentValues data = new ContentValues();
		data.put("id", id);
		data.put("t", 5);
		// With no Greek name, both g and gs are null. gs and es hold the upper-cased names,
		// shifted the same way.
		data.put("g", greek == null ? null : encode(greek, 2));
		data.put("e", encode(english, 2));
		data.put("gs", greek == null ? null : encode(greek.toUpperCase(), 2));
		data.put("es", encode(english.toUpperCase(), 2));
		db.insert("poi_data", null, data);
	}

	@Test
	public void poisOfTheCurrentMapAreFoundByNameAndNearAPoint() {
		Preferences.init(RuntimeEnvironment.getApplication());
		File map = new File(folder.getRoot(), "athens.map");
		// The .mai file takes the map file's base name in the same folder; the map file itself is
		// never created.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder.getRoot(), "athens.mai"), null);
		db.execSQL("create table metadata (name text, value text)");
		db.execSQL("create table poi_index (id integer, x integer, y integer, z integer, p integer)");
		db.execSQL("create table poi_data (id integer, t integer, g text, e text, gs text, es text)");
		// x offset 0, rotation 2, y offset 0
		db.execSQL("insert into metadata values ('sn', '000000200000')");
		addPoi(db, 1, 37.9680, 23.7195, null, "Philopappos Hill");
		addPoi(db, 2, 37.9715, 23.7267, null, "Parthenon");
		db.close();

		CurrentMap.set(new LocalVectorMapSource(RuntimeEnvironment.getApplication(), map.getName(), map.getAbsolutePath(), 12, 16, false));
		// The bounding box covers both POIs, so the name alone decides that only one is found.
		Pois found = PoiDatabase.searchPoisByName(RuntimeEnvironment.getApplication(), "Philopappos",
				new BoundingBox(37.9, 23.6, 38.1, 23.9));

		assertEquals(1, found.size());
		assertEquals("Philopappos Hill", found.get(0).getName());
		assertEquals(37.9680, found.get(0).getLatitude(), 1e-6);

		// a long press beside the Parthenon finds it; below zoom 12 nothing is looked up
		assertEquals("Parthenon", PoiDatabase.findNearestPoi(RuntimeEnvironment.getApplication(), 37.9714, 23.7266, 16).getName());
		assertNull(PoiDatabase.findNearestPoi(RuntimeEnvironment.getApplication(), 37.9714, 23.7266, 11));
	}
}
