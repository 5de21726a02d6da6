/*
 * Map marker for one site, titled with the site's name and placed at its position with its icon.
 * When tapped, it hands the site to the bubble if that bubble is one of the two known types, then
 * shows the bubble for this marker.
 */
package sollerix.lib.sites;

import sollerix.lib.maps.data.adventures.AdventurePhotoBubble;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class SiteMarker extends BalloonItem {

	private Site site;

	public SiteMarker(Site site) {
		// Name, position and drawable are read once here, so later changes to the site do not move
		// or relabel the marker.
		super(site.getName(), "", new GeoPoint(site.getLatitude(), site.getLongitude()));
		this.site = site;
		super.setImage(site.getDrawable());
	}

	@Override
	public GeoPoint getPoint() {
		return super.getPoint();
	}

    public void onTap(BalloonOverlay overlay, MapView mapView) {
		if (overlay instanceof PoiBubble) {
			PoiBubble bubble = (PoiBubble) overlay;
			bubble.setSite(site);
		} else if (overlay instanceof AdventurePhotoBubble) {
			AdventurePhotoBubble bubble = (AdventurePhotoBubble) overlay;
			bubble.setFromSite(site);
		}
		overlay.show(this, super.getImage());
	}

}
