/*
 * Shows a pop-up view for a BalloonItem over a MapView. show() turns the item's point into a
 * screen offset and pans the map first unless suppressPan is set or the offset is small. showAt()
 * then closes the other open balloons, lets the subclass fill the view through bindItem(),
 * attaches the container to the map's parent and places it by margins. A static list shared by all
 * overlays tracks the open balloons so hideAll() can close them. hide() calls the subclass's
 * onHide() and then the optional HideListener.
 */
package sollerix.lib.maps.providers;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

public abstract class BalloonOverlay {

	/**
	 * Shared by every overlay instance. showAt() adds an entry only after its 250 ms delay, and
	 * hide() removes it.
	 */
	private static ArrayList<BalloonOverlay> activeBalloons = new ArrayList<BalloonOverlay>();

	/**
	 * Returns true if at least one listed balloon was hidden, and false when the list was empty.
	 */
	public static boolean hideAll() {
		boolean done = false;
		// hide() removes the balloon from the list, so iterate over a copy
		for (BalloonOverlay balloon : new ArrayList<BalloonOverlay>(activeBalloons)) {
			balloon.hide();
			done = true;
		}
		activeBalloons.clear();
		return done;

	}

	private MapView mapView;

	protected View view;

	private RelativeLayout container;

	private boolean suppressPan;

	private LayoutParams layoutParams;

	private boolean shown;

	public interface HideListener {
		void onHidden();
	};

	private HideListener listener;

	/**
	 * The layout is inflated against the map's parent only for its layout parameters and is not
	 * attached to it. It is wrapped in a full-size RelativeLayout with bottom-centre gravity that
	 * stays GONE until showAt() attaches it.
	 */
	public BalloonOverlay(int layoutID, MapView map, boolean suppressPan) {
		mapView = map;

		this.suppressPan = suppressPan;

		ViewGroup mapParent = (ViewGroup) mapView.getParent();

		Context ctx = map.getContext();
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(layoutID, mapParent, false);

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		container = new RelativeLayout(ctx);
		container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		container.setLayoutParams(lp);
		layoutParams = lp;

		view.setDrawingCacheEnabled(true);
		container.setDrawingCacheEnabled(true);
		container.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES);
		container.setAlwaysDrawnWithCacheEnabled(true);
		container.setWillNotDraw(true);

		container.addView(view);

		shown = false;
		container.setVisibility(View.GONE);
	}

	/**
	 * Gives the hotspot position inside a w by h marker, with x to the right and y negative
	 * upward; a null place counts as BOTTOM_CENTER. For example, w=20 and h=40 give (10,-40) for
	 * TOP_CENTER and (10,-20) for CENTER.
	 */
	private Point hotspotOffset(MarkerSymbol.HotspotPlace place, int w, int h) {
		Point hotspot = new Point();
		if (place == null)
			place = MarkerSymbol.HotspotPlace.BOTTOM_CENTER;

		switch (place) {
		case CENTER:
			hotspot.set(w / 2, -h / 2);
			break;
		case TOP_CENTER:
			hotspot.set(w / 2, -h);
			break;
		case BOTTOM_CENTER:
			hotspot.set(w / 2, 0);
			break;
		case RIGHT_CENTER:
			hotspot.set(w, -h / 2);
			break;
		case LEFT_CENTER:
			hotspot.set(0, -h / 2);
			break;
		case UPPER_RIGHT_CORNER:
			hotspot.set(w, -h);
			break;
		case LOWER_RIGHT_CORNER:
			hotspot.set(w, 0);
			break;
		case UPPER_LEFT_CORNER:
			hotspot.set(0, -h);
			break;
		case LOWER_LEFT_CORNER:
		case NONE:
			hotspot.set(0, 0);
			break;
		}

		return hotspot;
	}

	/**
	 * The earlier hide() does nothing unless this balloon is still marked as shown. The container
	 * is detached from any previous parent before it is added to the map's parent, because a view
	 * can have only one parent.
	 */
	private void showAt(final BalloonItem item, int dx, int dy) {
		hideAll();

		bindItem(item);
		hide();
		view.buildDrawingCache();
		container.setVisibility(View.VISIBLE);
		ViewGroup mapParent = (ViewGroup) mapView.getParent();
		ViewGroup oldParent = (ViewGroup) container.getParent();
		if (oldParent != null)
			oldParent.removeView(container);
		mapParent.addView(container);
		setOffset(dx, -dy);

		// shown is set and the balloon listed only after 250 ms, so hide() and hideAll() leave it
		// in place until then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				shown = true;
				activeBalloons.add(BalloonOverlay.this);
			}
		}, 250);

	}

	/**
	 * The container is placed by margins. For example, with dx=30 and dy=-50 and a map 800 pixels
	 * high, the margins are left 30, right -30, top 50 and bottom 350.
	 */
	private void setOffset(int dx, int dy) {
		LayoutParams lp = layoutParams;
		lp.leftMargin = dx;
		lp.rightMargin = -dx;
		lp.topMargin = -dy;
		lp.bottomMargin = dy + mapView.getHeight() / 2;
		container.setLayoutParams(lp);
		container.requestLayout();
	}

	/**
	 * Runs only while shown, so repeated calls have no effect. Removing the container is wrapped
	 * in a try block because it may have no parent.
	 */
	public void hide() {
		if (shown) {
			shown = false;
			try {
				ViewGroup mapParent = (ViewGroup) container.getParent();
				mapParent.removeView(container);
			} catch (Exception e) {
			}
			onHide();
			activeBalloons.remove(this);
			if (listener != null) {
				listener.onHidden();
			}
		}
	}

	public View getView() {
		return view;
	}

	public abstract void onHide();

	public abstract void bindItem(BalloonItem item);

	public void show(final BalloonItem item, final Drawable marker) {
		final GeoPoint geoPoint = item.getPoint();
		if (geoPoint == null)
			return;

		if (marker != null) {
			int w = marker.getIntrinsicWidth();
			int h = marker.getIntrinsicHeight();
			Point off = hotspotOffset(MarkerSymbol.HotspotPlace.TOP_CENTER, w, h);
			Point hot = hotspotOffset(MarkerSymbol.HotspotPlace.CENTER, w, h);
			hot.offset(-off.x, -off.y);
		}

		final org.oscim.map.Map map = mapView.map();
		final org.oscim.core.Point offset = new org.oscim.core.Point();

		// Fills offset with the screen position of the item's point, which the check below and
		// showAt() use.
		map.viewport().toScreenPoint(geoPoint, offset);

		// With suppressPan set, or both offset components under 10 in magnitude, the balloon shows
		// at once. Otherwise it recomputes the offset after 600 ms, longer than the 500 passed to
		// animateTo below.
		if (suppressPan || (Math.abs(offset.x) < 10 && Math.abs(offset.y) < 10)) {
			showAt(item, (int) offset.x, (int) offset.y);
		} else {
			// Moves the current map position onto the item's point and animates there over 500 ms.
			org.oscim.core.MapPosition pos = map.getMapPosition();
			pos.setPosition(item.getPoint());
			map.animator().animateTo(500, pos);

			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					map.viewport().toScreenPoint(geoPoint, offset);
					showAt(item, (int) offset.x, (int) offset.y);
				}
			}, 600);
		}

	}

	public void setListener(HideListener listener) {
		this.listener = listener;
	}

}
