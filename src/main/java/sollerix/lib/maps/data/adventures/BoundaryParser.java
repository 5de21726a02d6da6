/*
 * Decodes a boundary string of '#'-separated "x,y" items into points and a bounding box. The first
 * item is an absolute point, and later items are offsets scaled down by 100000. parseBoundary
 * fills the point list, and when at least three valid points result, it sets the expanded bounds
 * and the parsed flag read by the getters.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.GeoBounds;

public class BoundaryParser {

    /**
     * Divisor for offset items: an offset of 1500 moves the coordinate by 0.015.
     */
    private final double scale = 100000.0;
    private GeoBounds path;
    private boolean parsed;
    private PointList points;

    public BoundaryParser() {
        parsed = false;
        points = new PointList();
    }

    /**
     * Unparseable text becomes 0.0 rather than failing.
     */
    private double parseCoordinate(String num) {
        try {
            return Double.parseDouble(num);
        } catch (Exception ex) {
            return 0.0;
        }
    }

    /**
     * Text before the first comma is x and the rest is y; with no comma the result is null.
     */
    private Point parsePoint(String input) {
        int comma = input.indexOf(",");
        if (comma < 0)
            return null;
        else {
            double x = parseCoordinate(input.substring(0, comma));
            double y = parseCoordinate(input.substring(comma + 1));
            return new Point(x, y);
        }
    }

    private Point parseOffsetPoint(String input, Point originalPoint) {
        int comma = input.indexOf(",");
        if (comma < 0)
            return null;
        else {
            double x = originalPoint.getX() + parseCoordinate(input.substring(0, comma)) / scale;
            double y = originalPoint.getY() + parseCoordinate(input.substring(comma + 1)) / scale;
            return new Point(x, y);
        }
    }

    public GeoBounds getPath() {
        return path;
    }

    public PointList getPoints() {
        return points;
    }

    /**
     * Needs at least three items and a valid first point, otherwise nothing is recorded. An
     * invalid offset point still becomes the base for the next offset but is not stored. Points
     * stay in the list even when fewer than three are valid, yet path and parsed are set only past
     * that check.
     */
    public void parseBoundary(String input) {
        if (input == null)
            return;
        String[] items = input.split("#");
        if (items.length < 3)
            return;
        Point currentPoint = parsePoint(items[0]);
        if (currentPoint == null || !currentPoint.isValid())
            return;
        points.add(currentPoint);
        // following items are offsets from the previous point
        for (int i = 1; i < items.length; i++) {
            Point offsetPoint = parseOffsetPoint(items[i], currentPoint);
            if (offsetPoint == null)
                continue;
            currentPoint = offsetPoint;
            if (currentPoint.isValid())
                points.add(currentPoint);
        }
        if (points.size() < 3)
            return;
        for (Point point : points) {
            path = GeoBounds.extendByPoint(path, point);
        }
        path = path.expandSlightly();
        parsed = true;
    }

    public boolean isParsed() {
        return parsed;
    }

}
