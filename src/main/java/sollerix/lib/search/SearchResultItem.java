package sollerix.lib.search;

import sollerix.lib.maps.providers.BalloonItem;

import org.oscim.core.GeoPoint;

public class SearchResultItem extends BalloonItem {

    protected SearchResultItem() {
        super(null, null, null);
    }

    /**
     * Always throws, so callers must never ask this item for its point.
     */
    @Override
    public GeoPoint getPoint() {
        throw new NullPointerException();
    }

}
