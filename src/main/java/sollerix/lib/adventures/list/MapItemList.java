package sollerix.lib.adventures.list;

import sollerix.lib.AppBase;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapInfo;

import java.util.ArrayList;

/**
 * List of map group headers, each followed by the group's enabled maps that fall in the configured
 * regions. Header entries have header set and no point; map entries carry their MapInfo.
 */
public class MapItemList extends ArrayList<ListEntry> {

	private MapRegion[] regions;

	public MapItemList() {
		regions = AppBase.getInstance().getMapRegions();
		for (MapGroup mapGroup : MapSourceRegistry.getInstance().getSources()) {
			if (!mapGroup.isAvailable()) {
				continue;
			}
			// header entry for the group, followed by its maps available in the configured regions
			ListEntry itemEntry = new ListEntry();
			itemEntry.setLabel(mapGroup.getName());
			// The header flag marks a header; MapCacheAdapter and its size updater use it to
			// tell headers from maps.
			itemEntry.setHeader(true);
			// The header is added even when none of the group's maps pass the region filter.
			super.add(itemEntry);
			for (MapInfo point : mapGroup.getMaps()) {
				if (isInRegion(point)) {
					itemEntry = new ListEntry();
					itemEntry.setLabel(point.getName());
					itemEntry.setMap(point);
					super.add(itemEntry);
				}
			}
		}
	}

	/**
	 * True when one of the map's regions is Global or equals a configured region. With no
	 * configured regions this is false even for Global maps.
	 */
	private boolean isInRegion(MapInfo point) {
		for (MapRegion reg1 : regions) {
			for (MapRegion reg2 : point.getRegions()) {
				if (reg2 == MapRegion.Global || reg2 == reg1) {
					return true;
				}
			}
		}
		return false;
	}
}
