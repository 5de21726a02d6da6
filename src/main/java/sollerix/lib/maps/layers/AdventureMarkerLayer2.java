/*
 * Keeps its own list of marker items, draws them through a clustering renderer with numbered
 * cluster badges, and turns taps and long presses into callbacks that include the cluster size.
 * ItemizedLayer rebuilds its markers from size() and createItem(), so every change to the list
 * calls populate(). While the layer is disabled, size() reports 0, so a populate leaves the
 * renderer empty. Hit testing reads the renderer's visible cluster members by reflection. It
 * prefers a marker whose symbol contains the tap and otherwise takes the nearest member within 50
 * pixels.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.settings.Preferences;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.utils.ColorUtils;

import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerRendererFactory;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Draw a list of markers
 */
public class AdventureMarkerLayer2 extends ItemizedLayer implements org.oscim.event.GestureListener {
    static final Logger log = LoggerFactory.getLogger(AdventureMarkerLayer2.class);

    /**
     * index is the member's position in the renderer's visible list, and clusterSize is that
     * member's count.
     */
    public interface ItemCallbacks<T> {
        boolean onTap(int index, int clusterSize, T item);
        boolean onLongPress(int index, int clusterSize, T item);
    }
    /**
     * May be null, in which case both tap handlers decline the event.
     */
    private ItemCallbacks<AdventureMarker> callbacks;


    /**
     * Scratch point reused for every projection in dispatchTap to avoid allocating one per marker.
     */
    private final org.oscim.core.Point tmpPoint = new org.oscim.core.Point();

    /**
     * Backing list that createItem and size serve to ItemizedLayer. Every entry is cast to
     * AdventureMarker elsewhere, so it must only hold those.
     */
    private final List<MarkerItem> items = new ArrayList<>();

    /**
     * Fallback hit area for items that carry no marker symbol of their own.
     */
    private final MarkerSymbol symbol;


    public AdventureMarkerLayer2(org.oscim.map.Map map, MarkerSymbol defaultMarker, ItemCallbacks<AdventureMarker> callbacks) {
        super(map, createRendererFactory(defaultMarker));
        symbol = defaultMarker;
        this.callbacks = callbacks;
    }

    /**
     * Each renderer caches one badge bitmap per member count, built on first use.
     */
    private static final MarkerRendererFactory createRendererFactory(final MarkerSymbol defaultMarker) {
        return new MarkerRendererFactory() {
            @Override
            public MarkerRenderer create(MarkerLayer markerLayer) {
                return new ClusterMarkerRenderer(markerLayer, defaultMarker,
                        new ClusterMarkerRenderer.ClusterStyle(Color.WHITE, ColorUtils.getPrimaryDarkColor())) {
                    @Override
                    protected org.oscim.backend.canvas.Bitmap getClusterBitmap(int items) {
                        String text = String.valueOf(items);
                        // Counts of 10 or more share slot 10 and show "+". For example, 7 gives
                        // text "7" in slot 7, and 15 gives "+" in slot 10. mClusterBitmaps
                        // therefore needs at least 11 slots.
                        if (items >= 10) {
                            items = 10;
                            text = "+";
                        }

                        if (mClusterBitmaps[items] != null)
                            return mClusterBitmaps[items];

                        // The first argument grows by one per member: 40 for two members, and at
                        // most 48 once capped.
                        ScreenUtils.ClusterDrawable drawable = new ScreenUtils.ClusterDrawable(items + 38, mStyleForeground, mStyleBackground, text);
                        mClusterBitmaps[items] = drawable.getBitmap();
                        return mClusterBitmaps[items];
                    }
                };
            }
        };
    }

    /**
     * index refers to a position in the given ClusterList, not in items.
     */
    public interface ItemTapHandler {
        boolean handle(int index, ClusterList itemList);
    }

    /**
     * Taps are ignored while a track is being recorded.
     */
    protected boolean dispatchTap(org.oscim.event.MotionEvent e, ItemTapHandler itemTapHandler) {
        if (TrackRecorder.isRecording()) return false;
        // prevent usage when disabled entire layer
        if(!super.isEnabled())return false;

        if (mRenderer == null) return false;

        // Get the list of visible markers
        ClusterList itemList = null;
        // mItems is a private field of MarkerRenderer. Any failure to read it leaves itemList
        // null, so the tap is not consumed.
        try {
            Field f = MarkerRenderer.class.getDeclaredField("mItems");
            f.setAccessible(true);
            itemList = new ClusterList((Object[]) f.get(mRenderer));
        } catch (Exception ignored) {
        }

        if (itemList == null) return false;

        int numItems = itemList.size();
        if (numItems == 0) return false;

        // Offsets from the map centre, matching the centre-relative projected points compared
        // below.
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        // 2500 is a 50-pixel radius, squared, used for the nearest-marker fallback.
        final int SEMI_AXIS_DIST_SQUARE = 25 * 100;

        double max = -Double.MAX_VALUE;
        double min = SEMI_AXIS_DIST_SQUARE;

        int maxIndex = -1;
        int minIndex = -1;

        // First loop over current visible markers for testing clickability

        org.oscim.core.BoundingBox bounds = mMap.getBoundingBox(128);

        for (int i = 0; i < numItems; i++) {
            ClusterMember member = itemList.get(i);
            // Members absorbed into another cluster cannot be tapped on their own.
            if(member.clusteredOut) continue;
            MarkerItem item = member.item;
            // Markers outside the map bounding box (queried with 128) are skipped before the more
            // costly projection.
            if (!bounds.contains(item.geoPoint))
                continue;

            mMap.viewport().toScreenPoint(item.getPoint(), tmpPoint);

            float diffX = (float) (tmpPoint.x - x);
            float diffY = (float) (tmpPoint.y - y);

            MarkerSymbol marker = item.getMarker();
            if (marker == null)
                marker = symbol;

            // A direct hit uses the symbol's own hit area, so it always beats the distance
            // fallback.
            if (marker.isInside(diffX, diffY)) {
                // Among markers containing the tap, the one with the largest projected y wins.
                if (tmpPoint.y >  max) {
                    max = tmpPoint.y;
                    maxIndex = i;
                }
            }

            // if none found so far, check most centered item
            if (maxIndex < 0) {
                // Example: an offset of (30, 40) gives 2500 and qualifies, while (40, 40) gives
                // 3200 and is skipped.
                double dist = (diffX * diffX) + (diffY * diffY);
                if (dist > SEMI_AXIS_DIST_SQUARE)
                    continue;

                // With <=, a tie goes to the later member.
                if (dist <= min) {
                    min = dist;
                    minIndex = i;
                }
            }
        }

        int index = maxIndex >= 0 ? maxIndex : minIndex;
        // Only a handled tap refreshes the renderer and redraws the map; otherwise the event
        // passes on.
        if (index >= 0 && itemTapHandler.handle(index, itemList)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }

        return false;
    }

