/*
 * Shows saved apps as tappable markers and routes taps and long presses on them. The layer keeps
 * its own items list. reload fills it from the saved app list and skips the active app, and
 * createItem and size hand that list to the parent MarkerLayer when populate runs. onGesture picks
 * the tap or long-press action. dispatchGesture then finds the marker under the finger, or the
 * nearest one, and runs the action on it. A tap goes to the listener first and falls back to the
 * item opening the shared AdventureBubble.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppMarkerLayer extends MarkerLayer implements GestureListener {

    static final Logger         LOG = LoggerFactory.getLogger(AppMarkerLayer.class);
    /**
     * Once a listener is set, this returns true for every AppMarkerItem, whichever path handles
     * it. The item opens its own balloon only when the listener's onItemTap returns false.
     */
    private final IndexAction   tapAction       = new IndexAction() {
        @Override
        public boolean run(int index) {
            // Without a listener the gesture is not consumed and no balloon is shown, even for app
            // markers.
            if (listener == null) return false;

            final MarkerItem item = items.get(index);

            if (item instanceof AppMarkerItem) {
                if (!notifyTap(index, item)) {
                    ((AppMarkerItem) item).onTap(provider, mapView);
                    return true;
                } else return true; // Handled by parent listener
            }
            else return notifyTap(index, item);
        }
    };
    /**
     * Long presses only notify the listener; no balloon is opened.
     */
    private final IndexAction              longPressAction = new IndexAction()
    {
        @Override
        public boolean run(int index)
        {
            if (listener == null)
                return false;

            MarkerItem item = items.get(index);

            return notifyLongPress(index, item);
        }
    };

    public interface ItemListener<T> {

        /**
         * There was a tap on the item with the specified index
         */
        boolean onItemTap(int index, AppMarkerItem item);
        /**
         * There was a longpress on the item with the specified index
         */
        boolean onItemLongPress(int index, AppMarkerItem item);
    }

    private ItemListener<AppMarkerItem> listener;
    /**
     * Owned list that backs the markers; createItem and size read it by index, so populate must
     * run after every change.
     */
    private List<MarkerItem> items;
    private BalloonOverlay   provider;
    private MapView          mapView;
    private final Point scratchPoint = new Point();

    public AppMarkerLayer(MapView mapView, ItemListener<AppMarkerItem> listener) {

        super(mapView.map(), (MarkerSymbol) null);

        this.mapView  = mapView;
        this.items    = new ArrayList<>();
        this.listener = listener;

        // One bubble is shared by all markers; each tap rebinds it to the tapped app.
        provider = new AdventureBubble(mapView);

        // reload returns early unless the provider is Sollerix, so the layer can start with no
        // markers.
        reload();
    }

    private void addApp(App app) {

        // The currently active app gets no marker.
        if (app.getKey().equals(Shared.AppConfig.getActiveTag())) return;

        final AppMarkerItem appMarker = new AppMarkerItem(app);

        appMarker.setMarker(app.getMarker());
        appMarker.setTitle(app.getName());
        appMarker.setDescription(app.getDescription());

        items.add(appMarker);
        super.populate();
    }

    protected boolean dispatchGesture(MotionEvent e, IndexAction action)
    {
        // While a track is being recorded, markers ignore all gestures and the event stays
        // unconsumed.
        if (TrackRecorder.isRecording())
            return false;

        int size = this.items.size();

        if (size == 0)
            return false;

        // The tap is shifted so the map centre is (0,0), the frame the marker screen points are
        // compared in.
        int x = (int) e.getX() - this.mMap.getWidth() / 2;
        int y = (int) e.getY() - this.mMap.getHeight() / 2;

        // Only markers inside this box are projected and tested; the box is fetched with a margin
        // argument of 128.
        BoundingBox bbox = mMap.getBoundingBox(128);


        // hit search
        double maxY = -Double.MAX_VALUE;
        // This is a squared pixel distance: 2500 allows a fallback marker within 50 px, e.g.
        // dx=30, dy=40 gives 900+1600=2500, which is still accepted.
        double nearestDist = 2500;

        int hitIndex = -1;
        int nearestIndex = -1;

        Viewport mapPosition = this.mMap.viewport();

        for (int i = 0; i < size; i++) {

            MarkerItem markerItem = items.get(i);

            if (markerItem instanceof AppMarkerItem && bbox.contains(markerItem.geoPoint)) {
                mapPosition.toScreenPoint(markerItem.getPoint(), scratchPoint);
                
                float dx = (float) (scratchPoint.x - x);
                float dy = (float) (scratchPoint.y - y);

                if ((markerItem.getMarker()).isInside(dx, dy)) {
                    // Among markers whose symbol contains the tap, the one with the largest
                    // scratchPoint.y wins.
                    if (scratchPoint.y > maxY) {
                        maxY = scratchPoint.y;
                        hitIndex = i;
                    }
                }
                // The nearest-marker fallback is tracked only until a direct hit is found. After
                // that, nearestIndex stops updating.
                if (hitIndex < 0) {
                    // Squared distance, compared against the squared limit, so no square root is
                    // needed.
                    double distance = (dx * dx + dy * dy);
                    if (distance <= nearestDist) {
                        nearestDist = distance;
                        nearestIndex = i;
                    }
                }
            }
        }
        // No symbol contained the tap, so the nearest marker within range is used, or -1 if there
        // is none.
        if (hitIndex < 0) {
            hitIndex = nearestIndex;
        }
        // The markers are redrawn only when the action consumed the gesture.
        if ((hitIndex >= 0) && (action.run(hitIndex))) {

            this.mMarkerRenderer.update();
            this.mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Empties the list and repopulates, so the parent drops every drawn marker.
     */
    public void clearItems()
    {
        items.clear();
        super.populate();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e)
    {
        IndexAction action;
        // Gestures other than tap and long press are left to other layers.
        if ((g instanceof Gesture.Tap)) {
            action = this.tapAction;
        }
        else if ((g instanceof Gesture.LongPress)) {
            action = this.longPressAction;
        }
        else {
            return false;
        }
        return dispatchGesture(e, action);
    }

    /**
     * Invoked by super.onGesture to create a new MarkerItem for the given position *
     */
    @Override
    public MarkerItem createItem(int index)
    {
        // Returns the stored item rather than creating one; with size, this is how the parent
        // reads the items list.
        return this.items.get(index);
    }

    /**
     * Called upon long press
     */
    protected boolean notifyLongPress(int index, MarkerItem item)
    {
        // Callers check that the listener is non-null first; the cast assumes the item is an
        // AppMarkerItem.
        return listener.onItemLongPress(index, (AppMarkerItem) item);
    }

    /**
     * Called upon single tap
     */
    protected boolean notifyTap(int index, MarkerItem item)
    {
        // Non-app items are reported as unhandled.
        if (item instanceof AppMarkerItem) {
            return this.listener.onItemTap(index, (AppMarkerItem)item);
        }
        return false;
    }

    /**
     * Synchronized so two reloads cannot interleave their clear and add steps. The app variant
     * sees the loaded list before any marker is added.
     */
    public synchronized void reload() {
        if (Shared.AppConfig.getProvider() != Shared.ProviderType.Sollerix) return;
        items.clear();
        AppList apps = AppList.loadSavedApps(Shared.AppConfig.isHasRegions());

        AppBase.getInstance().getAppVariant().onAppListLoaded(apps);

        for (App app : apps)
            addApp(app);
        super.populate();
    }

    /**
     * @return The total number of markers contained in this collection
     */
    @Override
    public int size()
    {
        return Math.min(this.items.size(), Integer.MAX_VALUE);
    }

}
