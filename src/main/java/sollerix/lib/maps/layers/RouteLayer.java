/*
 * Shows a single route as a line on the map. reload clears the current line and starts a
 * RouteLoadTask. On its own worker thread, the task asks Route.loadVisible for the route to show
 * and posts it to the main thread, unless the layer already holds one with the same id and color.
 * showRoute replaces any current line, loads the route's points, and styles the line with the
 * route's color and half its width.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.routing.Route;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

public class RouteLayer extends org.oscim.layers.vector.VectorLayer {
    private org.oscim.layers.vector.geometries.LineDrawable polyline;
    private Route route;

    private static class RouteLoadTask
        implements Runnable
    {
        /**
         * The result goes to the layer that constructed this task.
         */
        private RouteLayer layer;
        private ExecutorService executor;
        /**
         * Bound to the main Looper; showRoute runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    layer.showRoute((Route) msg.obj);
                }
        };

        RouteLoadTask(RouteLayer routeLayer) {
            layer = routeLayer;
        }

        private void start() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            // A null result leaves the layer empty, since reload has already cleared it.
            Route route = Route.loadVisible();
            if (route == null) {
                executor.shutdown();
                executor = null;
                return;
            }

            Route currentRoute = layer.getRoute();
            // Routes are compared by id and color only; after reload's clearRoute the held route
            // is null unless showRoute ran in between.
            boolean same = (currentRoute != null
                            && currentRoute.getId() == route.getId()
                            && currentRoute.getColor() == route.getColor());
            if (!same) {
                Message msg = handler.obtainMessage(-1, route);
                handler.sendMessage(msg);
            }
            // Shutting down the single-thread pool lets its thread end; both exit paths of run do
            // this.
            executor.shutdown();
            executor = null;
        }
    }

    public RouteLayer(Map map) {
        super(map);
    }

    /* Clear the route from the layer. */
    public void clearRoute() {
        // The line is removed and the layer updated before the reference is dropped, so no stale
        // line stays drawn.
        if (polyline != null) {
            super.remove(polyline);
            super.update();
            polyline = null;
        }

        if (route != null) {
            route = null;
        }
    }

    public Route getRoute() {
        return route;
    }

    public void reload() {
        clearRoute();
        startRouteLoad();
    }

    public void showRoute(Route route) {
        clearRoute();

        if (route == null) {
            return;
        }

        // The route is stored before the point check, so a route with no points is still returned
        // by getRoute while no line is drawn and the route is marked invisible.
        this.route = route;
        route.loadPoints();

        // Now update the path layer.
        org.oscim.layers.vector.geometries.Style.Builder s = org.oscim.layers.vector.geometries.Style.builder();
        s.strokeColor(route.getColor());
        s.strokeWidth(route.getWidth()/2);
        s.fixed(true);
        s.cap(Paint.Cap.ROUND);
        s.generalization(4);
        ArrayList<GeoPoint> points = route.getPoints().toPoints();

        if (points.size() == 0) {
            route.setVisible(false);
            return;
        }

        polyline = new org.oscim.layers.vector.geometries.LineDrawable(points);
        polyline.setStyle(s.build());
        super.add(polyline);
        super.update();
    }

    private void startRouteLoad() {
        RouteLoadTask loader = new RouteLoadTask(this);
        loader.start();
    };
}
