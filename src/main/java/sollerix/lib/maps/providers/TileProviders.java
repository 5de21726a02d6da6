package sollerix.lib.maps.providers;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

/**
 * Sets the tile providers up for the map being loaded.
 */
public class TileProviders {

	/**
	 * Tiles fetched from a server are subject to the area limits of TileAccess; local maps are not.
	 */
	public static void configure(MapInfo map) {
		TileAccess.setUnrestricted(map.getMapType() != Shared.MapType.Raster);
	}
}
