/*
 * Builds a list of TileGrid objects, one for each zoom from a start zoom up to an end zoom, and
 * stops adding grids once the running tile total would reach a limit set by the start command.
 * nextTile walks the grids in order using gridIndex and counts each tile it hands out in
 * loadedCount. seekToResume resets that cursor and skips ahead by matching tiles against values
 * from DownloadQuota. markAdventureTiles and markRouteTiles fill the levels above lastLevel with
 * tiles around a path and then mark the set complete.
 */
package sollerix.lib.download;

import sollerix.lib.gps.simplify.GeoMath;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

/**
 * One TileGrid per zoom level from startZoom upward. gridIndex indexes the grid being handed out.
 */
public class TileLevels extends ArrayList<TileGrid> {
	/**
	 * Floor for the start zoom; maxZoom is the end zoom used by the three-argument constructor.
	 */
	private final int minZoom = 10;
	private final int maxZoom = 18;
	private final int defaultZoom = 17;
	/**
	 * Adds 5 tiles on each side, so each path tile adds an 11 by 11 block.
	 */
	private final int tileMargin = 5;
	private int startZoom;//开始的缩放级别
	private int endZoom;//结束的缩放级别
	private int lastLevel;//最后的缩放级别
	private int totalSize;//全部大小
	private int loadedCount;//加载计数器
	private int gridIndex = 0;
	private boolean complete;//是否已覆盖到结束的缩放级别
	private StartCommand startCommand;//开始的命令

	public enum StartCommand {//开始命令
		First(0), Default(1), Force(2), Full(3);
		private int code;

		StartCommand(int i) {
			code = i;
		}

		/**
		 * Any code that matches no value falls back to First.
		 */
		public static StartCommand fromCode(int code) {
			for (StartCommand e : StartCommand.values()) {
				if (e.code == code) {
					return e;
				}
			}
			return First;//默认
		}
	}

	public TileLevels(GeoBounds box, int minZoom, int maxZoom, StartCommand StartCommand) {

		init(box, minZoom, maxZoom, StartCommand);
	}

	public TileLevels(GeoBounds box, int minZoom, StartCommand command) {

		init(box, minZoom, this.maxZoom, command);//maxZoom默认值18
	}

	private void init(GeoBounds box, int minZoom, int maxZoom, StartCommand command) {

		super.clear();
		totalSize = 0;

		// 起始缩放级别至少为10
		if (minZoom < this.minZoom) {
			minZoom = this.minZoom;
		}
		startZoom = minZoom;

		startCommand = command;
		endZoom = maxZoom;
		lastLevel = startZoom;


		// 按开始命令限制瓦片总数
		int sizeLimit = Integer.MAX_VALUE;
		// Full has no limit, First allows 1000 tiles, and Default or Force allow 15000.
		if (command == StartCommand.Full) {
			sizeLimit = Integer.MAX_VALUE;
		} else if (command == StartCommand.First) {
			sizeLimit = 1000;
		} else {
			sizeLimit = 15000;
		}

		for (int z = minZoom; z <= maxZoom; z++) {//逐级添加缩放级别
			TileGrid grid = new TileGrid(z, box.getMinLatitude(),
					box.getMinLongitude(), box.getMaxLatitude(),
					box.getMaxLongitude());
			// A level is added only while the total stays below the limit. Example with First:
			// grids of 300 and 700 tiles give 300 after zoom 10, then 1000 reaches the limit, so
			// only zoom 10 is kept. If the first grid alone reaches the limit, the list stays
			// empty and lastLevel stays at startZoom.
			if (totalSize + grid.getTileCount() >= sizeLimit) {
				break;
			}
			super.add(grid);
			totalSize += grid.getTileCount();//大小增加
			lastLevel = z;
		}

		complete = (lastLevel == endZoom);

		// Construction ends with the cursor already placed for resuming.
		seekToResume();
	}

