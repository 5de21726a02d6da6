/*
 * Acts as a gesture sink. Tap, long press, double tap and press are converted to map coordinates
 * and forwarded to the provider set through setProvider. Without a provider, no gesture is
 * consumed. The provider receives the latitude first and then the longitude.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.event.Gesture;

public class MapTouchLayer extends org.oscim.layers.tile.vector.VectorTileLayer implements org.oscim.event.GestureListener{
    private GestureListener provider;

    public MapTouchLayer(org.oscim.map.Map map, org.oscim.tiling.TileSource tileSource) {
        super(map, tileSource);
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
        if(g instanceof Gesture.Tap){
            return handleTap(e);
        }else if(g instanceof Gesture.LongPress){
            return handleLongPress(e);
        }else if(g instanceof Gesture.DoubleTap){
            return handleDoubleTap(e);
        } else if (g instanceof Gesture.Press) {
            return handlePress(e);
        }
        // Any other gesture type passes on to other layers.
        return false;
    }

    private boolean handlePress(org.oscim.event.MotionEvent e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        // toPoint stores latitude in Y, so getY comes first.
        return provider.onPress(p.getY(), p.getX(), e);
    }

    private boolean handleTap(org.oscim.event.MotionEvent e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onTap(p.getY(), p.getX(), e);
    }

    private Point toPoint(org.oscim.event.MotionEvent e) {
        org.oscim.core.GeoPoint g = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
        // Built as (longitude, latitude), making X the longitude and Y the latitude.
        return new Point(g.getLongitude(), g.getLatitude());
    }

    private boolean handleDoubleTap(org.oscim.event.MotionEvent e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onDoubleTap(p.getY(), p.getX(), e);
    }

    private boolean handleLongPress(org.oscim.event.MotionEvent e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onLongPress(p.getY(), p.getX(), e);
    }

    public void setProvider(GestureListener provider){
        this.provider = provider;
    }
}
