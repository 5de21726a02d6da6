/*
 * Keeps an ordered list of Poi entries that can be filled from a JSON object, from the pois
 * database table, or by merging per-language lists by key. Loading selects rows whose app_id is
 * the active tag or the application tag, then sorts them by category. saveAll deletes the current
 * variant's rows and writes every entry again, carrying over favorite flags from a fresh load. The
 * last sort order is kept and reused by validateAndSort. Only some of the methods are synchronized
 * on the list.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.GreekUpperCase;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

import org.oscim.core.BoundingBox;

public class Pois extends ArrayList<Poi> {

    /**
     * Starts as Category. Each call to sort replaces it, and validateAndSort reuses it.
     */
    private SortOrder sortOrder = SortOrder.Category;

    public Pois() {

    }

    public Pois(JSONObject json) {
        JSONObject jsonObject;
        // Counts only keys whose value is a JSON object, so each Poi gets its zero-based position
        // among those keys. For example, keys a (object), b (string), c (object) give ids 0 and 1.
        int id = 0;

        if (json == null) {
            return;
        }

        Iterator<String> keys = json.keys();

        for (String key : new JsonKeys(keys)) {
            try {
                int defImage = Poi.defImage;
                jsonObject = json.getJSONObject(key);
                id++;
            } catch (Exception e) {
                continue;
            }

            try {
                // If the Poi constructor throws, that entry is dropped, but its id has already
                // been consumed, so later ids keep their positions.
                super.add(new Poi(jsonObject, key, id - 1));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Selects all points that are in the specified area
     */
    public static Pois filterWithinBounds(BoundingBox bounds) {
        // Reads the whole table on every call, then keeps only the pois whose GeoPoint lies inside
        // the box.
        Pois entries, found = new Pois();

        entries = new Pois();
        entries.loadAll();

        for (Poi poi : entries) {
            if (bounds.contains(poi.getGeoPoint())) {
                found.add(poi);
            }
        }

        return found;
    }

    private synchronized Poi findByKey(String key) {
        // A linear scan that returns the first entry with the key. If keys repeat, later
        // duplicates are never found here.
        for (Poi poi : this) {
            if (poi.getKey().equals(key)) {
                return poi;
            }
        }

        return null;
    }

    /**
     * Filters all entries to retrieve this section of the currently selected
     * group.
     */
    public static Pois ofSelectedGroup() {
        Pois pois = new Pois();
        String groupId = Preferences.getInstance().getVisiblePoiCategory();

        // With no visible category set, an empty list is returned and the database is not read.
        if (groupId == null || groupId.length() == 0) {
            return pois;
        }

        // Load all items
        Pois entries = new Pois();

        entries.loadAll();

        // Select the items of that group
        for (Poi entry : entries) {
            if (entry.getGroupId().equals(groupId)) {
                pois.add(entry);
            }
        }

        return pois;
    }

    /**
     * Sorts pois by the specified field.
     */
    public void sort(SortOrder order) {
        sortOrder = order;
        // Stores the order first so that validateAndSort can repeat it later.
        Collections.sort(this, new PoiComparator(order));
    }


    /**
     * Call this method to make sure the names are valid.
     */
    public synchronized void validateAndSort() {
        // Names are validated before sorting because the Name and Category orders compare names.
        for (Poi poi : this) {
            poi.validateName();
        }
        sort(sortOrder);
    }

    public Pois filterNear(String filter, TrackPoint centre, int radius) {
        Pois newPois = new Pois();
        // The filter is upper-cased with Greek rules and matched as a substring of each poi's
        // capitalized name. An empty filter keeps every name, and a null centre skips the radius
        // test.
        filter = GreekUpperCase.toUpperGreek(filter);
        boolean hasFilter = filter.length() > 0;

        for (Poi poi : this) {
            if (centre != null) {
                if (centre.distanceTo(poi.getPoint()) > radius) {
                    continue;
                }
            }
            if (hasFilter) {
                if (!poi.getNameCap().contains(filter)) {
                    continue;
                }
            }
            newPois.add(poi);
        }

        return newPois;
    }

    /**
     * For each incoming poi, the entry with the same key receives that language's name, taken from
     * the incoming poi's temporary name. An unknown key adds the incoming Poi object itself to
     * this list, and any lang code other than gr, fr or de is treated as English.
     */
    public synchronized void mergeLocalized(Pois localized, String lang) {
        for (Poi poi : localized) {
            boolean mustAdd = false;
            Poi current = findByKey(poi.getKey());

            if (current == null) {
                current = poi;
                mustAdd = true;
            }

            if (lang.equals("gr")) {
                current.setNameGr(poi.getTempName());
            } else if (lang.equals("fr")) {
                current.setNameFr(poi.getTempName());
            } else if (lang.equals("de")) {
                current.setNameDe(poi.getTempName());
            } else {
                current.setNameEn(poi.getTempName());
            }

            if (mustAdd) {
                super.add(current);
            }
        }
    }

    /**
     * Finds if this id is in the list of favorites.
     */
    public synchronized boolean isFavoriteById(String id) {
        for (Poi poi : this) {
            // The first poi with a matching id decides the result; if none matches, the id is not
            // a favorite.
            if (poi.getTnId().equals(id)) {
                return poi.isFavorite();
            }
        }
        return false;
    }

    /**
     * Loads all entries.
     */
    public void loadAll() {
        load(false);
    }

    public void load(boolean favorites) {
        Poi poi;
        DatabaseWrapper db = Databases.getMainWritable();

        // The tags are embedded as quoted literals. With active tag A and application tag B, the
        // query reads "(app_id = 'A' or app_id = 'B')", and only the first condition is kept when
        // A equals B, ignoring case.
        String query = "select * from pois where (app_id = '"
                + Shared.AppConfig.getActiveTag() + "'";

        // Include the application's own entries too
        if (!Shared.AppConfig.getActiveTag().equalsIgnoreCase(
                Shared.AppConfig.getApplicationTag())) {
            query += " or app_id = '" + Shared.AppConfig.getApplicationTag()
                    + "'";
        }

        query += ")";

        if (favorites) { // Load favorites only
            query += " and favorite = 1";
        } else { // Filter by application type
            int appType = Shared.AppConfig.getAppType().getCode();

            // Apps whose type code is at or below the TopoNavigator code get no app_type condition
            // and so see every type.
            if (appType > Shared.AppType.getTopoNavigatorCode()) {
                query += " and app_type = " + appType;
            }
        }

        Cursor dbrow = db.query(query, null);

        while (dbrow.moveToNext()) {
            poi = new Poi(dbrow);
            // Rows are appended to whatever the list already holds, so calling load twice on the
            // same list duplicates entries.
            super.add(poi);
        }
        dbrow.close();
        db.close();
        // Sorting here also resets the remembered order to Category.
        sort(SortOrder.Category);
    }

    /**
     * Saves all entries into the pois table.
     */
    public void saveAll() {
        DatabaseWrapper db = Databases.getMainReadable();
        String appTag = AppBase.getInstance().getVariantName();
        Pois favorites = new Pois();

        // Favorite flags are read before the delete below, which removes the rows they are stored
        // in.
        favorites.loadAll();
        // Delete all entries of this application
        db.execSql("delete from pois where app_id = '" + appTag + "'");

        // All read entries are saved as they were new
        for (Poi poi : this) {
            poi.setId(0);
            // The flag is looked up by the poi's id in the freshly loaded list, so a poi not
            // present there is saved as not a favorite.
            poi.setFavorite(favorites.isFavoriteById(poi.getTnId()));
            poi.save(db, appTag);
        }
        db.close();
    }

    public enum SortOrder {
        Category, Name, Distance, Type,
    }

    private static class PoiComparator implements Comparator<Poi> {
        private SortOrder order;

        PoiComparator(SortOrder order) {
            this.order = order;
        }

        @Override
        public int compare(Poi lval, Poi rval) {
            switch (order) {
                case Name:
                    // Name order ignores case.
                    return lval.getName().compareToIgnoreCase(rval.getName());
                case Distance:
                    // A zero distance counts as unknown: pois with none come after the others and
                    // are ordered by name among themselves.
                    if (lval.getDistance() != 0 && rval.getDistance() != 0) {
                        if (lval.getDistance() < rval.getDistance()) {
                            return -1;
                        } else if (lval.getDistance() > rval.getDistance()) {
                            return 1;
                        }
                    } else if (lval.getDistance() != 0) {
                        return -1;
                    } else if (rval.getDistance() != 0) {
                        return 1;
                    } else {
                        return lval.getName().compareToIgnoreCase(rval.getName());
                    }
                    // Equal distances are ordered by type
                case Type:
                    int result = lval.getCategory().getId()
                            - rval.getCategory().getId();

                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    }
                    result = lval.getCategoryId() - rval.getCategoryId();
                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    }
                    break;
                case Category:
                    // The same two id comparisons as Type, with the capitalized name as a final
                    // tiebreak. For example, category ids 2 and 5 give -1 without looking at
                    // names.
                    result = lval.getCategory().getId()
                            - rval.getCategory().getId();
                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    }
                    result = lval.getCategoryId() - rval.getCategoryId();
                    if (result < 0) {
                        return -1;
                    } else if (result > 0) {
                        return 1;
                    }
                    // Compares the capitalized names directly, so this comparison is
                    // case-sensitive.
                    return lval.getNameCap().compareTo(rval.getNameCap());
                default:
                    break;
            }

            return 0;
        }

    }

}
