/*
 * Shows a set of points of interest as map markers and routes taps and long presses on them either
 * to a callback or to a balloon. setPois adds one marker per POI through addPoi, with the icon
 * drawn from an SVG asset or from the POI's drawable resource, and schedules removeAllItems after
 * a delay. Each later setPois cancels that pending clear and starts the delay again. MarkerLayer
 * reads the markers only through size and createItem after populate. onGesture hands taps and long
 * presses to dispatchTap, which picks one marker index and runs tapAction or longPressAction;
 * nothing is picked while a track is recording.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

public class PoiLayer3 extends MarkerLayer implements GestureListener {

    // ___________ static _____________________________________________________

    final static Logger LOG = LoggerFactory.getLogger(PoiLayer3.class);


    // ___________ members ____________________________________________________

    private MapView mapView;
    /**
     * Backing list for the layer; MarkerLayer sees it only through size and createItem, so a
     * change shows on the map only after populate.
     */
    private List<MarkerItem> items;
    /**
     * When null, both actions return false, so the gesture is left for other layers.
     */
    private PoiLayer3.PoiCallback<PoiMarker> listener;
    /**
     * Balloon shown for a tapped marker that the listener did not consume.
     */
    private BalloonOverlay provider;
    /**
     * Written by setPois and read by addPoi for every POI of that call.
     */
    private boolean useSvgIcons;


    private Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            removeAllItems();
        }
    };

    /**
     * Stays null until the first setPois, which is why both cancel sites check it first.
     */
    private Handler handler;

    // ___________ construction _______________________________________________

    public PoiLayer3(MapView mapView, PoiLayer3.PoiCallback<PoiMarker> listener) {
        // No default symbol: addPoi gives every item its own symbol.
        super(mapView.map(), (MarkerSymbol) null);

        this.mapView = mapView;
        this.items = new ArrayList<>();
        this.listener = listener;
        this.provider = new AdventureBubble(mapView);
    }

    // ___________ public _____________________________________________________

    public void setPois(Pois pois, boolean modeSvg) {
        // Markers are appended, not replaced: items is not cleared here, so a fresh set needs
        // clearPois or removeAllItems first.
        useSvgIcons = modeSvg;

        // Cancelling the pending clear makes the delay run from this call rather than from the
        // first one.
        if (handler != null) {
            handler.removeCallbacks(clearTask);
        }

        for (Poi poi : pois) addPoi(poi);

        handler = new Handler();
        handler.postDelayed(clearTask, 120000);     // clear after 2 minutes
    }

    /**
     * Returns false without repopulating when there is nothing to remove, so callers can tell
     * whether the map changed.
     */
    public boolean clearPois() {
        if (items.size() == 0)
            return false;

        removeAllItems();
        populate();
        return true;
    }

    public void removeAllItems() {
        // A manual clear also drops the scheduled one, so no timer stays pending on an empty
        // layer.
        if (handler != null) {
            handler.removeCallbacks(clearTask);
        }
        items.clear();
        populate();
    }

    // ___________ overrides __________________________________________________

    protected boolean dispatchTap(MotionEvent e, IndexAction action) {
        // While recording, taps are not consumed and fall through to other layers.
        if (TrackRecorder.isRecording())
            return false;

        int length = items.size();
        if (length == 0)
            return false;

        // tap position relative to the map centre
        int eventX = (int) e.getX() - mMap.getWidth() / 2;
        int eventY = (int) e.getY() - mMap.getHeight() / 2;

        // Markers outside this box (requested with a 128 margin) are skipped before any screen
        // projection is done.
        final org.oscim.core.BoundingBox bbox = mMap.getBoundingBox(128);
        double maxY = -Double.MAX_VALUE;
        double nearestDist = 50.0 * 50.0;         // nearest item within a radius of 50 pixels
        final org.oscim.map.Viewport viewport = mMap.viewport();
        int hitIndex = -1;
        int nearestIndex = -1;

        for (int i = 0; i < length; i++) {
            MarkerItem it = items.get(i);

            // Only these two types can be hit; any other item still keeps its index in items.
            if (!(it instanceof PoiMarker || it instanceof PoiItem))
                continue;

            if (!bbox.contains(it.geoPoint))
                continue;

            // dx and dy are the marker's offset from the tap, both measured against the map
            // centre, and isInside tests that offset against the symbol.
            viewport.toScreenPoint(it.getPoint(), this.tmpPoint);
            float dx = (float) (tmpPoint.x - eventX);
            float dy = (float) (tmpPoint.y - eventY);

            boolean inside = it.getMarker().isInside(dx, dy);

            // Among markers whose symbol covers the tap, the one with the largest screen y, the
            // lowest on screen, wins.
            if (inside) {
                if (tmpPoint.y > maxY) {
                    /* pick the marker with the largest screen y */
                    maxY = tmpPoint.y;
                    hitIndex = i;
                }
            }

            // Until a direct hit exists, track the nearest marker within 50 pixels; a tie replaces
            // the earlier one, e.g. 30 right and 40 down gives 900 + 1600 = 2500, exactly the
            // limit, and is accepted.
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

        // Redraw only when the action consumed the gesture.
        if (hitIndex >= 0 && action.run(hitIndex)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    @Override
    public MarkerItem createItem(int aIndex) {
        return items.get(aIndex);
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Only PoiMarker reaches the listener; for a PoiItem this returns false, so tapAction goes on
     * to activate its balloon.
     */
    protected boolean onTapItem(int index, MarkerItem item) {
        if (item instanceof PoiMarker) {
            return listener.onTap(index, (PoiMarker) item);
        } else
            return false;
    }

    protected boolean onLongPressItem(int index, MarkerItem item) {
        if (item instanceof PoiMarker) {
            return listener.onLongPress(index, (PoiMarker) item);
        } else
            return false;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {

        if (g instanceof Gesture.Tap) {
            return dispatchTap(e, tapAction);
        }

        if (g instanceof Gesture.LongPress) {
            return dispatchTap(e, longPressAction);
        }

        return false;
    }


    // ___________ private ____________________________________________________

    private void addPoi(Poi poi) {
        MarkerSymbol markerSymbol;
        PoiMarker markerItem;

        // In SVG mode a missing asset for the POI type falls back to the generic one, but only for
        // POIs with a non-empty name; without a bitmap the POI gets no marker.
        if (useSvgIcons) {
            // icon rendered from an SVG asset
            BitmapDrawable drawable;
            String name = poi.getName();
            Bitmap bitmap = SvgBitmap.bitmapFromAsset("pois/" + poi.getType(),
                    SvgBitmap.ViewType.Map);

            if (bitmap == null && name.length() > 0)
                bitmap = SvgBitmap.bitmapFromAsset("pois/0",
                        SvgBitmap.ViewType.Map);

            if (bitmap == null)
                return;

            drawable = new BitmapDrawable(bitmap);
            markerSymbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(drawable),
                    MarkerSymbol.HotspotPlace.CENTER);
            // The PoiMarker keeps the drawable as well as the symbol built from it.
            markerItem = new PoiMarker(poi, drawable);
            markerItem.setTitle(name);
            markerItem.setMarker(markerSymbol);

            items.add(markerItem);
        } else {
            // icon from the POI's drawable resource
            Resources res = AppBase.getContext().getResources();
            // The resource path builds a PoiItem, not a PoiMarker, so the listener never receives
            // taps on these markers.
            PoiItem item = new PoiItem(poi);

            markerSymbol = new MarkerSymbol(
                    AndroidGraphics.drawableToBitmap(res.getDrawable(poi.getImage())),
                    MarkerSymbol.HotspotPlace.CENTER);
            item.setMarker(markerSymbol);
            item.setTitle(poi.getName());
            items.add(item);
        }

        // Runs once per POI, so adding n POIs repopulates the layer n times.
        super.populate();
    }



   // ___________ sub types __________________________________________________

    public interface PoiCallback<MapPoiMarker> {
        /**
         * Returning true consumes the gesture; for a tap it also suppresses the layer's balloon.
         */
        boolean onTap(int index, MapPoiMarker item);
        boolean onLongPress(int index, MapPoiMarker item);
    }

    /**
     * Listener first; if it declines and the item has a description or title, a balloon is opened
     * through provider, otherwise the tap is consumed with no balloon.
     */
    private final IndexAction tapAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null)
                return false;

            MarkerItem item = items.get(index);

            if (item instanceof PoiMarker) {
                if (onTapItem(index, item))
                    return true;

                String snippet = item.description;

                if (snippet == null || snippet.length() == 0)
                    if (item.title == null || item.title.length() == 0)
                        return true;

                ((PoiMarker) item).addToLayer(provider, mapView);
                return true;
            }
            else if (item instanceof PoiItem) {
                // onTapItem is false for a PoiItem, so control always reaches activate unless both
                // texts are empty.
                if (onTapItem(index, item))
                    return true;

                String snippet = item.description;

                if (snippet == null || snippet.length() == 0)
                    if (item.title == null || item.title.length() == 0)
                        return true;

                ((PoiItem) item).activate(provider, mapView);
                return true;
            } else {
                // Items of other types are never consumed here.
                return onTapItem(index, item);
            }
        }
    };

    private final IndexAction longPressAction = new IndexAction() {
        public boolean run(int index) {
            if (listener == null)
                return false;

            // The listener sees only PoiMarker items; for other types onLongPressItem returns
            // false.
            return onLongPressItem(index, items.get(index));
        }
    };

    /**
     * Scratch point reused for every marker projected in dispatchTap.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

}
