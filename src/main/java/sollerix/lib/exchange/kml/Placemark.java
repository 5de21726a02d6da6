/*
 * One KML placemark with a name, description, style URL and a point or a line; the point and line
 * getters create empty parts on demand.
 */
package sollerix.lib.exchange.kml;

public class Placemark {
    String description;
    LineString lineString;
    String name;
    Point2 point;
    String styleUrl;

    public String getDescription() {
        return this.description;
    }

    public LineString getLineString() {
        if (this.lineString == null) {
            this.lineString = new LineString();
        }
        return this.lineString;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Never returns null. A new Point2 has a null coordinate, which KmlExchange.parse uses to tell
     * line placemarks from point ones.
     */
    public Point2 getPoint() {
        if (this.point == null) {
            this.point = new Point2();
        }
        return this.point;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setStyleUrl(String value) {
        this.styleUrl = value;
    }
}
