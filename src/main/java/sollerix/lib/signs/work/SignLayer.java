/*
 * Map marker layer for sign points. reload clears the list and starts a LoadTask, which reads the
 * signs on a one-thread pool and wraps each kept sign in a SignMarkerItem. Through a main-looper
 * handler, the task then triggers populate 250 ms later. Tap and long-press gestures pick a marker
 * in handleTap and pass its index to an IndexAction, which calls the SignListener or opens the
 * PoiBubbleView balloon. The items list is shared by the loader thread and the UI, so its accesses
 * are synchronized on the layer. A generation counter stops an older load from adding to a newer
 * list.
 */
package sollerix.lib.signs.work;

import sollerix.lib.maps.layers.IndexAction;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.signs.Project;
import sollerix.lib.state.TrackRecorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignLayer extends MarkerLayer implements org.oscim.event.GestureListener {

    final static Logger LOG
            = LoggerFactory.getLogger(SignLayer.class);

    /**
     * Returning true from either callback marks the gesture as handled; for onTap it also stops
     * the default balloon from opening.
     */
    public interface SignListener<T> {
        boolean onLongPress(int index, SignMarkerItem item);

        boolean onTap(int index, SignMarkerItem item);
    }

    /**
     * Upper bound applied in size(). The constructor sets Integer.MAX_VALUE, so every loaded item
     * is exposed.
     */
    private int maxItems;

    /**
     * Scratch point reused for each marker projection in handleTap; sharing it works because
     * handleTap is synchronized.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
    private BalloonOverlay poiView;
    private SignListener<SignMarkerItem> listener;
    private List<MarkerItem> items;
    /**
     * Bumped by reload. Each LoadTask keeps the value it saw, and its adds are dropped once the
     * two differ.
     */
    private int loadGeneration;
    private MapView mapView;
    /**
     * Tap path: without a listener the tap is not consumed. A sign marker goes to the listener
     * first; if the listener declines, the balloon opens only when the item has a non-empty title
     * or description. The tap counts as handled either way.
     */
    private final IndexAction tapListener = new IndexAction() {
        @Override
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            MarkerItem item = items.get(index);

            // handle custom marker
            if (item instanceof SignMarkerItem) {
                boolean res = onTapItem(index, item);
                if (res) {
                    return true;
                }

                //no balloon if marker without title or
                //description was tapped.
                if ((item.description != null && item.description.length() != 0)
                        || (item.title != null && item.title.length() != 0)) {
                    ((SignMarkerItem) item).onTap(poiView, mapView);
                }
                return true;
            }
            return onTapItem(index, item);
        }
    };

    private final IndexAction longPressListener = new IndexAction() {
        @Override
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            MarkerItem item = items.get(index);
            return onLongTap(index, item);
        }
    };

    public SignLayer(MapView mapView, SignListener<SignMarkerItem> listener) {
        // No default symbol is given: addSign attaches an individual marker to each item.
        super(mapView.map(), (MarkerSymbol) null);
        this.mapView = mapView;
        this.maxItems = Integer.MAX_VALUE;
        this.items = new ArrayList<MarkerItem>();
        this.listener = listener;
        this.poiView = new PoiBubbleView(mapView);
        // The first load starts as soon as the layer exists, so markers arrive asynchronously
        // after construction.
        reload();
    }

    private synchronized void addSign(SignPoint sign) {
        if (sign == null) {
            return;
        }
        SignMarkerItem item = new SignMarkerItem(sign);
        // The icon is the sign's round map bitmap, anchored at its centre on the sign's position.
        item.setMarker(new MarkerSymbol(sign.getBitmap(SvgBitmap.ViewType.RoundMap), MarkerSymbol.HotspotPlace.CENTER));
        item.setTitle(sign.getName());
        items.add(item);
    }

    private synchronized void addSignIfCurrent(SignPoint sign, int generation) {
        // Runs under the same lock as reload, so the check and the add cannot interleave with a
        // clear. For example, a load begun at generation 1 stops adding once reload has moved the
        // counter to 2.
        if (generation == loadGeneration) {
            addSign(sign);
        }
    }

    private void scheduleRepopulate() {
        // Handler() binds to the calling thread's looper. This method is only called from
        // LoadTask's main-looper handler, so populate runs on the main thread after a 250 ms
        // delay.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                populate();
            }
        }, 250);
    }

    /**
     * Finds the tapped marker and runs the given action for its index.
     */
    protected synchronized boolean handleTap(org.oscim.event.MotionEvent e, IndexAction action) {
        // While a track is recording, taps and long presses on signs are left unconsumed.
        if (TrackRecorder.isRecording()) {
            return false;
        }

        int size = items.size();
        if (size == 0) {
            return false;
        }

        /* get clicked point */
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        // The tap is converted to coordinates relative to the map centre so it can be subtracted
        // from each marker's projected point.
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        // minDistance holds a squared distance, so 2500 accepts markers within 50 pixels of the
        // tap.
        double distance = Double.MAX_VALUE, minDistance = 2500;
        int minIndex = -1;
        int index = -1;

        org.oscim.core.BoundingBox bounds = mMap.getBoundingBox(128);

        double maxY = -Double.MAX_VALUE;
        org.oscim.map.Viewport mapViewPosition = mMap.viewport();
        for (int i = 0; i < size; i++) {
            MarkerItem item = items.get(i);

            if (!(item instanceof SignMarkerItem)) {
                continue;
            }

            // Markers outside the map bounding box are skipped before any projection work.
            if (!bounds.contains(item.geoPoint)) {
                continue;
            }

            mapViewPosition.toScreenPoint(item.getPoint(), tmpPoint);

            float viewX = (float) (tmpPoint.x - eventX);
            float viewY = (float) (tmpPoint.y - eventY);

            // check if item is 'inside'
            if (item.getMarker().isInside(viewX, viewY)) {
                // When several markers contain the tap, the one with the largest tmpPoint.y wins.
                if (tmpPoint.y > maxY) {
                    maxY = tmpPoint.y;
                    index = i;
                }
            }

            // just check distance when no item is tappable
            if (index < 0) {
                // Nearest-marker scoring runs only until some marker contains the tap; after that,
                // hits alone decide.
                distance = viewX * viewX + viewY * viewY;

                // nearest item within the tap radius
                if (!(distance > minDistance)) {
                    // Using !(>) lets ties replace the earlier pick. A marker 30 and 40 away
                    // scores 900 + 1600 = 2500 and is still accepted.
                    minDistance = distance;
                    minIndex = i;
                }
            }
        }

        // A marker that contains the tap always beats the nearest-within-radius fallback. If
        // neither exists, index stays -1 and no action runs.
        if (index < 0)
            index = minIndex;

        if (index >= 0) {
            // notify that item was tapped
            if (action.run(index)) {
                // The layer redraws only when the action reports a change, then consumes the
                // gesture.
                mMarkerRenderer.update();
                mMap.render();
                return true;
            }
        }

        return false;
    }


    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
        // Taps and long presses share the hit test and differ only in the action run on the chosen
        // index; other gestures are not consumed.
        if (g instanceof Gesture.Tap) {
            return handleTap(e, tapListener);
        }
        if (g instanceof Gesture.LongPress) {
            return handleTap(e, longPressListener);
        }

        return false;
    }

    /**
     * Each LoadTask reports to the layer given to its constructor.
     */
    private static class LoadTask implements Runnable {

        private ExecutorService executor;
        private SignLayer layer;
        private final int generation;

        /**
         * Captures the generation at creation, so the task belongs to the reload that made it.
         */
        LoadTask(SignLayer signLayer) {
            layer = signLayer;
            generation = signLayer.loadGeneration;
        }

        private void start() {
            // Each task gets its own single-thread pool, which is shut down at the end of run.
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }

        @Override
        public void run() {
            try {
                long projectId = Project.currentId();
                ArrayList<SignPoint> data = SignList.loadAll();
                for (SignPoint sign : data) {
                    // Keeps signs of the current project, plus any sign that reports itself
                    // visible.
                    if (projectId == sign.getProjectId() || sign.isVisible()) {
                        layer.addSignIfCurrent(sign, generation);
                    }
                }
                // The message is sent even when the generation is stale. Its payload is not read;
                // the message only triggers a repopulate.
                Message msg = handler.obtainMessage(-1, data);
                handler.sendMessage(msg);
            } catch (Exception e) {
                //ok, shutdown thread
            }
            // Reached after success and after a caught exception alike, so the pool is released in
            // both cases. A failed load leaves fewer markers and sends no repopulate message.
            executor.shutdown();
            executor = null;
        }

        /**
         * Bound to the main Looper.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                layer.scheduleRepopulate();
            }
        };
    }

    @Override
    public synchronized MarkerItem createItem(int index) {
        return items.get(index);
    }

    public synchronized void reload() {
        // Bumping the generation makes any in-flight LoadTask drop its remaining signs; the clear
        // then empties the list for the new task.
        loadGeneration++;
        items.clear();
        new LoadTask(this).start();
    }

    /**
     * @param i index of item in list
     * @return true to force bitmap recreation, e.g. when marker has changed.
     */
    protected boolean onLongTap(int i, MarkerItem item) {
        // The cast holds because handleTap only selects SignMarkerItem entries.
        return listener.onLongPress(i, (SignMarkerItem) item);
    }

    @Override
    public synchronized int size() {
        // With maxItems at Integer.MAX_VALUE, this equals the list size.
        return Math.min(items.size(), maxItems);
    }

    /**
     * @param i index of item in list
     * @return true to prevent showing description balloon (if you want to show some custom one)
     */
    protected boolean onTapItem(int i, MarkerItem item) {
        boolean returnResult = false;
        if (item instanceof SignMarkerItem) {
            // Non-sign items never reach the listener and report false.
            returnResult = listener.onTap(i, (SignMarkerItem) item);
        }
        return returnResult;
    }

    public synchronized void removeBySignId(long id) {
        MarkerItem item = null;
        for (MarkerItem it : this.items) {
            // Assumes every item is a SignMarkerItem, which holds because addSign is the only
            // place items are added. With duplicate ids, the last match is the one removed.
            if (((SignMarkerItem) it).getSign().getId() == id) {
                item = it;
            }
        }
        if (item == null) {
            return;
        }
        removeItem(item);
        super.populate();
    }

    public synchronized boolean removeItem(MarkerItem item) {
        boolean result = items.remove(item);
        populate();
        return result;
    }

    public synchronized void replaceSign(long signId) {
        MarkerItem item = null;
        for (MarkerItem it : this.items) {
            if (((SignMarkerItem) it).getSign().getId() == signId) {
                item = it;
            }
        }
        if (item != null) {
            removeItem(item); // populate inside
        }
        // A new SignPoint is made from the id and appended, ignoring loadGeneration. It is added
        // even when no old marker matched, and the replaced sign moves to the end of the list.
        SignPoint sign = new SignPoint(signId);
        addSign(sign);
        super.populate();
    }
}
