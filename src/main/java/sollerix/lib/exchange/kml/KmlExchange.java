/*
 * Converts tracks and waypoints to and from KML. Export streams the XML through an XmlSerializer
 * into a .kml file. For KMZ or ZIP it then zips that file with the waypoint images and deletes the
 * loose KML. Import finds the KML, or the first .kml entry inside an archive, unmarshals it into
 * the Kml model and turns each placemark into a waypoint or a track. The format passed to the
 * constructor decides the packaging on both paths.
 */
package sollerix.lib.exchange.kml;

import sollerix.lib.Shared;
import sollerix.lib.exchange.Exporter;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.ZipHelper;

import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class KmlExchange extends Exporter {
    /**
     * The chosen format; KMZ and ZIP switch both export and import into archive mode.
     */
    private Shared.ExchangeFile exchangeFile;

    @Override
    public String getExtension() {
        return "KML";
    }

    public KmlExchange(Shared.ExchangeFile exchangeFile) {
        this.exchangeFile = exchangeFile;
    }

    @Override
    public String exportTo(File location, TrackList tracks, WaypointList waypoints, String fileName) {
        // KMZ and ZIP exports pack the KML file together with the waypoint images
        boolean addFiles;
        // Absolute paths to be zipped, filled only in archive mode: the KML first, then each
        // existing waypoint image.
        ArrayList<String> fileList = new ArrayList<>();
        if (this.exchangeFile == Shared.ExchangeFile.KMZ || this.exchangeFile == Shared.ExchangeFile.ZIP) {
            addFiles = true;
        } else {
            addFiles = false;
        }
        File exportDir = Exporter.ensureDir(this);
        // The KML is always written under a KML-style safe name, even for archives; the archive
        // gets its own name after writing.
        File exportFile = new File(exportDir, Shared.ExchangeFile.KML.toSafeFileName(fileName));
        // Removes a file left by an earlier export of the same name before it is rewritten.
        if (exportFile.exists()) {
            exportFile.delete();
        }
        if (addFiles) {
            fileList.add(exportFile.getAbsolutePath());
        }
        FileOutputStream fos = null;
        try {
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            fos = new FileOutputStream(exportFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fos, "UTF-8");
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "kml");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", Shared.AppConfig.getApplicationId());
            serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
            serializer.startTag(null, "Document");
            serializer.startTag(null, "name");
            serializer.text(fileName);
            serializer.endTag(null, "name");
            if (tracks != null) {
                for (Track track : tracks) {
                    serializer.startTag(null, "Placemark");
                    serializer.startTag(null, "name");
                    serializer.text(track.getName());
                    serializer.endTag(null, "name");
                    serializer.startTag(null, "Style");
                    serializer.startTag(null, "LineStyle");
                    serializer.startTag(null, "color");
                    // KML expects aabbggrr hex colors; the track color is passed through
                    // Exporter.swapRgb before Integer.toHexString formats it.
                    serializer.text(Integer.toHexString(Exporter.swapRgb(track.getColor())));
                    serializer.endTag(null, "color");
                    serializer.startTag(null, "width");
                    // Integer division halves the stored track width: 6 becomes 3 and 5 becomes 2.
                    serializer.text(Integer.toString(track.getWidth() / 2));
                    serializer.endTag(null, "width");
                    serializer.endTag(null, "LineStyle");
                    serializer.endTag(null, "Style");
                    StringBuilder pointList = new StringBuilder();
                    serializer.startTag(null, "LineString");
                    // i counts the points written so far, so a newline goes only between points
                    // and none follows the last; two points give one newline.
                    int i = 0;
                    for (Location point : track.getPoints()) {
                        if (i > 0) {
                            pointList.append('\n');
                        }
                        pointList.append(Exporter.formatCoordinates(point.getLatitude(), point.getLongitude(), point.getAltitude()));
                        i++;
                    }
                    serializer.startTag(null, "coordinates");
                    serializer.text(pointList.toString());
                    serializer.endTag(null, "coordinates");
                    serializer.endTag(null, "LineString");
                    serializer.endTag(null, "Placemark");
                }
            }
            if (waypoints != null) {
                for (Waypoint w : waypoints) {
                    String image = w.getImage();
                    File imgFile = new File(image);
                    boolean addImage;
                    // An image is packed only in archive mode, and only when the path is non-empty
                    // and the file exists; otherwise the waypoint is written without one.
                    if (addFiles && image.length() > 0 && imgFile.exists()) {
                        fileList.add(imgFile.getAbsolutePath());
                        addImage = true;
                    } else {
                        addImage = false;
                    }
                    serializer.startTag(null, "Placemark");
                    serializer.startTag(null, "name");
                    serializer.text(w.getName());
                    serializer.endTag(null, "name");
                    String txt = w.getComment();
                    // A missing comment becomes an empty description, so the concatenation below
                    // never sees null.
                    if (txt == null) {
                        txt = "";
                    }
                    // The img tag names the image by file name only, not by the absolute path put
                    // in the list. For example, comment Hut and image /x/a.jpg give
                    // Hut<br/><br/><img src="a.jpg" height="400px"/>, which text() writes as
                    // escaped character data.
                    if (addImage) {
                        if (txt.length() > 0) {
                            txt = txt + "<br/><br/>";
                        }
                        txt = txt + "<img src=\"" + imgFile.getName() + "\" height=\"400px\"/>";
                    }
                    serializer.startTag(null, "description");
                    serializer.text(txt);
                    serializer.endTag(null, "description");
                    serializer.startTag(null, "styleUrl");
                    // Every waypoint refers to the same fixed style id.
                    serializer.text("#msn_ylw-pushpin00");
                    serializer.endTag(null, "styleUrl");
                    serializer.startTag(null, "Point");
                    serializer.startTag(null, "altitudeMode");
                    // An altitude of exactly 0 is written as clampToGround. Any other value is
                    // written as relativeToGround.
                    serializer.text(w.getAlt() == 0 ? "clampToGround" : "relativeToGround");
                    serializer.endTag(null, "altitudeMode");
                    serializer.startTag(null, "coordinates");
                    serializer.text(Exporter.formatCoordinates(w.getLat(), w.getLon(), w.getAlt()));
                    serializer.endTag(null, "coordinates");
                    serializer.endTag(null, "Point");
                    serializer.endTag(null, "Placemark");
                }
            }
            serializer.endTag(null, "Document");
            serializer.endTag(null, "kml");
            // All tags must be closed before endDocument. The stream is then closed so the KML is
            // complete on disk before it is zipped.
            serializer.flush();
            serializer.endDocument();
            fos.close();
            if (addFiles) {
                // The archive goes into the same export directory, named through the selected
                // format's toSafeFileName.
                File archiveDir = Exporter.ensureDir(this);
                File archiveFile = new File(archiveDir, this.exchangeFile.toSafeFileName(fileName));
                if (archiveFile.exists()) {
                    archiveFile.delete();
                }
                new ZipHelper().zipFiles(fileList, archiveFile.getAbsolutePath());
                // After zipping, the standalone KML is deleted and the archive path becomes the
                // result.
                exportFile.delete();
                exportFile = archiveFile;
            }
            // The final file, KML or archive, goes to FileUtils.scanMediaFile before its path is
            // returned.
            FileUtils.scanMediaFile(exportFile);
            return exportFile.getAbsolutePath();
        } catch (Exception e) {
            // Any failure is printed, the stream is closed if it was opened, and null is returned
            // in place of a path.
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }

    @Override
    public void parse(InputStream input, TrackList trackList, WaypointList waypointList, RouteLoader routeLoader) {
        // A null stream is ignored and leaves both lists unchanged.
        if (input == null) {
            return;
        }
        try {
            // a KMZ (or zip) archive carries the KML as one of its entries
            if (this.exchangeFile == Shared.ExchangeFile.KMZ || this.exchangeFile == Shared.ExchangeFile.ZIP) {
                ZipInputStream zip = new ZipInputStream(input);
                ZipEntry entry;
                // Skips entries until one whose lower-cased name ends in .kml, so doc.KML matches
                // and the first such entry wins; the empty loop body only advances the stream.
                while ((entry = zip.getNextEntry()) != null && !entry.getName().toLowerCase(Locale.ENGLISH).endsWith(".kml")) {
                }
                // An archive with no .kml entry gives nothing to import.
                if (entry == null) {
                    return;
                }
                // The ZipInputStream now reads only that entry's data, so the XML parser sees just
                // the KML.
                input = zip;
            }
            Document document = super.parseXml(input);
            // A null document ends the import with nothing added.
            if (document == null) {
                return;
            }
            KmlUnmarshaller unmarshaller = new KmlUnmarshaller(document);
            unmarshaller.unmarshal();
            List<Placemark> placemarks = ((Kml) unmarshaller.getResult()).getPlacemarks();
            if (placemarks != null) {
                for (Placemark mark : placemarks) {
                    // getPoint never returns null because it creates an empty Point2, so only the
                    // coordinate decides whether the placemark is a point or a line.
                    Coordinate coordinate = mark.getPoint().getCoordinate();
                    // a placemark without a point coordinate is read as a track
                    if (coordinate == null) {
                        LineString lineString = mark.getLineString();
                        if (lineString != null) {
                            Track track = new Track();
                            track.setName(mark.getName());
                            // Each line coordinate becomes a track point; its BigDecimal altitude
                            // is converted to a double, so it must be set.
                            for (Coordinate c : lineString.getCoordinates()) {
                                TrackPoint point = new TrackPoint(c.getLatitude(), c.getLongitude());
                                point.setAltitude(c.getAltitude().doubleValue());
                                track.getPoints().add(point);
                            }
                            // Statistics are computed once every point is in, before the track is
                            // added.
                            track.computeStatistics(0.0f);
                            trackList.add(track);
                        }
                        continue;
                    }
                    Waypoint waypoint = new Waypoint(coordinate.getLatitude(), coordinate.getLongitude());
                    waypoint.setName(mark.getName());
                    waypoint.setComment(mark.getDescription());
                    // The int cast truncates toward zero: 12.9 becomes 12 and -3.7 becomes -3.
                    waypoint.setAlt((int) coordinate.getAltitude().doubleValue());
                    waypointList.add(waypoint);
                }
            }
        } catch (Exception e) {
            // Errors while reading are printed and swallowed, so the lists keep whatever was added
            // before the failure.
            e.printStackTrace();
        }
    }
}
