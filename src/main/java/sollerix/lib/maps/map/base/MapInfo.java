package sollerix.lib.maps.map.base;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.settings.Preferences;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.source.HttpEngine;
import org.oscim.tiling.source.UrlTileSource;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * One map of the catalogue: its id, names, zoom range, regions and the way its tiles are had.
 * Raster maps fetch their tiles through HttpTileSource from getTileUrl; local vector maps are read
 * from the file at getPath.
 */
public abstract class MapInfo extends BitmapTileSource {

	protected String name;
	protected String title;
	protected String description;
	protected String id;
	protected boolean overlay;
	protected boolean sollerixFormat;

	private final int mapId;
	private final int version;
	private boolean online;
	private boolean cacheable;
	private String legend;
	private int legendHeaderResId;
	private String versionLabel;
	private long cacheSize = -1;

	/**
	 * @param mapId Unique number of the map, part of its stored tile file names
	 * @param version Version of the map's tiles
	 */
	public MapInfo(String url, String tilePath, int zoomMin, int zoomMax, int mapId, int version) {
		super(url, tilePath, zoomMin, zoomMax);
		this.mapId = mapId;
		this.version = version;
		setHttpEngine(new HttpEngine.Factory() {
			@Override
			public HttpEngine create(UrlTileSource tileSource) {
				return new HttpTileSource((MapInfo) tileSource);
			}
		});
	}

	public MapInfo(String url, int zoomMin, int zoomMax, int mapId, int version) {
		this(url, "/{Z}/{X}/{Y}.png", zoomMin, zoomMax, mapId, version);
	}

	public abstract Shared.MapType getMapType();

	public abstract MapRegion[] getRegions();

	@Override
	public abstract String getTileUrl(Tile tile);

	public String getId() {
		return id;
	}

	public String getName() {
		return name != null ? name : title;
	}

	public String getDisplayName() {
		return getName();
	}

	public String getAbout() {
		return versionLabel == null ? description : description + "\n" + versionLabel;
	}

	public String getMapKey() {
		return id;
	}

	public int getMapId() {
		return mapId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersionLabel(String versionLabel) {
		this.versionLabel = versionLabel;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	/**
	 * Tiles of online and cacheable maps may be downloaded for offline use.
	 */
	public boolean isDownloadable() {
		return online || cacheable;
	}

	public boolean isOverlay() {
		return overlay;
	}

	public boolean isVectorMap() {
		return sollerixFormat;
	}

	/**
	 * @param legend "!!"-separated legend page ids
	 * @param headerResId String resource with the "!!"-separated page titles
	 */
	public void setLegend(String legend, int headerResId) {
		this.legend = legend;
		this.legendHeaderResId = headerResId;
	}

	public String getLegend() {
		return legend;
	}

	public boolean hasLegend() {
		return legend != null;
	}

	public int getHeaderResId() {
		return legendHeaderResId;
	}

	/**
	 * The map's info screen (its legend) is available.
	 */
	public boolean isAvailable() {
		return hasLegend();
	}

	/**
	 * Bytes to skip at the start of each fetched tile.
	 */
	public int getHeaderSize() {
		return 0;
	}

	public void setRequestHeaders(HttpURLConnection connection) {
		for (Map.Entry<String, String> header : getRequestHeader().entrySet()) {
			connection.addRequestProperty(header.getKey(), header.getValue());
		}
	}

	public void prepareConnection(HttpURLConnection connection) {
		setRequestHeaders(connection);
	}

	public int getMinZoom() {
		return getZoomLevelMin();
	}

	public int getMaxZoom() {
		return getZoomLevelMax();
	}

	/**
	 * Lowest zoom level whose tiles are downloaded.
	 */
	public int getZoomCutoff() {
		return getZoomLevelMin();
	}

	/**
	 * Path of the local map file; null for online maps.
	 */
	public String getPath() {
		return null;
	}

	public String getFilePath() {
		return getPath();
	}

	public String getFileName() {
		return getPath();
	}

	/**
	 * Directory of the stored tiles, below the current map path.
	 */
	public String getDirectoryName() {
		return id;
	}

	/**
	 * Offline POI search needs the map's POI file (.mai) beside the map file.
	 */
	public boolean supportsSearch() {
		String path = getPath();
		return path != null && new File(path.substring(0, path.length() - 1) + "i").exists();
	}

	/**
	 * -1 until updateCacheSize has measured it.
	 */
	public long getCacheSize() {
		return cacheSize;
	}

	public void updateCacheSize() {
		cacheSize = sizeOf(new File(Preferences.getCurrentMapPath() + getDirectoryName()));
	}

	private static long sizeOf(File file) {
		if (!file.isDirectory()) return file.length();
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) size += sizeOf(f);
		}
		return size;
	}

	public boolean isCacheDeletable() {
		return isDownloadable();
	}

	public void refreshState() {
		updateCacheSize();
	}

	/**
	 * Stores the map's fetched tiles in the given tile store.
	 */
	public void setTileSource(ITileCache tileCache) {
		setCache(tileCache);
	}

	/**
	 * A new source for a local vector map file; the caller sets the file.
	 */
	public MapFileTileSource createTileSource() {
		return new AdmTileSource();
	}

	public MapFileTileSource getTileSource() {
		MapFileTileSource source = createTileSource();
		source.setMapFile(getPath());
		return source;
	}

	/**
	 * What TileProviders.configure needs to set the tile providers up for this map.
	 */
	public MapInfo getProviderConfig() {
		return this;
	}
}
