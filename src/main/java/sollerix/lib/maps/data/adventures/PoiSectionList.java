/*
 * Groups POIs into sections for display. Every POI whose group id matches a stored POI group goes
 * into that group's section, and the rest go into category sections. Sections are added in the
 * order their first POI appears. The list keeps the POIs it was built from so filter can build a
 * new list from a subset. At most one section is selected; its key is stored in the preferences so
 * the choice is restored when a list is rebuilt.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class PoiSectionList extends ArrayList<PoiSection> {

    /**
     * The POIs the sections were built from; filter works on this set.
     */
    private Pois pois;

    public PoiSectionList() {
        super();
        pois = new Pois();
        pois.loadAll();
        buildSections();
    }

    private PoiSectionList(Pois pois) {
        super();
        this.pois = pois;
        buildSections();
    }

    /**
     * Group sections are numbered 1, 2, ... by first appearance. A new category section starts
     * whenever a POI's category differs from the last category section's, so categories A, A, B, A
     * give three sections, two of them for A.
     */
    private void buildSections() {
        PoiGroupList groups = new PoiGroupList();
        PoiSection section = null;
        PoiSection categorySection = null;
        int count = 0;
        for (Poi poi : pois) {
            List<Poi> poilist = null;
            String groupKey = poi.getGroupId();
            if (groupKey != null && groupKey.length() > 0) {
                section = findSection(poi.getGroupId());
                if (section == null) {
                    // A group id with no stored group falls through to the category sections.
                    PoiGroup group = groups.findGroup(poi.getGroupId());
                    if (group != null) {
                        section = new PoiSection(group, ++count);
                        super.add(section);
                    }
                }
                if (section != null)
                    poilist = section.getPois();
            }
            // pois without a known group are collected by category
            if (poilist == null) {
                if (categorySection == null || categorySection.getCategory() != poi.getCategory().getNameRes()) {
                    categorySection = new PoiSection(poi.getCategory().getNameRes(), poi.getCategory().getNameRes());
                    super.add(categorySection);
                }
                poilist = categorySection.getPois();
            }
            poilist.add(poi);
        }
        // The stored key reselects the matching section. Category sections have an empty key, so
        // the non-empty check means they are never matched.
        String key = Preferences.getInstance().getVisiblePoiCategory();
        if (key != null && key.length() > 0) {
            for (PoiSection item : this) {
                if (item.getKey().equals(key)) {
                    item.setSelected(true);
                    break;
                }
            }
        }
    }

    public PoiSectionList filter(String query) {
        return filter(query, null, 0);
    }

    /**
     * Builds a fresh list, with fresh sections and selection, from the POIs matching the query
     * near the point; the one-argument form passes no point and radius 0.
     */
    public PoiSectionList filter(String query, TrackPoint currentPoint, int searchRadiusMeters) {
        Pois list = pois.filterNear(query, currentPoint, searchRadiusMeters);
        return new PoiSectionList(list);
    }

    public PoiSection findSection(String key) {
        for (PoiSection item : this) {
            if (item.getKey().equals(key))
                return item;
        }
        return null;
    }

    public void updateBearings(TrackPoint point) {
        for (PoiSection section : this) {
            section.updateBearings(point);
        }
    }

    public void sortSections(Pois.SortOrder order) {
        for (PoiSection section : this) {
            section.setSortOrder(order);
        }
    }

    /**
     * Keeps at most one section selected. Deselecting clears the stored key and returns null.
     * Selecting stores the section's key and returns the slightly expanded bounds of its POIs, or
     * null if it has none.
     */
    public GeoBounds toggleSection(PoiSection section) {
        Preferences preferences = Preferences.getInstance();
        GeoBounds bounds = null;
        if (section.isSelected()) {
            section.setSelected(false);
            preferences.setVisiblePoiCategory("");
        } else {
            for (PoiSection item : this) {
                if (item.isSelected())
                    item.setSelected(false);
            }
            section.setSelected(true);
            preferences.setVisiblePoiCategory(section.getKey());
            for (Poi poi : section.getPois()) {
                bounds = GeoBounds.extendByPoi(bounds, poi);
            }
        }
        if (bounds != null)
            bounds = bounds.expandSlightly();
        return bounds;
    }

}
