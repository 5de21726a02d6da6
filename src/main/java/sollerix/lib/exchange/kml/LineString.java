/*
 * Ordered coordinates of a KML line, with the list created empty on first access, plus a
 * tessellate flag stored as an int.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

public class LineString {
    List<Coordinate> coordinates;
    int tessellate;

    public List<Coordinate> getCoordinates() {
        if (this.coordinates == null) {
            this.coordinates = new ArrayList<>();
        }
        return this.coordinates;
    }

    public void setTessellate(int value) {
        this.tessellate = value;
    }
}
