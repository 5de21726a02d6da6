package sollerix.lib;

import sollerix.lib.maps.map.MapRegion;

public class MapDefaults {
    public static org.oscim.core.e defaultCenter() {
        org.oscim.core.e result = new org.oscim.core.e();

        for (MapRegion region : AppBase.getInstance().getMapRegions()) {
            if (region == MapRegion.Greece) {
                result.m(37.9755, 23.7349);
                result.p(9);
            }

            if (region == MapRegion.France) {
                result.m(46.9968, 3.1478);
                result.p(7);
            }
        }

        return result;
    }
}
