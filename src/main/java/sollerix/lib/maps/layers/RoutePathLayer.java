package sollerix.lib.maps.layers;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

import vector.overlay.map.layers.OverlayLayer;
import vector.overlay.map.layers.shapes.PathStyle;
import vector.overlay.map.layers.shapes.RoutePath;

public class RoutePathLayer extends OverlayLayer {
    private PathStyle                       paint;
    private RoutePath   currentLayer;

    public RoutePathLayer(Map map) {
        super(map);
        PathStyle.PathStyleBuilder builder = PathStyle.builder();
        builder.strokeColor(0x80BF0000);
        builder.strokeWidth(4.0f);
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(4);
        paint = builder.build();
    }

    /**
     * Removes the drawn route, if there is one, and forgets it. Calling it with no route drawn
     * does nothing.
     */
    public void clearRoute()
    {
        if (currentLayer != null) {
            super.remove(currentLayer);
            super.update();
            this.currentLayer = null;
        }
    }

    /**
     * Any previous route is always removed first, so a null list or a one-point list leaves the
     * layer empty.
     */
    public void setPoints(ArrayList<GeoPoint> points) {
        clearRoute();

        // A path needs at least two points.
        if (points != null && points.size() > 1) {
            currentLayer = new RoutePath(points);
            currentLayer.setStyle(paint);
            super.add(currentLayer);
        }
        super.update();
    }

}
