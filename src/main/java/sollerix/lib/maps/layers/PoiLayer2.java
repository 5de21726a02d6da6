/*
 * Shows short-lived point-of-interest markers and reacts to taps and long presses on them. addPoi
 * turns a Poi into a PoiItem, using the POI's image as a centered symbol. It adds the item to the
 * list that size and createItem serve to MarkerLayer and schedules its removal after 30 seconds.
 * Gestures go through handleHit, which ignores them while a track is recording and tests only
 * PoiItem and AdventurePhotoMarker items. A tap goes to the listener first and may then open a
 * balloon over the map view.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiLayer2 extends MarkerLayer implements GestureListener {
    static final Logger LOG = LoggerFactory.getLogger(PoiLayer2.class);

    public interface PoiListener<T> {
        boolean onItemTap(int itemIndex, PoiItem item);

        boolean onItemLongPress(int itemIndex, PoiItem item);
    }

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    private int maxItems;
    private List<MarkerItem> items;
    private PoiListener<PoiItem> listener;
    private BalloonOverlay balloonOverlay;
    private MapView mapView;

    public PoiLayer2(MapView mapView, PoiListener<PoiItem> listener) {
        super(mapView.map(), (MarkerSymbol) null);

        this.maxItems = Integer.MAX_VALUE;

        this.mapView = mapView;
        this.items = new ArrayList<>();
        this.listener = listener;

        this.balloonOverlay = new AdventureBubble(mapView);
    }

    /**
     * Removing an item that is already gone leaves the list unchanged, but the layer is
     * repopulated either way.
     */
    private synchronized void removeItem(PoiItem item) {
        items.remove(item);
        super.populate();
    }

    protected boolean handleHit(MotionEvent e, final IndexAction action) {
        if (TrackRecorder.isRecording())
            return false;

        int numberOfItems = items.size();
        if (numberOfItems == 0)
            return false;

        // The tap is shifted so it is measured from the map center, so dx and dy below compare it
        // with each projected item point in the same frame.
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        org.oscim.core.BoundingBox bounds = mMap.getBoundingBox(128);

        // highest Item and nearest Item to tap position
        double lowestItemPoint = -Double.MAX_VALUE;
        double distTap = 2500.0;

        org.oscim.map.Viewport mapPosition = mMap.viewport();

        int indexTap = -1;
        int indexNearest = -1;

        for (int i = 0; i < numberOfItems; i++) {
            MarkerItem markerItem = items.get(i);
            // Items of any other type are never hit, even when they sit under the tap.
            if (!(markerItem instanceof AdventurePhotoMarker || markerItem instanceof PoiItem))
                continue;
            if (bounds.contains(markerItem.geoPoint)) {
                mapPosition.toScreenPoint(markerItem.getPoint(), tmpPoint);
                float dx = (float) (tmpPoint.x - x);
                float dy = (float) (tmpPoint.y - y);

                if (markerItem.getMarker().isInside(dx, dy)) {
                    // Among direct hits, the item with the largest screen y (drawn lowest) wins;
                    // ties keep the earlier item.
                    if (tmpPoint.y > lowestItemPoint) {
                        lowestItemPoint = tmpPoint.y;
                        indexTap = i;
                    }
                }

                // without a direct hit, take the nearest item within 50 pixels
                if (indexTap < 0) {
                    double d = dx * dx + dy * dy;
                    // d <= 2500 (50 pixels squared) qualifies: with dx 30 and dy 40 an item still
                    // counts, and a later item at equal distance replaces an earlier one.
                    if (!(d > distTap)) {
                        distTap = d;
                        indexNearest = i;
                    }
                }
            }
        }

        boolean handled = false;

        if (indexTap >= 0) {
            if (action.run(indexTap))
                handled = true;
        } else if (indexNearest >= 0) {
            if (action.run(indexNearest))
                handled = true;
        }

        if (handled) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    public void addPoi(Poi poi) {
        android.content.res.Resources res = AppBase.getContext().getResources();
        PoiItem item = new PoiItem(poi);
        item.setMarker(new MarkerSymbol(AndroidGraphics.drawableToBitmap(res.getDrawable(poi.getImage())), MarkerSymbol.HotspotPlace.CENTER));
        item.setTitle(poi.getName());
        items.add(item);
        // The Handler created below binds to the calling thread's Looper, so addPoi must be called
        // on a thread that has one; the removal runs on that thread after 30 × 1000 = 30,000 ms.
        super.populate();

        // In 30 seconds, remove the POI.
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removal is by object, so the item is dropped even if the list changed meanwhile;
                // if removeAllItems already cleared it, nothing is removed.
                removeItem(item);
            }
        }, 30 * 1000);
    }

    private final IndexAction tapHandler = new IndexAction() {
        @Override
        public boolean run(int index) {
            // Without a listener, taps are not consumed.
            if (listener == null) return false;

            MarkerItem item = items.get(index);
            if (item instanceof PoiItem) {
                // Once the item is a PoiItem, the tap is always consumed: whether the listener
                // handled it, the balloon opens, or the item has neither a description nor a
                // title.
                boolean handled = dispatchTap(index, item);
                if (handled)
                    return true;

                /* Also, give item an opportunity to display a balloon.
                 * However, if no description and no real title, don't bother
                 */
                if ((item.description == null || item.description.length() == 0)
                && (item.title == null || item.title.length() == 0))
                    return true;

                ((PoiItem) item).activate(balloonOverlay, mapView);
                return true;
            } else {
                return dispatchTap(index, item);
            }
        }
    };

    private final IndexAction longPressHandler = new IndexAction() {
        @Override
        public boolean run(int index) {
            if (listener == null) return false;
            return dispatchLongPress(index, items.get(index));
        }
    };

    @Override
    public int size() {
        return Math.min(items.size(), maxItems);
    }

    @Override
    public MarkerItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return handleHit(e, tapHandler);
        } else if (g instanceof Gesture.LongPress) {
            return handleHit(e, longPressHandler);
        }
        return false;
    }

    protected boolean dispatchLongPress(int index, MarkerItem item) {
        return listener.onItemLongPress(index, (PoiItem) item);
    }

    protected boolean dispatchTap(int index, MarkerItem item) {
        if (item instanceof PoiItem)
            return listener.onItemTap(index, (PoiItem) item);
        else
            return false;
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    /**
     * With repopulate false, the old markers stay on screen until populate or refresh runs.
     */
    public void removeAllItems(boolean repopulate) {
        items.clear();
        if (repopulate) {
            populate();
        }
    }

    /**
     * Rebuilds the markers from the current items without changing the list.
     */
    public void refresh() {
        super.populate();
    }
}
