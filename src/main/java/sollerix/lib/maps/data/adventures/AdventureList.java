/*
 * Holds an ArrayList of Adventure with several ways to fill it: from the adventures table filtered
 * by application ids, from another list ordered by nearness, or from a JSON file. The int
 * constructor makes an empty list that never touches the database; createEmpty, filter and
 * filterByType use it. Stored order comes from each adventure's sort field. save writes the
 * current list position back into that field, so a later sortByOrder gives the same order. Other
 * sorts build on sortByType and rely on Collections.sort being stable.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.Adventure.ActivityType;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingActivity;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class AdventureList
        extends ArrayList<Adventure> {

    public AdventureList() {
        this(false, false, false);
    }

    /**
     * The argument is ignored; this only skips the database load that the other no-file
     * constructors perform.
     */
    public AdventureList(int unused) {
    }

    public AdventureList(boolean sortOnLoad) {
        this(sortOnLoad, false, false);
    }

    public AdventureList(boolean sortOnLoad, boolean ignoreCurrent) {
        this(sortOnLoad, ignoreCurrent, false);
    }

    /**
     * A tag id of 0 gives an empty list with no query and no boundary update. The unique id is
     * added only when regions are on, currentOnly is false and the two ids differ. For example,
     * tag 5 and unique 7 give "(app_id = 5 or app_id = 7)".
     */
    public AdventureList(boolean sortOnLoad, boolean ignoreCurrent, boolean currentOnly) {

        int applicationTagId = Shared.AppConfig.getApplicationTagId();
        if (applicationTagId == 0) {
            return;
        }
        DatabaseWrapper db = Databases.getMainWritable();

        String selects = "SELECT * FROM adventures where (app_id = " + applicationTagId;
        if (!currentOnly && Shared.AppConfig.isHasRegions()) {
            if (Shared.AppConfig.getApplicationUniqueId() != applicationTagId) {
                selects += " or app_id = " + Shared.AppConfig.getApplicationUniqueId();
            }
        }
        selects += ")";

        // Each row becomes one Adventure in cursor order; the cursor and the database are closed
        // before the boundary and sort steps.
        Cursor cursor = db.query(selects, null);
        while (cursor.moveToNext()) {
            Adventure advn = new Adventure(cursor);
            super.add(advn);
        }
        cursor.close();
        db.close();

        if (!ignoreCurrent) {
            this.saveDownloadState();
        }
        if (sortOnLoad) {
            this.sortByOrder();
        }
    }

    /**
     * Copies the given adventures, then orders them with PointComparator relative to the given
     * location.
     */
    public AdventureList(ArrayList<Adventure> list, TrackPoint currentLocation) {
        for (Adventure advn : list) {
            super.add(advn);
        }
        //sort
        Collections.sort(this, new PointComparator(currentLocation));
    }

    /**
     * Orders not-done adventures before done ones, then favorites before the rest, then by
     * ascending minDistance from the location.
     */
    private class PointComparator implements Comparator<Adventure> {
        private TrackPoint currentLocation;

        public PointComparator(TrackPoint location) {
            currentLocation = location;
        }

        @Override
        public int compare(Adventure first, Adventure second) {
            if (first.isDone() == second.isDone()) {
                if (first.isFavorite() == second.isFavorite()) {
                    return Double.compare(first.minDistance(currentLocation), second.minDistance(currentLocation));
                }
                if ((first.isFavorite()) && (!second.isFavorite())) {
                    return -1;
                }
                return 1;
            }
            if ((!first.isDone()) && (second.isDone())) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Reads the "advs" object from the file, and each of its values becomes one Adventure. Any
     * entry that throws while parsing is skipped silently. A missing object gives an empty list.
     * The result is ordered by the sort field.
     */
    public AdventureList(File tempFile) {
        JSONObject json = JsonDataObject.getJson(tempFile, "advs");
        if (json == null) {
            return;
        }
        DatabaseWrapper db = Databases.getMainWritable();

        Iterator<String> objects = json.keys();
        while (objects.hasNext()) {
            try {
                JSONObject jsonAdv = (JSONObject) json.get(objects.next());
                Adventure advn = new Adventure(db, jsonAdv);
                super.add(advn);
            } catch (Exception ex) {
            }
        }
        db.close();
        this.sortByOrder();
    }

    private void saveDownloadState() {

        Preferences preferences = Preferences.getInstance();
        GeoBounds current = preferences.getAdventureBoundary();
        // An existing stored boundary is left alone, so the boundary is computed only on the first
        // load that finds none.
        if (current != null) {
            return;
        }

        for (Adventure advn : this) {
            current = GeoBounds.extendByAdventure(current, advn);
        }
        preferences.setAdventureBoundary(current);
    }

    public static AdventureList createEmpty() {
        return new AdventureList(0);
    }

    /**
     * Collects distinct types by identity in first-seen order, then sorts them by ascending code.
     */
    public Adventure.ActivityType[] getActivityTypes() {
        ArrayList<Adventure.ActivityType> types = new ArrayList<Adventure.ActivityType>();
        for (Adventure advn : this) {
            ActivityType type = advn.getType();
            boolean found = false;
            for (ActivityType search : types) {
                if (search == type) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                types.add(type);
            }
        }
        int size = types.size();
        Adventure.ActivityType[] typeArray = new Adventure.ActivityType[size];
        for (int i = 0; i < size; i++) {
            typeArray[i] = types.get(i);
        }
        Arrays.sort(typeArray, new ActivityTypeComparator());
        return (typeArray);
    }

    public boolean hasCompleted() {
        for (Adventure advn : this) {
            if (advn.isDone()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasChildren() {
        for (Adventure advn : this) {
            if (advn.getChildren()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSwim() {
        for (Adventure advn : this) {
            if (advn.getSwim()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers adventures from 1 in the current list order, so the list must be in its final order
     * first. The timestamp is in seconds when saveDownloadState is set, otherwise 0. In a demo app
     * the first adventure gets false for app purchase and every later one gets true. For example,
     * three adventures give false, true, true. In other apps all get false.
     */
    public void save(boolean saveDownloadState) {
        long timestamp = 0;
        DatabaseWrapper db = Databases.getMainReadable();

        if (saveDownloadState) {
            Date date = new Date();
            timestamp = (date.getTime() / 1000);
        }

        boolean isDemo = Shared.AppConfig.isDemo();
        boolean priorWasDemo = false;
        int index = 0;
        for (Adventure advn : this) {
            index += 1;
            advn.setSort(index);
            advn.setAppPurchase(priorWasDemo);
            advn.save(db, timestamp);

            if (isDemo) {
                priorWasDemo = true;
            }
        }
        db.close();
    }

    /**
     * Rebuilds the list in buckets. For each code in the preferred order, it appends the matching
     * adventures, then adds those whose code is not in the order at all. Relative order inside
     * each bucket is kept.
     */
    public void sortByType() {
        ArrayList<Adventure> source = (ArrayList<Adventure>) super.clone();
        super.clear();

        Preferences preferences = Preferences.getInstance();
        int[] order = Adventure.getSort(preferences.getActivityType());

        for (int i = 0; i < order.length; i++) {
            for (Adventure advn : source) {
                ActivityType type = advn.getType();
                if (type.getCode() == order[i]) {
                    super.add(advn);
                }
            }
        }
        for (Adventure advn : source) {
            ActivityType type = advn.getType();
            boolean match = false;
            for (int id : order) {
                if (type.getCode() != id) {
                    continue;
                }
                match = true;
                break;
            }
            if (!match) {
                super.add(advn);
            }
        }
    }

    /**
     * Lengths are sorted after the type grouping. Because the sort is stable, length decides the
     * order and type order only breaks ties between equal lengths.
     */
    void sortByLength() {

        this.sortByType();

        Collections.sort(this, new LengthComparator());
    }

    private class LengthComparator implements Comparator<Adventure> {
        @Override
        public int compare(Adventure c1, Adventure c2) {
            long delta = c1.getLength() - c2.getLength();
            if (delta < 0) {
                return (-1);
            } else if (delta > 0) {
                return (1);
            }
            return (0);
        }
    }

    /**
     * Names are sorted first and type grouping second, so the type bucket decides the order and
     * names order adventures inside each bucket.
     */
    public void sortByName() {

        Collections.sort(this, new NameComparator());

        // apply sort type
        this.sortByType();
    }

    private class NameComparator implements Comparator<Adventure> {
        @Override
        public int compare(Adventure c1, Adventure c2) {
            return (c1.getName().compareTo(c2.getName()));
        }
    }

    void sortByOrder() {
        Collections.sort(this, new SortComparator());
    }

    private class SortComparator implements Comparator<Adventure> {
        @Override
        public int compare(Adventure c1, Adventure c2) {
            int c1Sort = c1.getSort();
            int c2Sort = c2.getSort();
            // Two unsorted entries compare by name only when the app config asks for sorted
            // adventures. Otherwise they tie and keep their order. An unsorted entry (0) comes
            // before any positive sort value, for example 2, 0, 1 becomes 0, 1, 2.
            if ((c1Sort == 0) && (c2Sort == 0)) {
                if (Shared.AppConfig.isAdventuresSorted()) {
                    return (c1.getName().compareTo(c2.getName()));
                }
                return (0);
            }
            if (c1Sort < c2Sort) {
                return (-1);
            } else if (c1Sort > c2Sort) {
                return (1);
            }
            return (0);
        }
    }

    /**
     * Returns this same list, not a copy, when neither flag is set. Otherwise it builds a new list
     * of the adventures for which a set flag's attribute is true. For example, with only hideSwim
     * set, only swim adventures remain.
     */
    public AdventureList filter(boolean hideChildren, boolean hideSwim) {
        if (!hideChildren && !hideSwim) {
            return (this);
        }
        AdventureList list = new AdventureList(0);

        // apply filter to sub-list
        for (Adventure advn : this) {
            boolean add = false;
            if (hideChildren) {
                add |= advn.getChildren();
            }
            if (hideSwim) {
                add |= advn.getSwim();
            }

            if (add) {
                list.add(advn);
            }
        }
        return (list);
    }

    /**
     * A null or empty filter returns this list itself; otherwise types are matched by identity.
     */
    public AdventureList filterByType(ActivityType[] filter) {
        if ((filter == null) || (filter.length == 0)) {
            return (this);
        }
        AdventureList list = new AdventureList(0);

        // apply filter to sub-list
        for (Adventure advn : this) {
            boolean add = false;
            for (ActivityType type : filter) {
                if (type != advn.getType()) {
                    continue;
                }
                add = true;
                break;
            }
            if (add) {
                list.add(advn);
            }
        }
        return (list);
    }

    /**
     * Adventure types are mapped before duplicates are removed, so several adventure types that
     * map to one tracking type give a single entry.
     */
    public TrackingActivity.ActivityType[] getTrackingActivityTypes() {
        ArrayList<TrackingActivity.ActivityType> types = new ArrayList<TrackingActivity.ActivityType>();
        for (Adventure advn : this) {
            TrackingActivity.ActivityType type = TrackingActivity.ActivityType.fromAdventureType(advn.getType());
            boolean found = false;
            for (TrackingActivity.ActivityType search : types) {
                if (search == type) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                types.add(type);
            }
        }
        int size = types.size();
        TrackingActivity.ActivityType[] typeArray = new TrackingActivity.ActivityType[size];
        for (int i = 0; i < size; i++) {
            typeArray[i] = types.get(i);
        }
        Arrays.sort(typeArray, new TrackingTypeComparator());
        return (typeArray);
    }

    public int countOfType(ActivityType type) {
        int count = 0;
        for (Adventure advn : this) {
            if (advn.getType() == type) {
                count++;
            }
        }
        return count;
    }

    public double lengthOfType(ActivityType type) {
        double length = 0;
        for (Adventure advn : this) {
            if (advn.getType() == type) {
                length += advn.getLength();
            }
        }
        return length;
    }

    /**
     * Linear scan that returns the first adventure with this id, or null when none matches.
     */
    public Adventure findById(long id) {
        for (Adventure advn : this) {
            if (advn.getId() == id) {
                return advn;
            }
        }
        return (null);
    }

    private class TrackingTypeComparator
            implements Comparator<TrackingActivity.ActivityType> {

        @Override
        public int compare(TrackingActivity.ActivityType c1,
                           TrackingActivity.ActivityType c2) {
            long delta = c1.getCode() - c2.getCode();
            if (delta < 0) {
                return (-1);
            } else if (delta > 0) {
                return (1);
            }
            return (0);
        }
    }

    private class ActivityTypeComparator
            implements Comparator<Adventure.ActivityType> {

        @Override
        public int compare(Adventure.ActivityType c1,
                           Adventure.ActivityType c2) {
            long delta = c1.getCode() - c2.getCode();
            if (delta < 0) {
                return (-1);
            } else if (delta > 0) {
                return (1);
            }
            return (0);
        }
    }

}
