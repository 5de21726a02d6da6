/*
 * Exports the app's adventures, tracks, signs, work items, waypoints and project data as one XML
 * exchange document, which can then be zipped with its photos or passed through an XOR copy
 * depending on the chosen exchange format. The public exportSignpost and exportDatabook methods
 * check that format, pick an intermediate file, and compute the overall geographic extent. They
 * then open the document with createSerializer and call the private write methods for each object,
 * and close it with finishDocument. The write methods share one serializer and format every
 * coordinate through formatPoint or formatTrackPoint. Photo paths met along the way are gathered
 * in savedFiles for archiving. Errors are collected as text in errors, and progress goes to an
 * optional ProgressListener.
 */
package sollerix.lib.exchange.export;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.crypto.DeviceIdentity;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.XorFileCopier;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectList;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignDetail;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.work.SignPoint;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.ZipHelper;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds per-export state (output stream, photo list, failure flag, error text), so one instance
 * should run one export at a time.
 */
public class ExchangeWriter {
    /**
     * True when coordinates are written as projected easting and northing; the constructor sets it
     * to the opposite of writeExtended.
     */
    private boolean projected;
    /**
     * Created only in projected mode; formatPoint and formatTrackPoint test it for null to choose
     * between projected and degree output.
     */
    private CoordinateConverter projector;
    private Shared.ExchangeFile exchangeFile;
    /**
     * Shared by formatTime, which sets it to each point's time in the default time zone, so calls
     * must not overlap.
     */
    private Calendar calendar;
    /**
     * Element name for each sign, fixed from the configured sign type at construction, so later
     * configuration changes do not affect this instance.
     */
    private String rootTag;
    /**
     * Newline-separated messages from appendError; nothing in this class clears it, so it
     * accumulates across exports done by the same instance.
     */
    private String errors = "";
    /**
     * Absolute paths of files to zip; non-null only once a DBZ export has started, and recordPhoto
     * ignores photos while it is null.
     */
    private ArrayList<String> savedFiles;
    private ProgressListener progressListener;
    /**
     * When true, formatTrackPoint appends the seven per-point params and the three lqt values to
     * each vertex.
     */
    private boolean withExtended;
    /**
     * Stream opened by createSerializer and kept so closeOutput can close it after success or
     * failure.
     */
    private FileOutputStream docOutput;
    /**
     * Set by finishDocument when ending the XML or closing the stream fails; the export methods
     * use it in their return value.
     */
    private boolean documentFailed;

    /**
     * Defaults to extended, unprojected output: degree coordinates plus per-point params.
     */
    public ExchangeWriter(Shared.ExchangeFile format) {
        this(format, true);
    }

    /**
     * Passing false switches to projected coordinates and drops the extended vertex fields,
     * because both flags come from this one argument.
     */
    public ExchangeWriter(Shared.ExchangeFile format, boolean writeExtended) {
        exchangeFile = format;
        projected = !writeExtended;
        if (projected) projector = new CoordinateConverter();
        withExtended = writeExtended;
        calendar = Calendar.getInstance();
        rootTag = (Shared.AppConfig.getSignType() == Sign.Type.Simple) ? "WORK" : "SIGNPOST";
    }

    /**
     * Writes a SPECS element holding the default counts; any exception is swallowed, so a sign is
     * still written without it.
     */
    private void writeSpecs(XmlSerializer serializer) {
        try {
            writeElement(serializer, "SPECS", WorkItem.defaultCounts());
        } catch (Exception ignore) {}
    }

    /**
     * Adds an existing file to the archive list once, comparing absolute paths; missing files and
     * non-archiving exports are skipped silently.
     */
    private void recordPhoto(File fileRef) {
        if (savedFiles == null) return;
        if (! fileRef.exists()) return;
        String filePath = fileRef.getAbsolutePath();
        for (String archiveItem: savedFiles)
            if (archiveItem.equals(filePath)) return;
        savedFiles.add(filePath);
    }

    /**
     * Zips every recorded path into the requested output path; on failure the zip helper's log is
     * added to the errors and false is returned.
     */
    private boolean checkArchive(String filePath) {
        ZipHelper zipper = new ZipHelper();
        boolean zipResult = zipper.zipFiles(savedFiles, filePath);
        if (! zipResult) appendError(zipper.getLog());
        return zipResult;
    }

