/*
 * Shows saved signs as markers that share one icon, and passes taps and long presses on them to a
 * callback. reloadSigns rebuilds the list from every stored sign, keeping the visible ones that
 * belong to the current project, or all of them when the current project id is 0. onGesture sends
 * both gesture kinds through dispatchTap, which picks one marker index and runs tapAction or
 * longPressAction, and these call the listener. No balloon is opened, and taps are handled even
 * while a track is recording.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignList;

import android.content.res.Resources;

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

public class SignLayer2 extends MarkerLayer implements GestureListener {

    // ___________ static _____________________________________________________

    final static Logger LOG = LoggerFactory.getLogger(SignLayer2.class);

    // ___________ members ____________________________________________________

    private List<MarkerItem> items;
    /**
     * When null, both actions return false and the gesture is not consumed.
     */
    private SignLayer2.SignCallback<SignMarkerItem> listener;
    /**
     * One symbol for all signs, anchored at bottom centre so the sign's point sits at the base of
     * the icon.
     */
    private MarkerSymbol signSymbol;
    /**
     * Upper limit on the count reported by size; at its initial value size equals items.size().
     */
    private int maxCount = Integer.MAX_VALUE;


    // ___________ construction _______________________________________________

    public SignLayer2(MapView mapView, SignLayer2.SignCallback<SignMarkerItem> listener) {
        super(mapView.map(), (MarkerSymbol) null);
        Resources res = mapView.getContext().getResources();
        // Built before reloadSigns runs below, because every new marker takes this symbol.
        signSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(res.getDrawable(R.drawable.ic_sign)),
                   MarkerSymbol.HotspotPlace.BOTTOM_CENTER);

        this.items = new ArrayList<>();
        this.listener = listener;

        // Signs are loaded when the layer is created, so it is populated before its first draw.
        reloadSigns();
    }

    public void reloadSigns() {
        // Clearing first makes a reload replace the markers instead of adding to them.
        items.clear();
        long currentId = Project.currentId();
        List<Sign> signList = SignList.loadAll();
        for (Sign sign: signList) {
            // A current id of 0 admits signs of any project; e.g. with current id 7, a sign of
            // project 3 is skipped.
            if (currentId == 0 || currentId == sign.getProjectId())
                if (sign.isVisible()) {
                    SignMarkerItem marker = new SignMarkerItem(sign);
                    marker.setMarker(signSymbol);
                    marker.setTitle(sign.getNameNative());
                    items.add(marker);
                }
        }
        // One populate after the whole rebuild.
        populate();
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


    protected boolean dispatchTap(MotionEvent e, IndexAction action) {
        // Unlike the POI and site layers, there is no recording check here.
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
        int hitIndex= -1;
        int nearestIndex= -1;

        for (int i = 0; i < length; i++) {
            MarkerItem it = this.items.get(i);
            // Only sign markers can be hit.
            if (!(it instanceof SignMarkerItem)) {
                continue;
            }

            if (!bbox.contains(it.geoPoint)) {
                continue;
            }

            this.mMap.viewport().toScreenPoint(it.getPoint(), this.tmpPoint);

            float dx= (float) (this.tmpPoint.x - eventX);
            float dy= (float) (this.tmpPoint.y - eventY);
            boolean inside= it.getMarker().isInside(dx, dy);

            // Among markers whose symbol covers the tap, the lowest one on screen wins.
            if (inside) {
                if (this.tmpPoint.y > maxY) {
                    hitIndex= i;
                    maxY= this.tmpPoint.y;
                }
            }

            // With no direct hit yet, keep the nearest marker within 50 pixels; ties go to the
            // later index.
            if (hitIndex < 0) {
                double d= dx * dx + dy * dy;
                if (!(d > nearestDist)) {
                    nearestIndex= i;
                    nearestDist= d;
                }
            }
        }

        if (hitIndex < 0) {
            hitIndex= nearestIndex;
        }

        // The map is redrawn only when the listener consumed the gesture.
        if (hitIndex >= 0 && action.run(hitIndex)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }



    @Override
    public MarkerItem createItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        // Caps what MarkerLayer iterates, so createItem is never asked for an index past the cap.
        return Math.min(items.size(), maxCount);
    }

    protected boolean onTapItem(int index, MarkerItem item) {
        if (item instanceof SignMarkerItem) {
            return listener.onTap(index, (SignMarkerItem) item);
        } else
            return false;
    }

    protected boolean onLongPressItem(int index, MarkerItem item) {
        return listener.onLongPress(index, (SignMarkerItem) item);
    }


    // ___________ sub types __________________________________________________

    public interface SignCallback<T> {
        boolean onTap(int index, SignMarkerItem item);
        boolean onLongPress(int index, SignMarkerItem item);
    }

    /**
     * The whole tap decision is left to the listener through onTapItem.
     */
    private final IndexAction tapAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            MarkerItem item = items.get(index);
            return onTapItem(index, item);
        }
    };

    private final IndexAction longPressAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null) {
                return false;
            }

            return onLongPressItem(index, items.get(index));
        }
    };


    // ___________ fields _____________________________________________________

    private final org.oscim.core.Point tmpPoint= new org.oscim.core.Point();
}
