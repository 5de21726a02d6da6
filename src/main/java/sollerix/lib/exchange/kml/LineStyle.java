/*
 * Holds a KML line color as an int and a line width as a float.
 */
package sollerix.lib.exchange.kml;

public class LineStyle {
    int color;
    float width;

    public void setColor(int value) {
        this.color = value;
    }

    public void setWidth(float value) {
        this.width = value;
    }
}
