/*
 * Holds the single coordinate of a KML point, which stays null until set.
 */
package sollerix.lib.exchange.kml;

public class Point2 {
    Coordinate coordinate;

    public Coordinate getCoordinate() {
        return this.coordinate;
    }

    public void setCoordinate(Coordinate value) {
        this.coordinate = value;
    }
}
