package sollerix.lib.maps.map.base;

import java.util.ArrayList;

/**
 * The map sources of one MapGroup.
 */
public class MapSourceSet extends ArrayList<MapInfo> {
}
