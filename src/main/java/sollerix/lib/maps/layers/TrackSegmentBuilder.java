/*
 * Turns a Track into map line segments, either one solid line or lines split where the band of a
 * chosen measure changes. create lets the app variant supply its own result and builds one only
 * when none is given. The constructor fills segments and hasSegments once; the getters only return
 * them.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.gps.simplify.RouteSimplifier;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Tracker;

import android.location.Location;

import java.util.ArrayList;

import org.oscim.backend.canvas.Paint;
import org.oscim.core.GeoPoint;

import org.oscim.layers.vector.geometries.Style;
import org.oscim.layers.vector.geometries.LineDrawable;

/**
 * Turns a track into LineDrawable segments: either one solid polyline, or several lines coloured by
 * the band of the chosen value.
 */
class TrackSegmentBuilder implements Highlightable {
    private LineDrawable segments[];
    /**
     * Stays false, with segments null, when the track is hidden or has fewer than two points.
     */
    private boolean   hasSegments;

    private TrackSegmentBuilder(Track track) {
        if (!track.isVisible() || track.getPoints().size() < 2) {
            return;
        }

        // Fills the min and max values that the band ranges below depend on.
        track.computeStatistics(Tracker.speedLimit);
        int width = track.getWidth();
        Style.Builder builder = newStyle(width);

        if (track.getColorStyle() == Shared.TrackColor.Solid) {
            // Solid style: simplified with the user's generalization preference and drawn as a
            // single line.
            TrackPointList displayPoints = RouteSimplifier.simplify(Preferences.getInstance().getViewTrackGeneralization(), track.getPoints());
            ArrayList<GeoPoint> points = displayPoints.toPoints();
            builder.strokeColor(track.getColor());
            LineDrawable polyline = new LineDrawable(points);
            polyline.setStyle(builder.build());

            segments = new LineDrawable[1];
            segments[0] = polyline;
        } else { // Coloured by band of the chosen value
            double min = 0;
            double max = 0;

            // Codes 1 to 5 choose speed, gradient, altitude, vertical speed or accuracy. Any other
            // code leaves min = max = 0, so getBand returns -1 for every pair and the track stays
            // one segment in band 0's colour.
            int action = track.getColorStyle().getCode();
            switch(action) {
                case 1: min = track.getMinSpeed(); max = track.getMaxSpeed(); break;
                case 2: min = track.getMinGradient(); max = track.getMaxGradient(); break;
                case 3: min = track.getMinAltitude(); max = track.getMaxAltitude(); break;
                case 4: min =  track.getMinVerticalSpeed(); max = track.getMaxVerticalSpeed(); break;
                case 5: min =  track.getMinAccuracy(); max = track.getMaxAccuracy(); break;
                default: break;
            }

            TrackPointList points = RouteSimplifier.simplify(3f, track.getPoints());

            TrackPoint point2; // Eerste twee punten
            TrackPoint point1 = points.get(0);
            point2 = points.get(1);

            ArrayList<GeoPoint> segmentPoints = new ArrayList<>();
            segmentPoints.add(point1.toGeoPoint());
            segmentPoints.add(point2.toGeoPoint());

            // The band of the first two points colours the first segment; if it cannot be
            // determined, band 0 is used.
            int mode = getBand(action, point1, point2, min, max);
            if (mode == -1) mode = 0;

            ArrayList<LineDrawable> aSegments = new ArrayList<LineDrawable>();
            // Last point that was at least 15 m away from its predecessor
            Location lastPoint = point2;
            for (int i=2;i < points.size(); i++) {

                TrackPoint previous = points.get(i - 1);
                TrackPoint point = points.get(i);

                if (lastPoint.distanceTo(point) < 15) {
                    segmentPoints.add(point.toGeoPoint());
                } else {
                    int currentMode = getBand(action, previous, point, min, max);
                    // A split needs a determinable band that differs from the current one; -1
                    // keeps the current segment growing.
                    if (segmentPoints.size() >= 2 && currentMode != mode && currentMode != -1) {
                        int color = colorForBand(mode);
                        builder.strokeColor(color);
                        LineDrawable polyline = new LineDrawable(segmentPoints);
                        polyline.setStyle(builder.build());
                        aSegments.add(polyline);
                        segmentPoints = new ArrayList<>();

                        // The new segment starts at the previous point so the line stays connected
                        segmentPoints.add(previous.toGeoPoint());
                        segmentPoints.add(point.toGeoPoint());
                        // A fresh builder per segment; its colour is set just before the segment
                        // is built.
                        builder = newStyle(width);
                        mode = currentMode;
                    } else {
                        segmentPoints.add(point.toGeoPoint());
                    }
                    lastPoint = point;
                }
            }

            // Flushes the last open segment, which a band change never closed.
            if (segmentPoints.size() > 1) {
                builder.strokeColor(colorForBand(mode));
                LineDrawable polyline = new LineDrawable(segmentPoints);
                polyline.setStyle(builder.build());
                aSegments.add(polyline);
            }

            segments = new LineDrawable[aSegments.size()];
            for (int i=0;i<aSegments.size();i++) {
                segments[i] = aSegments.get(i);
            }
        }
        hasSegments = (segments != null && segments.length > 0);
    }

