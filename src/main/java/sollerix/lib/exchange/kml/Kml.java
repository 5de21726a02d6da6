/*
 * Root of the KML model: a name and one Document2 that holds the placemarks, created on first
 * access.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.exchange.Persistable;

import java.util.List;

public class Kml implements Persistable {
    Document2 document;
    String name;

    public Document2 getDocument() {
        if (this.document == null) {
            this.document = new Document2();
        }
        return this.document;
    }

    /**
     * Goes through both lazy getters, so it never returns null, even when the model is empty.
     */
    public List<Placemark> getPlacemarks() {
        return getDocument().getPlacemarks();
    }

    public void setDocument(Document2 value) {
        this.document = value;
    }

    public void setName(String value) {
        this.name = value;
    }
}
