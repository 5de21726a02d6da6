/*
 * Reads points of interest from a SQLite file next to the active map and turns rows into Poi
 * objects. open sets one static instance, whose constructor reads the 'sn' metadata row once to
 * learn coordinate offsets and a rotation for the Greek and Latin name alphabets. The static query
 * methods convert bounds to the file's local integer coordinates and run a joined
 * poi_index/poi_data query. Each row is then built and its names decoded by buildPoi. Each query
 * closes its cursor and database before returning, and returns null or an empty Pois when there is
 * no instance or database.
 */
package sollerix.lib.maps.map;

import sollerix.lib.db.lib.TableList;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class PoiDatabase extends VersionedDatabase {

    /**
     * Set only by open. The static queries and buildPoi read it, so they return nothing until open
     * has found a POI file.
     */
    private static PoiDatabase instance;

    /**
     * Added to the stored x and y values to get millionths of a degree; x pairs with latitude and
     * y with longitude.
     */
    private int xOffset, yOffset;

    private final String greekAlphabet =  "\u0391\u0386\u0392\u0393\u0394\u0395\u0388\u0396\u0397\u0389\u0398\u0399\u038a\u03aa\u039a\u039b\u039c\u039d\u039e\u039f\u038c\u03a0\u03a1\u03a3\u03a4\u03a5\u038e\u03ab\u03a6\u03a7\u03a8\u03a9\u038f\u03b1\u03ac\u03b2\u03b3\u03b4\u03b5\u03b6\u03b7\u03b8\u03b9\u03af\u03ca\u0390\u03ba\u03bb\u03bc\u03bd\u03be\u03bf\u03cc\u03c0\u03c1\u03c3\u03c4\u03c5\u03cd\u03cb\u03b0\u03c6\u03c7\u03c8\u03c9\u03ce. ";
    private final String latinAlphabet =  "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz. ";

    /**
     * Plain alphabets; decodeName maps a character's index in the rotated string back to the
     * character at the same index here.
     */
    private final char[] greekChars = greekAlphabet.toCharArray();
    private final char[] latinChars = latinAlphabet.toCharArray();

    /**
     * The same alphabets shifted left by the rotation. With rotation 2, the Latin one starts "CDE"
     * and ends "z. AB".
     */
    private String greekRotated, latinRotated;

    /**
     * The rotated alphabets as arrays, used by encodeQuery to turn a plain character into its
     * stored form.
     */
    private char[] greekMap, latinMap;

    private PoiDatabase(String file)
    {
        super(file);

        SQLiteDatabase db = getReadableDatabase();
        if (db == null) { return; }

        // The 'sn' metadata holds the coordinate offsets and the alphabet rotation used to encode names.
        String metadata = "";
        Cursor cursor = db.rawQuery("select value from metadata where name = 'sn'", null);
        if (cursor.moveToFirst())
            metadata = cursor.getString(0);
        cursor.close();

        // Layout of the metadata value: characters 0–4 are the x offset, 5–6 the rotation, and
        // 7–11 the y offset. Any part that is missing or not a number counts as 0.
        final int rotation = parseOffset(metadata, 5, 2);

        // For example, a leading "12345" gives xOffset 30012345.
        xOffset = 30000000 + parseOffset(metadata, 0, 5);
        yOffset = 19200000 + parseOffset(metadata, 7, 5);

        db.close();

        // After shifting by rotation, index i of the rotated string holds the plain character at i
        // + rotation, wrapping at the end.
        greekRotated =
                (greekAlphabet.substring(rotation) +
                greekAlphabet.substring(0, rotation));

        latinRotated =
                (latinAlphabet.substring(rotation) +
                latinAlphabet.substring(0, rotation));

        greekMap = greekRotated.toCharArray();
        latinMap = latinRotated.toCharArray();
    }

    @Override
    protected TableList getMigrations() {
        return new TableList();
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Clears the current instance first, so a map without a POI file keeps no instance from a
     * previous map.
     */
    public static void open(MapInfo mapInfo)
    {
        clearInstance();

        String poiFile = mapInfo.getPath();
        if (poiFile == null || poiFile.length() == 0) { return; }

        // The POI file is the map path with its last character replaced by "i"; for example,
        // "greece.map" becomes "greece.mai".
        File file = new File(poiFile.substring(0, poiFile.length() - 1) + "i");
        if (!file.exists()) { return; }

        instance = new PoiDatabase(file.getAbsolutePath());
    }

    /**
     * Reads columns t, x, y, g and e from the current row. It uses the static instance for offsets
     * and decoding, so it must only run after open has succeeded.
     */
    private static Poi buildPoi(Cursor cursor, Context context, Resources resources, String packageName) {
        int poiType = cursor.getInt(cursor.getColumnIndex("t"));

        String typeName = "";

        // Types below 5000 are looked up as string resources named map_poi_<type>. A missing
        // resource or a lookup error leaves the type name empty.
        if (poiType < 5000) {
            try {
                int strptr = resources.getIdentifier("map_poi_" + poiType, "string", packageName);
                if (strptr != 0) {
                    typeName = context.getString(strptr);
                }
            }
            catch (Exception ex) { }
        }

        Poi poi = new Poi();
        // The stored x plus the offset is in millionths of a degree; for example, 1000000 +
        // 30000000 gives latitude 31.0.
        poi.setLatitude(
                (cursor.getDouble(cursor.getColumnIndex("x")) + instance.xOffset) / 1E6
        );
        poi.setLongitude(
                (cursor.getDouble(cursor.getColumnIndex("y")) + instance.yOffset) / 1E6
        );

        String nameGr = instance.decodeName(cursor.getString(cursor.getColumnIndex("g")), true);

        // A POI without a Greek name shows its type as the Greek name and gets no description.
        // Because typeName is cleared here, the English fallback below then stays empty too.
        if (nameGr == null || nameGr.length() == 0) {
            nameGr = typeName;
            typeName = "";
        }

        poi.setNameGr(nameGr);

        String nameEn = instance.decodeName(cursor.getString(cursor.getColumnIndex("e")), false);
        if (nameEn == null || nameEn.length() == 0) {
            nameEn = typeName;
        }

        poi.setNameEn(nameEn);
        poi.setDescription(typeName);
        poi.setType(Integer.toString(poiType));
        return poi;
    }

    /**
     * Inverse of encodeQuery: a character at index q of the rotated alphabet becomes plain[q], so
     * with Latin rotation 2, "C" decodes to "A". Characters outside the alphabet, such as digits,
     * pass through unchanged.
     */
    private String decodeName(String name, boolean greek) {
        if (name == null) return null;
        String chars = greek ? greekRotated : latinRotated;
        char[] map = greek ? greekChars : latinChars;
        char[] input = name.toCharArray();
        String decoded = "";
        for (char c : input) {
            int q = chars.indexOf(c);
            if (q < 0) {
                decoded += c;
            }
            else {
                decoded += map[q];
            }
        }
        return decoded;
    }

    /**
     * Maps plain index q to rotated[q], so with Latin rotation 2, "A" becomes "C".
     * searchPoisByName matches this encoded form against the gs and es columns.
     */
    private String encodeQuery(String query, boolean greek) {
        String chars = greek ? greekAlphabet : latinAlphabet;
        char[] map = greek ? greekMap : latinMap;
        char[] input = query.toCharArray();
        String encoded = "";
        for (char c : input) {
            int q = chars.indexOf(c);
            if (q < 0) {
                encoded += c;
            }
            else {
                encoded += map[q];
            }
        }
        return encoded;
    }

    /**
     * Converts millionths of a degree to the file's local integers, the inverse of the offset
     * added in buildPoi.
     */
    private int toLocalX(int x) {
        return x - xOffset;
    }

    private int toLocalY(int y) {
        return y - yOffset;
    }

    public static Poi findNearestPoi(Context context, double latitude, double longitude, int zoom)
    {
        if (zoom < 12) { return null; }

        PoiDatabase db = instance;
        if (db == null) { return null; }

        SQLiteDatabase sql = db.getReadableDatabase();
        if (sql == null) { return null; }

        // Search radius in local coordinate units, shrinking with zoom.
        int q = 0;
        // Half-width of the search square. At zoom 14 it is 1200 local units, that is 0.0012
        // degrees on either side of the point, and zooms above 19 use 100.
        switch (zoom) {
            case 12: q = 2000; break;
            case 13: q = 1500; break;
            case 14: q = 1200; break;
            case 15: q =  900; break;
            case 16: q =  500; break;
            case 17: q =  400; break;
            case 18: q =  300; break;
            case 19: q =  200; break;
            default: q =  100; break;
        }

        Poi result = null;
        org.oscim.core.GeoPoint gp = new org.oscim.core.GeoPoint(latitude, longitude);
        double minD = Double.MAX_VALUE;

        // Only rows whose z is at most the current zoom and whose p flag is 1 qualify. The square
        // is built in local x (latitude) and y (longitude) units.
        String where =
                " and poi_index.x >= " + (instance.toLocalX(gp.latitudeE6) - q) +
                " and poi_index.x <= " + (instance.toLocalX(gp.latitudeE6) + q) +
                " and poi_index.y >= " + (instance.toLocalY(gp.longitudeE6) - q) +
                " and poi_index.y <= " + (instance.toLocalY(gp.longitudeE6) + q) +
                " and poi_index.z <= + " + zoom +
                " and poi_index.p = 1";

        Cursor cursor = sql.rawQuery("select * from poi_index inner join poi_data" +
                        " where poi_index.id = poi_data.id" +
                        where, null);

        // Every candidate in the square is built, and the one with the smallest spherical distance
        // wins; on a tie the earlier row is kept.
        while (cursor.moveToNext()) {
            Poi current = buildPoi(cursor, context, context.getResources(), context.getPackageName());
            Double dist = gp.sphericalDistance(current.getGeoPoint());
            if (dist < minD) {
                minD = dist;
                result = current;
            }
        }

        cursor.close();
        sql.close();

        return result;
    }

    // Upper-cases, strips Greek accents and abbreviates common words the way the stored search names are.
    private static String normalizeGreek(String q) {
        // Upper-casing first lets the accent table list only capital forms. An entry with two
        // characters folds both of them into the same bare letter.
        q = q.toUpperCase();

        String[] accented = new String[] { "\u0386", "\u0388", "\u0389", "\u038a\u03aa", "\u038c", "\u038e\u03ab", "\u038f" };
        char[]   bare     = new char[]   { '\u0391', '\u0395', '\u0397', '\u0399', '\u039f', '\u03a5', '\u03a9' };

        for (int i = 0; i < accented.length; i++) {
            q = replaceChars(q, accented[i], bare[i]);
        }

        return
                q
                        .replace("\u0391\u0393\u0399\u039f\u03a3", "\u0391\u0393.")
                        .replace("\u0391\u0393\u0399\u0391", "\u0391\u0393.")
                        .replace("\u0391\u0393\u0399\u039f\u0399", "\u0391\u0393.")
                        .replace("\u039c\u039f\u039d\u0397", "\u039c.")
                        .replace("\u0399\u0395\u03a1\u039f\u03a3", "\u0399.")
                        .replace("\u0399\u0395\u03a1\u0391", "\u0399.")
                        .replace("\u039d\u0391\u039f\u03a3", "\u039d.");
    }

    /**
     * Returns the integer in characters start to start+length-1, or 0 when the string is too short
     * or not numeric.
     */
    private int parseOffset(String metadata, int start, int length) {
        int len = start + length;
        try {
            return Integer.parseInt(metadata.substring(start, len));
        }
        catch (Exception ex) {
            return 0;
        }
    }


    /**
     * Replaces every occurrence of each character in what with by; an empty what leaves text
     * unchanged.
     */
    private static String replaceChars(String text, String what, char by) {
        for (char ch : what.toCharArray()) {
            text = text.replace(ch, by);
        }
        return text;
    }

    /**
     * Matches the query anywhere in either the Greek-encoded gs column or the Latin-encoded es
     * column, within the bounding box. Both encodings are bound as parameters wrapped in %
     * wildcards.
     */
    public static Pois searchPoisByName(Context context, String query, org.oscim.core.BoundingBox bounds)
    {
        Pois result = new Pois();

        PoiDatabase db = instance;
        if (db == null) { return result; }

        SQLiteDatabase sql = db.getReadableDatabase();
        if (sql == null) { return result; }

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // Normalizing before encoding gives the query the same upper-case, unaccented, abbreviated
        // form as the stored search names.
        query = normalizeGreek(query);

        String where =
                " and poi_index.x >= " + instance.toLocalX(bounds.minLatitudeE6) +
                " and poi_index.x <= " + instance.toLocalX(bounds.maxLatitudeE6) +
                " and poi_index.y >= " + instance.toLocalY(bounds.minLongitudeE6) +
                " and poi_index.y <= " + instance.toLocalY(bounds.maxLongitudeE6);

        where +=
                " and (poi_data.gs like ?";

        where +=
                " or poi_data.es like ?)";

        String[] args = new String[] {
                "%" + instance.encodeQuery(query, true) + "%",
                "%" + instance.encodeQuery(query, false) + "%"
        };

        Cursor cursor = sql.rawQuery("select * from poi_index inner join poi_data" +
                " where poi_index.id = poi_data.id" + where, args);

        while (cursor.moveToNext()) {
            result.add(buildPoi(cursor, context, resources, packageName));
        }

        // The database handle is closed after each query rather than kept open.
        cursor.close();
        sql.close();

        return result;
    }

    /**
     * Runs the same bounding-box query as searchPoisByName but with no name filter. Unlike
     * findNearestPoi, it has no zoom or p condition.
     */
    public static Pois getPoisInBounds(Context context, org.oscim.core.BoundingBox bounds)
    {
        Pois result = new Pois();

        PoiDatabase db = instance;
        if (db == null) { return result; }

        SQLiteDatabase sql = db.getReadableDatabase();
        if (sql == null) { return result; }

        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        String where =
                " and poi_index.x >= " + instance.toLocalX(bounds.minLatitudeE6) +
                " and poi_index.x <= " + instance.toLocalX(bounds.maxLatitudeE6) +
                " and poi_index.y >= " + instance.toLocalY(bounds.minLongitudeE6) +
                " and poi_index.y <= " + instance.toLocalY(bounds.maxLongitudeE6);

        Cursor cursor = sql.rawQuery("select * from poi_index inner join poi_data" +
                " where poi_index.id = poi_data.id" + where, null);

        while (cursor.moveToNext()) {
            result.add(buildPoi(cursor, context, resources, packageName));
        }

        cursor.close();
        sql.close();

        return result;
    }
}