    public static Highlightable create(Track track)
    {
        // The app variant may return its own Highlightable; the default builder is used only when
        // it returns null.
        Highlightable cached = AppBase.getInstance().getAppVariant().createTrackLayer(track);
        if (cached == null ) {
            cached = new TrackSegmentBuilder(track);
        }
        return cached;
    }

    private int colorForBand(int mode)
    {
        // Bands 1 to 4 have their own colours; band 0, 5 and any other value keep this default.
        int color = 0xff84c225; // Rest

        switch (mode) {
            case 0: break;
            case 1: color = 0xff00923f; break;
            case 2: color = 0xffe77817; break;
            case 3: color = 0xffdd137b; break;
            case 4: color = 0xffda251d; break;
            case 5: break;
        }
        return color;
    }

    // Band 0..4 of the value between two points, -1 when it cannot be determined
    private int  getBand(int action, TrackPoint point1, TrackPoint point2, double min, double max)
    {
        // Each band is one fifth of the span; e.g. speed min 0, max 10 gives range 2, so a mean of
        // 7 maps to (int)3.5 = band 3, and 10 maps to 5, clamped to 4.
        double mid   = 0;
        double range = (max - min) / 5;

        if (range == 0) return -1;

        switch(action) {
            case 1: mid = (point1.getSpeed()+point2.getSpeed()) / 2.0; break;
            // Gradient is the altitude drop from point1 to point2 per 100 m. For example, 50 m
            // apart with point1 5 m higher gives 5 / 0.5 = 10.
            case 2: mid =  point1.distanceTo(point2) / 100.0;
                    if (mid == 0) return (-1);
                    mid = (point1.getAltitude()-point2.getAltitude()) / mid; break;

            case 3: mid = (point1.getAltitude()+point2.getAltitude()) / 2.0; break;
            // Both differences are point1 minus point2, so the signs cancel: 100 m then 110 m five
            // seconds later gives (-10) / (-5) = 2 m/s climbing.
            case 4: mid = (point1.getTime() - point2.getTime()) / 1000.0;
                    if (mid == 0) return (-1);
                    mid = (point1.getAltitude()-point2.getAltitude()) / mid;break;
            case 5: mid = (point1.getAccuracy()+point2.getAccuracy()) / 2.0; break;
        }

        // The cast truncates toward zero, so small negative results also land in band 0, and
        // values at or above max clamp to 4.
        int result = (int)((mid - min) / range);
        if (result < 0) result = 0; else if (result > 4) result = 4;
        return result;
    }

    @Override
    public boolean hasSegments()
    {
       return hasSegments;
    }

    @Override
    public LineDrawable[] getSegments()
    {
       return segments;
    }

    /**
     * Every segment shares this fixed-width, round-capped style with generalization 4; only the
     * colour is added later.
     */
    public Style.Builder newStyle(int width)
    {
        Style.Builder builder = Style.builder();
        builder.strokeWidth(width);
        builder.fixed(true);
        builder.cap(Paint.Cap.ROUND);
        builder.generalization(4);
        return builder;
    }

}
