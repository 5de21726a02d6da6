/*
 * Holds the href of a KML icon, as set by the caller.
 */
package sollerix.lib.exchange.kml;

public class Icon {
    String href;

    public void setHref(String value) {
        this.href = value;
    }
}
