package sollerix.lib.maps.map;

import sollerix.lib.maps.map.base.MapInfo;

/**
 * The map shown on the map screen. Setting it opens the map's offline POI database.
 */
public class CurrentMap {

	private static MapInfo current;

	public static void set(MapInfo mapInfo) {
		current = mapInfo;
		if (mapInfo == null) {
			PoiDatabase.clearInstance();
		} else {
			PoiDatabase.open(mapInfo);
		}
	}

	public static MapInfo get() {
		return current;
	}
}