    /**
     * Items with no position are rejected without repopulating.
     */
    public boolean addItem(MarkerItem item) {
        if (item.geoPoint == null)
            return false;

        boolean ret = items.add(item);
        populate();
        return ret;
    }

    public void clearItems() {
        items.clear();
        populate();
    }

    @Override
    public MarkerItem createItem(int i) {
        // Paired with size() returning 0, so a populate never asks for items while the layer is
        // disabled.
        if(!super.isEnabled())return null;
        return items.get(i);
    }

    /**
     * Collects the adventures of all markers except those whose id equals the given one. A null
     * argument returns every adventure.
     */
    public ArrayList<Adventure> getOtherAdventures(Adventure adventure){
        ArrayList<Adventure> adventures = new ArrayList<>();
        for(MarkerItem item : items){
            Adventure a = ((AdventureMarker)item).getAdventure();
            if(adventure != null && a.getId() == adventure.getId())continue;
            adventures.add(a);
        }
        return adventures;
    }

    @Override
    public boolean onGesture(Gesture g, org.oscim.event.MotionEvent e) {
        ItemTapHandler handler;

        // Only taps and long presses are handled; every other gesture is left to other layers.
        if (g instanceof Gesture.Tap) {
            handler = singleTapHandler;
        } else if (g instanceof Gesture.LongPress) {
            handler = longPressHandler;
        } else {
            return false;
        }
        return dispatchTap(e, handler);
    }

    /**
     * Syncs the layer with the visibility preference and skips the repopulate and redraw when
     * nothing changed.
     */
    public void refreshEnabled(){
        boolean visible = Preferences.getInstance().isAdventuresVisible();
        if(visible == super.isEnabled()) return;
        setEnabled(visible);
    }

    protected boolean onItemTap(int index, int itemSize, MarkerItem item) {
        return callbacks.onTap(index, itemSize, (AdventureMarker) item);
    }

    protected boolean onItemLongPress(int index, int itemSize, MarkerItem item) {
        return callbacks.onLongPress(index, itemSize, (AdventureMarker) item);
    }
    private final ItemTapHandler singleTapHandler = new ItemTapHandler() {
        @Override
        public boolean handle(int index, ClusterList itemList) {
            if(callbacks == null)return false;
            ClusterMember member = itemList.get(index);
            // The member's count is what the callbacks receive as the cluster size.
            return onItemTap(index, member.count, member.item);
        }
    };

    private final ItemTapHandler longPressHandler = new ItemTapHandler() {
        @Override
        public boolean handle(int index, ClusterList itemList) {
            if(callbacks == null)return false;
            ClusterMember member = itemList.get(index);
            return onItemLongPress(index, member.count, member.item);
        }
    };

    @Override
    public void removeAllItems() {
        removeAllItems(true);
    }

    @Override
    public void removeAllItems(boolean update) {
        items.clear();
        // With update false, the renderer keeps showing the old markers until the next populate.
        if(update)populate();
    }

    public void repopulate() {
        super.populate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Repopulating makes the change in size() take effect at once, and the render shows it.
        super.setEnabled(enabled);
        super.populate();
        mMap.render();
    }

    @Override
    public int size() {
        // Reports no items while disabled, so populate builds no markers.
        if(!super.isEnabled())return 0;
        if(items == null)return 0;
        return Math.min(items.size(), Integer.MAX_VALUE);
    }

    @Override
    public MarkerItem removeItem(int index) {
        // A bad index throws here, before any repopulate.
        MarkerItem item = items.remove(index);
        populate();
        return item;
    }

    public boolean removeMarker(MarkerItem item) {
        boolean r = items.remove(item);
        populate();
        return r;
    }

    /**
     * Removes the last marker with the same adventure id, then adds the new one only if its
     * adventure is visible, so an invisible adventure ends up removed. Each step repopulates
     * separately.
     */
    public synchronized void replaceItem(AdventureMarker marker){
        MarkerItem item = null;
        for(MarkerItem mi : items){
            AdventureMarker m = (AdventureMarker)mi;
            if(m.getAdventure().getId() == marker.getAdventure().getId()){
                item = mi;
            }
        }
        if(item != null) removeMarker(item);
        if(!marker.getAdventure().isVisible())return;
        addItem(marker);
    }
}
