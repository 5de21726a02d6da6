/*
 * Lets a user edit a path through markers for its vertices and for the midpoints between them.
 * routePoints holds the vertices in order, and midPoints holds one averaged point per consecutive
 * pair. refresh copies both lists into items, vertices first, and repopulates, so every change
 * must end with refresh to show. handleHit picks the item under a gesture, and the tap or
 * long-press handler calls the listener. A long press on a midpoint first turns it into a vertex
 * at that place in the path and rebuilds all midpoints. Until setListener supplies a listener, no
 * gesture is consumed.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import sollerix.lib.maps.data.adventures.MarkedPoint;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathEditLayer extends MarkerLayer implements GestureListener {
    static final Logger LOG = LoggerFactory.getLogger(PathEditLayer.class);

    public interface PathEditListener<T> {
        boolean onPointLongPressed(int itemIndex, MarkedPoint item);
        boolean onPointTapped(int itemIndex, MarkedPoint item);
        boolean onMidpointAdded(int itemIndex, MarkedPoint item);
    }

    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    private PathEditListener<MarkedPoint> listener;

    private final List<MarkedPoint> routePoints;
    private final List<MarkedPoint> midPoints;
    private final List<MarkerItem> items;
    private final MarkerSymbol pointMarker;
    private final MarkerSymbol midMarker;

    public PathEditLayer(MapView mapView) {
        super(mapView.map(), (MarkerSymbol) null);

        this.routePoints = new ArrayList<>();
        this.midPoints = new ArrayList<>();
        this.items = new ArrayList<>();

        // Define markers
        pointMarker = new MarkerSymbol(SvgBitmap.tileBitmapFromAsset("user/user_edit_point", 18f), MarkerSymbol.HotspotPlace.CENTER);
        midMarker = new MarkerSymbol(SvgBitmap.tileBitmapFromAsset("user/user_edit_point", 10f), MarkerSymbol.HotspotPlace.CENTER);
    }

    /**
     * The marked flag means midpoint: midpoints get the size-10 symbol and vertices the size-18
     * one.
     */
    private MarkedPoint createPoint(GeoPoint geo, boolean marked) {
        MarkedPoint point = new MarkedPoint(geo, marked);
        point.setMarker(marked ? midMarker : pointMarker);
        return point;
    }

    /**
     * Append a midpoint between the last added point and another pending point
     */
    private void addMidpointToLast(GeoPoint place2) {
        // Must run before the new point is appended, so the last entry is still the previous
        // vertex; the first appended point gets no midpoint.
        if (routePoints.size() == 0) return;
        // Create midpoint
        addMidpoint(routePoints.get(routePoints.size() - 1).geoPoint, place2);
    }

    private void addMidpoint(GeoPoint place1, GeoPoint place2) {
        // Skipped while there are no vertices. Otherwise the midpoint is the plain average of the
        // two latitudes and of the two longitudes; for example, (10, 20) and (12, 24) give (11,
        // 22).
        if (routePoints.size() == 0) return;
        // Create midpoint
        GeoPoint midPoint = new GeoPoint((place1.getLatitude() + place2.getLatitude()) / 2.0, (place1.getLongitude() + place2.getLongitude()) / 2.0);
        midPoints.add(createPoint(midPoint, true));
    }

    /**
     * Searches midPoints or routePoints according to the marked flag and matches by location. The
     * result is an index within that one list, not within items; if two points share a location
     * the first wins, and -1 means no match.
     */
    private int indexOfPoint(MarkedPoint point) {
        List<MarkedPoint> pts = point.isMarked() ? midPoints : routePoints;

        GeoPoint geo = point.geoPoint;
        for (int n = 0; n < pts.size(); n++) {
            if (pts.get(n).geoPoint.equals(geo))
                return n;
        }

        return -1;
    }

    protected boolean handleHit(MotionEvent e, final IndexAction action) {
        int numberOfItems = items.size();

        if (numberOfItems == 0) {
            return false;
        }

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
            if (markerItem instanceof MarkedPoint && bounds.contains(markerItem.geoPoint)) {
                mapPosition.toScreenPoint(markerItem.getPoint(), tmpPoint);
                float dx = (float) (tmpPoint.x - x);
                float dy = (float) (tmpPoint.y - y);

                if (markerItem.getMarker().isInside(dx, dy)) {
                    // Among direct hits, the one with the greatest tmpPoint.y wins. Strict > keeps
                    // the earlier item on a tie.
                    if (tmpPoint.y > lowestItemPoint) {
                        lowestItemPoint = tmpPoint.y;
                        indexTap = i;
                    }
                }

                // without a direct hit, take the nearest item within 50 pixels
                if (indexTap < 0) {
                    double d = dx * dx + dy * dy;
                    // Only points within 50 pixels qualify (2500 is 50 squared), and a later point
                    // at equal distance replaces an earlier one.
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

    /**
     * Adds a vertex without touching midPoints; a caller that needs the midpoints to match must
     * rebuild them, as handleLongPress does.
     */
    public void insertPoint(int index, MarkedPoint point) {
        routePoints.add(index, point);
        refresh();
    }

    public void appendPoint(GeoPoint geo) {
        // Append midpoint between previous point and this one
        addMidpointToLast(geo);

        // Append actual point
        MarkedPoint point = createPoint(geo, false);
        routePoints.add(point);

        refresh();
    }

    public synchronized void clearPoints() {
        routePoints.clear();
        midPoints.clear();
        refresh();
    }

    private final IndexAction tapHandler = new IndexAction() {
        @Override
        public boolean run(int index) {
            if (listener == null) return false;

            MarkerItem item = items.get(index);
            // The index passed on is the position in items. Because vertices come first, it equals
            // the vertex index for a vertex, while a midpoint's index is offset by the number of
            // vertices.
            if (item instanceof MarkedPoint) {
                // A tap on a point is always consumed
                handleTap(index, item);
                return true;
            }
            return handleTap(index, item);
        }
    };

    private final IndexAction longPressHandler = new IndexAction() {
        @Override
        public boolean run(int index) {
            if (listener == null) return false;
            return handleLongPress(index, items.get(index));
        }
    };

    @Override
    public int size() {
        return Math.min(items.size(), Integer.MAX_VALUE);
    }

    @Override
    public MarkerItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        boolean handled = false;

        if (g instanceof Gesture.Tap) {
            handled = handleHit(e, tapHandler);
        } else if (g instanceof Gesture.LongPress) {
            handled = handleHit(e, longPressHandler);
        }

        return handled;
    }

    protected boolean handleLongPress(int index, MarkerItem item) {
        MarkedPoint point = (MarkedPoint) item;

        // Unlike taps, long presses report the index inside routePoints or midPoints rather than
        // inside items.
        int newIndex = indexOfPoint(point);
        if (newIndex < 0) {
            return false;
        }

        if (!point.isMarked()) {
            // If point is actual point, dispatch longpress to listener and return
            return listener.onPointLongPressed(newIndex, point);
        }

        // Point is midpoint :

        // Reset pointMarker
        point.setMarker(pointMarker);

        // Mark it as a regular point
        point.setMarked(false);

        // Insert it in the route point list
        insertPoint(newIndex + 1, point);

        // Recreate midpoints
        midPoints.clear();
        // Midpoint k lies between vertices k and k+1, so the insert at k+1 puts it in place.
        // Example: with vertices A, B, C, long-pressing the B–C midpoint gives index 1; the insert
        // at 2 yields A, B, new, C, and this loop then builds three fresh midpoints.
        for (int i = 1; i < routePoints.size(); i++) {
            addMidpoint(routePoints.get(i - 1).geoPoint, routePoints.get(i).geoPoint);
        }
        // This refresh replaces the items built by insertPoint, which still held the old
        // midpoints. Only the onPointLongPressed result below decides whether the gesture is
        // consumed.
        refresh();

        // Update index
        newIndex = indexOfPoint(point);

        // Dispatch midpoint added
        listener.onMidpointAdded(newIndex, point);

        // Dispatch longpress for the new point
        return listener.onPointLongPressed(newIndex, point);
    }

    protected boolean handleTap(int index, MarkerItem item) {
        if (item instanceof MarkedPoint)
            return listener.onPointTapped(index, (MarkedPoint) item);
        else
            return false;
    }

    /**
     * Vertices are listed before midpoints, which fixes the item indices that handleHit and the
     * tap handler work with.
     */
    public void refresh() {
        items.clear();
        for (MarkedPoint point : routePoints) {
            items.add(point);
        }
        for (MarkedPoint point : midPoints) {
            items.add(point);
        }
        super.populate();
    }

    public void setListener(PathEditListener<MarkedPoint> listener) {
        this.listener = listener;
    }

    /**
     * Replaces the vertex with a new unmarked point rather than moving the old object, then
     * rebuilds every midpoint from the updated vertices; List.set throws if index is outside
     * routePoints.
     */
    public void movePoint(int index, GeoPoint geo) {
        MarkedPoint point = createPoint(geo, false);
        routePoints.set(index, point);

        // Recreate midpoints
        midPoints.clear();
        for (int i=1; i<routePoints.size(); i++) {
            MarkedPoint prevPoint = routePoints.get(i-1);
            MarkedPoint nextPoint = routePoints.get(i);
            addMidpoint(prevPoint.geoPoint, nextPoint.geoPoint);
        }

        refresh();
    }
}
