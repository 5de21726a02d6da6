/*
 * Flattens adventures into display rows using AdventureGroupList. With a single group, the rows
 * are the adventures in the input list's order, with no header. With several groups, each
 * non-empty group adds a header row when its title is non-empty, followed by its adventures.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

public class SortedAdventureList extends ArrayList<AdventureListItem> {
    private int count;

    /**
     * Builds the rows from a newly constructed AdventureList.
     */
    public SortedAdventureList(final Adventure.SortType sortType) {
        this(new AdventureList(), sortType);
    }

    public SortedAdventureList(final AdventureList list, final Adventure.SortType sortType) {
        AdventureGroupList groups = new AdventureGroupList(list, sortType);
        count = groups.getTotal();

        if (groups.size() == 1) {
            for (Adventure adventure : list) {
                AdventureListItem item = new AdventureListItem();
                item.setAdventure(adventure);
                super.add(item);
            }
        } else {
            for (AdventureGroup group : groups) {
                // Empty groups add neither a header nor rows.
                if (group.getAdventures().size() > 0) {
                    if (group.getTitle().length() > 0) {
                        AdventureListItem item = new AdventureListItem();
                        item.setTitle(group.getTitle());
                        item.setHeader(true);
                        super.add(item);
                    }

                    for (Adventure adventure : group.getAdventures()) {
                        AdventureListItem item = new AdventureListItem();
                        item.setAdventure(adventure);
                        super.add(item);
                    }
                }
            }
        }
    }
}
