/*
 * Checks the map catalogue that MapSourceRegistry builds from the app's configuration. The
 * OpenStreetMap group and the app's own provider each list their maps' ids in a fixed order, and a
 * single source can be looked up by its id.
 */
package sollerix.lib.maps.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

/** The map catalogue as the app's configuration builds it. */
@RunWith(RobolectricTestRunner.class)
public class MapSourceRegistryTest {

	@Before
	public void setUp() {
		// Preferences and the loaded configuration must be in place before the registry is first
		// asked for its sources.
		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
	}

	private static List<String> ids(MapGroup group) {
		List<String> ids = new ArrayList<>();
		// Collects the ids in the group's own order, which matters because List.equals compares
		// order.
		for (MapInfo map : group.getMapSources()) ids.add(map.getId());
		return ids;
	}

	@Test
	public void eachGroupListsItsMaps() {
		MapGroup osm = null;
		MapGroup sollerix = null;
		for (MapGroup group : MapSourceRegistry.getInstance().getSources()) {
			// Groups are told apart by their class; if a class matched twice, the last match would
			// be kept.
			if (group instanceof OsmSourceGroup) osm = group;
			if (group instanceof SollerixMapProvider) sollerix = group;
		}
		assertNotNull(osm);
		assertEquals("OpenStreetMap", osm.getName());
		assertEquals(List.of("outdoors", "otopo", "osm", "ocycle"), ids(osm));
		assertEquals(List.of("tn_gr", "tn_en"), ids(sollerix));
	}

	@Test
	public void templateSourceIsFoundByItsId() {
		MapInfo wiki = MapSourceRegistry.getInstance().getSource("wiki_map");

		assertEquals("wiki_map", wiki.getId());
		assertEquals("Wikimapia", wiki.getName());
	}
}
