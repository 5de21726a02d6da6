/*
 * Picks the map's starting position from the app's configured regions. The loop goes through all
 * regions, so when both match, the one listed later wins. With no matching region, the MapPosition
 * keeps its constructor defaults.
 */
package sollerix.lib;

import sollerix.lib.maps.map.MapRegion;

public class MapDefaults {
    public static org.oscim.core.MapPosition defaultCenter() {
        org.oscim.core.MapPosition result = new org.oscim.core.MapPosition();

        for (MapRegion region : AppBase.getInstance().getMapRegions()) {
            if (region == MapRegion.Greece) {
                result.setPosition(37.9755, 23.7349);
                result.setZoomLevel(9);
            }

            if (region == MapRegion.France) {
                result.setPosition(46.9968, 3.1478);
                result.setZoomLevel(7);
            }
        }

        return result;
    }
}
