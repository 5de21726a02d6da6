/*
 * Draws the current project's waypoints as labelled map markers and routes taps and long presses
 * on them. reloadItems makes a TrackPointMarker for each waypoint and gives it a combined title,
 * icon and description symbol from buildLabelSymbol. updateItem and the remove methods edit
 * mItemList and repopulate. onGesture hands gestures to handleTapAt, which picks a marker index
 * and runs the tap or long-press listener; a waypoint tap opens the TrackBubble. setSelected takes
 * one marker off the list until restoreSelected puts it back.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.R;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.signs.Project;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.tracking.WaypointSymbols;

import android.content.res.Resources;
import android.graphics.Color;

import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerInterface;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaypointLayer extends ItemizedLayer implements GestureListener {
	static final Logger log = LoggerFactory.getLogger(WaypointLayer.class);

	/**
	 * The marker that setSelected took off the list, or null when none is held out.
	 */
	private TrackPointMarker selected;
	private WaypointSymbols settings;
	private MapView mapView;
	private BalloonOverlay popupHandler;
	/**
	 * Fallback for hit tests on items whose own symbol is null.
	 */
	private final MarkerSymbol defaultSymbol;
	private TrackPointFilter<TrackPointMarker> filter;
	private final Point tmpPoint = new Point();

	private final Paint titlePaint;
	private final Paint descriptionPaint;
	private final OnItemActionListener tapListener = new OnItemActionListener() {
		@Override
		public boolean run(int index) {
			// A null filter disables taps as well as long presses.
			if(WaypointLayer.this.filter==null) return false;
			MarkerInterface marker = WaypointLayer.this.mItemList.get(index);
			// Waypoint markers open the bubble and count as handled. Other items go to
			// onSingleTapUpHelper.
			if(marker instanceof TrackPointMarker) {
				TrackPointMarker trackPoint = (TrackPointMarker)marker;
				trackPoint.dispatchTo(popupHandler, mapView);
				return true;
			}
			return WaypointLayer.this.onSingleTapUpHelper(index, WaypointLayer.this.mItemList.get(index));
		}
	};
	private final OnItemActionListener longPressListener = new OnItemActionListener() {
		@Override
		public boolean run(int index) {
			if(WaypointLayer.this.filter==null) return false;
			return WaypointLayer.this.onLongPressHelper(index, WaypointLayer.this.mItemList.get(index));
		}
	};
	
	public static interface TrackPointFilter<T> {
		public boolean accept(Waypoint waypoint);
	}
	public static interface OnItemActionListener {
		public boolean run(int index);
	}

	public WaypointLayer(MapView mapView, WaypointSymbols settings, TrackPointFilter<TrackPointMarker> filter) {
		super(mapView.map(), new ArrayList<MarkerInterface>(), settings.getDefaultSymbol(), null);

		this.mapView = mapView;
		this.settings = settings;
		this.popupHandler = new TrackBubble(mapView, new TrackBubble.TrackSelectListener() {
			@Override
			public void onTrackSelected(Waypoint track) {
				// Picking a track in the bubble only runs the filter, and its boolean result is
				// not used.
				WaypointLayer.this.passesFilter(track);
			}
		});
		this.defaultSymbol = settings.getDefaultSymbol();
		this.filter = filter;

		Resources resources = mapView.getContext().getResources();
		// The text size comes from an integer resource, and titlePaint is used for both title and
		// description text.
		float textSize = resources.getInteger(R.integer.waypoint_text);
		this.titlePaint = CanvasAdapter.newPaint();
		this.titlePaint.setStyle(Paint.Style.FILL);
		this.titlePaint.setColor(Color.BLACK);
		this.titlePaint.setTextSize(textSize);
		this.descriptionPaint = CanvasAdapter.newPaint();
		this.descriptionPaint.setStyle(Paint.Style.FILL);
		// Translucent white in ARGB with alpha 0xb4, used as the label background fill.
		this.descriptionPaint.setColor(0xb4ffffff);
	}
	private MarkerSymbol buildLabelSymbol(TrackPointMarker marker, Bitmap icon) {
		String title = marker.title;
		boolean hasTitle = title != null && title.length() > 0;
		String description = marker.description;
		boolean hasDescription = description != null && description.length() > 0;
		// With no text there is no label symbol. The marker's symbol is then null, and hit tests
		// fall back to defaultSymbol.
		if(!hasTitle && !hasDescription) return null;

		// gap is the icon width plus 12, so a 32 px icon gives 44.
		int gap = icon.getWidth()+12;
		int padding = 6;
		int titleWidth = 0;
		int titleHeight = 0;
		int descriptionWidth = 0;
		int descriptionHeight = 0;

		// The top slot holds the title, or the description when there is no title.
		String text = hasTitle ? marker.title : marker.description;
		titleWidth = (int)this.titlePaint.getTextWidth(text)+padding;
		titleHeight = (int)this.titlePaint.getTextHeight(text)+padding;

		int iconWidth = icon.getWidth();

		String label = "";
		if(hasDescription) {
			label = marker.description;
			// Description sizes are measured with titlePaint as well.
			descriptionWidth = (int)this.titlePaint.getTextWidth(label)+padding;
			descriptionHeight = (int)this.titlePaint.getTextHeight(label)+padding;
		}

		int width = Math.max(Math.max(titleWidth, descriptionWidth), iconWidth);
		// Height stacks the title, the icon (its width is taken as its height) and the gap. For
		// example, a 20 px title and a 32 px icon give 20+32+44 = 96.
		int height = titleHeight+iconWidth+gap;
		Bitmap bitmap = CanvasAdapter.newBitmap(width, height, 0);
		Canvas canvas = CanvasAdapter.newCanvas();
		canvas.setBitmap(bitmap);

		Bitmap titleSign = CanvasAdapter.newBitmap(titleWidth+3, titleHeight+3, 0);
		Canvas signCanvas = CanvasAdapter.newCanvas();
		signCanvas.setBitmap(titleSign);
		if(hasTitle) {
			// A circle centred on the corner, with radius twice the full label width, paints the
			// sign background in the translucent fill.
			signCanvas.drawCircle(0, 0, width*2, this.descriptionPaint);
			signCanvas.drawText(marker.title, 3, titleHeight-3, this.titlePaint);
		}

		if(hasDescription) {
			Bitmap labelSign = CanvasAdapter.newBitmap(descriptionWidth+3, descriptionHeight+3, 0);
			Canvas labelCanvas = CanvasAdapter.newCanvas();
			labelCanvas.setBitmap(labelSign);

			labelCanvas.drawCircle(0, 0, width*2, this.descriptionPaint);
			labelCanvas.drawText(label, 3, descriptionHeight-3, this.titlePaint);
			// The description sign is centred horizontally, 3 px above the bottom edge.
			canvas.drawBitmap(labelSign, (width*0.5f)-(descriptionWidth*0.5f), height-descriptionHeight-3);
		}
		// The title sits centred at the top and the icon in the vertical middle of the label.
		canvas.drawBitmap(titleSign, (width*0.5f)-(titleWidth*0.5f), 0);
		canvas.drawBitmap(icon, (width*0.5f)-(iconWidth*0.5f), (height*0.5f)-(iconWidth*0.5f));

		MarkerSymbol.HotspotPlace place = MarkerSymbol.HotspotPlace.CENTER;
		return new MarkerSymbol(bitmap, place, true);
	}
	public synchronized void updateItem(final TrackPointMarker marker) {
		MarkerItem item = null;
		for(MarkerInterface temp: this.mItemList) {
			// Matches by database id. Every list item is cast to TrackPointMarker.
			if(((TrackPointMarker)temp).getTrackPoint().getDbId() != marker.getTrackPoint().getDbId()) continue;
			item = (MarkerItem)temp;
			break;
		}
		if(item != null)	this.removeMarker(item);
		// A hidden waypoint is only removed and never re-added.
		if(!marker.getTrackPoint().isVisible()) return;

		Bitmap bitmap = new AndroidBitmap(marker.getIcon());
		// Rebuilds the label so changes to the title or description show up.
		marker.setMarker(this.buildLabelSymbol(marker, bitmap));
		this.addMarker(marker);
	}
	public void setSelected(Waypoint track) {
		// Any earlier selection is put back first, so at most one marker is held out.
		this.restoreSelected();
		for(MarkerInterface temp: this.mItemList) {
			if(!(temp instanceof TrackPointMarker)) continue;
			TrackPointMarker marker = (TrackPointMarker)temp;
			if(marker.getTrackPoint().getDbId() != track.getDbId()) continue;
			this.selected = marker;
			break;
		}
		if(this.selected == null) return;
		// The selected marker leaves the map until restoreSelected adds it back.
		super.removeItem(this.selected);
	}

	@Override
	public boolean onGesture(Gesture g, MotionEvent e) {
		OnItemActionListener handler;
		if(g instanceof Gesture.Tap) {
			handler = this.tapListener;
		}
		else if(g instanceof Gesture.LongPress) {
			handler = this.longPressListener;
		}
		else return false;
		return this.handleTapAt(e, handler);
	}
	// Picks the topmost marker under the touch, else the nearest one within 50 pixels.
	protected boolean handleTapAt(MotionEvent e, OnItemActionListener handler) {
		// Gestures are ignored while recording or when the layer is disabled.
		if(TrackRecorder.isRecording()) return false;
		if(!this.isEnabled()) return false;
		final int size = this.mItemList.size();
		if(size == 0) return false;

		int hitIndex = -1;
		int nearestIndex = -1;
		// Squared pixel limit, 50 px. For example, an offset of (36, 36) gives 2592 and is out of
		// reach.
		double diff = 2500.0;
		final int x = (int) e.getX() - mMap.getWidth() / 2;
		final int y = (int) e.getY() - mMap.getHeight() / 2;
		BoundingBox bounds = this.mMap.getBoundingBox(128);
		double maxY = -Double.MAX_VALUE;
		for(int iCnt = 0; iCnt < size; iCnt++) {
			MarkerItem item = (MarkerItem)this.mItemList.get(iCnt);
			if(!bounds.contains(item.geoPoint)) continue;
			this.mMap.viewport().toScreenPoint(item.getPoint(), this.tmpPoint);
			float itemX = (float)(this.tmpPoint.x - x);
			float itemY = (float)(this.tmpPoint.y - y);
			MarkerSymbol marker = item.getMarker();
			// Items with no symbol of their own, such as those without label text, are tested
			// against the default symbol.
			if (marker == null) marker = this.defaultSymbol;
			if(marker.isInside(itemX, itemY)) {
				// Of overlapping hits, the one lowest on screen, with the largest y, wins.
				if(this.tmpPoint.y > maxY) {
					maxY = this.tmpPoint.y;
					hitIndex = iCnt;
				}
			}
			// The nearest marker is only tracked until a direct hit exists.
			if(hitIndex < 0) {
				double dist = itemX * itemX + itemY * itemY;
				if (dist > diff) continue;
				diff = dist;
				nearestIndex = iCnt;
			}
		}
		if(hitIndex < 0) hitIndex = nearestIndex;
		// The renderer and map refresh only when the listener handled the index.
		if(hitIndex >= 0 && handler.run(hitIndex)) {
			mMarkerRenderer.update();
			mMap.render();
			return true;
		}
		return false;
	}
	public boolean addMarker(MarkerItem marker) {
		boolean value = mItemList.add(marker);
		// Every list change is followed by populate, so the rendered items match mItemList.
		this.populate();
		return value;
	}
	@Override
	public void removeAllItems() {
		this.removeAllItems(true);
	}
	@Override
	public void removeAllItems(boolean withUpdate) {
		mItemList.clear();
		if (withUpdate) populate();
	}
	public void restoreSelected() {
		if(this.selected == null) return;
		super.addItem(this.selected);
		this.selected = null;
	}
	@Override
	public MarkerItem createItem(int index) {
		return (MarkerItem)this.mItemList.get(index);
	}
	protected boolean passesFilter(Waypoint track) {
		return this.filter.accept(track);
	}

	public void reloadItems() {
		// The list is cleared directly and refilled, and populate runs once at the end.
		mItemList.clear();
		long current = Project.currentId();
		WaypointList trackList = new WaypointList(true);
		for(Waypoint track: trackList) {
			// A current project id of zero keeps waypoints of every project. Visibility is not
			// checked here, unlike in updateItem.
			if(current != 0 && current != track.getProjectId()) continue;
			TrackPointMarker marker = new TrackPointMarker(track, this.settings, this.mapView.getContext());

			Bitmap bitmap = new AndroidBitmap(marker.getIcon());
			marker.setMarker(this.buildLabelSymbol(marker, bitmap));
			super.addItem(marker);
		}
		super.populate();
	}
	@Override
	public MarkerItem removeItem(int position) {
		MarkerItem removed = (MarkerItem)this.mItemList.remove(position);
		this.populate();
		return removed;
	}
	public boolean removeTrackPoint(TrackPointMarker track) {
		MarkerItem matched = null;
		for(MarkerInterface temp: this.mItemList) {
			// Matches by database id rather than identity, so a new marker for the same waypoint
			// removes the old one.
			TrackPointMarker marker = (TrackPointMarker)temp;
			if(marker.getTrackPoint().getDbId() != track.getTrackPoint().getDbId()) continue;
			matched = (MarkerItem)temp;
			break;
		}
		if(matched == null) return false;
		this.removeMarker(matched);
		return true;
	}
	public boolean removeMarker(MarkerItem marker) {
		boolean value = mItemList.remove(marker);
		this.populate();
		return value;
	}

}
