/*
 * Draws each visible adventure's route as a translucent line and turns taps near a route into
 * listener callbacks. Each adventure is wrapped in an AdventureEntry, and its line is built off
 * the main thread. PathBuilder handles batches on a single-thread executor over a snapshot of the
 * entries, and LoadTask handles one newly added adventure. Finished entries reach showEntry on the
 * main thread. The drawn flag on each entry tracks whether its line is on the layer. Filters for
 * favourites, zoom and purchase are reapplied by calling hideEntries and then refreshVisible. The
 * enabled state gates both drawing and taps.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.PathSnapper;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.event.Gesture;

public class AdventureOverlay extends org.oscim.layers.vector.VectorLayer implements Adventure.AdventureListener{
    /**
     * True above zoom 13, and only ever set in the demo configuration. While true, purchased
     * entries are not drawn.
     */
    private boolean zoomedIn;
    /**
     * -1 means no zoom has been applied yet, so the first setZoom in the demo configuration always
     * takes effect.
     */
    private int zoom = -1;
    private boolean favoritesOnly;

    public interface ItemTapListener<T> {
        /**
         * @return true if callback consumed the event, false otherwise.
         */
        boolean onItemSingleTapUp(final int index, T item);
    }

    public interface IndexAction {
        boolean run(int index);
    }

    private AdventureList adventures;
    private ItemTapListener<Adventure> listener;

    private class AdventureEntry{
        org.oscim.layers.vector.geometries.LineDrawable track;
        Adventure adventure;
        /**
         * Captured once when the entry is created and not refreshed afterwards.
         */
        boolean purchased;
        boolean drawn;

        AdventureEntry(Adventure adventure){
            this.adventure = adventure;
            this.purchased = adventure.getAppPurchase();
        }

        /**
         * An entry can be drawn only after its line is built and while its adventure is still
         * visible.
         */
        boolean isReady(){ return track != null && adventure.isVisible(); }
    }

    private class EntryList extends ArrayList<AdventureEntry>{}

    private EntryList entries = new EntryList();

    public AdventureOverlay(final org.oscim.map.Map map, ItemTapListener<Adventure> listener) {
        super(map);
        this.listener = listener;
    }

    /**
     * Adds every ready, undrawn entry that passes the zoom and favourite filters, then updates the
     * layer once.
     */
    private synchronized void refreshVisible(){
        for(AdventureEntry entry : entries){
            if(zoomedIn && entry.purchased) continue;
            if(!entry.drawn && entry.isReady()) {
                if(favoritesOnly && !entry.adventure.isFavorite()) continue;
                super.add(entry.track);
                entry.drawn = true;
            }
        }
        super.update();
    }

    private AdventureEntry addAdventure(Adventure adventure){
        // Invisible adventures get no entry. There is no duplicate check here; onChanged checks
        // before adding.
        if(!adventure.isVisible()) return null;
        AdventureEntry entry = new AdventureEntry(adventure);
        entries.add(entry);
        return entry;
    }

    /**
     * Entries filtered out here stay undrawn until the next refreshVisible. An exception from
     * super.add leaves drawn false, so a later refresh tries again.
     */
    private void showEntry(AdventureEntry entry){
        // Completions arrive asynchronously, so the current filter and enabled state are checked
        // on arrival.
        if(favoritesOnly && !entry.adventure.isFavorite()) return;
        if(!super.isEnabled()) return;
        if(!entry.drawn && entry.isReady()) {
            org.oscim.layers.vector.geometries.LineDrawable track = entry.track;
            if (track == null) return;
            try {
                super.add(track);
                entry.drawn = true;
                super.update();
            } catch (Exception e) { }
        }
    }

    /**
     * Removes every drawn line and clears its flag so a following refreshVisible can redraw from
     * scratch.
     */
    private synchronized void hideEntries() {
        for(AdventureEntry entry : entries){
            if(entry.drawn){
                super.remove(entry.track);
                entry.drawn = false;
            }
        }
        super.update();
    }

    public void applyPreferences() {
        boolean visible = Preferences.getInstance().isAdventuresVisible();
        if (visible == super.isEnabled()) return;
        setEnabled(visible);
    }

    protected boolean onSingleTap(final int index, Adventure adventure){
        return listener.onItemSingleTapUp(index, adventure);
    }

    /**
     * Updates only the first entry with this id, then redraws everything so the favourite filter
     * applies. The redraw runs even if no entry matched.
     */
    public void updateAdventureState(long id, boolean favorit, boolean done) {
        for (AdventureEntry entry: entries) {
            Adventure a = entry.adventure;
            if (a.getId() == id) {
                a.setFavorite(favorit);
                a.setDone(done);
                break;
            }
        }
        hideEntries();
        refreshVisible();
    }

    /**
     * Appends entries without removing existing ones, then starts a new builder pass over all
     * entries.
     */
    public void setAdventures(AdventureList list){
        adventures = list;
        for(Adventure adventure : list){
            addAdventure(adventure);
        }
        PathBuilder builder = new PathBuilder(this);
        builder.start();
    }

    public void setShowAll(boolean showAll){
        favoritesOnly = !showAll;
        hideEntries();
        refreshVisible();
    }

    /**
     * index is a position in entries, as chosen by handleTap.
     */
    private final IndexAction tapAction = new IndexAction() {
        @Override
        public boolean run(int index) {
            if(listener == null) return false;
            return onSingleTap(index, entries.get(index).adventure); }
    };

    /**
     * Scratch point for projections, shared across calls; handleTap is synchronized.
     */
    private final org.oscim.core.Point projectedPoint = new org.oscim.core.Point();

    public void setZoom(int zoom) {
        if(this.zoom == zoom) return;
        if(!Shared.AppConfig.isDemo()) return;
        // Redraws only when crossing zoom 13. For example, going from 12 to 15 flips zoomedIn and
        // hides purchased routes, while 14 to 16 returns below without storing the new zoom.
        boolean zoomedIn = zoom > 13;
        if(this.zoom >= 0 && this.zoomedIn == zoomedIn) return;
        this.zoomedIn = zoomedIn;
        this.zoom = zoom;
        hideEntries();
        refreshVisible();
    }

    @Override
    public void onChanged(Adventure adventure) {
        boolean known = false;
        for (AdventureEntry entry : entries) {
            // Compared by identity, not by id.
            if (entry.adventure == adventure) { known = true; break; }
        }
        if (!known) addAndLoad(adventure);
        // A full builder pass follows; it skips entries whose line is already built.
        PathBuilder builder = new PathBuilder(this);
        builder.start();
    }

    @Override
    public boolean onGesture(Gesture gesture, org.oscim.event.MotionEvent e) {
        if (gesture instanceof Gesture.Tap) {
            return handleTap(e, tapAction);
        }
        return false;
    }

    /**
     * Loads a single entry, holding the overlay by an explicit reference.
     */
    private static class LoadTask extends AsyncTask<AdventureEntry, Void, AdventureEntry> {
        private AdventureOverlay overlay;

        LoadTask(AdventureOverlay overlay){
            this.overlay = overlay;
        }

        @Override
        protected AdventureEntry doInBackground(final AdventureEntry... entries) {
            AdventureEntry entry = entries[0];
            // An entry with a line already built is handed straight back to showEntry.
            if(entry.track != null) return entry;

            Adventure adventure = entry.adventure;
            adventure.loadInfo(false);

            int color = adventure.getPreviewColor();
            // Keeps the route colour but sets its alpha to 150 of 255. For example, opaque red
            // 0xFFFF0000 becomes 0x96FF0000.
            color = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
            org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
            builder.strokeColor(color);
            builder.strokeWidth(8.0F);
            builder.fixed(true);
            builder.cap(Paint.Cap.ROUND);
            builder.generalization(4);

            ArrayList<org.oscim.core.GeoPoint> points = adventure.getGeoPoints();
            if(points.size() == 0){
                // An empty route hides the adventure and leaves the line null, so isReady stays
                // false and showEntry draws nothing.
                adventure.setVisible(false);
            }else{
                org.oscim.layers.vector.geometries.LineDrawable path = new org.oscim.layers.vector.geometries.LineDrawable(points);
                path.setStyle(builder.build());
                entry.track = path;
            }
            return entry;
        }

        @Override
        protected void onPostExecute(AdventureEntry result) { overlay.showEntry(result); }
    }

    /**
     * Built entries go back to the overlay that constructed the builder, on the main thread.
     */
    private static class PathBuilder implements Runnable{
        private AdventureOverlay owner;
        private EntryList pending;
        private ExecutorService looper;
        @SuppressLint("HandlerLeak")
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                owner.showEntry((AdventureEntry) msg.obj);
            }
        };

        PathBuilder(AdventureOverlay layer){
            owner = layer;
            // Works on a copy of the overlay's list.
            pending = layer.new EntryList();
            // Entries added after this point are not built by this pass.
            pending.addAll(layer.entries);
        }

        private void start(){
            // Each builder owns one single-thread executor, which run shuts down when its pass
            // ends.
            looper = Executors.newFixedThreadPool(1);
            looper.execute(this);
        }

        @Override
        public void run() {
            try {
                for (AdventureEntry entry : pending) {
                    if(entry.track != null) continue;
                    Adventure adventure = entry.adventure;
                    // Registering the overlay means later changes to this adventure call
                    // onChanged.
                    adventure.setAdventureListener(owner);
                    adventure.loadInfo(false);

                    int color = adventure.getPreviewColor();
                    color = Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
                    org.oscim.layers.vector.geometries.Style.Builder builder = org.oscim.layers.vector.geometries.Style.builder();
                    builder.strokeColor(color);
                    builder.strokeWidth(8.0F);
                    builder.fixed(true);
                    builder.cap(Paint.Cap.ROUND);
                    builder.generalization(4);

                    ArrayList<org.oscim.core.GeoPoint> points = adventure.getGeoPoints();
                    if (points.size() == 0) {
                        // Empty routes are hidden and skipped, and no message is sent for them.
                        adventure.setVisible(false);
                        continue;
                    }

                    org.oscim.layers.vector.geometries.LineDrawable path = new org.oscim.layers.vector.geometries.LineDrawable(points);
                    path.setStyle(builder.build());
                    entry.track = path;
                    // The what value of -1 is not read by handleMessage; only obj is used.
                    Message msg = handler.obtainMessage(-1, entry);
                    handler.sendMessage(msg);
                }
            }catch (Exception e){
            }
            looper.shutdown();
            looper = null;
        }
    }

    public void setEnabled(boolean enabled) {
        // Returns early when unchanged. Enabling redraws filtered entries, and disabling removes
        // all lines.
        if(super.isEnabled() == enabled)return;
        super.setEnabled(enabled);
        if(enabled)refreshVisible();
        else hideEntries();
    }

    protected synchronized boolean handleTap(org.oscim.event.MotionEvent e, IndexAction action) {
        if(!super.isEnabled())return false;
        // Taps are ignored while either recorder is recording.
        if(TrackRecorder.isRecording() || Tracker.isInstanceRecording())return false;

        if (!super.isEnabled()) return false;
        EntryList items = this.entries;
        if (items == null) return false;

        int numItems = items.size();
        if (numItems == 0) return false;

        // Offsets from the map centre, matching the centre-relative projected points compared
        // below.
        int x = (int) e.getX() - mMap.getWidth() / 2;
        int y = (int) e.getY() - mMap.getHeight() / 2;

        // 2500 is a 50-pixel radius, squared, used when nothing is hit directly.
        final int SEMI_AXIS_DIST_SQUARE = 625 * 4;

        // max starts below any projected y, so the first direct hit always replaces it.
        double max = -Double.MAX_VALUE;
        double min = SEMI_AXIS_DIST_SQUARE;

        int maxIndex = -1;
        int minIndex = -1;

        // Snap the tap onto each visible track and test the closest segment points

        org.oscim.core.BoundingBox bounds = mMap.getBoundingBox(128);
        org.oscim.core.GeoPoint eventPoint = mMap.viewport().fromScreenPoint(e.getX(), e.getY());

        // The tap's map position, snapped below onto every segment of each candidate route.
        TrackPoint place = new TrackPoint(eventPoint);
        for (int i = 0; i < numItems; i++) {
            // Only entries whose lines are on the map can be tapped, and routes whose boxes miss
            // the view are skipped.
            if(!entries.get(i).isReady() || !entries.get(i).drawn) continue;
            Adventure adv = entries.get(i).adventure;
            if(!bounds.intersects(adv.getBoundingBox())) continue;

            ArrayList<TrackPoint> track = adv.getPoints().toTrackPoints();
            for (int j = 1; j < track.size(); ++j) {
                // Snapping the tap onto each segment and projecting the result back gives the
                // tap's pixel offset from that segment.
                TrackPoint point = PathSnapper.snapToSegment(place, track.get(j - 1), track.get(j));

                mMap.viewport().toScreenPoint(point.toGeoPoint(), projectedPoint);

                // check if the snapped point is close to the tap point
                float diffX = (float) (projectedPoint.x - x);
                float diffY = (float) (projectedPoint.y - y);

                // A direct hit lies within 30 on both axes. Among direct hits, the largest
                // projected y wins.
                if (diffX >= -30 && diffY >= -30 && diffX <= 30 && diffY <= 30 && projectedPoint.y > max) {
                    // Example: an offset of (20, -25) is a direct hit. An offset of (40, 0) is
                    // not, but its distance of 1600 is within 2500, so it can still win the
                    // fallback.
                    max = projectedPoint.y;
                    maxIndex = i;
                }

                // if none found so far, check most centered item
                if (maxIndex < 0) {
                    double dist = (diffX * diffX) + (diffY * diffY);
                    // Skips only this segment; later segments of the same route are still tested.
                    if (dist > SEMI_AXIS_DIST_SQUARE) continue;
                    if (dist <= min) {
                        min = dist;
                        minIndex = i;
                    }
                }
            }
        }

        int index = maxIndex >= 0 ? maxIndex : minIndex;
        if (index >= 0 && action.run(index)) {
            mMap.render();
            return true;
        }
        return false;
    }

    public void addAndLoad(Adventure adventure) {
        // Nothing is loaded for an invisible adventure.
        AdventureEntry entry = addAdventure(adventure);
        if(entry == null)return;
        new LoadTask(this).execute(entry);
    }

    /**
     * Removes drawn lines, forgets all entries, and also empties the AdventureList passed to
     * setAdventures.
     */
    public void clearAll(){
        for(AdventureEntry entry : entries){
            if(entry.drawn)
                super.remove(entry.track);
        }
        entries.clear();
        if(adventures != null) {
            adventures.clear();
            adventures = null;
        }
        super.update();
    }
}
