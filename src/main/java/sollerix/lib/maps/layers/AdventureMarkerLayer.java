/*
 * Shows a single marker with a fixed symbol on the map and moves it to each point passed to
 * setPoint.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.List;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdventureMarkerLayer extends MarkerLayer {

    static final Logger LOG = LoggerFactory.getLogger(AdventureMarkerLayer.class);

    private final int maxItems;
    private final MarkerSymbol symbol;
    private final List<MarkerItem> items;

    public AdventureMarkerLayer(Map map, MarkerSymbol symbol) {
        super(map, symbol);
        // Integer.MAX_VALUE makes size simply the number of stored items, which is zero or one.
        maxItems = Integer.MAX_VALUE;
        this.symbol = symbol;
        items = new ArrayList<>();
        // Populating with the empty list makes the layer start with no markers.
        populate();
    }

    @Override
    public MarkerItem createItem(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return Math.min(items.size(), maxItems);
    }

    // Keeps a single marker: the new point replaces the previous one.
    public void setPoint(GeoPoint point){
        MarkerItem item;
        item = new MarkerItem("", "", point);
        item.setMarker(symbol);
        if (items.size() == 0){
            items.add(item);
        }
        else{
            items.remove(0);
            items.add(0, item);
        }
        // populate rebuilds the layer's items from size and createItem; updateMap(false) then asks
        // the map to redraw.
        super.populate();

        mMap.updateMap(false);
    }
}
