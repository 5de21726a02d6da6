/*
 * Marker layer that draws search results and turns taps and long presses on them into listener
 * calls. addItems fills a private item list, which populate exposes to the base layer through size
 * and createItem; while the layer is disabled, both report no items. onGesture picks the tap or
 * long-press handler, and handleTap finds the item under or nearest the touch. The handler then
 * passes that item and its index to the SearchItemListener, if one is set.
 */
package sollerix.lib.search;

import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

import java.util.ArrayList;
import java.util.List;

public class SearchMarkerLayer extends MarkerLayer implements GestureListener {

    public static interface SearchItemListener<T> {

        boolean onItemSingleTapUp(int index, T item);

        boolean onItemLongPress(int index, T item);
    }

    public interface IndexAction {

        boolean run(int index);
    }

    /**
     * Reused as the output of every screen projection in handleTap, so no Point is allocated per
     * item.
     */
    private final Point tmpPoint = new Point();
    private final List<MarkerItem> items;
    private final MarkerSymbol symbol;
    /**
     * Nothing in this class changes it, so size reports the whole list when enabled.
     */
    private int maxItems = Integer.MAX_VALUE;

    private SearchItemListener<SearchResultItem> listener;

    public SearchMarkerLayer(Map map, MarkerSymbol defaultMarker) {
        super(map, defaultMarker);
        symbol = defaultMarker;
        items = new ArrayList<MarkerItem>();
        // items is still empty here, so the layer starts with no markers.
        populate();
    }

    /**
     * A marker whose symbol contains the touch wins, and among several the larger pointPosition.y
     * wins. With no hit, the nearest item within the squared limit is used. Returns false when
     * disabled, empty, nothing found or the action returns false; otherwise it redraws.
     */
    protected boolean handleTap(MotionEvent event, final IndexAction action) {

        if (!isEnabled()) {
            return false;
        }

        int nearestItem = -1;
        int touchedItem = -1;
        final int itemCount = items.size();

        if (itemCount == 0)
            return false;

        // Converts the touch to offsets from the map centre so it can be compared with the
        // projected item positions.
        final int px = (int) event.getX() - mMap.getWidth() / 2;
        final int py = (int) event.getY() - mMap.getHeight() / 2;

        Point pointPosition = tmpPoint;
        float relX, relY;
        // Items farther than 50 screen units, compared squared as 2500, never count as nearest; an
        // item at offset (30, 40) gives d = 2500 and qualifies, while (31, 40) gives 2561 and does
        // not.
        double closestDistance = 50 * 50, d;
        // Starting below any y guarantees the first hit is taken.
        double touchedZindex = -Double.MAX_VALUE;

        MarkerSymbol defaultMarker = symbol;
        // Items outside the view bounds, widened by a 128 margin, are skipped before any
        // projection.
        org.oscim.core.BoundingBox mapBounds = mMap.getBoundingBox(128);

        for (int i = 0; i < itemCount; i++) {
            MarkerItem item = items.get(i);

            if (!mapBounds.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), pointPosition);
            relX = (float) (pointPosition.x - px);
            relY = (float) (pointPosition.y - py);

            MarkerSymbol marker = item.getMarker();
            if (marker == null) {
                marker = defaultMarker;
            }

            // The strict comparison keeps the earlier index when two hits share the same y.
            if (marker.isInside(relX, relY)) {
                if (pointPosition.y > touchedZindex) {
                    touchedItem = i;
                    touchedZindex = pointPosition.y;
                }
            }

            // The nearest-item search runs only until a direct hit is found; after that, later
            // items are checked for hits only.
            if (touchedItem < 0) {
                d = relX * relX + relY * relY;
                if (d > closestDistance)
                    continue;
                nearestItem = i;
                closestDistance = d;
            }
        }

        if (touchedItem < 0)
            touchedItem = nearestItem;

        // The action receives the index into items; the redraw below happens only when it returns
        // true.
        if ((touchedItem < 0) || !action.run(touchedItem)) {
            return false;
        }
        mMarkerRenderer.update();
        mMap.render();

        return true;
    }

    public void reload() {
        // Clearing first makes populate see an empty list, which removes every marker.
        items.clear();
        populate();
    }

    public void addItems(List<SearchResultItem> results) {
        // SearchResultItem is a MarkerItem, so results join the list directly, and populate
        // rebuilds the markers from the whole list.
        items.addAll(results);
        populate();
    }

    public void setListener(SearchItemListener<SearchResultItem> listener) {
        this.listener = listener;
    }

    @Override
    public MarkerItem createItem(int position) {
        // Matches size, which reports 0 while disabled.
        if (!isEnabled()) {
            return null;
        }
        return items.get(position);
    }

    protected boolean dispatchLongPress(int index, MarkerItem item) {
        // The cast holds for items that came in through addItems; the handlers check listener for
        // null before calling this.
        return listener.onItemLongPress(index, (SearchResultItem) item);
    }

    protected boolean dispatchTap(int index, MarkerItem item) {
        return listener.onItemSingleTapUp(index, (SearchResultItem) item);
    }

    @Override
    public boolean onGesture(Gesture gesture, MotionEvent event) {
        IndexAction action;

        if (gesture instanceof Gesture.Tap) {
            action = tapHandler;
        } else if (gesture instanceof Gesture.LongPress) {
            action = longPressHandler;
        } else {
            // Other gestures are not consumed.
            return false;
        }

        return handleTap(event, action);
    }

    @Override
    public void setEnabled(boolean visible) {
        // Re-populating after the flag change makes size and createItem report the new state, so
        // the markers vanish or return; render then redraws.
        super.setEnabled(visible);
        super.populate();
        mMap.render();
    }

    @Override
    public int size() {
        if (!isEnabled())
            return 0;

        return Math.min(items.size(), maxItems);
    }

    private final IndexAction tapHandler = new IndexAction() {

        @Override
        public boolean run(int index) {
            // Without a listener the gesture is not consumed, and handleTap skips the redraw.
            if (listener == null) {
                return false;
            }
            return dispatchTap(index, items.get(index));
        }
    };

    private final IndexAction longPressHandler = new IndexAction() {

        @Override
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }
            return dispatchLongPress(index, items.get(index));
        }
    };
}
