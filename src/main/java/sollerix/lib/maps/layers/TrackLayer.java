/*
 * Collects live track points and redraws them as coloured line segments built by
 * TrackSegmentBuilder. Each accepted point rebuilds the whole line from every stored point. While
 * paused, points still accumulate but drawing is skipped, and unpausing rebuilds once with
 * everything collected.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

import android.graphics.Color;

import org.oscim.map.Map;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.LineDrawable;

public class TrackLayer extends VectorLayer {
    private LineDrawable[]      segments;
    private int currentColor = Color.parseColor("#005CE6");
    /**
     * Guarded by its own lock for add and clear.
     */
    private TrackPointList   points  = new TrackPointList();
    private boolean          paused;

    public TrackLayer(Map map) {
        super(map);
    }

    private void clearSegments()
    {
        if (segments != null) {
            for (LineDrawable segment : segments)
                super.remove(segment);
            super.update();
            segments = null;
        }
    }

    private void rebuild() {
        // While paused, the old segments stay on screen and no new ones are built.
        if (paused) return;

        clearSegments();

        // The old segments are already removed here, so a track of 0 or 1 points shows nothing.
        if (points.size() < 2) return;

        // A temporary Track wraps the collected points with the current colour, so colour changes
        // apply on the next rebuild.
        Track tempTrack = new Track(points, currentColor);

        Highlightable newSegments = TrackSegmentBuilder.create(tempTrack);

        if (!newSegments.hasSegments()) return;

        segments = newSegments.getSegments();

        for (LineDrawable segment : segments) {
            super.add(segment);
        }
        super.update();
    }

    public void addPoint(TrackPoint point) {
        if (point == null || !point.hasValidCoordinates()) return;
        try {
            synchronized (points) {
                points.add(point);
            }
            if (paused) return;

            rebuild();
        } catch (Exception e) {
            // Failures while adding or drawing are logged, not thrown to the caller.
            AppBase.getInstance().getLogger().logExceptionFor(e, TrackLayer.class);
        }
    }

    public void clearPoints()
    {
        clearSegments();
        // Segments are removed even when there are no points to clear.
        if (points.isEmpty()) return;
        synchronized (points) {
            points.clear();
        }
    }

    public void setColor(int color) {
        currentColor = color;
        rebuild();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;

        rebuild();
    }

}
