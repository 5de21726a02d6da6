/*
 * Shows adventure markers from its own item list and turns taps and long presses on them into
 * listener calls. MarkerLayer reads the markers through size and createItem whenever populate
 * runs. Both report nothing while the layer is disabled, so setEnabled repopulates to make the
 * change visible. onGesture sends each tap or long press through handleHit, which picks one item
 * on screen and runs the matching handler. That handler casts the item to AdventureMarker, so
 * every item must be one. Hits are ignored while a track is recording.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.state.TrackRecorder;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdventureMarkerLayer3 extends MarkerLayer implements GestureListener {
    static final Logger LOG = LoggerFactory.getLogger(AdventureMarkerLayer3.class);

    public interface AdventureItemListener<T> {
        boolean onItemLongPress(int itemIndex, T item);

        boolean onItemSingleTapUp(int itemIndex, T item);
    }

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();
    private int maxItems;
    private final List<MarkerItem> items;
    private AdventureItemListener<AdventureMarker> listener;
    private final MarkerSymbol defaultSymbol;

    public AdventureMarkerLayer3(
            Map map,
            MarkerSymbol defaultSymbol,
            AdventureItemListener<AdventureMarker> listener)
    {
        super(map, defaultSymbol);
        maxItems = Integer.MAX_VALUE;
        items = new ArrayList<>();
        this.defaultSymbol = defaultSymbol;
        this.listener = listener;
        populate();
    }

    protected boolean handleHit(MotionEvent e, final ItemTapAction action) {
        if (TrackRecorder.isRecording())
            return false;

        if (!isEnabled())
            return false;

        int numberOfItems = items.size();
        if (numberOfItems == 0)
            return false;

        // The tap is shifted so it is measured from the map center, the frame in which dx and dy
        // below compare it with each item's projected point. A hit inside an item's symbol wins;
        // otherwise the nearest item within 50 pixels is taken, since 2500 is that distance
        // squared.
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        org.oscim.core.BoundingBox bounds = mMap.getBoundingBox(128);

        // highest Item and nearest Item to tap position
        double lowestItemPoint = -Double.MAX_VALUE;
        double distTap = 2500.0;
        int indexTap = -1;
        int indexNearest = -1;

        for (int i = 0; i < numberOfItems; i++) {
            MarkerItem markerItem = items.get(i);
            if (bounds.contains(markerItem.geoPoint)) {
                mMap.viewport().toScreenPoint(markerItem.getPoint(), tmpPoint);
                float dx = (float) (tmpPoint.x - x);
                float dy = (float) (tmpPoint.y - y);
                MarkerSymbol marker = markerItem.getMarker();
                // Items without their own symbol are hit-tested against the layer's default
                // symbol.
                if (marker == null) {
                    marker = defaultSymbol;
                }

                if (marker.isInside(dx, dy)) {
                    // Among direct hits, the one with the largest screen y (drawn lowest) wins; an
                    // equal y keeps the earlier item.
                    if (tmpPoint.y > lowestItemPoint) {
                        lowestItemPoint = tmpPoint.y;
                        indexTap = i;
                    }
                }

                // without a direct hit, take the nearest item within 50 pixels
                if (indexTap < 0) {
                    double d = dx * dx + dy * dy;
                    // The test is d <= distTap, so a later item at the same distance replaces an
                    // earlier one. Example: dx 30, dy 40 gives 2500 and is kept; dx 40, dy 40
                    // gives 3200 and is not.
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

        // The marker renderer and the map are redrawn only when the listener consumed the event.
        if (handled) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    @Override
    public MarkerItem createItem(int i) {
        if (!isEnabled())
            return null;
        return items.get(i);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return handleHit(e, tapHandler);
        } else if (g instanceof Gesture.LongPress) {
            return handleHit(e, longPressHandler);
        } else {
            return false;
        }
    }

    private final ItemTapAction tapHandler = new ItemTapAction() {
        @Override
        public boolean run(int index) {
            // Without a listener no tap is consumed, and onGesture returns false.
            if (listener == null) return false;
            return dispatchTap(index, items.get(index));
        }
    };

    private final ItemTapAction longPressHandler = new ItemTapAction() {
        @Override
        public boolean run(int index) {
            if (listener == null) return false;
            return dispatchLongPress(index, items.get(index));
        }
    };

    public interface ItemTapAction {
        boolean run(int index);
    }

    protected boolean dispatchTap(int index, MarkerItem markerItem) {
        return listener.onItemSingleTapUp(index, (AdventureMarker) markerItem);
    }

    protected boolean dispatchLongPress(int index, MarkerItem markerItem) {
        return listener.onItemLongPress(index, (AdventureMarker) markerItem);
    }

    public void removeAllItems() {
        removeAllItems(true);
    }

    public void removeAllItems(boolean repopulate) {
        items.clear();
        if (repopulate) {
            populate();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Repopulating makes MarkerLayer re-read size and createItem, which now answer according
        // to the new enabled state.
        super.populate();
        mMap.render();
    }

    @Override
    public int size() {
        // items can be null only if size is called from the superclass constructor, before this
        // class's fields are assigned.
        if (items == null) {
            return 0;
        }
        if (!isEnabled()) {
            return 0;
        }
        return Math.min(items.size(), maxItems);
    }
}
