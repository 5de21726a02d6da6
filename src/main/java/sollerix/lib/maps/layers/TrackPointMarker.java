/*
 * Turns a waypoint into a balloon item whose position always follows the waypoint's coordinates.
 * The icon bitmap and hotspot come from WaypointSymbols for the waypoint's symbol number. When the
 * handler is a TrackBubble, dispatchTo passes it the waypoint before showing the balloon.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointSymbols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public class TrackPointMarker extends BalloonItem {
	private Waypoint trackPoint;
	private MarkerSymbol.HotspotPlace hotspot;
	private Bitmap icon;

	public TrackPointMarker(Waypoint waypoint, WaypointSymbols settings, Context context) {
		super(waypoint.getName(), "", waypoint.getLatLong());
		this.trackPoint = waypoint;

		int symbol = waypoint.getSymbol();
		this.hotspot = settings.getHotspotPlace(symbol);
		int id = settings.getDrawable(symbol);
		// Decodes the drawable resource once per marker. WaypointLayer later wraps this bitmap to
		// build the label symbol.
		this.icon = BitmapFactory.decodeResource(context.getResources(), id);
	}
	public TrackPointMarker(Waypoint waypoint, Context context) {
		// Uses a fresh WaypointSymbols built with false as its second argument.
		this(waypoint, new WaypointSymbols(context, false), context);
	}

	public Bitmap getIcon() {
		return this.icon;
	}

	@Override
	public GeoPoint getPoint() {
		return this.trackPoint.getLatLong();
	}
	public Waypoint getTrackPoint() {
		return this.trackPoint;
	}
	public void dispatchTo(BalloonOverlay handler, MapView map) {
		// Only a TrackBubble receives the waypoint. Any other handler just shows the item.
		if(handler instanceof TrackBubble) {
			TrackBubble trackHandler = (TrackBubble)handler;
			trackHandler.setTrack(this.trackPoint);
		}
		handler.show(this, super.getImage());
	}
}
