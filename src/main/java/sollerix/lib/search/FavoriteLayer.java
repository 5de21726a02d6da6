/*
 * Shows adventure markers as line drawables on a vector map layer and ties their presence to the
 * layer's enabled state. setEnabled calls addMarkers or removeMarkers, which walk the shared entry
 * list, use each entry's added flag so no marker is added or removed twice, and end with one
 * update so the map redraws once per pass.
 */
package sollerix.lib.search;

import sollerix.lib.maps.data.adventures.Adventure;

import org.oscim.map.Map;

import java.util.ArrayList;

public class FavoriteLayer extends org.oscim.layers.vector.VectorLayer {

    private class EntryList extends ArrayList<FavoriteEntry> {

    }

    private class FavoriteEntry {

        Adventure adventure;
        org.oscim.layers.vector.geometries.LineDrawable marker;
        /**
         * True only between super.add and super.remove for this marker, so neither call is repeated for
         * one entry.
         */
        boolean added;
    }

    private EntryList entries = new EntryList();
    private boolean favoritesOnly;

    public FavoriteLayer(Map map) {
        super(map);
    }

    /**
     * Both passes are synchronized on the layer, so one walk over the entries cannot interleave
     * with another.
     */
    private synchronized void removeMarkers() {
        for (FavoriteEntry entry : entries) {
            if (entry.added) {
                super.remove(entry.marker);
                entry.added = false;
            }
        }
        super.update();
    }

    private synchronized void addMarkers() {
        for (FavoriteEntry entry : entries) {
            // With favoritesOnly false, every entry not yet added is drawn; with it true,
            // non-favorite adventures are left off.
            if ((entry.added) || ((favoritesOnly) && (!entry.adventure.isFavorite()))) {
                continue;
            }
            super.add(entry.marker);
            entry.added = true;
        }
        super.update();
    }

    public void reset() {
        // Clears the base layer's drawables directly and drops every entry, so later passes have
        // nothing to add or remove.
        mDrawables.clear();
        entries.clear();
        super.update();
    }

    @Override
    public void setEnabled(boolean visible) {
        // Returning on an unchanged state keeps the same marker pass from running twice in a row.
        if (super.isEnabled() == visible) {
            return;
        }

        super.setEnabled(visible);
        if (visible) {
            addMarkers();
        } else {
            removeMarkers();
        }
    }

}
