/*
 * Draws a target's boundary as a translucent yellow polygon and removes it after 30 seconds.
 * setTarget replaces any current outline and restarts the timer, and a null target hides it at
 * once. A Handler created on each setTarget posts the delayed hide, and cancelHide drops the
 * previous one.
 */
package sollerix.lib.maps.layers;

import android.graphics.Color;
import android.os.Handler;

import sollerix.lib.maps.data.adventures.BoundaryParser;

import org.oscim.map.Map;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.layers.vector.geometries.Style;

/**
 * Highlights the area of a target for 30 seconds.
 */
public class HighlightLayer extends VectorLayer {

    /**
     * Non-null exactly while an outline is shown; hide uses it to detect that nothing is drawn.
     */
    private BoundaryParser target;
    private Style style;
    private PolygonDrawable circleLayer;

    private Handler  hideHandler;
    private Runnable hideTask;


    public HighlightLayer(Map map)
    {
        this(map, null);
    }

    public HighlightLayer(Map map, BoundaryParser target) {
        super(map);

        Style.Builder builder;
        // The same colour is used for fill and stroke; the low fill alpha keeps the map beneath
        // readable.
        final int color = Color.parseColor("#FFDD00");

        builder = Style.builder();
        builder.fillColor(color);
        builder.fillAlpha(0.2f);
        builder.strokeColor(color);
        builder.strokeWidth(4.0f);
        style = builder.build();

        setTarget(target);
    }

    private void cancelHide()
    {
        if (hideHandler == null)
            return;

        // Removes the pending hide, so an older timer cannot clear a newer outline.
        hideHandler.removeCallbacks(hideTask);

        hideHandler = null;
        hideTask = null;
    }

    public void hide()
    {
        // Nothing is drawn, so there is nothing to remove or redraw.
        if (target == null)
            return;
        target = null;
        if (circleLayer != null)
            super.remove(circleLayer);
        circleLayer = null;
        super.update();
    }

    public void setTarget(BoundaryParser value)
    {
        if (value == null) {
            hide();
        } else {
            target = value;
            // Cancelling first means the 30-second countdown restarts for every new target.
            cancelHide();

            if (circleLayer != null)
                super.remove(circleLayer);
            circleLayer = new PolygonDrawable(target.getPoints().toGeoPoints());
            circleLayer.setStyle(style);
            super.add(circleLayer);
            super.update();

            // A no-argument Handler binds to the calling thread's Looper, so setTarget needs a
            // thread that has one, such as the UI thread.
            hideHandler = new Handler();

            hideTask = new Runnable()
            {
                @Override
                public void run() {
                    hide();
                }
            };
            // The delay is 30000 ms, i.e. 30 seconds.
            hideHandler.postDelayed(hideTask, 30000);
        }
    }

}
