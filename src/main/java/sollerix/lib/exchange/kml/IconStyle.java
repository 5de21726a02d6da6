/*
 * Wraps one Icon, which is created on the first call to getIcon.
 */
package sollerix.lib.exchange.kml;

public class IconStyle {
    Icon icon;

    public Icon getIcon() {
        if (this.icon == null) {
            this.icon = new Icon();
        }
        return this.icon;
    }
}