    /**
     * Writes an adventure with its name, id and vertex list. Vertices are joined with a comma,
     * CRLF and three tabs; the last one is followed by CRLF and two tabs so the closing tag lines
     * up. With two points the text is CRLF, tabs, point1, a comma, CRLF, tabs, point2, CRLF, tabs.
     */
    private void writeAdventure(Adventure adventure, XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "ADVENTURE");
        writeElement(serializer, "NAME", adventure.getName(true));
        writeElement(serializer, "ADVENTURE_ID", Long.toString(adventure.getId()));
        serializer.startTag(null, "VERTICES");
        StringBuilder str = new StringBuilder();
        str.append("\r\n\t\t\t");
        int pointIndex = 0;
        int pointCount = adventure.getPoints().size();
        for (Point adventurePoint : adventure.getPoints())
            str.append(formatPoint(adventurePoint)).append((++pointIndex < pointCount) ? ",\r\n\t\t\t":"\r\n\t\t");
        serializer.text(str.toString());
        serializer.endTag(null, "VERTICES");
        serializer.endTag(null, "ADVENTURE");
    }

    /**
     * Writes one sign under rootTag. Project id and name are included only when a project is
     * given; the signpost export passes null. The sign's photo is written by file name only, and
     * its full path is queued for the archive.
     */
    private void writeSign(Sign sign, XmlSerializer serializer, Project project) throws IOException {
        serializer.startTag(null, rootTag);
        if (project != null) {
            writeElement(serializer, "PROJECT_ID", Long.toString(project.getId()));
            writeElement(serializer, "PROJECT_NAME", project.getName());
        }
        writeElement(serializer, "TYPE", Integer.toString(sign.getTypeCode()));
        writeElement(serializer, "POS2", formatPoint(new Point(sign.getPoint())));
        writeElement(serializer, "NAME", sign.getNameNative());
        writeElement(serializer, "NAME_EN", sign.getNameEn());
        writeElement(serializer, "COMMENT", sign.getComment());
        writeElement(serializer, "HEIGHT", Integer.toString(sign.getHeight()));
        writeElement(serializer, "WHERE", Integer.toString(sign.getWhereTo()));
        writeElement(serializer, "PICON", "0");
        writeElement(serializer, "ICON", "0");
        writeSpecs(serializer);
        String photoName = "";
        String photoPath = sign.getPhoto();
        if ((photoPath != null) && (photoPath.length() > 0)) {
            File tmpFile = new File(photoPath);
            photoName = tmpFile.getName();
            recordPhoto(tmpFile);
        }
        writeElement(serializer, "PHOTO", photoName);
        writeElement(serializer, "PROJECTED", (sign.isProjected()) ? "1" : "0");
        writeElement(serializer, "ADVENTURE_ID", Long.toString(sign.getAdventureId()));
        writeElement(serializer, "TRACK_ID", Long.toString(sign.getTrackId()));

        // Complex signs write one SIDE_ block per child panel, lettered by direction: 90 becomes
        // B, 180 C, 270 D, and any other direction A. Simple signs write their own items directly,
        // with fixed placeholder values for the extra fields.
        if (Shared.AppConfig.getSignType() == Sign.Type.Complex) {
            for (Sign signPanel : sign.getChildSigns()) {
                String directionName = "A";
                if (signPanel.getDirection() == Sign.Direction.Dec_90) directionName = "B";
                else if (signPanel.getDirection() == Sign.Direction.Dec_180) directionName = "C";
                else if (signPanel.getDirection() == Sign.Direction.Dec_270) directionName = "D";
                serializer.startTag(null, "SIDE_" + directionName);
                serializer.startTag(null, "SIGNS");
                for (SignDetail signDetail : signPanel.getItems()) {
                    serializer.startTag(null, "SIGN");
                    writeElement(serializer, "ARROW", Integer.toString(signDetail.getDirection().getDegrees()));
                    writeElement(serializer, "NAME", signDetail.getNameNat());
                    writeElement(serializer, "NAME_EN", signDetail.getNameEn());
                    writeElement(serializer, "COMMENT", signDetail.getComment());
                    writeElement(serializer, "ICON", Integer.toString(signDetail.getIcon()));
                    writeElement(serializer, "PATHS", signDetail.getPaths());
                    writeElement(serializer, "SORT", Integer.toString(signDetail.getSortPos()));
                    serializer.endTag(null, "SIGN");
                }
                serializer.endTag(null, "SIGNS");
                serializer.endTag(null, "SIDE_" + directionName);
            }
        } else {

            serializer.startTag(null, "SIGNS");
            for (SignDetail signDetail : sign.getItems()) {
                serializer.startTag(null, "SIGN");
                writeElement(serializer, "ARROW", Integer.toString(signDetail.getDirection().getDegrees()));
                writeElement(serializer, "NAME", signDetail.getNameNat());
                writeElement(serializer, "NAME_EN", signDetail.getNameEn());
                writeElement(serializer, "COMMENT", signDetail.getComment());
                writeElement(serializer, "ICON", Integer.toString(signDetail.getIcon()));
                writeElement(serializer, "PATHS", signDetail.getPaths());
                writeElement(serializer, "SORT", Integer.toString(signDetail.getSortPos()));
                writeElement(serializer, "DIST", "");
                writeElement(serializer, "ELEV", "");
                writeElement(serializer, "PICON", "0");
                writeElement(serializer, "TIME", "0");
                writeElement(serializer, "DIFF", "1");
                writeElement(serializer, "AEST", "3");
                serializer.endTag(null, "SIGN");
            }
            serializer.endTag(null, "SIGNS");
        }

        serializer.endTag(null, rootTag);
    }

    /**
     * Writes a work-setting point with name, type, position and creation date; a zero date gives
     * an empty DATE.
     */
    private void writeLqtPoint(SignPoint point, XmlSerializer serializer, Project project) throws IOException {
        serializer.startTag(null, "LQT_POINT");
        writeElement(serializer, "NAME", point.getName());
        writeElement(serializer, "TYPE", Integer.toString(point.getType()));
        writeElement(serializer, "POS2", formatPoint(new Point(point.getTrackPoint())));
        writeElement(serializer, "DATE", formatDate(point.getCreated()));
        serializer.endTag(null, "LQT_POINT");
    }

    /**
     * Writes a work item. Its photo is handled as in writeSign, and after PHOTO the item adds its
     * own XML through writeXml. A WORKS block with one ITEM per child is written only when there
     * are children, so an item without children has no empty WORKS element.
     */
    private void writeWork(WorkItem work, XmlSerializer serializer, Project project) throws IOException {
        serializer.startTag(null, "WORK");
        writeElement(serializer, "TYPE", Integer.toString(work.getTypeCode()));
        writeElement(serializer, "POS2", formatPoint(new Point(work.getPoint())));
        writeElement(serializer, "NAME", work.getName());
        writeElement(serializer, "COMMENT", work.getComments());
        writeElement(serializer, "SPECS", work.toCsv());
        writeElement(serializer, "PRIORITY", Integer.toString(work.getPriority()));
        String photoName = "";
        String photoPath = work.getPhoto();
        if ((photoPath != null) && (photoPath.length() > 0)) {
            File tmpFile = new File(photoPath);
            photoName = tmpFile.getName();
            recordPhoto(tmpFile);
        }
        writeElement(serializer, "PHOTO", photoName);
        work.writeXml(serializer);

        ArrayList<WorkItem> records = work.getChildItems();

        if (records.size() > 0) {
            serializer.startTag(null, "WORKS");
            for (WorkItem subWorkItem : records) {
                serializer.startTag(null, "ITEM");
                writeElement(serializer, "TYPE", Integer.toString(subWorkItem.getTypeCode()));
                writeElement(serializer, "NAME", subWorkItem.getName());
                writeElement(serializer, "COMMENT", subWorkItem.getComments());
                writeElement(serializer, "SPECS", subWorkItem.toCsv());
                serializer.endTag(null, "ITEM");
            }
            serializer.endTag(null, "WORKS");
        }

        serializer.endTag(null, "WORK");
    }

    /**
     * A track point paired with the status indices that mark it; toString joins the indices with
     * '+', so indices 2 and 5 give the name "2+5".
     */
    private class MergedPoint {
        TrackPoint point;
        ArrayList<Integer> indices;

        MergedPoint(TrackPoint point, int index)  {
            indices = new ArrayList<>();
            this.point = point;
            indices.add(index);
        }

        /**
         * Ignores an index already present, so a one-point run that adds the same point as start
         * and end keeps a single entry.
         */
        void addIndex(int index) {
            for (int existing : indices)
                if (existing == index) return;
            indices.add(index);
        }

        @Override
        public String toString() {
            String result = "";
            for (int listIndex: indices) {
                if (result.length() > 0) result += '+';
                result += listIndex;
            }
            return result;
        }
    }

    /**
     * List of merged points where two points count as the same only if latitude and longitude are
     * exactly equal; a match gets the new index, otherwise a new entry is appended. A null point
     * is ignored.
     */
    private class MergedPoints extends ArrayList<MergedPoint> {
        synchronized void addPoint(TrackPoint newPoint, int index) {
            if (newPoint == null) return;
            for (MergedPoint mergedPoint: this)
                if ((mergedPoint.point.getLatitude() == newPoint.getLatitude()) &&
                        (mergedPoint.point.getLongitude() == newPoint.getLongitude())) {
                    mergedPoint.addIndex(index);
                    return;
                }
            super.add(new MergedPoint(newPoint, index));
        }
    }

    /**
     * For every track and each status from 1 to 7, finds runs of consecutive points where
     * hasPositiveParam(status) is true. It records the first and the last point of each run. A run
     * still open at the end of the track is closed with the final point. For example, if points 3
     * to 6 have status 2 set, point 3 and point 6 both get index 2. Shared positions merge into
     * one WORKPOINT, written after all tracks are scanned.
     */
    private void writeMergedPoints(TrackList tracks, XmlSerializer serializer, Project project) throws IOException {
        MergedPoints mergedPoints = new MergedPoints();
        for (Track workTrack: tracks) {
            for (int status = 1; status < 8; status++) {
                TrackPoint prevPoint = null;
                boolean inMark = false;
                for (TrackPoint currentPoint: workTrack.getPoints()) {
                    if (currentPoint.hasPositiveParam(status)) {
                        if (! inMark) {
                            mergedPoints.addPoint(currentPoint, status);
                            inMark = true;
                        }
                    } else {
                        if (inMark) {
                            // prevPoint is the last point of the run that just ended; it cannot be
                            // null here, because inMark is only set after a point has been seen.
                            mergedPoints.addPoint(prevPoint, status);
                            inMark = false;
                        }
                    }
                    prevPoint = currentPoint;
                }
                if (inMark) mergedPoints.addPoint(prevPoint, status);
            }
        }
        for (MergedPoint workPoint: mergedPoints) writeWorkPoint(serializer, workPoint, project);
    }

    /**
     * Writes a waypoint with a fixed SYMBOL; the image value is written as given and is not queued
     * for the archive.
     */
    private void writeWaypoint(Waypoint waypoint, XmlSerializer serializer, Project project) throws IOException {
        serializer.startTag(null, "POINT");
        writeElement(serializer, "NAME", waypoint.getName());
        writeElement(serializer, "COMMENT", waypoint.getComment());
        writeElement(serializer, "POS2", formatPoint(new Point(waypoint.toTrackPoint())));
        writeElement(serializer, "SYMBOL", "255#15#125");
        writeElement(serializer, "PHOTO", waypoint.getImage());
        writeElement(serializer, "DATE", formatDate(waypoint.getTime()));
        serializer.endTag(null, "POINT");
    }

    /**
     * Writes one merged point, named by its joined status indices, for example "1+3".
     */
    private void writeWorkPoint(XmlSerializer serializer, MergedPoint workPoint, Project project) throws IOException {
        if (workPoint == null) return;
        serializer.startTag(null, "WORKPOINT");
        writeElement(serializer, "NAME", workPoint.toString());
        writeElement(serializer, "POS2", formatPoint(new Point(workPoint.point)));
        serializer.endTag(null, "WORKPOINT");
    }

    /**
     * Formats epoch milliseconds as an ISO-style UTC timestamp with milliseconds and a literal Z;
     * zero means no date and gives an empty string.
     */
    private String formatDate(long date) {
        if (date == 0) return "";
        Date dateValue = new Date(date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(dateValue);
    }

    /**
     * Packs the color's channels in reverse order, blue highest: pure red (255,0,0) gives 255, and
     * pure blue gives 255*65536 = 16711680. Alpha is dropped.
     */
    private String formatColor(int value) {
        return Integer.toString(Color.blue(value) * 65536 + Color.green(value) * 256 + Color.red(value));
    }

    /**
     * Scales by ten, truncates, and left-pads with zeros to three characters: 1.25 becomes 12,
     * then "012"; 15.7 becomes "157".
     */
    private String formatTenths(double value) {
        String result = Integer.toString((int)(value * 10));
        while (result.length() < 3) result = "0" + result;
        return result;
    }

    /**
     * Left-pads to two digits, so 7 becomes "07".
     */
    private String padTwoDigits(int numero) {
        String result = Integer.toString(numero);
        if (result.length() < 2) result = "0" + result;
        return result;
    }

    /**
     * Builds HHmmss in the device's default time zone using the shared calendar: 14:05:09 gives
     * "140509". Zero gives "000000".
     */
    private String formatTime(long date) {
        if (date == 0) return "000000";
        calendar.setTimeInMillis(date);
        return padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) +
                padTwoDigits(calendar.get(Calendar.MINUTE)) +
                padTwoDigits(calendar.get(Calendar.SECOND));
    }

    /**
     * Notifies the listener that the export failed; does nothing if no listener is set.
     */
    protected void abortExport() {
        // call if error detected while saving file
        if (progressListener == null) return;
        progressListener.onAbort();
    }

    public void setProgressListener(ProgressListener pl) {
        progressListener = pl;
    }

    /**
     * Opens the output stream and writes the Document start and the header elements in a fixed
     * order: type, extra header, device data, name, description, spatial reference, units and, if
     * bounds are known, the four extents. The header declares a projected reference with a
     * multiplier in projected mode, and EPSG:4326 otherwise. On any exception the message is
     * recorded and null is returned, so callers fail on their first write.
     */
    protected XmlSerializer createSerializer(java.io.File fileName, String documentType,
                String description, GeoBounds bounds) {
        try {
            FileOutputStream fileOutput = new FileOutputStream(fileName);
            // Kept in a field so finishDocument or the export catch blocks can close it.
            docOutput = fileOutput;
            XmlSerializer xmlOutput = Xml.newSerializer();
            xmlOutput.setOutput(fileOutput, "UTF-8");
            xmlOutput.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlOutput.startDocument("UTF-8", true);
            xmlOutput.startTag(null, "Document");
            writeElement(xmlOutput,"type", documentType);
            writeExtraHeader(xmlOutput);
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
            deviceName = deviceName.trim();
            writeElement(xmlOutput,"deviceName", deviceName);
            writeElement(xmlOutput,"deviceSerial", DeviceIdentity.getDeviceHash(AppBase.getContext()));
            writeElement(xmlOutput,"androidVersion", Build.VERSION.RELEASE);
            writeElement(xmlOutput,"name", fileName.getName());
            writeElement(xmlOutput,"description", description);
            if (projected) {
                writeElement(xmlOutput,"spatialref", "EPSG:2100");
                writeElement(xmlOutput,"coordinates", "ABS");
                writeElement(xmlOutput,"multiplier", "10");
            } else {
                writeElement(xmlOutput,"spatialref", "EPSG:4326");
                writeElement(xmlOutput,"coordinates", "ABS");
            }
            writeElement(xmlOutput,"linearunits", "Meters");
            if (bounds != null) {
                // US locale without grouping, so values always use a dot and no separators, with
                // exactly six decimals: 23.5 becomes "23.500000".
                NumberFormat floatFormat = NumberFormat.getInstance(Locale.US);
                floatFormat.setGroupingUsed(false);
                floatFormat.setMaximumFractionDigits(6); // six lat/lon digits
                floatFormat.setMinimumFractionDigits(6);
                writeElement(xmlOutput,"extentleft", floatFormat.format(bounds.getMinLongitude()));
                writeElement(xmlOutput,"extentright", floatFormat.format(bounds.getMaxLongitude()));
                writeElement(xmlOutput,"extenttop", floatFormat.format(bounds.getMaxLatitude()));
                writeElement(xmlOutput,"extentbottom", floatFormat.format(bounds.getMinLatitude()));
            }
            return xmlOutput;
        } catch (Exception error) {
            appendError("Error while saving file" + "\n" + error.getMessage());
            return null;
        }
    }

    /**
     * Called inside the header right after the type element; subclasses can override it to add
     * elements there.
     */
    protected void writeExtraHeader(XmlSerializer serializer) throws IOException {
        // hook for extra header elements, empty here
    }

    /**
     * Every element goes through here: null becomes an empty element and values are trimmed, so
     * leading and trailing whitespace in names and comments is lost.
     */
    protected void writeElement(XmlSerializer serializer, String elementName, String elementValue) throws IOException {
        if (elementValue == null) elementValue = "";
        elementValue = elementValue.trim();
        serializer.startTag(null, elementName);
        serializer.text(elementValue);
        serializer.endTag(null, elementName);
    }

    /**
     * Null or empty messages are ignored; others are stored with a newline appended.
     */
    protected void appendError(String newError) {
        if (TextUtils.isEmpty(newError)) return;
        if (newError.length() > 0) newError += '\n';
        errors += newError;
    }

    /**
     * Resets documentFailed, then closes the root element and ends the document. A failure there,
     * or in closing the stream, sets documentFailed, but the stream is still closed.
     */
    protected void finishDocument(XmlSerializer serializer) {
        documentFailed = false;
        try {
            serializer.endTag(null, "Document");
            serializer.flush();
            serializer.endDocument();
        } catch (Exception error) {
            appendError("Error while saving file" + "\n" + error.getMessage());
            documentFailed = true;
        }
        if (! closeOutput()) documentFailed = true;
    }

    /**
     * Clears docOutput in finally whatever the outcome, so a second call returns true without
     * doing anything.
     */
    private boolean closeOutput() {
        if (docOutput == null) return true;
        try {
            docOutput.close();
            return true;
        } catch (IOException error) {
            appendError("Error while saving file" + "\n" + error.getMessage());
            return false;
        } finally {
            docOutput = null;
        }
    }

    /**
     * Track output used by both exports; subclasses may override it to change simplification or
     * wrap the track.
     */
    protected void writeTrack(Track track, XmlSerializer serializer, Project assignedProject) throws IOException {
        writeTrackElement(track, serializer, assignedProject, true);
    }

    /**
     * When simplify is true the track's simplifyPoints is called before anything is read from it.
     * SYMBOL embeds the reversed-channel color and the width in a fixed template. LENGTH has one
     * decimal; the same formatter is then switched to six decimals for the extents and the
     * CENTROID, written as longitude#latitude of the bounds center.
     */
    protected void writeTrackElement(Track track, XmlSerializer serializer, Project project,
                                     boolean simplify) throws IOException {
        if (simplify) track.simplifyPoints(true);
        serializer.startTag(null, "POLYLINE");
        writeElement(serializer, "NAME", track.getName());
        writeElement(serializer, "TRACK_ID", Long.toString(track.getTrackId()));
        writeElement(serializer, "CATEGORY", Integer.toString(track.getTrackType()));
        writeElement(serializer, "VISIBLE", "1");
        String stringColor = formatColor(track.getColor());
        writeElement(serializer, "SYMBOL", String.format("0#0#0#255#%s#0#%s#255#0#0#0#255", stringColor, track.getWidth()));
        writeElement(serializer, "DATE", formatDate(track.getTime()));
        // query track length from track object
        NumberFormat floatFormat = NumberFormat.getInstance(Locale.US);
        floatFormat.setGroupingUsed(false);
        floatFormat.setMaximumFractionDigits(1); // one digit after decimal point
        floatFormat.setMinimumFractionDigits(1);
        writeElement(serializer, "LENGTH", floatFormat.format(track.getDistance()));
        floatFormat.setMaximumFractionDigits(6); // six lat/lon digits
        floatFormat.setMinimumFractionDigits(6);
        BoundingBox trackBounds = track.getBounds();
        writeElement(serializer, "EXTLEFT", floatFormat.format(trackBounds.getMinLongitude()));
        writeElement(serializer, "EXTRIGHT", floatFormat.format(trackBounds.getMaxLongitude()));
        writeElement(serializer, "EXTTOP", floatFormat.format(trackBounds.getMaxLatitude()));
        writeElement(serializer, "EXTBOTTOM", floatFormat.format(trackBounds.getMinLatitude()));
        GeoPoint boundsCenter = trackBounds.getCenterPoint();
        writeElement(serializer, "CENTROID", floatFormat.format(boundsCenter.getLongitude()) +
                "#" + floatFormat.format(boundsCenter.getLatitude()));
        writeElement(serializer, "PARAMS", "32$2$1$3$No_marks$1$0$1$1,,,16711680,0,5$0$");

        serializer.startTag(null, "VERTICES");
        StringBuilder str = new StringBuilder();
        str.append("\r\n\t\t\t");
        int pointIndex = 0;
        int pointCount = track.getPoints().size();
        TrackPoint prevTrackPoint = null;
        for (TrackPoint trackPoint : track.getPoints()) {
            String pointString = formatTrackPoint(trackPoint, prevTrackPoint);
            // A null string from formatTrackPoint drops the vertex; prevTrackPoint then still
            // refers to the last written point.
            if (pointString == null) continue; // skip this point
            str.append(pointString);
            str.append((++pointIndex < pointCount) ? ",\r\n\t\t\t" : "\r\n\t\t");
            prevTrackPoint = trackPoint;
        }
        serializer.text(str.toString());
        serializer.endTag(null, "VERTICES");
        serializer.endTag(null, "POLYLINE");
    }

    /**
     * Exports adventures, tracks and signs as one SIGNPOST document. In DBZ mode the XML is
     * written to a sibling file with the DBK extension, zipped with its photos into the requested
     * path, and then deleted. Any existing document file is deleted first, or its parent folders
     * are created. Returns true only when the document closed cleanly and, when archiving, the zip
     * succeeded.
     */
    public boolean exportSignpost(File desktopFile, AdventureList adventures, TrackList tracks,
                                  SignList signs) {
        reportStage(R.string.label_exporting);
        String filePath = desktopFile.getAbsolutePath();
        File docFile = desktopFile;
        boolean archiving = false;
        if (exchangeFile == Shared.ExchangeFile.DBZ) {
            archiving = true;
            docFile = new File(Shared.ExchangeFile.DBK.withExtension(filePath));
            savedFiles = new ArrayList<>();
        }
        if (docFile.exists()) docFile.delete();
        else docFile.getParentFile().mkdirs();

        GeoBounds bounds = null;
        // Bounds start as null and grow with each adventure, track and sign position; if there is
        // nothing to export they stay null and no extents are written.
        for (Adventure adventure : adventures) bounds = GeoBounds.extendByAdventure(bounds, adventure);
        for (Track track : tracks) bounds = GeoBounds.extendByTrack(bounds, track);
        for (Sign sign : signs) bounds = GeoBounds.extendByTrackPoint(bounds, sign.getPoint());

        boolean success = false;
        // create an XmlSerializer object
        try {
            XmlSerializer serializer = createSerializer(docFile, "SIGNPOST",
                    "Toponavigator7 SIGNPOST file", bounds);
            reportStage(R.string.label_exporting_adventures);
            int eventCount = adventures.size();
            int eventIndex = 0;
            for (Adventure adventure : adventures) {
                writeAdventure(adventure, serializer);
                eventIndex++;
                reportProgress(eventCount, eventIndex);
            }
            reportStage(R.string.label_exporting_tracks);
            eventCount = tracks.size();
            eventIndex = 0;
            for (Track track : tracks) {
                // Tracks are passed with no project, so no project link is written for them.
                writeTrack(track, serializer, null);
                eventIndex++;
                reportProgress(eventCount, eventIndex);
            }
            reportStage(R.string.label_exporting_signs);
            eventCount = signs.size();
            eventIndex = 0;
            for (Sign sign : signs) {
                writeSign(sign, serializer, null);
                eventIndex++;
                reportProgress(eventCount, eventIndex);
            }
            // The document must be finished and its stream closed before it is added to the
            // archive, or the zip would read a partly written file.
            finishDocument(serializer);
            if (archiving) {
                reportStage(R.string.label_exporting_save);
                // The XML document itself is queued last, after the photos collected during
                // writing.
                recordPhoto(docFile);
                success = checkArchive(filePath);
                if (docFile.exists()) docFile.delete();
            }
            return !documentFailed && (!archiving || success);
        } catch (Exception failure) {
            appendError("Error while saving file" + "\n" + failure.getMessage());
            closeOutput();
            abortExport();
            return success;
        }
    }

    /**
     * Exports each project as a PROJECT block holding its tracks, signs, work items, waypoints,
     * work-setting points and merged status points, in that order. DBZ is zipped as in
     * exportSignpost. For DBX, the DBK intermediate and the requested path are passed to
     * XorFileCopier.copyXor, and the intermediate is deleted afterwards.
     */
    public boolean exportDatabook(File desktopFile, ProjectList projects) {
        reportStage(R.string.label_exporting);
        String filePath = desktopFile.getAbsolutePath();
        File docFile = desktopFile;
        boolean archiving = false;
        if (exchangeFile == Shared.ExchangeFile.DBZ) {
            archiving = true;
            docFile = new File(Shared.ExchangeFile.DBK.withExtension(filePath));
            savedFiles = new ArrayList<>();
        }
        boolean encrypting = false;
        if (exchangeFile == Shared.ExchangeFile.DBX) {
            encrypting = true;
            docFile = new File(Shared.ExchangeFile.DBK.withExtension(filePath));
        }
        if (docFile.exists()) docFile.delete();
        else docFile.getParentFile().mkdirs();

        GeoBounds bounds = null;
        // Overall extent covers all projects; each project also gets its own extent below,
        // computed from an empty start.
        for (Project project : projects) bounds = GeoBounds.extendByTrackDocument(bounds, project);

        boolean success = false;
        // create an XmlSerializer object
        try {
            XmlSerializer serializer = createSerializer(docFile, "DATABOOK",
                    "Toponavigator7 SIGNPOST file", bounds);
            reportStage(R.string.label_exporting_works);
            int projectCount = projects.size();
            int projectIndex = 0;
            for (Project project : projects) {
                BoundingBox subBounds = GeoBounds.extendByTrackDocument(null, project);
                serializer.startTag(null, "PROJECT");
                writeElement(serializer, "ID", Long.toString(project.getId()));
                writeElement(serializer, "NAME", project.getName());
                writeElement(serializer, "COMMENTS", project.getComments());
                // Total length and extents are written only when the project has a known extent.
                if (subBounds != null) {
                    // query track list total length from list object
                    NumberFormat floatFormat = NumberFormat.getInstance(Locale.US);
                    floatFormat.setGroupingUsed(false);
                    floatFormat.setMaximumFractionDigits(1); // one digit after decimal point
                    floatFormat.setMinimumFractionDigits(1);
                    writeElement(serializer, "totallength", floatFormat.format(project.getTracks().totalDistance()));
                    floatFormat.setMaximumFractionDigits(6); // six lat/lon digits
                    floatFormat.setMinimumFractionDigits(6);
                    writeElement(serializer, "extentleft", floatFormat.format(subBounds.getMinLongitude()));
                    writeElement(serializer, "extentright", floatFormat.format(subBounds.getMaxLongitude()));
                    writeElement(serializer, "extenttop", floatFormat.format(subBounds.getMaxLatitude()));
                    writeElement(serializer, "extentbottom", floatFormat.format(subBounds.getMinLatitude()));
                }
                for (Track track : project.getTracks())
                    writeTrack(track, serializer, project);
                for (Sign sign : project.getSigns())
                    writeSign(sign, serializer, project);
                for (WorkItem work : project.getWorkItems())
                    writeWork(work, serializer, project);
                for (Waypoint waypoint : project.getWaypoints())
                    writeWaypoint(waypoint, serializer, project);
                for (SignPoint lqtPoint : project.getWorkSettings())
                    writeLqtPoint(lqtPoint, serializer, project);

                // Runs over the project's track list after the tracks were written; each position
                // shared by several status markers becomes one WORKPOINT.
                writeMergedPoints(project.getTracks(), serializer, project);

                serializer.endTag(null, "PROJECT");
                projectIndex++;
                reportProgress(projectCount, projectIndex);
            }
            finishDocument(serializer);
            if (archiving) {
                reportStage(R.string.label_exporting_save);
                recordPhoto(docFile);
                success = checkArchive(filePath);
                if (docFile.exists()) docFile.delete();
            }
            if (encrypting) {
                reportStage(R.string.label_exporting_save);
                success = XorFileCopier.copyXor(new File(filePath), docFile);
                if (docFile.exists()) docFile.delete();
            }
            // Succeeds only if the document closed cleanly and, for DBZ or DBX, the zip or XOR
            // copy also succeeded.
            return !documentFailed && (!(archiving || encrypting) || success);
        } catch (Exception failure) {
            appendError("Error while saving file" + "\n" + failure.getMessage());
            closeOutput();
            abortExport();
        }
        return success;
    }

    /**
     * Formats a point as x#y#z#0#0 with a dot decimal separator. In degree mode x is longitude and
     * y latitude with six decimals, so longitude 23.5, latitude 38, z 120 gives
     * "23.500000#38.000000#120.0#0#0". In projected mode the transformed easting and northing have
     * two decimals.
     */
    protected String formatPoint(Point point) {
        Formatter formatter = new Formatter();
        double longitude = point.getX();
        double latitude = point.getY();
        if (projector != null) {
            CoordinateConverter.Cartesian cartesian = projector.transform(latitude, longitude);
            double northing = cartesian.y;
            double easting = cartesian.x;
            formatter.format(Locale.ENGLISH,"%.2f#%.2f#%.1f#0#0", easting, northing, point.getZ());
        } else
            formatter.format(Locale.ENGLISH,"%.6f#%.6f#%.1f#0#0", longitude, latitude, point.getZ());
        String resultString = formatter.toString();
        formatter.close();
        return resultString;
    }

    /**
     * Builds a vertex as x#y#elevation#dop#time, using the same projection choice as formatPoint,
     * with dop from formatTenths and time from formatTime. A pdop of 1.25 at 14:05:09 ends in
     * "#012#140509".
     */
    protected String formatTrackPoint(TrackPoint point, TrackPoint prevPoint) {
        Formatter formatter = new Formatter();
        double longitude = point.getLongitude();
        double latitude = point.getLatitude();
        double elevation = point.getAltitude();
        String dopString = formatTenths(point.getPdop());
        String timeString = formatTime(point.getTime());
        if (projector != null) {
            CoordinateConverter.Cartesian cartesian = projector.transform(latitude, longitude);
            double easting = cartesian.x;
            double northing = cartesian.y;
            formatter.format(Locale.ENGLISH,"%.2f#%.2f#%.1f#%s#%s", easting, northing, elevation,
                    dopString, timeString);
        } else {
            if (prevPoint == null)
                formatter.format(Locale.ENGLISH,"%.6f#%.6f#%.1f#%s#%s", longitude, latitude,
                        elevation, dopString, timeString);
            else
                formatter.format(Locale.ENGLISH,"%.6f#%.6f#%.1f#%s#%s", longitude, latitude,
                        elevation, dopString, timeString);
        }
        String resultString = formatter.toString();
        formatter.close();
        // Extended output appends two more #-separated groups: params A to G joined by '$', then
        // the three lqt values joined by '$'.
        if (withExtended) {
            resultString += "#" + point.getParamA() + "$" + point.getParamB() + "$" + point.getParamC() + "$" +
                    point.getParamD() + "$" + point.getParamE() + "$" +
                    point.getParamF() + "$" + point.getParamG();
            resultString += "#" + point.getLqt1() + "$" + point.getLqt2() + "$" + point.getLqt3();
        }
        return resultString;
    }

    /**
     * Returns every message recorded so far, each ending in a newline; an empty string means no
     * errors were recorded.
     */
    public String getErrors() {
        return errors;
    }

    /**
     * Forwards the total and the number done, such as (5, 3) after the third of five projects;
     * ignored without a listener.
     */
    protected void reportProgress(int events, int position) {
        if (progressListener == null) return;
        progressListener.onProgress(events, position);
    }

    /**
     * Forwards a string resource id naming the current stage; ignored without a listener.
     */
    protected void reportStage(int label) {
        if (progressListener == null) return;
        progressListener.onStage(label);
    }

    /**
     * Receives stage labels as string resource ids, progress as (total, done) counts, and a single
     * onAbort when an export fails inside its try block.
     */
    public interface ProgressListener {
        public void onStage(int label);
        public void onProgress(int events, int position);
        public void onAbort();
    }
}
