package sollerix.lib.maps.layers.pointer;

import sollerix.lib.tracking.TrackPoint;

import android.graphics.Color;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.CircleDrawable;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.map.Map;

/**
 * The GPS position pointer that Tracker moves with each fix: the pointer icon at the position,
 * turned to the direction of travel when rotation is on (type 0, the arrow; type 1 is a dot), and
 * a circle of the fix accuracy under it when accuracy is on.
 */
public class GpsPointerLayer extends MarkerLayer {

	private final VectorLayer accuracyLayer;
	private MarkerItem pointer;
	private MarkerSymbol symbol;
	private CircleDrawable circle;
	private TrackPoint position;
	private int color = Color.BLUE;
	private boolean rotation = true;
	private int type;
	private boolean accuracy = true;

	public GpsPointerLayer(Map map) {
		super(map, (MarkerSymbol) null);
		accuracyLayer = new VectorLayer(map);
		map.layers().add(accuracyLayer);
		accuracyLayer.setEnabled(false);
		setEnabled(false);
	}

	public void setColor(int color) {
		this.color = color;
		refresh();
	}

	public void setIcon(Bitmap icon) {
		symbol = icon == null ? null : new MarkerSymbol(icon, MarkerSymbol.HotspotPlace.CENTER, false);
		refresh();
	}

	public void setRotation(boolean rotation) {
		this.rotation = rotation;
		refresh();
	}

	public void setType(int type) {
		this.type = type;
		refresh();
	}

	public void setAccuracy(boolean accuracy) {
		this.accuracy = accuracy;
		refresh();
	}

	/**
	 * A null position keeps the pointer where it is.
	 */
	public void setPosition(TrackPoint position) {
		if (position == null)
			return;
		this.position = position;
		refresh();
	}

	public void setVisible(boolean visible) {
		setEnabled(visible);
		accuracyLayer.setEnabled(visible);
		mMap.render();
	}

	private synchronized void refresh() {
		if (circle != null)
			accuracyLayer.remove(circle);
		circle = null;
		pointer = null;
		if (position != null) {
			if (symbol != null) {
				pointer = new MarkerItem(null, null, position.toGeoPoint());
				pointer.setMarker(symbol);
				if (rotation && type == 0 && position.hasBearing())
					pointer.setRotation(position.getBearing());
			}
			if (accuracy && position.getAccuracy() > 0) {
				circle = new CircleDrawable(position.toGeoPoint(), position.getAccuracy() / 1000.0,
						Style.builder().fillColor(color).fillAlpha(0.2f).strokeColor(color).strokeWidth(1f).build());
				accuracyLayer.add(circle);
			}
		}
		accuracyLayer.update();
		populate();
		mMap.render();
	}

	@Override
	public synchronized MarkerItem createItem(int index) {
		return pointer;
	}

	@Override
	public synchronized int size() {
		return pointer == null ? 0 : 1;
	}
}
