package sollerix.lib.maps.layers;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MercatorProjection;
import org.oscim.core.PointF;
import org.oscim.core.Tile;
import org.oscim.layers.marker.InternalItem;
import org.oscim.layers.marker.MarkerLayer;
import org.oscim.layers.marker.MarkerRenderer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.SymbolItem;
import org.oscim.utils.FastMath;
import org.oscim.utils.geom.GeometryUtils;

/**
 * Marker renderer that draws the markers falling into one grid square (64 dp) as a single cluster
 * icon with their count. The grid is rebuilt when the zoom level changes, so clusters split as the
 * map zooms in. VTM dropped its own ClusterMarkerRenderer after 0.16; AdventureMarkerLayer2 uses
 * this one. ClusterMember reads the item/clusterSize/clusteredOut fields of its items.
 */
class ClusterMarkerRenderer extends MarkerRenderer {

	private static final int CLUSTER_MAXSIZE = 10;
	private static final int MAP_GRID_SIZE_DP = 64;

	/** Cluster icons by count; counts of CLUSTER_MAXSIZE and more share the last slot. */
	protected final Bitmap[] mClusterBitmaps = new Bitmap[CLUSTER_MAXSIZE + 1];
	protected final int mStyleForeground;
	protected final int mStyleBackground;

	/** log2 of the scale the grid was built for. */
	private int mScaleSaved = -1;

	static class ClusteredItem extends InternalItem {
		int clusterSize;
		boolean clusteredOut;
	}

	public static class ClusterStyle {
		final int foreground;
		final int background;

		public ClusterStyle(int fore, int back) {
			foreground = fore;
			background = back;
		}
	}

	ClusterMarkerRenderer(MarkerLayer markerLayer, MarkerSymbol defaultSymbol, ClusterStyle style) {
		super(markerLayer, defaultSymbol);
		mStyleForeground = style.foreground;
		mStyleBackground = style.background;
	}

	/**
	 * Default cluster icon; AdventureMarkerLayer2 draws its own.
	 */
	protected Bitmap getClusterBitmap(int items) {
		int size = Math.min(items, CLUSTER_MAXSIZE);
		if (mClusterBitmaps[size] == null)
			mClusterBitmaps[size] = new ScreenUtils.ClusterDrawable(MAP_GRID_SIZE_DP - CLUSTER_MAXSIZE + size,
					mStyleForeground, mStyleBackground,
					items >= CLUSTER_MAXSIZE ? "+" : String.valueOf(items)).getBitmap();
		return mClusterBitmaps[size];
	}

	@Override
	protected void populate(int size) {
		cluster(size, Tile.SIZE * mMarkerLayer.map().getMapPosition().scale);
	}

	/**
	 * Puts each item into its grid square at the given scale; the first item of a square becomes
	 * the cluster, the others are clustered out.
	 */
	private void cluster(int size, double scale) {
		final double factor = scale / ScreenUtils.getPixels(MAP_GRID_SIZE_DP);
		final long columns = (long) factor + 1;
		java.util.HashMap<Long, Integer> grid = new java.util.HashMap<>();
		ClusteredItem[] tmp = new ClusteredItem[size];
		for (int i = 0; i < size; i++) {
			ClusteredItem it = tmp[i] = new ClusteredItem();
			it.item = mMarkerLayer.createItem(i);
			MercatorProjection.project(it.item.getPoint(), mMapPoint);
			it.px = mMapPoint.x;
			it.py = mMapPoint.y;
			long slot = (long) (it.px * factor) + (long) (it.py * factor) * columns;
			Integer first = grid.get(slot);
			if (first == null) {
				grid.put(slot, i);
			} else {
				it.clusteredOut = true;
				tmp[first].clusterSize++;
			}
		}
		synchronized (this) {
			mScaleSaved = FastMath.log2((int) scale);
			mUpdate = true;
			mItems = tmp;
		}
	}

	@Override
	public synchronized void update(GLViewport v) {
		final double scale = Tile.SIZE * v.pos.scale;
		if (mItems != null && FastMath.log2((int) scale) != mScaleSaved) {
			mScaleSaved = FastMath.log2((int) scale);
			// rebuilt on the main thread, as populate is
			mMarkerLayer.map().post(new Runnable() {
				@Override
				public void run() {
					cluster(mMarkerLayer.size(), scale);
				}
			});
			return;
		}
		if (!v.changed() && !mUpdate)
			return;
		mUpdate = false;

		if (mItems == null) {
			if (buckets.get() != null) {
				buckets.clear();
				compile();
			}
			return;
		}
		mMarkerLayer.map().viewport().getMapExtents(mBox, 100);
		long flip = (long) scale >> 1;
		double angle = Math.toRadians(v.pos.bearing);
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);

		int numVisible = 0;
		for (InternalItem itm : mItems) {
			ClusteredItem it = (ClusteredItem) itm;
			it.changes = false;
			it.x = (float) ((it.px - v.pos.x) * scale);
			it.y = (float) ((it.py - v.pos.y) * scale);
			if (it.x > flip)
				it.x -= (flip << 1);
			else if (it.x < -flip)
				it.x += (flip << 1);
			if (it.clusteredOut || !GeometryUtils.pointInPoly(it.x, it.y, mBox, 8, 0)) {
				if (it.visible && !it.clusteredOut)
					it.changes = true;
				continue;
			}
			it.dy = sin * it.x + cos * it.y;
			it.visible = true;
			numVisible++;
		}
		buckets.clear();
		if (numVisible == 0) {
			compile();
			return;
		}
		mMapPosition.copy(v.pos);
		mMapPosition.bearing = -mMapPosition.bearing;
		sort(mItems, 0, mItems.length);

		for (InternalItem itm : mItems) {
			ClusteredItem it = (ClusteredItem) itm;
			if (!it.visible || it.clusteredOut)
				continue;
			if (it.changes) {
				it.visible = false;
				continue;
			}
			SymbolItem s = SymbolItem.pool.get();
			if (it.clusterSize > 0) {
				s.set(it.x, it.y, getClusterBitmap(it.clusterSize + 1), true);
				s.offset = new PointF(0.5f, 0.5f);
			} else {
				MarkerSymbol marker = it.item.getMarker();
				if (marker == null)
					marker = mDefaultMarker;
				if (marker.isBitmap())
					s.set(it.x, it.y, marker.getBitmap(), marker.getRotation(), marker.isBillboard());
				else
					s.set(it.x, it.y, marker.getTextureRegion(), marker.getRotation(), marker.isBillboard());
				s.offset = marker.getHotspot();
			}
			mSymbolLayer.pushSymbol(s);
		}
		buckets.set(mSymbolLayer);
		buckets.prepare();
		compile();
	}
}
