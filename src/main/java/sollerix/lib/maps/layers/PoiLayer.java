/*
 * Shows the points of interest of the selected group as markers and turns tap and long-press
 * gestures into PoiListener callbacks. The constructor calls loadPois, which builds a PoiItem with
 * a drawable icon for each Poi and populates, so the base layer reads items through createItem and
 * size. dispatchTap finds the item that was hit, and the chosen action either reports it to the
 * listener or, for an unhandled tap, activates its AdventureBubble. Gestures are ignored while a
 * track is recording or when the layer is disabled.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.maps.data.adventures.AdventureBubble;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoiLayer extends MarkerLayer implements GestureListener {

	static final Logger LOG = LoggerFactory.getLogger(PoiLayer.class);

	private List<MarkerItem> items;
	private PoiListener<PoiItem> listener;
	private BalloonOverlay provider;

	private int maxItems = Integer.MAX_VALUE;

	public interface PoiListener<T> {
		boolean onTap(int index, PoiItem t);
		boolean onLongPress(int index, PoiItem t);
	}

	public PoiLayer(MapView mapView, PoiListener<PoiItem> l) {
		super(mapView.map(), (MarkerSymbol) null);
		this.mapView = mapView;
		this.items = new ArrayList<>();
		this.listener = l;
		provider = new AdventureBubble(mapView);
		// loadPois fills items, so it must run after the list and provider above are set.
		loadPois();
	}

	/**
	 * The lowest symbol on screen that contains the tap wins; otherwise the nearest item within 50
	 * px is used, since the squared limit is 2500.
	 */
	protected boolean dispatchTap(MotionEvent e, IndexAction action) {
		if (TrackRecorder.isRecording())
			return false;

		if (!super.isEnabled())
			return false;

		List<?> items = this.items;

		int n = items.size();
		if (n == 0)
			return false;
		int tapIndex = -1;
		int x = (int) e.getX() - mMap.getWidth() / 2;
		int y = (int) e.getY() - mMap.getHeight() / 2;
		double tapMaxY = -Double.MAX_VALUE;
		double closest = 2500.0D;
		int closestIndex = -1;

		BoundingBox bounds = mMap.getBoundingBox(128);

		MarkerItem item;
		for (int i = 0; i < n; i++) {
			item = this.items.get(i);
			// AdventurePhotoMarker items take part in hit testing, but on a tap only a PoiItem is
			// passed to the listener.
			if (!(item instanceof PoiItem || item instanceof AdventurePhotoMarker))
				continue;
			if (!bounds.contains(item.geoPoint))
				continue;
			mMap.viewport().toScreenPoint(item.getPoint(), tempPoint);
			float px = (float) (tempPoint.x - x);
			float py = (float) (tempPoint.y - y);
			if (item.getMarker().isInside(px, py) && tempPoint.y > tapMaxY) {
				tapMaxY = tempPoint.y;
				tapIndex = i;
			}
			// For example, px 30 and py 40 give 2500, which equals the limit, so that item still
			// counts as the nearest.
			if (tapIndex < 0) {
				double dist = px * px + py * py;
				if (!(dist > closest)) {
					closest = dist;
					closestIndex = i;
				}
			}
		}
		if (tapIndex < 0)
			tapIndex = closestIndex;
		if (tapIndex >= 0 && action.run(tapIndex)) {
			mMarkerRenderer.update();
			mMap.render();
			return true;
		}
		return false;
	}

	/**
	 * populate must follow the clear so the base layer stops drawing the old items.
	 */
	public void clearItems() {
		items.clear();
		super.populate();
	}

	@Override
	public boolean onGesture(Gesture g, MotionEvent e) {
		IndexAction action = null;
		if (g instanceof Gesture.Tap)
			action = tapHandler;
		else if (g instanceof Gesture.LongPress)
			action = longPressHandler;
		else
			return false;
		return dispatchTap(e, action);
	}

	private MapView mapView;

	private final Point tempPoint = new Point();

	@Override
	public MarkerItem createItem(int i) {
		return items.get(i);
	}

	protected boolean notifyLongPress(int index, MarkerItem t) {
		return listener.onLongPress(index, (PoiItem) t);
	}

	protected boolean notifyTap(int index, MarkerItem t) {
		return (t instanceof PoiItem)
				? listener.onTap(index, (PoiItem) t)
				: false;
	}

	/**
	 * Rebuilds items from Pois.ofSelectedGroup, turning each POI's drawable resource into a bitmap
	 * centred on its point, then populates once.
	 */
	public void loadPois() {
		items.clear();
		Resources r = AppBase.getContext().getResources();
		PoiItem pmk;
		for (Poi poi : Pois.ofSelectedGroup()) {
			pmk = new PoiItem(poi);
			Drawable d = r.getDrawable(poi.getImage());
			MarkerSymbol symbol = new MarkerSymbol(AndroidGraphics.drawableToBitmap(d),
					MarkerSymbol.HotspotPlace.CENTER);
			pmk.setMarker(symbol);
			pmk.setTitle(poi.getName());
			items.add(pmk);
		}
		super.populate();
	}

	@Override
	public int size() {
		return Math.min(items.size(), maxItems);
	}

	/**
	 * The listener gets the first chance at a PoiItem. If it declines, a POI with a title or
	 * description opens its bubble, and one with neither still counts as handled.
	 */
	private final IndexAction tapHandler = new IndexAction() {
		@Override
		public boolean run(int index) {
			if (listener == null)
				return false;
			MarkerItem item = items.get(index);
			if (item instanceof PoiItem) {
				if (notifyTap(index, item))
					return true;
				String d = item.description;
				if (d == null || d.length() == 0) {
					String s = item.title;
					if (s == null || s.length() == 0)
						return true;
				}
				((PoiItem) item).activate(provider, mapView);
				return true;
			}
			return notifyTap(index, item);
		}
	};

	/**
	 * Long presses are forwarded for whatever item sits at the index, provided a listener is set.
	 */
	private final IndexAction longPressHandler = new IndexAction() {
		@Override
		public boolean run(int index) {
			if (listener == null)
				return false;
			return notifyLongPress(index, items.get(index));
		}
	};

}
