/*
 * A named KML style whose icon and line substyles are created on first access, so callers can fill
 * them without null checks.
 */
package sollerix.lib.exchange.kml;

public class Style {
    IconStyle iconStyle;
    LineStyle lineStyle;
    String name;

    public IconStyle getIconStyle() {
        if (this.iconStyle == null) {
            this.iconStyle = new IconStyle();
        }
        return this.iconStyle;
    }

    public LineStyle getLineStyle() {
        if (this.lineStyle == null) {
            this.lineStyle = new LineStyle();
        }
        return this.lineStyle;
    }

    public void setName(String value) {
        this.name = value;
    }
}
