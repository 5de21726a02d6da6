/*
 * Keeps its own linked list of tile loader hooks next to the one in the superclass and uses it to
 * decide which map elements are kept. The list is in registration order, and polygons bypass it
 * entirely.
 */
package sollerix.lib.maps.layers;

import org.oscim.core.GeometryBuffer;
import org.oscim.layers.tile.MapTile;

public class TileGeometryLayer extends org.oscim.layers.tile.vector.VectorTileLayer {

    /**
     * Each hook passed to addHook is appended here, so traversal follows registration order.
     */
    private org.oscim.utils.pool.Inlist.List<org.oscim.utils.pool.LList<org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook>> listeners = new org.oscim.utils.pool.Inlist.List<>();

    public TileGeometryLayer(org.oscim.map.Map map, org.oscim.tiling.TileSource tileSource) {
        super(map, tileSource);
    }

    @Override
    public void addHook(org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook h) {
        super.addHook(h);
        listeners.append(new org.oscim.utils.pool.LList<>(h));
    }

    // Polygons are always accepted; other elements are passed to the registered hooks
    @Override
    public boolean callProcessHooks(MapTile mt, org.oscim.renderer.bucket.RenderBuckets rb, org.oscim.core.MapElement element) {
        if (element.type == GeometryBuffer.GeometryType.POLY){
            return true;
        }
        // With no hooks registered, non-polygon elements are rejected.
        org.oscim.utils.pool.Inlist node = listeners.head();
        while (node != null) {
            org.oscim.utils.pool.LList hook = (org.oscim.utils.pool.LList) node;
            // The first hook that accepts the element stops the walk, so later hooks never see it.
            if (((org.oscim.layers.tile.vector.VectorTileLayer.TileLoaderProcessHook) hook.data).process(mt, rb, element))
                return true;
            node = hook.next;
        }

        return false;
    }
}
