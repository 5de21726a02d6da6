/*
 * Shows sites as markers that are loaded on a background thread, and routes taps on them to a
 * callback or a balloon. reloadSites empties the list, makes a new SiteLoader the current loader
 * and starts it only when the app type is Sites. The loader adds sites under the list's lock while
 * it is still current, then posts to the main thread, where populate runs. The list is
 * synchronized because the loader thread writes to it while the map reads it. onGesture sends taps
 * and long presses through dispatchTap, which ignores them while a track is recording.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.sites.IconCache;
import sollerix.lib.sites.PoiBubble;
import sollerix.lib.sites.Site;
import sollerix.lib.sites.SiteList;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.maps.providers.BalloonOverlay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiteLayer extends MarkerLayer implements GestureListener {

    // ___________ static _____________________________________________________

    final static Logger LOG = LoggerFactory.getLogger(SiteLayer.class);

    // ___________ members ____________________________________________________

    private MapView mapView;
    /**
     * Written by the loader thread and read by the map, hence the synchronized wrapper.
     */
    private List<MarkerItem> items;
    private SiteLayer.SiteCallback<SiteMarker> listener;
    /**
     * Balloon opened for a tapped site the listener did not consume.
     */
    private BalloonOverlay provider;
    private int maxCount = Integer.MAX_VALUE;
    /**
     * The loader whose results are wanted; an older loader sees it changed and stops adding.
     */
    private SiteLoader loader;


    // ___________ construction _______________________________________________

    public SiteLayer(MapView mapView, SiteLayer.SiteCallback<SiteMarker> listener) {
        super(mapView.map(), (MarkerSymbol) null);

        this.mapView = mapView;
        this.items = Collections.synchronizedList(new ArrayList<MarkerItem>());
        this.listener = listener;
        this.provider = new PoiBubble(mapView);

        // The first load starts as soon as the layer is created.
        reloadSites();
    }


    /**
     * Called on the loader thread while items is locked; it does not populate, since the loader
     * posts one populate at the end.
     */
    private void addSite(Site site) {
        SiteMarker markerItem = new SiteMarker(site);
        // The icon depends on the app's current minimum distance setting, read when each marker is
        // built.
        MarkerSymbol markerSymbol = new MarkerSymbol(site.getIcon(AppBase.getInstance().getMinDistance()),
                MarkerSymbol.HotspotPlace.CENTER);

        markerItem.setMarker(markerSymbol);
        markerItem.setTitle(site.getName());
        items.add(markerItem);
    }

    protected boolean dispatchTap(MotionEvent e, IndexAction action) {
        // While recording, taps fall through to other layers.
        if (TrackRecorder.isRecording()) {
            return false;
        }

        int length = items.size();
        if (length == 0) {
            return false;
        }

        // tap position relative to the map centre
        int eventX = (int) e.getX() - this.mMap.getWidth() / 2;
        int eventY = (int) e.getY() - this.mMap.getHeight() / 2;

        org.oscim.core.BoundingBox bbox = this.mMap.getBoundingBox(128);
        double maxY= -Double.MAX_VALUE;
        double nearestDist= 50.0 * 50.0;         // nearest item within a radius of 50 pixels
        org.oscim.map.Viewport viewport = this.mMap.viewport();
        int hitIndex= -1;
        int nearestIndex= -1;

        for (int i = 0; i < length; i++) {
            MarkerItem it = this.items.get(i);
            // Only site markers can be hit.
            if (!(it instanceof SiteMarker)) {
                continue;
            }

            if (!bbox.contains(it.geoPoint)) {
                continue;
            }

            viewport.toScreenPoint(it.getPoint(), this.tmpPoint);

            float dx= (float) (this.tmpPoint.x - eventX);
            float dy= (float) (this.tmpPoint.y - eventY);
            boolean inside= it.getMarker().isInside(dx, dy);

            // Among markers whose symbol covers the tap, the one lowest on screen wins.
            if (inside) {
                if (this.tmpPoint.y > maxY) {
                    maxY= this.tmpPoint.y;
                    hitIndex= i;
                }
            }

            // With no direct hit yet, keep the nearest marker within 50 pixels; 30 and 40 pixels
            // away gives 2500, exactly the limit, and is accepted.
            if (hitIndex < 0) {
                double d= dx * dx + dy * dy;
                if (!(d > nearestDist)) {
                    nearestDist= d;
                    nearestIndex= i;
                }
            }
        }

        if (hitIndex < 0) {
            hitIndex= nearestIndex;
        }

        // The map is redrawn only when the action consumed the gesture.
        if (hitIndex >= 0 && action.run(hitIndex)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }



    @Override
    public boolean onGesture(Gesture gesture, MotionEvent mapEvent) {
        IndexAction actionTap;

        if (gesture instanceof Gesture.Tap) {
            actionTap = tapAction;
        } else {
            if (gesture instanceof Gesture.LongPress) {
                actionTap = longPressAction;
            } else {
                return false;
            }
        }

        return dispatchTap(mapEvent, actionTap);
    }



    @Override
    public MarkerItem createItem(int index) {
        return items.get(index);
    }

    public void reloadSites() {
        SiteLoader siteLoader = new SiteLoader(this);
        // Clearing and swapping the loader under the same lock that addSite runs under means an
        // older loader cannot add a site after the clear.
        synchronized (items) {
            items.clear();
            loader = siteLoader;
        }
        // Populate at once so the emptied layer shows while the new load runs.
        populate();

        // For any other app type the layer stays empty.
        if (Shared.AppConfig.getAppType() != Shared.AppType.Sites)
            return;

        siteLoader.startLoading();
    }

    @Override
    public int size() {
        // Caps what MarkerLayer iterates; at its initial value it equals the list size.
        return Math.min(items.size(), maxCount);
    }

    protected boolean onTapItem(int index, MarkerItem item) {
        if (item instanceof SiteMarker) {
            return listener.onTap(index, (SiteMarker) item);
        } else
            return false;
    }

    /**
     * Reached only through longPressAction.
     */
    protected boolean onLongPressItem(int index, MarkerItem item) {
        return listener.onLongPress(index, (SiteMarker) item);
    }


    // ___________ sub types __________________________________________________

    public interface SiteCallback<T> {
        boolean onTap(int index, SiteMarker item);
        boolean onLongPress(int index, SiteMarker item);
    }

    /**
     * The listener decides first; if it declines and the marker has a title or description, the
     * site opens its own balloon through provider.
     */
    private final IndexAction tapAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            MarkerItem item = items.get(index);
            if (item instanceof SiteMarker) {

                if (onTapItem(index, item))
                    return true;

                String snippet = item.description;

                // With neither text, the tap is consumed but no balloon is shown.
                if (snippet == null || snippet.length() == 0)
                    if (item.title == null || item.title.length() == 0)
                        return true;

                ((SiteMarker) item).onTap(provider, mapView);
                // Any tap on a site marker is consumed.
                return true;
            } else {
                return onTapItem(index, item);
            }
        }
    };

    private final IndexAction longPressAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null)
                return false;

            // Passes whatever item sits at the index; the listener receives it as a SiteMarker.
            return onLongPressItem(index, items.get(index));
        }
    };

    private final org.oscim.core.Point tmpPoint= new org.oscim.core.Point();



    /**
     * Runs one load on its own single-thread executor and hands the result back to the main thread
     * through handler.
     */
    private static class SiteLoader implements Runnable {
        /**
         * The populate message goes to the layer that constructed this loader.
         */
        private SiteLayer owner;

        /**
         * Bound to the main Looper, so populate runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Runs on the main looper, so MarkerLayer re-reads items on the UI thread.
                owner.populate();
            }
        };

        private ExecutorService executor;


        SiteLoader(SiteLayer owner) {
            this.owner = owner;
        }

        private void startLoading() {
            // A new single-thread pool for each load; run shuts it down when it finishes.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                // The icon cache is cleared before the load and again after it.
                IconCache.clearAll();

                ArrayList<Site> sites = SiteList.loadVisible();
                // A null result ends the load with no populate; finally still shuts down the
                // executor.
                if (sites == null)
                    return;

                for (Site site: sites) {
                    synchronized (owner.items) {
                        // A newer reloadSites has replaced this loader, so its remaining sites are
                        // dropped.
                        if (owner.loader != this)
                            break;
                        owner.addSite(site);
                    }
                }

                // The message carries the site list, but handleMessage only calls populate.
                Message msg = handler.obtainMessage(-1, sites);
                handler.sendMessage(msg);

                IconCache.clearAll();
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the layer keeps whatever was added
                // before the failure.
                LOG.error("Loading sites failed", e);
            } finally {
                executor.shutdown();
                executor = null;
            }
        }
    }

}
