package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.GestureListener;

import org.oscim.event.Gesture;

/**
 * Converts each gesture position to a geographic Point and forwards it to the provider. Without a
 * provider, no gesture is consumed.
 */
public class MapTouchLayer extends org.oscim.layers.tile.j.a_2 implements org.oscim.event.d{
    private GestureListener provider;

    public MapTouchLayer(org.oscim.map.c map, org.oscim.tiling.f tileSource) {
        super(map, tileSource);
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.e e) {
        if(g instanceof Gesture.Tap){
            return handleTap(e);
        }else if(g instanceof Gesture.LongPress){
            return handleLongPress(e);
        }else if(g instanceof Gesture.DoubleTap){
            return handleDoubleTap(e);
        } else if (g instanceof Gesture.Press) {
            return handlePress(e);
        }
        // Any other gesture returns false and is left unconsumed.
        return false;
    }

    private boolean handlePress(org.oscim.event.e e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onFling(p.getY(), p.getX(), e);
    }

    private boolean handleTap(org.oscim.event.e e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onDoubleTap(p.getY(), p.getX(), e);
    }

    private Point toPoint(org.oscim.event.e e) {
        org.oscim.core.c g = mMap.z().b(e.e(), e.g());
        // Every handler passes getY() first and getX() second to the provider, so a change here
        // affects all four callbacks.
        return new Point(g.f(), g.d());
    }

    private boolean handleDoubleTap(org.oscim.event.e e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onTap(p.getY(), p.getX(), e);
    }

    private boolean handleLongPress(org.oscim.event.e e) {
        if(provider == null)return false;
        Point p = toPoint(e);
        return provider.onLongPress(p.getY(), p.getX(), e);
    }

    public void setProvider(GestureListener provider){
        this.provider = provider;
    }
}
