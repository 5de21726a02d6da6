package sollerix.lib.search;

import sollerix.lib.maps.providers.BalloonItem;

import org.oscim.core.GeoPoint;

public class SearchResultItem extends BalloonItem {

    private final Object result;

    public SearchResultItem(String title, String description, GeoPoint point, Object result) {
        super(title, description, point);
        this.result = result;
    }

    /**
     * The Poi or Adventure the search found for this item.
     */
    public Object getResult() {
        return result;
    }

}
