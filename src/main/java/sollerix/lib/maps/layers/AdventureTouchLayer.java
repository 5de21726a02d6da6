/*
 * Turns map gestures into callbacks on a GestureListener carrying latitude and longitude, on top
 * of a bitmap tile layer. onGesture picks the gesture type, converts the touch position through
 * the viewport and passes it on. With no listener set, or after onDetach clears it, every gesture
 * returns false and so is not consumed.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

public class AdventureTouchLayer extends org.oscim.layers.tile.bitmap.BitmapTileLayer implements org.oscim.event.GestureListener {

    private GestureListener listener;



    public AdventureTouchLayer(Map map, org.oscim.tiling.TileSource tileSource, int numLoaders){
        super(map, tileSource);
        // Sets how many loaders the tile layer uses to fetch tiles.
        super.setNumLoaders(numLoaders);
    }

    // Converts the screen position of the event to a point with x = longitude and y = latitude.
    private Point toPoint(MotionEvent e) {
        // fromScreenPoint uses the current viewport, so the same screen position maps to different
        // coordinates after a pan or zoom.
        GeoPoint point = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
        return new Point(point.getLongitude(), point.getLatitude());
    }

    private boolean handleDoubleTap(MotionEvent event) {
        if (listener == null){
            return false;
        }
        Point point = toPoint(event);
        // Point holds longitude in x and latitude in y, so getY then getX passes latitude first: a
        // touch at 48.2 N, 16.4 E arrives as (48.2, 16.4).
        return listener.onDoubleTap(point.getY(), point.getX(), event);
    }

    private boolean handleLongPress(MotionEvent event) {
        if (listener == null){
            return false;
        }
        Point point = toPoint(event);
        return listener.onLongPress(point.getY(), point.getX(), event);
    }

    private boolean handlePress(MotionEvent event) {
        if (listener == null){
            return false;
        }
        Point point = toPoint(event);
        return listener.onPress(point.getY(), point.getX(), event);
    }

    private boolean handleTap(MotionEvent event) {
        if (listener == null){
            return false;
        }
        Point point = toPoint(event);
        return listener.onTap(point.getY(), point.getX(), event);
    }

    @Override
    public void onDetach() {
        // Dropping the listener before detaching stops callbacks to it once the layer leaves the
        // map.
        listener = null;
        super.onDetach();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.Tap) {
            return handleTap(e);

        } else if (g instanceof Gesture.LongPress) {
            return handleLongPress(e);
        }
        else if (g instanceof Gesture.DoubleTap) {
            return handleDoubleTap(e);
        }
        else if (g instanceof Gesture.Press) {
            return handlePress(e);
        }


        // Any other gesture type is not handled and is left to other layers.
        return false;
    }

    public void setListener(GestureListener listener){
        this.listener = listener;
    }

}
