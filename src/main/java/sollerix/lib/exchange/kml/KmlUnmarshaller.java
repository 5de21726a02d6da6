/*
 * Walks a DOM document and builds one Kml object; unmarshal must run before getResult, which
 * otherwise returns null. From the root's children the walk recurses into every nested Document or
 * Folder through readContainer. Each Placemark and Style is appended to the single Kml's lists as
 * it is met, so nesting is flattened into document order. Text comes from getTextContent. Bad
 * numbers are skipped, become 0, or make a coordinate null; they never abort the read.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.exchange.Persistable;

import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a KML document into the Kml model: the document's name and description, its styles and
 * placemarks (also those inside folders), each with its name, description, style and either a
 * point or a line string.
 */
class KmlUnmarshaller {
    private Document document;
    private Kml kml;

    KmlUnmarshaller(Document document) {
        this.document = document;
    }

    Persistable getResult() {
        return this.kml;
    }

    void unmarshal() {
        this.kml = new Kml();
        Element root = this.document.getDocumentElement();
        // A document with no root element still yields an empty Kml rather than null.
        if (root == null) {
            return;
        }
        for (Element child : children(root)) {
            // A name directly under the root sets the Kml's own name; names inside a Document go
            // to its Document2 instead.
            if (child.getTagName().equals("Document") || child.getTagName().equals("Folder")) {
                readContainer(child);
            } else if (child.getTagName().equals("Placemark")) {
                readPlacemark(child);
            } else if (child.getTagName().equals("name")) {
                kml.setName(text(child));
            }
        }
    }

    private void readContainer(Element e) {
        // Every container writes into the same Document2, so a later Document's name or
        // description overwrites an earlier one.
        Document2 doc = kml.getDocument();
        for (Element child : children(e)) {
            String tag = child.getTagName();
            if (tag.equals("Placemark")) {
                readPlacemark(child);
            } else if (tag.equals("Folder") || tag.equals("Document")) {
                readContainer(child);
            } else if (tag.equals("Style")) {
                readStyle(child);
            } else if (tag.equals("name") && e.getTagName().equals("Document")) {
                doc.setName(text(child));
            } else if (tag.equals("description") && e.getTagName().equals("Document")) {
                doc.setDescription(text(child));
            }
        }
    }

    private void readStyle(Element e) {
        Style style = new Style();
        // The style is added before it is filled, so even an empty Style element leaves an entry
        // in the list.
        kml.getDocument().getStyles().add(style);
        style.setName(e.getAttribute("id"));
        for (Element child : children(e)) {
            if (child.getTagName().equals("LineStyle")) {
                for (Element item : children(child)) {
                    if (item.getTagName().equals("color")) {
                        try {
                            // Parsing as a long lets eight hex digits with the top bit set
                            // through: ffffffff is 4294967295 and casts to -1. Text that is not
                            // hex leaves the color as it was.
                            style.getLineStyle().setColor((int) Long.parseLong(text(item).trim(), 16));
                        } catch (NumberFormatException ex) {
                        }
                    } else if (item.getTagName().equals("width")) {
                        // A width that is not a number becomes 0.
                        style.getLineStyle().setWidth(parseFloat(text(item)));
                    }
                }
            } else if (child.getTagName().equals("IconStyle")) {
                for (Element item : children(child)) {
                    if (item.getTagName().equals("Icon")) {
                        for (Element href : children(item)) {
                            if (href.getTagName().equals("href")) {
                                style.getIconStyle().getIcon().setHref(text(href));
                            }
                        }
                    }
                }
            }
        }
    }

    private void readPlacemark(Element e) {
        Placemark mark = new Placemark();
        // As with styles, the placemark is listed before its children are read, so an empty
        // Placemark still counts.
        kml.getPlacemarks().add(mark);
        for (Element child : children(e)) {
            String tag = child.getTagName();
            if (tag.equals("name")) {
                mark.setName(text(child));
            } else if (tag.equals("description")) {
                mark.setDescription(text(child));
            } else if (tag.equals("styleUrl")) {
                mark.setStyleUrl(text(child));
            } else if (tag.equals("Point")) {
                for (Element item : children(child)) {
                    if (item.getTagName().equals("coordinates")) {
                        // Only the first tuple is used for a point. An empty coordinates element
                        // splits into one empty tuple, which parseCoordinate rejects, so the point
                        // is left unset.
                        String[] tuples = text(item).trim().split("\\s+");
                        Coordinate c = parseCoordinate(tuples[0]);
                        if (c != null) {
                            mark.getPoint().setCoordinate(c);
                        }
                    }
                }
            } else if (tag.equals("LineString")) {
                LineString line = mark.getLineString();
                for (Element item : children(child)) {
                    if (item.getTagName().equals("tessellate")) {
                        // Read as a float and truncated, so "1" gives 1, "1.9" gives 1 and
                        // unreadable text gives 0.
                        line.setTessellate((int) parseFloat(text(item)));
                    } else if (item.getTagName().equals("coordinates")) {
                        // Each whitespace-separated tuple becomes a vertex; unreadable tuples are
                        // dropped and the rest keep their order.
                        for (String tuple : text(item).trim().split("\\s+")) {
                            Coordinate c = parseCoordinate(tuple);
                            if (c != null) {
                                line.getCoordinates().add(c);
                            }
                        }
                    }
                }
            }
        }
    }

    // "lng,lat[,alt]"; a missing altitude reads as 0
    private static Coordinate parseCoordinate(String tuple) {
        String[] parts = tuple.split(",");
        // A tuple with a single number, or an empty one, is not a coordinate.
        if (parts.length < 2) {
            return null;
        }
        try {
            // BigDecimal keeps the decimal digits exactly as written.
            BigDecimal alt = parts.length > 2 ? new BigDecimal(parts[2].trim()) : BigDecimal.ZERO;
            // The second number is passed first: "13.4,52.5,7" gives Coordinate(52.5, 13.4, 7),
            // and "13.4,52.5" gives an altitude of 0.
            return new Coordinate(new BigDecimal(parts[1].trim()), new BigDecimal(parts[0].trim()), alt);
        } catch (NumberFormatException ex) {
            // Any part that is not a decimal number makes the whole tuple count as unreadable.
            return null;
        }
    }

    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String text(Element e) {
        // getTextContent joins the text of all descendants, so markup inside the element is
        // flattened into its text.
        return e.getTextContent();
    }

    /**
     * Keeps only element children, leaving out text, comments and the whitespace between tags, so
     * callers can match on tag names without type checks.
     */
    private static java.util.List<Element> children(Element e) {
        java.util.List<Element> list = new java.util.ArrayList<>();
        NodeList nodes = e.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
