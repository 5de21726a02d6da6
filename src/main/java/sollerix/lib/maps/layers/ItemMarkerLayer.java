/*
 * Shows user locations as map markers and turns tap and long-press gestures into ItemListener
 * callbacks. setItems, addItem and addMarker build a UserMarker with an SVG icon for each
 * location, then call populate so the base layer reads markers back through createItem and size.
 * onGesture chooses the tap or long-press action, and dispatchTap finds the marker that was hit.
 * The action reports that marker to the listener or, for an unhandled tap, opens a bubble through
 * the UserBubbleLayer. Taps are ignored while a track is recording.
 */
package sollerix.lib.maps.layers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sollerix.lib.location.UserBubbleLayer;
import sollerix.lib.location.UserLocation;
import sollerix.lib.location.UserLocationList;
import sollerix.lib.location.UserMarker;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import org.oscim.android.MapView;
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

public class ItemMarkerLayer extends MarkerLayer implements GestureListener {

	static final Logger LOG = LoggerFactory.getLogger(ItemMarkerLayer.class);

	private List<MarkerItem> items;
	private ItemListener<UserMarker> listener;
	private BalloonOverlay provider;

	/**
	 * Caps the count that size reports; at Integer.MAX_VALUE it never truncates.
	 */
	private int maxItems = Integer.MAX_VALUE;

	public interface ItemListener<T> {
		boolean onTap(int index, UserMarker t);
		boolean onLongPress(int index, UserMarker t);
	}

	public ItemMarkerLayer(MapView mapView, ItemListener<UserMarker> l) {
		super(mapView.map(), (MarkerSymbol) null);
		this.mapView = mapView;
		this.items = new ArrayList<>();
		this.listener = l;
		provider = new UserBubbleLayer(mapView);
	}

	/**
	 * Among the markers whose symbol contains the tap, the lowest one on screen wins. If none
	 * contains it, the nearest marker is used, provided its squared distance is at most 2500,
	 * which is 50 px.
	 */
	protected boolean dispatchTap(MotionEvent e, IndexAction action) {
		if (TrackRecorder.isRecording())
			return false;

		List<?> items = this.items;

		int n = items.size();
		if (n == 0)
			return false;
		int tapIndex = -1;
		// Shifts the tap by half the map size into the centre-based frame that the projected
		// marker points are compared in.
		int x = (int) e.getX() - mMap.getWidth() / 2;
		int y = (int) e.getY() - mMap.getHeight() / 2;
		double tapMaxY = -Double.MAX_VALUE;
		double closest = 2500.0D;
		int closestIndex = -1;

		BoundingBox bounds = mMap.getBoundingBox(128);

		org.oscim.map.Viewport pos = mMap.viewport();

		for (int i = 0; i < n; i++) {
			MarkerItem item = this.items.get(i);
			if (!(item instanceof UserMarker))
				continue;
			if (!bounds.contains(item.geoPoint))
				continue;
			pos.toScreenPoint(item.getPoint(), tempPoint);
			float px = (float) (tempPoint.x - x);
			float py = (float) (tempPoint.y - y);
			if (item.getMarker().isInside(px, py) && tempPoint.y > tapMaxY) {
				tapMaxY = tempPoint.y;
				tapIndex = i;
			}
			// The nearest-marker fallback is tracked only until a direct hit is found. For
			// example, a marker 30 px right and 40 px down gives 900 + 1600 = 2500, which is not
			// above the limit, so it still qualifies.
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
		// After a handled action the renderer is refreshed and a redraw is requested, so the
		// change becomes visible.
		if (tapIndex >= 0 && action.run(tapIndex)) {
			mMarkerRenderer.update();
			mMap.render();
			return true;
		}
		return false;
	}

	/**
	 * Replaces every marker and calls populate once at the end rather than once per marker; a null
	 * list leaves the layer unchanged.
	 */
	public synchronized void setItems(UserLocationList list) {
		if (list == null)
			return;
		items.clear();
		Iterator<UserLocation> iterator = list.iterator();
		while (iterator.hasNext())
			addMarker(iterator.next(), false);
		super.populate();
	}

	public void addItem(UserLocation userLocation) {
		addMarker(userLocation, true);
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

	//Add marker to layer
	public synchronized void addMarker(UserLocation userLocation, boolean rePopulate) {

		// Each location gets its own centred symbol built from its icon path. When rePopulate is
		// false the caller must call populate afterwards, as setItems does.
		UserMarker marker = new UserMarker(userLocation);
		MarkerSymbol symbol =
				new MarkerSymbol(SvgBitmap.tileBitmapForType(userLocation.getIconPath(), SvgBitmap.ViewType.Map),
						MarkerSymbol.HotspotPlace.CENTER);
		marker.setMarker(symbol);
		marker.setTitle(userLocation.getTitle());
		items.add(marker);
		if (rePopulate)
			super.populate();
	}

	private final Point tempPoint = new Point();

	@Override
	public MarkerItem createItem(int i) {
		return items.get(i);
	}

	protected boolean notifyLongPress(int index, MarkerItem t) {
		return listener.onLongPress(index, (UserMarker) t);
	}

	protected boolean notifyTap(int index, MarkerItem t) {
		return (t instanceof UserMarker)
				? listener.onTap(index, (UserMarker) t)
				: false;
	}

	@Override
	public int size() {
		return Math.min(items.size(), maxItems);
	}

	/**
	 * The listener gets the first chance at a UserMarker. If it declines, a marker with a title or
	 * description adds itself to the bubble layer, and a marker with neither still counts as
	 * handled.
	 */
	private final IndexAction tapHandler = new IndexAction() {
		@Override
		public boolean run(int index) {
			if (listener == null)
				return false;
			MarkerItem item = items.get(index);
			if (item instanceof UserMarker) {
				if (notifyTap(index, item))
					return true;
				String d = item.description;
				if (d == null || d.length() == 0) {
					String s = item.title;
					if (s == null || s.length() == 0)
						return true;
				}
				((UserMarker) item).addToLayer(provider, mapView);
				return true;
			}
			return notifyTap(index, item);
		}
	};

	private final IndexAction longPressHandler = new IndexAction() {
		@Override
		public boolean run(int index) {
			if (listener == null)
				return false;
			return notifyLongPress(index, items.get(index));
		}
	};

	/**
	 * Calls populate even when the item was not present, and returns whether it was removed.
	 */
	public boolean removeItem(MarkerItem item) {
		boolean result = items.remove(item);
		populate();
		return result;
	}

	/**
	 * Matches markers by location name, and when several match, the last one found is removed. The
	 * new location is then appended and populated.
	 */
	public synchronized void replaceItem(UserLocation loc) {
		UserMarker existing = null;
		for (MarkerItem item : items) {
			if (((UserMarker) item).getUserLocation().getName().equals(loc.getName()))
				existing = (UserMarker) item;
		}
		if (existing != null)
			removeItem(existing);
		addItem(loc);
	}

}
