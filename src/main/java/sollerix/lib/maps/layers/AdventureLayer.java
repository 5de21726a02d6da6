/*
 * Draws one adventure on the map as a translucent route line plus a buffered point marker at each
 * milestone. setAdventure or reload hands the adventure to a new AdventureLoader, which builds the
 * geometries on one worker thread and posts a LoadResult to a main-looper Handler. applyResult
 * then swaps the old geometries for the new ones on the UI thread. The loader registers this layer
 * as the adventure's listener, so each onChanged starts another load. clearRoute removes what
 * applyResult added and drops the adventure.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;
import org.oscim.map.Map;

public class AdventureLayer extends org.oscim.layers.vector.VectorLayer implements Adventure.AdventureListener {


    public enum ContainsType{
        None,
        Line,
        Photo,
        Node,
    }

    /**
     * Replaced by each applied result and set to null by clearRoute; reload hands whatever is
     * here, null included, to a new loader, and run does nothing for null.
     */
    private Adventure adventure;
    private org.oscim.layers.vector.geometries.LineDrawable routeLayer;
    private ArrayList<GeoPoint> geoPoints;
    private boolean visible;
    /**
     * The markers currently added to the layer; applyResult and clearRoute remove exactly these
     * before replacing or emptying the list.
     */
    private ArrayList<org.oscim.layers.vector.geometries.PointDrawable> milestones = new ArrayList<>();


    /**
     * Carries the built geometries from the worker to the UI thread; routeLayer stays null for an
     * empty route, and applyResult then adds no line.
     */
    private static class LoadResult{

        org.oscim.layers.vector.geometries.LineDrawable routeLayer;
        Adventure adventure;
        ArrayList<GeoPoint> geoPoints;
        ArrayList<org.oscim.layers.vector.geometries.PointDrawable> milestones;

        LoadResult(Adventure adventure, ArrayList<GeoPoint> geoPoints){
            this.adventure = adventure;
            this.geoPoints = geoPoints;
            milestones = new ArrayList<>();
        }
    }

    // Builds the route and milestone geometries off the UI thread and posts them back through the handler.
    private static class AdventureLoader implements Runnable{

        /**
         * The layer that started this load; its result goes back to it.
         */
        private AdventureLayer layer;

        /**
         * Bound to the main Looper, so applyResult runs on the UI thread and not on the worker.
         */
        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message sent by run carries a LoadResult in obj, so this cast holds.
                LoadResult result = (LoadResult) msg.obj;
                layer.applyResult(result);

            }
        };


        private Adventure adventure;
        /**
         * Created per load and shut down at the end of run, so each loader uses one thread for one
         * task.
         */
        private ExecutorService executor;


        AdventureLoader(AdventureLayer layer, Adventure adventure){
            this.layer = layer;
            this.adventure = adventure;
        }

        private void load(){
            executor = Executors.newFixedThreadPool(1);
            executor.execute(this);
        }


        @Override
        public void run() {

            org.oscim.layers.vector.geometries.Style style;
            org.oscim.layers.vector.geometries.LineDrawable route;
            LoadResult result;
            org.oscim.layers.vector.geometries.Style.Builder builder;
            Message msg;
            try{
                Adventure current = adventure;
                if (current != null){
                    current.setAdventureListener(layer);
                    // The listener is set before loadInfo, so change notifications raised from
                    // then on reach onChanged and start another load.
                    current.loadInfo(true);
                    int color = current.getPreviewColor();
                    builder = org.oscim.layers.vector.geometries.Style.builder();
                    // Keeps the preview colour's RGB but sets alpha to 150 of 255, about 59%
                    // opaque: a preview of 0xFF3366CC draws as 0x963366CC.
                    builder.strokeColor(Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)));
                    builder.strokeWidth(4.0F);
                    builder.cap(Paint.Cap.ROUND);
                    builder.generalization(4);
                    ArrayList<GeoPoint> geoPoints = current.getGeoPoints();
                    // An empty route hides the adventure and posts a result with no geometry.
                    if (geoPoints.size() == 0){
                        current.setVisible(false);
                        // The what code -1 is not read by handleMessage, which only uses obj.
                        msg = handler.obtainMessage(-1, new LoadResult(current, geoPoints));
                        handler.sendMessage(msg);
                    }
                    else{
                        route = new org.oscim.layers.vector.geometries.LineDrawable(geoPoints);
                        route.setStyle(builder.build());
                        result = new LoadResult(current, geoPoints);
                        result.routeLayer = route;
                        // A fresh builder, so the milestone style does not inherit the route's
                        // stroke colour, width and cap.
                        builder = org.oscim.layers.vector.geometries.Style.builder();
                        builder.fillColor(0);
                        // Transparent fill with a buffer of 15 gives each milestone an area around
                        // its point without a visible fill.
                        builder.buffer(15.0);
                        style = builder.build();
                        for (Point point: current.getMilleStones()){
                            org.oscim.layers.vector.geometries.PointDrawable marker = new org.oscim.layers.vector.geometries.PointDrawable(point.getPoint());
                            marker.setStyle(style);
                            result.milestones.add(marker);
                        }
                        msg = handler.obtainMessage(-1, result);
                        handler.sendMessage(msg);
                    }
                }
            }
            catch (Exception ignored){

            }
            // Reached after success and after a caught exception alike, so the worker thread is
            // always released.
            executor.shutdown();
            executor = null;

        }

    }


    /**
     * Removes anything added by an earlier result, then adds the route first and one marker per
     * milestone.
     */
    private void applyResult(LoadResult result){
        adventure = result.adventure;
        geoPoints = result.geoPoints;

        // Old geometries go first; adding the new ones without this would leave earlier routes and
        // markers on the map.
        if (routeLayer != null){
            super.remove(routeLayer);
        }
        for (org.oscim.layers.vector.geometries.PointDrawable marker: milestones){
            super.remove(marker);
        }
        routeLayer = result.routeLayer;
        if (routeLayer != null){
            super.add(routeLayer);
        }
        milestones = result.milestones;
        for (org.oscim.layers.vector.geometries.PointDrawable marker: milestones){
            super.add(marker);
        }
        // Redraws once after all removals and additions.
        super.update();
    }

    @Override
    public void onChanged(Adventure adventure) {
        // Ignores the passed adventure and reloads whatever the layer currently holds.
        reload();
    }


    public AdventureLayer(Map map) {
        super(map);
    }


    /**
     * Removes the route and the milestone markers added by applyResult.
     */
    public void clearRoute(){
        if (routeLayer != null){
            super.remove(routeLayer);
        }
        routeLayer = null;
        for (org.oscim.layers.vector.geometries.PointDrawable marker: milestones){
            super.remove(marker);
        }
        // Emptying the list keeps a later applyResult from removing these markers a second time.
        milestones.clear();
        super.update();


        if (adventure == null){
            return;
        }
        adventure = null;
    }


    public boolean isVisible() {
        return visible;
    }

    public void reload(){
        // Nothing is cleared here; the current route stays drawn until the new result is applied.
        new AdventureLoader(this, adventure).load();

    }

    public void clear(){
        clearRoute();
    }


    public void setAdventure(Adventure adventure){
        this.adventure = adventure;
        // The previous route stays on screen until this load's result arrives; with a null
        // argument nothing is built.
        new AdventureLoader(this, adventure).load();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