	private void recomputeSize() {
		totalSize = 0;
		for (TileGrid grid : this) {
			totalSize += grid.getTileCount();
		}
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Exhausted grids are skipped by moving gridIndex forward and recursing; once past the last
	 * grid, every call returns null. loadedCount counts tiles when they are handed out, before
	 * they are fetched.
	 */
	public TileId nextTile() {
		if (gridIndex >= super.size()) {
			return null;
		}
		TileId tile = super.get(gridIndex).next();
		if (tile == null) {
			gridIndex++;
			return nextTile();
		} else {
			loadedCount++;
			return tile;
		}
	}

	/**
	 跳到上次保存的瓦片，从其后继续下载
	 */
	public boolean seekToResume() {
		// Tiles skipped here pass through nextTile, so they are counted in loadedCount.
		gridIndex = 0;

		if (!DownloadQuota.isAllowed()) {
			return false;
		}

		int firstZoom = startZoom;
		int lastZoom = DownloadQuota.getMaxDownloads();
		if (firstZoom > lastZoom) {
			return true;
		}

		while (true) {
			TileId tile = null;

			tile = this.nextTile();
			if (tile == null) {

				// Both branches return false; only when firstZoom equals lastLevel is the quota
				// also switched on.
				if (firstZoom == lastLevel) {
					DownloadQuota.setEnabled(true, 0);
					return false;
				}
				return false;
			}

			firstZoom = tile.getZoom();
			if (tile.getZoom() == lastZoom
					&& tile.getX() == DownloadQuota.getMaxBytes()
					&& tile.getY() == DownloadQuota.getMaxTime()) {
				break;
			}
		}
		return true;
	}

	/**
	 * For each zoom above lastLevel up to endZoom, an existing grid is reused or a new one is
	 * created, and every path point adds a block of tiles around its tile to that grid.
	 */
	public void markAdventureTiles(Adventure adv) {
		adv.loadInfo(false);
		for (int z = lastLevel + 1; z <= endZoom; z++) {//沿关卡路径补充更高的缩放级别
			TileGrid grid = null;
			for (TileGrid g : this) {
				if (g.getZoom() == z) {
					grid = g;
					break;
				}
			}
			boolean newGrid = false;
			if (grid == null) {
				grid = new TileGrid(z);
				newGrid = true;
			}

			int prevX = 0;
			int prevY = 0;
			for (Point point : adv.getPoints()) {

				int x = (int) GeoMath.lonToTileX(z, point.getX());
				int y = (int) GeoMath.latToTileY(z, point.getY());
				// A point in the same tile as the previous point is skipped.
				if (prevX == x && prevY == y) {
					continue;
				}
				prevX = x;
				prevY = y;
				for (int a = x - tileMargin; a <= x + tileMargin; a++) {
					for (int b = y - tileMargin; b <= y + tileMargin; b++) {
						grid.addTile(a, b);//添加瓦片
					}
				}

			}
			if (newGrid) {
				super.add(grid);
			}
		}
		// The total is recomputed because the grids grew, and complete becomes true even if no
		// point added any tile.
		recomputeSize();
		complete = true;
	}

	public void markRouteTiles(Route route) {
		route.loadPoints();
		// Works like markAdventureTiles but takes coordinates from the route's points.
		for (int z = lastLevel + 1; z <= endZoom; z++) {
			TileGrid grid = null;
			for (TileGrid g : this) {
				if (g.getZoom() == z) {
					grid = g;
					break;
				}
			}
			boolean newGrid = false;
			if (grid == null) {
				grid = new TileGrid(z);
				newGrid = true;
			}

			int prevX = 0;
			int prevY = 0;
			for (TrackPoint loc : route.getPoints()) {
				int x = (int) GeoMath.lonToTileX(z, loc.getLongitude());
				int y = (int) GeoMath.latToTileY(z, loc.getLatitude());

				if (prevX == x && prevY == y) {
					continue;
				}
				prevX = x;
				prevY = y;

				for (int a = x - tileMargin; a <= x + tileMargin; a++) {
					for (int b = y - tileMargin; b <= y + tileMargin; b++) {
						grid.addTile(a, b);
					}
				}

			}
			if (newGrid) {
				super.add(grid);
			}
		}
		recomputeSize();
		complete = true;

	}

	public StartCommand getStartCommand() {
		return startCommand;
	}

	public int getLoadedCount() {
		return loadedCount;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getLastLevel() {
		return lastLevel;
	}

	/**
	 * Example: 37 of 150 tiles gives 3700 / 150 = 24 by integer division.
	 */
	public int getPercent() {
		if (loadedCount == 0) {
			return 0;
		}
		float v = loadedCount * 100 / totalSize;
		int percent = (int) v;
		if (percent > v) {
			percent--;
		}
		return percent;
	}
}
