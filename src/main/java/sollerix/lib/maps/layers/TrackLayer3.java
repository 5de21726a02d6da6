/*
 * Shows a single target marker for a chosen track point and reports taps and long presses on it to
 * a callback. setTrack stores the point and replaces the markers with one TrackPointLocation that
 * uses a symbol built once in the constructor. clearTrack empties both. onGesture sends taps and
 * long presses through dispatchTap, which uses the same hit rules as the other marker layers and
 * ignores them while a track is recording.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackLayer3 extends MarkerLayer implements GestureListener {

    // ___________ static _____________________________________________________

    final static Logger LOG = LoggerFactory.getLogger(TrackLayer3.class);

    // ___________ members ____________________________________________________

    private List<MarkerItem> items;
    /**
     * When null, both actions return false and the gesture is not consumed.
     */
    private TrackCallback<PoiItem> listener;
    /**
     * The point last passed to setTrack; null after clearTrack.
     */
    private TrackPoint track;
    private int maxCount = Integer.MAX_VALUE;
    /**
     * Built once from the target asset and shared by every marker setTrack creates.
     */
    private final MarkerSymbol trackSymbol;

    // ___________ construction _______________________________________________

    public TrackLayer3(MapView mapView, TrackCallback<PoiItem> listener) {
        // No default symbol: setTrack assigns trackSymbol to its marker.
        super(mapView.map(), (MarkerSymbol) null);
        items = new ArrayList<>();
        this.listener = listener;

        trackSymbol = new MarkerSymbol(SvgBitmap.tileBitmapForType("pois/target",
                SvgBitmap.ViewType.Big), MarkerSymbol.HotspotPlace.CENTER);
    }

    protected boolean dispatchTap(MotionEvent e, IndexAction action) {
        // While recording, taps on the marker are not handled.
        if (TrackRecorder.isRecording())
            return false;

        int length = items.size();
        if (length == 0)
            return false;

        // tap position relative to the map centre
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        final org.oscim.core.BoundingBox bbox = mMap.getBoundingBox(128);
        double maxY = -Double.MAX_VALUE;
        double nearestDist = 50.0 * 50.0;         // nearest item within a radius of 50 pixels
        final org.oscim.map.Viewport viewport = mMap.viewport();
        int hitIndex = -1;
        int nearestIndex = -1;

        for (int i = 0; i < length; i++) {
            MarkerItem it = items.get(i);

            // Only track point markers can be hit.
            if (!(it instanceof TrackPointLocation))
                continue;

            if (!bbox.contains(it.geoPoint))
                continue;

            viewport.toScreenPoint(it.getPoint(), this.tmpPoint);
            float dx = (float) (tmpPoint.x - eventX);
            float dy = (float) (tmpPoint.y - eventY);

            boolean inside = it.getMarker().isInside(dx, dy);

            // Among markers whose symbol covers the tap, the one lowest on screen wins.
            if (inside) {
                if (tmpPoint.y > maxY) {
                    /* pick the marker with the largest screen y */
                    maxY = tmpPoint.y;
                    hitIndex = i;
                }
            }

            // With no direct hit yet, keep the nearest marker within 50 pixels; a distance of
            // exactly 50 is still accepted.
            if (hitIndex < 0) {
                double d = dx * dx + dy * dy;
                if (!(d > nearestDist)) {
                    nearestDist = d;
                    nearestIndex = i;
                }
            }
        }

        if (hitIndex < 0)
            hitIndex = nearestIndex;

        // The map is redrawn only when the action consumed the gesture.
        if (hitIndex >= 0 && action.run(hitIndex)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }


    public synchronized void clearTrack() {
        // After this, getTrack returns null and the map shows no marker.
        track = null;
        items.clear();
        populate();
    }


    @Override
    public MarkerItem createItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        // Caps what MarkerLayer iterates; at its initial value it equals the list size.
        return Math.min(items.size(), maxCount);
    }

    public TrackPoint getTrack() {
        return track;
    }

    protected boolean onTapItem(int index, MarkerItem item) {
        if (item instanceof TrackPointLocation) {
            return listener.onTap(index, (TrackPointLocation) item);
        }
        return false;
    }

    protected boolean onLongPressItem(int index, MarkerItem item) {
        return listener.onLongPress(index, (TrackPointLocation) item);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap)
            return dispatchTap(e, tapAction);

        if (g instanceof Gesture.LongPress) {
            return dispatchTap(e, longPressAction);
        }
        return false;
    }

    /**
     * Shows a single marker for the given track point.
     */
    public void setTrack(TrackPoint track) {
        // Any earlier marker is dropped, so after this call the layer holds exactly one item.
        this.track = track;
        items.clear();
        MarkerItem item = new TrackPointLocation(track);
        item.setMarker(trackSymbol);
        items.add(item);
        populate();
    }


    // ___________ sub types __________________________________________________

    public interface TrackCallback<T> {
        /**
         * Return true to consume a long press; for taps the layer ignores the return value.
         */
        boolean onTap(int index, TrackPointLocation item);
        boolean onLongPress(int index, TrackPointLocation item);
    }

    /**
     * A tap on a track point marker is always consumed, whatever the listener returns, so the map
     * is redrawn.
     */
    private final IndexAction tapAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            MarkerItem item = items.get(index);

            if (item instanceof TrackPointLocation) {
                onTapItem(index, item);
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

            // The listener's answer decides whether the long press is consumed.
            return onLongPressItem(index, items.get(index));
        }
    };

    /**
     * Scratch point reused for every marker projected in dispatchTap.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

}
