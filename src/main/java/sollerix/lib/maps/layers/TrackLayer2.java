/*
 * Draws the current project's tracks as line drawables and opens a bubble for a tapped track.
 * reload clears the layer and starts a TrackLoader on one background thread; it builds segments
 * for each track and posts each entry to the main looper, where addEntry adds its lines if the
 * layer is enabled. Entries share one list guarded by the layer's monitor, and a loader that is no
 * longer owner.loader drops its results. setTracksVisible and setEnabled switch which entries are
 * drawn, and handleTap snaps the tap onto track segments to choose a track.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.PathSnapper;
import sollerix.lib.maps.data.adventures.TrackBubble;
import sollerix.lib.maps.providers.BalloonItem;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.signs.Project;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.layers.vector.VectorLayer;
import org.oscim.layers.vector.geometries.JtsDrawable;
import org.oscim.layers.vector.geometries.LineDrawable;
import org.oscim.layers.vector.geometries.Style;

import org.oscim.android.MapView;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;

public class TrackLayer2 extends VectorLayer {

	public interface TrackProvider<T> { }

	/**
	 * Holds a track's line segments plus an added flag, which keeps add and remove from acting
	 * twice on the same lines.
	 */
	private static class TrackEntry {
		LineDrawable[] items;
		boolean added;
		Track track;
		boolean keepHidden;

		TrackEntry(Track t, boolean hidden) {
			track = t;
			keepHidden = hidden;
		}

		/**
		 * An entry is drawable only once it has segments and its track is visible, or it is a
		 * favourite and keepHidden is set.
		 */
		boolean isReady() {
			return (items == null || !(track.isVisible() || (keepHidden && track.isFavorite())))
					? false
					: true;
		}
	}

	private class TrackEntryList extends ArrayList<TrackEntry> { }

	private TrackProvider<Track> source;
	private TrackEntryList entries;
	private boolean hidden;
	private TrackLoader loader;

	private final Point tempPoint = new Point();

	public TrackLayer2(MapView mapView, TrackProvider<Track> provider) {
		super(mapView.map());
		this.mapView = mapView;
		includeArchived = AppBase.getInstance().getAppVariant().includesArchivedTracks();
		entries = new TrackEntryList();
		source = provider;
		reload();
	}

	/**
	 * Rebuilds each segment's style, copying every property except the stroke width, which is
	 * replaced by width.
	 */
	private void restyle(LineDrawable[] items, float width) {
		int count = items.length;
		for (int x = 0; x < count; x++) {
			JtsDrawable mk = items[x];
			Style sty = mk.getStyle();

			Style.Builder b = Style.builder();
			b.strokeWidth(width);
			b.strokeColor(sty.strokeColor);
			b.cap(sty.cap);
			b.fillColor(sty.fillColor);
			b.fillAlpha(sty.fillAlpha);
			b.buffer(sty.buffer);
			b.blur(sty.blur);
			b.scaleZoomLevel(sty.scalingZoomLevel);
			b.generalization(sty.generalization);
			b.fixed(sty.fixed);
			b.stipple(sty.stipple);
			b.stippleColor(sty.stippleColor);
			b.stippleWidth(sty.stippleWidth);

			mk.setStyle(b.build());
		}
	}

	/**
	 * Adds every ready entry not yet added; while hidden is set, only favourites are added. A
	 * single update at the end covers all additions.
	 */
	private synchronized void addVisible() {
		for (TrackEntry entry : entries) {
			if (!entry.added && entry.isReady()) {
				if (!hidden || entry.track.isFavorite()) {
					LineDrawable[] items = entry.items;
					for (LineDrawable item : items)
						super.add(item);
					entry.added = true;
				}
			}
		}
		super.update();
	}

	/**
	 * Runs on the main thread for each loaded entry. It does nothing while the layer is disabled;
	 * a later setEnabled(true) adds the entry through addVisible.
	 */
	private synchronized void addEntry(TrackEntry entry) {
		if (!super.isEnabled())
			return;
		if (!entry.added && entry.isReady() && (!hidden || entry.track.isFavorite())) {
			entry.added = true;
			LineDrawable[] items = entry.items;
			for (LineDrawable item : items)
				super.add(item);
			super.update();
		}
	}

	private synchronized void removeVisible() {
		for (TrackEntry entry : entries) {
			if (entry.added) {
				LineDrawable[] items = entry.items;
				for (LineDrawable item : items)
					super.remove(item);
				entry.added = false;
			}
		}
		super.update();
	}

	/**
	 * Clears first, then replaces the loader, so any older loader still running fails its identity
	 * checks and stops adding entries.
	 */
	public synchronized void reload() {
		clearTracks();
		loader = new TrackLoader(this);
		loader.start();
	}

	/**
	 * Removing and then re-adding everything applies the new hidden flag to every entry.
	 */
	public void setTracksVisible(boolean visible) {
		hidden = visible == false;
		removeVisible();
		addVisible();
	}

	private static class TrackLoader implements Runnable {
		private TrackLayer2 owner;
		@SuppressLint("HandlerLeak")
		private final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				synchronized (owner) {
					if (owner.loader == TrackLoader.this)
						owner.addEntry((TrackEntry) m.obj);
				}
			}
		};

		TrackLoader(TrackLayer2 layer) {
			owner = layer;
			entries = layer.entries;
		}

		private ExecutorService executor;
		private TrackEntryList entries;

		private void start() {
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override
		public void run() {
			try {
				long pid = Project.currentId();
				TrackList list =
						pid == 0 ? new TrackList(true) : new TrackList(pid);
				for (Track track : list) {
					if (pid == 0 || pid == track.getProjectId()) {
						TrackEntry entry = new TrackEntry(track, owner.includeArchived);
						Highlightable h = TrackSegmentBuilder.create(track);
						if (h.hasSegments()) {
							entry.items = h.getSegments();
							Message msg = handler.obtainMessage(-1, entry);
							handler.sendMessage(msg);
						} else
							track.setVisible(false);
						synchronized (owner) {
							if (owner.loader == this)
								entries.add(entry);
						}
					}
				}
				if (owner.includeArchived) {
					list = new TrackList(false, true);
					for (Track track : list) {
						TrackEntry entry = new TrackEntry(track, owner.includeArchived);
						Highlightable h = TrackSegmentBuilder.create(track);
						if (h.hasSegments()) {
							entry.items = h.getSegments();
							Message msg = handler.obtainMessage(-1, entry);
							handler.sendMessage(msg);
						} else
							track.setVisible(false);
						synchronized (owner) {
							if (owner.loader == this)
								entries.add(entry);
						}
					}
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
			executor.shutdown();
			executor = null;
		}
	}

	@Override
	public boolean onGesture(Gesture g, MotionEvent e) {
		if (g instanceof Gesture.Tap)
			return handleTap(e, tapListener);
		return false;
	}

	/**
	 * Does nothing at all when the app supports signs. Otherwise only a real change of state adds
	 * or removes the drawn lines.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (Shared.AppConfig.isSupportsSigns())
			return;
		if (super.isEnabled() == enabled)
			return;
		super.setEnabled(enabled);
		if (enabled)
			addVisible();
		else
			removeVisible();
	}

	/**
	 * Snaps the tap onto each segment of every ready track in view. A snapped point within a 30 px
	 * box wins, with the lowest on screen preferred; if there is none, the track whose snapped
	 * point is nearest within 50 px (squared 2500) is chosen.
	 */
	protected synchronized boolean handleTap(MotionEvent e, TrackTapListener listener) {
		if (!super.isEnabled() ||
				TrackRecorder.isRecording() ||
				Tracker.isInstanceRecording())
			return false;

		if (!super.isEnabled())
			return false;

		// items first gives the entry count and is then reused for each track's points, while n
		// keeps the entry count.
		ArrayList<?> items = entries;
		if (items == null)
			return false;

		int n = items.size();
		if (n == 0)
			return false;

		int tapIndex = -1;
		int centerX = (int) e.getX() - mMap.getWidth() / 2;
		int centerY = (int) e.getY() - mMap.getHeight() / 2;
		double tapMaxY = -Double.MAX_VALUE;
		double closest = 2500.0D;
		int closestIndex = -1;
		TrackPoint snapped;
		float x, y;

		BoundingBox bounds = mMap.getBoundingBox(128);
		// The tap in geographic coordinates, which is the point snapped onto each segment.
		GeoPoint tap = mMap.viewport().fromScreenPoint(e.getX(), e.getY());
		TrackPoint trackTap = new TrackPoint(tap);
		TrackPoint trackAttach = null;

		for (int i = 0; i < n; i++) {
			if (entries.get(i).isReady()) {
				Track track = entries.get(i).track;
				if (!bounds.intersects(track.getBounds()))
					continue;
				items = track.getPoints();
				// Each pair of consecutive points forms one segment, so a track with fewer than
				// two points is never matched.
				for (int j = 1; j < items.size(); j++) {
					snapped = PathSnapper.snapToSegment(trackTap, (TrackPoint) items.get(j - 1),
							(TrackPoint) items.get(j));
					mMap.viewport().toScreenPoint(snapped.toGeoPoint(), tempPoint);
					x = (float) (tempPoint.x - centerX);
					y = (float) (tempPoint.y - centerY);
					// the snapped point lies within 30 px of the tap
					if (x >= -30 && y >= -30 && x <= 30 && y <= 30 && tempPoint.y > tapMaxY) {
						tapMaxY = tempPoint.y;
						tapIndex = i;
						trackAttach = snapped;
					}
					if (tapIndex < 0) {
						double dist = x * x + y * y;
						if (!(dist > closest)) {
							closest = dist;
							closestIndex = i;
							trackAttach = snapped;
						}
					}
				}
			}
		}
		if (tapIndex < 0)
			tapIndex = closestIndex;
		if (tapIndex >= 0 && listener.onTap(tapIndex, trackAttach, e.getX(), e.getY())) {
			mMap.render();
			return true;
		}
		return false;
	}

	private MapView mapView;
	/**
	 * Read once from the app variant; it decides whether archived tracks load and sets each
	 * entry's keepHidden.
	 */
	private final boolean includeArchived;

	public interface TrackTapListener {
		boolean onTap(int i, TrackPoint snapped, float x, float y);
	}

	/**
	 * Widens the tapped track by 1.5 (a width of 4 becomes 6) and opens a bubble at the snapped
	 * point, or at the raw tap when there is none. When the bubble hides, the original width is
	 * restored.
	 */
	private final TrackTapListener tapListener = new TrackTapListener() {
		@Override
		public boolean onTap(int i, TrackPoint snapped, float x, float y) {
			if (source == null)
				return false;
			final TrackLayer2 layer = TrackLayer2.this;
			final TrackEntry entry = layer.entries.get(i);
			Track track = entry.track;
			layer.restyle(entry.items, track.getWidth() * 1.5f);
			layer.update();
			GeoPoint tap = (snapped != null) ? snapped.toGeoPoint()
					: layer.mapView.map().viewport().fromScreenPoint(x, y);
			TrackBubble bubble = new TrackBubble(layer.mapView);
			bubble.setTrack(track);
			bubble.setListener(new BalloonOverlay.HideListener() {
				@Override
				public void onHidden() {
					layer.restyle(entry.items, track.getWidth());
					layer.update();
				}
			});
			bubble.show(new BalloonItem(track.getName(), null, tap), null);
			return true;
		}
	};

	/**
	 * Detaches the segments that were added, empties the layer's drawables and the entry list,
	 * then redraws.
	 */
	public synchronized void clearTracks() {
		for (TrackEntry entry : entries) {
			if (entry.added) {
				for (LineDrawable p : entry.items)
					super.remove(p);
				entry.added = false;
			}
		}
		mDrawables.clear();
		entries.clear();
		super.update();
	}
}
