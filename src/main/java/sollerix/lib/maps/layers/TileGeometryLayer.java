package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

public class TileGeometryLayer extends org.oscim.layers.tile.j.a_2 {

    private org.oscim.utils.r.a_2.a_3<org.oscim.utils.r.b_2<org.oscim.layers.tile.j.a_2.a_3>> listeners = new org.oscim.utils.r.a_2.a_3<>();

    public TileGeometryLayer(org.oscim.map.c map, org.oscim.tiling.f tileSource) {
        super(map, tileSource);
    }

    // Polygons are always accepted; other elements are passed to the registered hooks
    @Override
    public boolean s(MapTile mt, org.oscim.renderer.bucket.g rb, org.oscim.core.d element) {
        if (element.e == GeometryBuffer.GeometryType.POLY){
            return true;
        }
        org.oscim.utils.r.a_2 node = listeners.e();
        // Hooks are tried in list order, and the first one returning true ends the walk. With no
        // hooks, or none accepting, the element is rejected.
        while (node != null) {
            org.oscim.utils.r.b_2 hook = (org.oscim.utils.r.b_2) node;
            if (((org.oscim.layers.tile.j.a_2.a_3) hook.b).b(mt, rb, element))
                return true;
            node = hook.a;
        }

        return false;
    }
}
