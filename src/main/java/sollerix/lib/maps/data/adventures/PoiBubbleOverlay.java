/*
 * Balloon overlay that shows POI bubbles on the map with the POI bubble layout and binds items
 * through the default behaviour.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import org.oscim.android.MapView;

public class PoiBubbleOverlay extends DefaultBalloonOverlay {

    public PoiBubbleOverlay(MapView map) {
        super(R.layout.bubble_map_poi, map, false);
    }

    @Override
    public void bindItem(BalloonItem item) {
        super.bindItem(item);
    }

}
