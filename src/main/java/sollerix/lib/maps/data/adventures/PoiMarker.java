/*
 * Map balloon item for a POI, placed at its latitude and longitude with its name and description.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import android.graphics.drawable.Drawable;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class PoiMarker extends BalloonItem {

    private Poi poi;

    /**
     * The image comes from the given drawable, else the POI's photo bitmap, else its image
     * resource; with resource id 0 no image is set.
     */
    public PoiMarker(Poi poi, Drawable photo) {
        super(poi.getName(), poi.getDescription(), new GeoPoint(poi.getLatitude(), poi.getLongitude()));
        this.poi = poi;
        if (photo == null) {
            photo = poi.getPhotoBitmap();
            if (photo == null) {
                int resid = poi.getImage();
                if (resid == 0)
                    return;
                else
                    photo = AppBase.getContext().getResources().getDrawable(resid);
            }
        }
        super.setImage(photo);
    }

    /**
     * Shows this marker in the overlay with its current image.
     */
    public void addToLayer(BalloonOverlay overlay, MapView mapView) {
        overlay.show(this, super.getImage());
    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

}
