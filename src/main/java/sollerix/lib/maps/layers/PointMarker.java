/*
 * Wraps a Point as a balloon item whose map position is read from that point, not from the null
 * constructor values, and shows itself through a given balloon overlay.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;

public class PointMarker extends BalloonItem {
	private Point point;

	protected PointMarker(Point point) {
		super(null, null, null);
		this.point = point;
	}
	public void dispatchTo(BalloonOverlay handler, MapView map) {
		handler.show(this, super.getImage());
	}
	@Override
	public GeoPoint getPoint() {
		return this.point.getPoint();
	}
}
