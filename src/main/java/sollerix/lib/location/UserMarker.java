/*
 * Wraps one UserLocation as a balloon marker. The title and map point are taken from the location
 * when the marker is built, and addToLayer hands the marker to an overlay to show.
 */
package sollerix.lib.location;

import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;

/**
 * Map marker of one user location; a tap shows its balloon.
 */
public class UserMarker extends BalloonItem {

	private final UserLocation userLocation;

	public UserMarker(UserLocation userLocation) {
		// The location must have a track point; its position fixes the marker point here and is
		// not read again.
		super(userLocation.getTitle(), null, userLocation.getTrackPoint().toGeoPoint());
		this.userLocation = userLocation;
	}

	public UserLocation getUserLocation() {
		return userLocation;
	}

	public void addToLayer(BalloonOverlay overlay, MapView mapView) {
		overlay.show(this, super.getImage());
	}
}
