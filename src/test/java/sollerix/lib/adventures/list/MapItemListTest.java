package sollerix.lib.adventures.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;

/** The list the map picker shows: a header per group, then the group's maps for the app's regions. */
@RunWith(RobolectricTestRunner.class)
public class MapItemListTest {

	@Before
	public void setUp() {
		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
	}

	private static int indexOf(MapItemList items, String label) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getLabel().equals(label)) return i;
		}
		return -1;
	}

	@Test
	public void headersAreFollowedByTheirMapsInTheAppRegion() {
		MapItemList items = new MapItemList();

		int osm = indexOf(items, "OpenStreetMap");
		assertTrue(items.get(osm).isHeader());
		assertEquals("outdoors", items.get(osm + 1).getMap().getId());
		assertEquals("ocycle", items.get(osm + 4).getMap().getId());

		// The app's region is Greece: the IGN maps (France) are left out, the header stays.
		int ign = indexOf(items, "IGN");
		assertTrue(items.get(ign).isHeader());
		assertTrue(items.get(ign + 1).isHeader());
	}
}
