/*
 * Shows the current project's visible work items as sign markers that respond to taps and long
 * presses. The constructor calls reload, which starts a background SignLoader. The loader adds
 * signs under the layer's lock, then posts to the main thread, which schedules populate 250 ms
 * later. Gestures go through findHitItem to pick a marker index and then to the SignListener. A
 * tap on a work item with a title or description also opens the popup. reload clears the list and
 * bumps loadGeneration, so an older loader stops adding signs.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.signs.Project;
import sollerix.lib.signs.work.SignPopupHandler;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Viewport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignLayer extends MarkerLayer implements GestureListener {
	static final Logger log = LoggerFactory.getLogger(SignLayer.class);

	private List<MarkerItem> items;
	private SignListener<WorkItemMarker> signListener;
	private BalloonOverlay popupHandler;
	private int maxSize = Integer.MAX_VALUE;
	private MapView mapView;
	/**
	 * Bumped by reload so that an older loader stops adding signs.
	 */
	private int loadGeneration;

	/**
	 * Reused screen-position buffer for hit tests. It is only touched inside the synchronized
	 * findHitItem.
	 */
	private final Point tmpPoint = new Point();

	private final IndexAction tapListener = new IndexAction() {
		@Override
		public boolean run(int index) {
			SignLayer  self = SignLayer.this;
			// With no listener, neither taps nor popups are handled.
			if(self.signListener == null) return false;

			MarkerItem marker = self.items.get(index);
			if(marker instanceof WorkItemMarker) {
				// If the listener consumes the tap, no popup is shown.
				if(self.onTap(index, marker)) return true;
				String description = marker.description;
				String title = marker.title;
				if((description != null && description.length() > 0) || (title != null && title.length() > 0)) {
					((WorkItemMarker)marker).bindTo(self.popupHandler, self.mapView);
				}
				// Work-item taps count as handled even without a popup, so findHitItem still
				// redraws.
				return true;
			}
			return self.onTap(index, marker);
		}
	};
	private final IndexAction longPressListener = new IndexAction() {
		@Override
		public boolean run(int index) {
			SignLayer  self = SignLayer.this;
			if(self.signListener == null) return false;
			return self.onLongPress(index, self.items.get(index));
		}
	};
	public static interface SignListener<T> {
		boolean onSignTap(int index, WorkItemMarker marker);
		boolean onSignLongPress(int index, WorkItemMarker marker);
	}

	public SignLayer(MapView map, SignListener<WorkItemMarker> listener) {
		// There is no shared default symbol, because addSign gives every sign its own.
		super(map.map(), (MarkerSymbol)null);
		this.mapView = map;
		this.items = new ArrayList<MarkerItem>();
		this.signListener = listener;
		this.popupHandler = new SignPopupHandler(map);
		// Loading starts at once, so the layer fills in asynchronously after construction.
		this.reload();
	}
	private synchronized void addSign(WorkItem work) {
		if(work == null) return;

		WorkItemMarker itemMarker = new WorkItemMarker(work);
		MarkerSymbol.HotspotPlace place = MarkerSymbol.HotspotPlace.CENTER;
		// Each sign gets its own round-map symbol centred on its position.
		itemMarker.setMarker(new MarkerSymbol(work.getSymbol(SvgBitmap.ViewType.RoundMap), place));

		itemMarker.setTitle(work.getName());
		this.items.add(itemMarker);
	}
	private void refreshLater() {
		// new Handler() binds to the calling thread's Looper. Here it is called from the loader's
		// main-Looper handler, so populate runs on the main thread.
		Handler delayedHandler = new Handler();
		delayedHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				populate();
			}
		}, 250);
	}
	// Picks the topmost sign under the touch, else the nearest one within 50 pixels.
	protected synchronized boolean findHitItem(MotionEvent e, IndexAction action) {
		// Sign gestures are ignored while a track is being recorded.
		if(TrackRecorder.isRecording()) return false;
		final int size = this.items.size();
		if(size == 0) return false;

		int hitIndex = -1;
		int nearestIndex = -1;
		// 2500 is the squared distance limit, that is 50 pixels.
		double diff = 2500.0;
		// The touch point is shifted by half the map size, so itemX and itemY become each marker's
		// offset from the touch.
		final int x = (int)e.getX()-mMap.getWidth()/2;
		final int y = (int)e.getY()-mMap.getHeight()/2;
		// Markers outside the box from getBoundingBox(128) are skipped before projection.
		BoundingBox bounds = mMap.getBoundingBox(128);
		Viewport position = mMap.viewport();

		MarkerItem marker;
		int iCnt;
		double maxY = -Double.MAX_VALUE;
		for(iCnt = 0; iCnt < size; ++iCnt) {
			marker = this.items.get(iCnt);
			if(!(marker instanceof WorkItemMarker)) continue;
			if(!bounds.contains(marker.geoPoint)) continue;
			position.toScreenPoint(marker.getPoint(), this.tmpPoint);
			float itemX = (float)(this.tmpPoint.x-x);
			float itemY = (float)(this.tmpPoint.y-y);
			// Among markers whose symbol contains the touch, the one with the largest screen y,
			// lowest on screen, wins.
			if(marker.getMarker().isInside(itemX, itemY) && this.tmpPoint.y > maxY) {
				maxY = this.tmpPoint.y;
				hitIndex = iCnt;
			}
			// The nearest marker is only tracked until a direct hit exists. For example, an offset
			// of (30, 40) gives 2500 and is kept, while (40, 40) gives 3200 and is skipped.
			if(hitIndex < 0) {
				double dist = itemX*itemX + itemY*itemY;
				if(dist > diff) continue;
				diff = dist;
				nearestIndex= iCnt;
			}
		}
		if(hitIndex < 0) hitIndex = nearestIndex;

		// The layer redraws only when the action reports the gesture as handled.
		if(hitIndex >= 0 && action.run(hitIndex)) {
			mMarkerRenderer.update();
			mMap.render();
			return true;
		}
		return false;
	}
	@Override
	public boolean onGesture(Gesture g, MotionEvent e) {
		IndexAction handler;
		if(g instanceof Gesture.Tap) {
			handler = this.tapListener;
		}
		else if(g instanceof Gesture.LongPress) {
			handler = longPressListener;
		}
		else return false;
		return this.findHitItem(e, handler);
	}
	@Override
	public synchronized MarkerItem createItem(int index) {
		return this.items.get(index);
	}
	public synchronized void reload() {
		this.items.clear();
		// The generation is bumped under the lock, so a loader still running breaks out at its
		// next check before addSign.
		this.loadGeneration++;
		// Each reload starts a fresh loader on its own one-thread executor.
		new SignLoader(this).start();
	}
	protected boolean onLongPress(int index, MarkerItem item) {
		return this.signListener.onSignLongPress(index, (WorkItemMarker)item);
	}
	@Override
	public synchronized int size() {
		return Math.min(this.items.size(), this.maxSize);
	}
	protected boolean onTap(int index, MarkerItem item) {
		if(item instanceof WorkItemMarker) return this.signListener.onSignTap(index, (WorkItemMarker)item);
		return false;
	}
	public synchronized void removeSign(long id) {
		MarkerItem item = null;
		for(MarkerItem temp: this.items) {
			// Every item is cast to WorkItemMarker, and if ids repeat the last match wins.
			if(((WorkItemMarker)temp).getWorkItem().getId() == id) item = temp;
		}
		if(item == null) return;
		this.removeSignItem(item);
		super.populate();
	}
	public synchronized boolean removeSignItem(MarkerItem item) {
		boolean value = this.items.remove(item);
		this.populate();
		return value;
	}
	public synchronized void replaceSign(long id) {
		MarkerItem item = null;
		for(MarkerItem temp: this.items) {
			if(((WorkItemMarker)temp).getWorkItem().getId() == id) item = temp;
		}
		if(item != null) this.removeSignItem(item);
		// The reloaded item is added even when no old marker matched. A null result from load adds
		// nothing, because addSign returns early on null.
		this.addSign(WorkItem.load(id));
		super.populate();
	}

	private static class SignLoader implements Runnable {
		/**
		 * The refresh goes to the layer that started this loader.
		 */
		private SignLayer owner;
		/**
		 * Bound to the main Looper.
		 */
		private final Handler updateHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				owner.refreshLater();
			}
		};
		private ExecutorService executor;
		private final int generation;
		SignLoader(SignLayer signLayer) {
			this.owner = signLayer;
			// Captures the generation at creation time. reload has already bumped it before
			// creating this loader.
			this.generation = signLayer.loadGeneration;
		}
		private void start() {
			this.executor = Executors.newFixedThreadPool(1);
			this.executor.execute(this);
		}
		@Override
		public void run() {
			try {
				long current = Project.currentId();
				WorkItemList workList = new WorkItemList();
				for(WorkItem work : workList) {
					// A current project id of zero admits work items of every project.
					if(current != 0) {
						if(current != work.getProjectId()) continue;
					}
					if(!work.isVisibleFlag()) continue;
					synchronized(this.owner) {
						// The generation check and the add share the owner's lock with reload, so
						// no sign from an outdated load is added after the list is cleared.
						if(this.owner.loadGeneration != this.generation) break;
						this.owner.addSign(work);
					}
				}
				// The refresh is posted even if the loop stopped early. handleMessage ignores the
				// message content and only schedules a refresh.
				Message message = this.updateHandler.obtainMessage(-1, workList);
				this.updateHandler.sendMessage(message);
			}
			catch(Exception ex) {}

			// The one-thread pool is shut down after its single task.
			this.executor.shutdown();
			this.executor = null;
		}
	}
}
