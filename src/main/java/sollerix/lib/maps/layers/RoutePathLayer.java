/*
 * Draws at most one route as a half-transparent red line of fixed width with round caps. setPoints
 * always clears the previous line first, so each call replaces the route.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.layers.vector.geometries.LineDrawable;

public class RoutePathLayer extends VectorLayer {
    private Style                       paint;
    private LineDrawable   currentLayer;

    public RoutePathLayer(Map map) {
        super(map);
        Style.Builder builder = Style.builder();
        // ARGB value: alpha 0x80 makes the line about half transparent.
        builder.strokeColor(0x80BF0000);
        builder.strokeWidth(4.0f);
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(4);
        paint = builder.build();
    }

    public void clearRoute()
    {
        if (currentLayer != null) {
            super.remove(currentLayer);
            super.update();
            this.currentLayer = null;
        }
    }

    public void setPoints(ArrayList<GeoPoint> points) {
        clearRoute();

        // With fewer than two points nothing is drawn, so the call only clears the route.
        if (points != null && points.size() > 1) {
            currentLayer = new LineDrawable(points);
            currentLayer.setStyle(paint);
            super.add(currentLayer);
        }
        super.update();
    }

}
