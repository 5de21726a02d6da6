/*
 * Models a KML Document as a name, a description and ordered lists of placemarks and styles. Each
 * list is created empty on first access through its getter.
 */
package sollerix.lib.exchange.kml;

import java.util.ArrayList;
import java.util.List;

public class Document2 {
    String description;
    String name;
    List<Placemark> placemarks;
    List<Style> styles;

    /**
     * Reads the field directly, so a placemark must already have been added through getPlacemarks;
     * on an empty list get(-1) throws.
     */
    public Placemark getLastPlacemark() {
        return this.placemarks.get(this.placemarks.size() - 1);
    }

    public Style getLastStyle() {
        return this.styles.get(this.styles.size() - 1);
    }

    public List<Placemark> getPlacemarks() {
        if (this.placemarks == null) {
            this.placemarks = new ArrayList<>();
        }
        return this.placemarks;
    }

    public List<Style> getStyles() {
        if (this.styles == null) {
            this.styles = new ArrayList<>();
        }
        return this.styles;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
