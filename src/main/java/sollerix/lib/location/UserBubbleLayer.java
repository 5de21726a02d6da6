package sollerix.lib.location;

import sollerix.lib.R;
import sollerix.lib.maps.providers.DefaultBalloonOverlay;

import org.oscim.android.MapView;

/**
 * Balloon of a user location marker: its title over the map; a tap closes it.
 */
public class UserBubbleLayer extends DefaultBalloonOverlay {

	public UserBubbleLayer(MapView mapView) {
		super(R.layout.bubble_point, mapView, false);
	}
}
