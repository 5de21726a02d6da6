/*
 * Wraps a Poi as a balloon item with its name, description and position, and picks a marker image.
 * The order is an explicit marker, then the POI's photo, then its image resource id. activate
 * prepares the overlay according to its type before showing this item with that image.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class PoiItem extends BalloonItem {

    private Poi poi;

    public PoiItem(Poi item) {
        this(item, null);
    }

    public PoiItem(Poi item, Drawable marker) {
        super(
                item.getName(),
                item.getDescription(),
                new GeoPoint(item.getLatitude(), item.getLongitude()));
        this.poi = item;

        // With no marker, no photo and an image id of 0, the constructor returns before setImage,
        // so no image is set.
        if (marker == null) {

            Drawable image = item.getPhotoBitmap();
            if (image == null) {
                int imageId = item.getImage();
                if (imageId == 0) {
                    return;
                }
                image = AppBase.getContext().getResources().getDrawable(imageId);
            }
            marker = image;
        }
        super.setImage(marker);
    }
    
    public Poi getPoi(){
        return this.poi;
    }
    
    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

    /**
     * An AdventureBubble gets a new AdventureSite built from the POI's coordinates and its tn id,
     * and an AdventurePhotoBubble is filled from the POI. Any other overlay is shown without
     * setup.
     */
    public void activate(BalloonOverlay overlay, MapView mapView) {
        if (overlay instanceof AdventureBubble) {
            AdventureBubble bubble = (AdventureBubble) overlay;
            bubble.setPoiInfo(
                    new AdventureSite(poi.getLatitude(), poi.getLongitude(), poi.getTnId()));
        } else if (overlay instanceof AdventurePhotoBubble) {
            AdventurePhotoBubble bubble = (AdventurePhotoBubble) overlay;
            bubble.setFromPoi(poi);
        }
        overlay.show(this, super.getImage());
    }

}
