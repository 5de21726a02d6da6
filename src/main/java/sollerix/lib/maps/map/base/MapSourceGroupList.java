package sollerix.lib.maps.map.base;

import java.util.ArrayList;

/**
 * The map groups of the catalogue, in the order MapSourceRegistry adds them.
 */
public class MapSourceGroupList extends ArrayList<MapGroup> {
}
