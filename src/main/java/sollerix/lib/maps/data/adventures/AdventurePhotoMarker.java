/*
 * Balloon item that places one adventure photo on the map, using the photo's Y as latitude and X
 * as longitude, with the adventure's image of that photo as its picture.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class AdventurePhotoMarker extends BalloonItem {
    private Adventure adventure;
    private AdventurePhoto photo;

    public AdventurePhotoMarker(final Adventure adventure, final AdventurePhoto photo) {
        super(photo.getTitle(), "", new GeoPoint(photo.getY(), photo.getX()));
        this.adventure = adventure;
        this.photo = photo;
        super.setImage(adventure.getPhoto(photo, false));
    }

    public Adventure getAdventure() {
        return adventure;
    }

    @Override
    public GeoPoint getPoint() {
        return super.getPoint();
    }

    public AdventurePhoto getPhoto() {
        return photo;
    }

    /**
     * The bubble must be an AdventurePhotoBubble or the cast fails. It is switched to photo mode
     * with the photo file's absolute path before it is shown at this item.
     */
    public void showInBubble(final BalloonOverlay bubble, final MapView mapView) {
        ((AdventurePhotoBubble) bubble).setPhoto(Adventure.getAdventurePhoto(photo, false).getAbsolutePath(), photo.getTitle(), photo.getDescription());
        bubble.show(this, super.getImage());
    }
}
