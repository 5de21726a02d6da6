/*
 * Splits an adventure list into titled groups by sub-region, distance, difficulty or completion,
 * and keeps the groups unique by slug through the overridden add. The constructor picks the
 * grouping, drops groups left empty and sorts each group's adventures. Sub-region grouping reads
 * the region names from the adventures table and orders the groups by a configured slug list.
 * Afterwards the list answers whether any grouped adventure is done, child-friendly or has
 * swimming. applyGroupVisibility toggles one group as the region filter, writes the visible flag
 * in the database and moves the map to the group's bounds.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public class AdventureGroupList extends ArrayList<AdventureGroup> {

    /**
     * Orders groups by title with String.compareTo, so the order is case-sensitive and by UTF-16
     * code unit, not by locale.
     */
    private class NameComparator implements Comparator<AdventureGroup> {
        @Override
        public int compare(AdventureGroup o1, AdventureGroup o2) {
            return o1.getTitle().compareTo(o2.getTitle());
        }
    }

    /**
     * Size of the input list when grouping by sort type; it stays 0 when the done filter is on.
     */
    private int total;

    public AdventureGroupList(AdventureList list, Adventure.SortType sortType) {
        super();
        Preferences preferences = Preferences.getInstance();
        // With no completed adventures, a stored done filter would yield one empty group, so the
        // preference is switched off first and the normal grouping is used instead.
        if (!list.hasCompleted())
            preferences.setFilterDone(false);
        // Done mode builds a single untitled group of completed adventures.
        if (Preferences.getInstance().isFilterDone())
            addDoneGroup(list);
        else {
            total = list.size();
            // Sort types not listed here add no groups, which leaves the list empty.
            switch (sortType) {
                case Region:
                case RegionName:
                    addSubRegionGroups(list);
                    break;
                case Distance:
                    addDistanceGroups(list);
                    break;
                case Difficulty:
                    addDifficultyGroups(list);
                    break;
            }
        }
        // Grouping creates a group for every enum value or region name, so empty ones are removed
        // before each group sorts its adventures.
        removeEmptyGroups();
        for (AdventureGroup grp : this) {
            grp.sortBy(sortType);
        }
    }

    /**
     * Lowercases with the given locale so slug and region comparisons ignore case; null becomes
     * the empty string.
     */
    private String normalize(String s, Locale locale) {
        return s == null ? "" : s.toLowerCase(locale);
    }

    /**
     * Each pass removes the first empty group and restarts the scan, until a full pass finds none.
     */
    private void removeEmptyGroups() {
        int idx = -1;
        do {
            idx = -1;
            for (int i = 0; i < super.size(); i++) {
                if (super.get(i).getAdventures().size() == 0) {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0)
                super.remove(idx);
        }
        while (idx >= 0);
    }

    /**
     * Makes one group per difficulty value, in enum declaration order, titled by that value's
     * string resource; each adventure lands in the group matching its difficulty.
     */
    private void addDifficultyGroups(AdventureList list) {
        Context c = AppBase.getContext();
        for (Adventure.DifficultyType dt : Adventure.DifficultyType.values()) {
            AdventureGroup g = new AdventureGroup(c.getString(dt.getLabelRes()), null);
            for (Adventure adv : list) {
                if (adv.getDifficultyType() == dt)
                    g.getAdventures().add(adv);
            }
            add(g);
        }
    }

    /**
     * Same pattern as the difficulty groups, keyed on each adventure's distance type.
     */
    private void addDistanceGroups(AdventureList list) {
        Context c = AppBase.getContext();
        for (Adventure.DistanceType dt : Adventure.DistanceType.values()) {
            AdventureGroup g = new AdventureGroup(c.getString(dt.getLabelRes()), null);
            for (Adventure adv : list) {
                if (adv.getDistanceType() == dt)
                    g.getAdventures().add(adv);
            }
            add(g);
        }
    }

    private void addDoneGroup(AdventureList list) {
        AdventureGroup g = new AdventureGroup("", null);
        for (Adventure adv : list) {
            if (adv.isDone())
                g.getAdventures().add(adv);
        }
        add(g);
    }

    private synchronized void lockAdventures(AdventureList list) {

    }

    /**
     * Builds one group per distinct sub-region name stored in the database and fills it from the
     * given list. It then reorders the groups: an optional title sort, then the configured slug
     * list first, then the rest.
     */
    private void addSubRegionGroups(AdventureList list) {
        lockAdventures(list);
        DatabaseWrapper db = Databases.getMainWritable();
        Locale locale = LocaleSupport.getDefaultLocale();
        // Greek locales read the Greek name column; all others read the English one.
        String field_name = locale.getLanguage().startsWith("el") ? "subregion_gr" : "subregion_en";
        try {
            String q = "SELECT DISTINCT (" + field_name + ") FROM adventures WHERE app_id = " + Shared.AppConfig.getApplicationTagId();
            // Rows of the app's unique id are included only when it differs from the tag id, so
            // the same id is not matched twice.
            if (Shared.AppConfig.getApplicationTagId() != Shared.AppConfig.getApplicationUniqueId())
                q += " OR app_id = " + Shared.AppConfig.getApplicationUniqueId();
            Cursor c = db.query(q, null);
            while (c.moveToNext()) {
                String s = c.getString(0);
                if (s == null)
                    s = "";
                // One column value may hold several comma-separated names; for example "North,
                // Coast" gives groups North and Coast after trimming.
                String[] names = s.split(",");
                for (String str : names) {
                    str = str.trim();
                    AdventureGroup group = new AdventureGroup(str, str);
                    // add returns false for a slug already present, so a name repeated in several
                    // rows is filled only once.
                    if (add(group)) {
                        for (Adventure adv : list) {
                            for (String subRegion : adv.getSubRegion()) {
                                // An adventure joins the group if any of its sub-regions equals
                                // the title ignoring case; the break stops it from being added
                                // twice to the same group.
                                if (group.getTitle().toLowerCase(locale).equals(normalize(subRegion, locale))) {
                                    group.getAdventures().add(adv);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        db.close();
        if (Shared.AppConfig.isAdventuresSorted())
            Collections.sort(this, new NameComparator());
        // The groups are copied out and the list cleared so they can be re-added in the preferred
        // order; super.add is used because the slugs are already unique.
        int group_count = super.size();
        AdventureGroup[] groups = new AdventureGroup[group_count];
        super.toArray(groups);
        super.clear();
        int idx = -1;
        // The hidden flag marks a group as already placed. Example: groups A, B, C and the list
        // "c,a" give C with index 0, then A with index 1, then B.
        String[] preferred_order = Shared.AppConfig.getAdventuresSortList().split(",");
        for (String slug : preferred_order) {
            slug = slug.toLowerCase(locale);
            for (int i = 0; i < group_count; i++) {
                AdventureGroup group = groups[i];
                if (group.getAdventures().size() > 0 && !group.isHidden() && group.getSlug().equals(slug)) {
                    group.setHidden(true);
                    group.setIndex(++idx);
                    super.add(group);
                }
            }
        }
        // Groups not named in the list follow in their existing order without a new index. This
        // includes empty ones, which the constructor removes later.
        for (int i = 0; i < group_count; i++) {
            AdventureGroup group = groups[i];
            if (!group.isHidden()) {
                group.setHidden(true);
                super.add(group);
            }
        }
    }

    public int getTotal() {
        return total;
    }

    /**
     * Each of these checks scans every group and stops at the first matching adventure; they
     * return false for an empty list.
     */
    public boolean hasDoneAdventure() {
        for (AdventureGroup g : this) {
            for (Adventure adv : g.getAdventures()) {
                if (adv.isDone())
                    return true;
            }
        }
        return false;
    }

    public boolean hasChildrenAdventure() {
        for (AdventureGroup g : this) {
            for (Adventure adv : g.getAdventures()) {
                if (adv.getChildren())
                    return true;
            }
        }
        return false;
    }

    public boolean hasSwimAdventure() {
        for (AdventureGroup g : this) {
            for (Adventure adv : g.getAdventures()) {
                if (adv.getSwim())
                    return true;
            }
        }
        return false;
    }

    /**
     * Toggles the group as the only visible region and returns true when it becomes the filter. If
     * the stored filter already equals the group's slug ignoring case, the filter is cleared and
     * every group and adventure becomes visible again. Otherwise, for example with stored "north"
     * and group "south", all of the app's adventures are hidden. Only this group's adventures are
     * then made visible by database id, and the map is asked to show their bounds.
     */
    public boolean applyGroupVisibility(AdventureGroup group) {
        Preferences p = Preferences.getInstance();
        boolean rc = !p.getAdventureRegionFilter().equalsIgnoreCase(group.getSlug());
        p.setAdventureRegionFilter(rc ? group.getSlug() : "");
        DatabaseWrapper db = Databases.getMainReadable();
        String q = " where (app_id = " + Shared.AppConfig.getApplicationTagId();
        // The unique id's rows are included only when the config has regions and that id differs
        // from the tag id.
        if (Shared.AppConfig.isHasRegions() && Shared.AppConfig.getApplicationUniqueId() != Shared.AppConfig.getApplicationTagId())
            q += " or app_id = " + Shared.AppConfig.getApplicationUniqueId();
        q += ")";
        Iterator<AdventureGroup> groupIterator = iterator();
        if (rc) {
            while (groupIterator.hasNext()) {
                groupIterator.next().setSelected(false);
            }
            // Hiding all rows first and then reopening each member leaves only this group's
            // adventures visible among the app's rows.
            q = "update adventures set visible = 0 " + q;
            db.execSql(q);
            group.setSelected(true);
            for (Adventure adv : group.getAdventures()) {
                db.execSql("update adventures set visible = 1 "
                        + " where _id = " + adv.getDbId());
            }
        } else {
            while (groupIterator.hasNext()) {
                groupIterator.next().setSelected(true);
            }
            q = "update adventures set visible = 1 " + q;
            db.execSql(q);
        }
        db.close();
        // Bounds are built after the database is closed. Each adventure's info is loaded first so
        // it can extend the bounds, and nothing is shown when the group yields no bounds.
        if (rc) {
            GeoBounds bounds = null;
            for (Adventure adv : group.getAdventures()) {
                adv.loadInfo(false);
                bounds = GeoBounds.extendByAdventure(bounds, adv);
            }
            if (bounds != null)
                ActivityMap.showDownloadOnMap(bounds);
        }
        return rc;
    }

    /**
     * Rejects a group whose slug is already present; this is how the grouping methods avoid
     * duplicate groups.
     */
    @Override
    public boolean add(AdventureGroup group) {
        if (containsGroup(group.getSlug()))
            return false;
        else
            return super.add(group);
    }

    /**
     * Normalizes the key by lowercasing it with the default locale, null becoming empty, and
     * compares it exactly against each stored slug.
     */
    public boolean containsGroup(String key) {
        key = normalize(key, LocaleSupport.getDefaultLocale());
        for (AdventureGroup g : this) {
            if (g.getSlug().equals(key))
                return true;
        }
        return false;
    }

}
