/*
 * Map marker item that wraps one adventure and takes its title, description and position from that
 * adventure.
 */
package sollerix.lib.maps.data.adventures;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;

public class AdventureMarker extends MarkerItem {
    private Adventure adventure;

    public AdventureMarker(final Adventure adventure) {
        super(adventure.getName(), adventure.getDescription(), adventure.getMarkerPoint());
        this.adventure = adventure;
    }

    public Adventure getAdventure() {
        return adventure;
    }

    /**
     * Reads the point from the adventure on each call, so the marker follows the adventure's
     * current marker point rather than the one passed to the constructor.
     */
    @Override
    public GeoPoint getPoint() {
        return adventure.getMarkerPoint();
    }
}
