/*
 * Draws adventure routes as white lines on the map. onChanged records a visible adventure once in
 * the shared route list and starts a RouteLoader. On its own worker thread, the loader builds a
 * line for each entry that lacks one and posts that entry to the main thread, where showRoute adds
 * it if the layer is enabled. The list is guarded by the layer's monitor, which the synchronized
 * methods and the loader's snapshot both take; each route's polyline is set under that route's own
 * lock. setEnabled adds every ready route or removes every drawn one, keeping the built lines for
 * reuse.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

public class AdventureLayer3 extends org.oscim.layers.vector.VectorLayer implements Adventure.AdventureListener {
    private AdventureRouteList routes;

    private class AdventureRouteList
        extends ArrayList<AdventureRoute>
    {
    }

    /**
     * Per-adventure state: polyline is built once by a loader and then kept, while drawn records
     * whether that line is currently added to this layer, so it is never added or removed twice.
     */
    private class AdventureRoute {
        Adventure adventure;
        boolean drawn;
        org.oscim.layers.vector.geometries.LineDrawable polyline;

        AdventureRoute(Adventure a) {
            adventure = a;
        }

        /**
         * A route counts as ready only when its line exists and the adventure is still visible, so
         * a hidden adventure's line stays out of showRoute and showAllRoutes.
         */
        boolean isReady() {
            return polyline != null && adventure.isVisible();
        }
    }

    /**
     * Each onChanged creates a new loader with its own single-thread executor, so several loaders
     * may walk the same routes at the same time.
     */
    private static class RouteLoader
        implements Runnable
    {
        /**
         * The layer given to this loader; its messages go there.
         */
        private AdventureLayer3 layer;

        private AdventureRouteList routes;
        private ExecutorService executor;

        /**
         * Bound to the main Looper; showRoute runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    layer.showRoute((AdventureRoute) msg.obj);
                }
        };

        RouteLoader(AdventureLayer3 adventureLayer) {
            layer = adventureLayer;
            routes = adventureLayer.routes;
        }

        private void start() {
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                AdventureRoute[] pending;
                // Locking the layer takes the same monitor as the synchronized addRoute,
                // hideAllRoutes and showAllRoutes, so the copy never sees the list mid-change; the
                // loop then works on the copy without holding the lock.
                synchronized (layer) {
                    pending = routes.toArray(new AdventureRoute[0]);
                }
                for (AdventureRoute r : pending) {
                    if (r.polyline != null) {
                        continue;
                    }

                    Adventure a = r.adventure;
                    a.setAdventureListener(layer);
                    a.loadInfo(false);

                    // Now update the path layer.
                    int color = Color.argb(255, 255, 255, 255);
                    org.oscim.layers.vector.geometries.Style.Builder s = org.oscim.layers.vector.geometries.Style.builder();
                    s.strokeColor(color);
                    s.strokeWidth(3.f);
                    s.fixed(true);
                    s.cap(Paint.Cap.ROUND);
                    s.generalization(4);
                    ArrayList<GeoPoint> points = a.getGeoPoints();

                    // An adventure with no points is hidden and left without a line, so a later
                    // loader pass tries it again.
                    if (points.size() == 0) {
                        a.setVisible(false);
                        continue;
                    }

                    org.oscim.layers.vector.geometries.LineDrawable p = new org.oscim.layers.vector.geometries.LineDrawable(points);
                    p.setStyle(s.build());
                    // Another loader may have finished this route while this one built its line;
                    // rechecking under the route's lock keeps only the first line, so a route
                    // never gets two.
                    synchronized (r) {
                        if (r.polyline != null) {
                            continue;
                        }
                        r.polyline = p;
                    }
                    // The route is handed to the main-thread handler rather than shown from this
                    // worker thread.
                    Message msg = handler.obtainMessage(-1, r);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
            }
            // Shutting down the pool lets its single thread end after this pass; an exception in
            // the loop skips the remaining routes but still reaches this point.
            executor.shutdown();
            executor = null;
        } /* run */
    }

    public AdventureLayer3(Map map) {
        super(map);
        routes = new AdventureRouteList();
    }

    /**
     * Invisible adventures are not listed, and the identity check keeps one entry per adventure
     * object even when onChanged fires repeatedly.
     */
    private synchronized void addRoute(Adventure a) {
        // Add the route to the list, but don't load/show it.
        if (!a.isVisible()) return;
        for (AdventureRoute existing : routes) {
            if (existing.adventure == a) return;
        }
        routes.add(new AdventureRoute(a));
    }

    /**
     * While the layer is disabled nothing is added; showAllRoutes picks the ready route up when
     * the layer is enabled again. drawn is set only after add returns.
     */
    private void showRoute(AdventureRoute r) {
        // Show the route if it is ready.
        if (!isEnabled()) return;
        if (r.drawn || !r.isReady() || r.polyline == null) return;

        try {
            super.add(r.polyline);
            r.drawn = true;
            super.update();
        } catch (Exception e) {}
    }

    /**
     * Lines are removed but kept on their routes, so enabling the layer again re-adds them without
     * reloading.
     */
    private synchronized void hideAllRoutes()
    {
        for (AdventureRoute r : routes) {
            if (! r.drawn) continue;
            super.remove(r.polyline);
            r.drawn = false;
        }
        super.update();
    }

    private synchronized void showAllRoutes() {
        for (AdventureRoute r : routes) {
            if (r.drawn || ! r.isReady()) continue;
            super.add(r.polyline);
            r.drawn = true;
        }
        super.update();
    }

    /*
     * @see sollerix.lib.maps.data.adventures.Adventure.AdventureListener#onChanged(sollerix.lib.maps.data.adventures.Adventure)
     */
    @Override
    public void onChanged(Adventure adventure) {
        // When an adventure is updated, add it to the list
        // of routes to be loaded and displayed.
        addRoute(adventure);

        // And start a load/display thread.
        RouteLoader loader = new RouteLoader(this);
        loader.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Returning on an unchanged state means showAllRoutes and hideAllRoutes run only on real
        // transitions.
        if (isEnabled() == enabled) {
            return;
        }

        super.setEnabled(enabled);
        if (enabled) {
            showAllRoutes();
        } else {
            hideAllRoutes();
        }
    }
}
