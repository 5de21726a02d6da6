/*
 * Turns a tile into a URL for a global raster layer whose tiles are addressed by a quadkey string
 * instead of x, y and zoom. The same call also fills in the locale tag, a fixed version and a
 * subdomain from a per-instance round-robin.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;

import org.oscim.core.Tile;

/**
 * QuadKey Tiles
 */
public class QuadKeyTileSource extends MapInfo {

	private String urlTemplate;
	
	public QuadKeyTileSource(Context context, String mapId, String urlTemplate, int titleRes, int descriptionRes, int zoomMin, int zoomMax, int mapNumber, String[] subdomains) {
		super("http://tile.openstreetmap.org", "", zoomMin, zoomMax, mapNumber, 0);
		
		this.title = context.getString(titleRes);
		this.description = context.getString(descriptionRes);
		this.id = mapId;
		
		this.urlTemplate = urlTemplate;
		this.subdomains = subdomains;
	}
	
	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}

	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[] { MapRegion.Global };
	}
	
	private String[] subdomains;
	private int subdomainIndex = 0;
	/**
	 * The index is incremented before reading, so the first URL uses entry 1. Unlike
	 * GoogleTileSource there is no null check, so the array must be non-null and non-empty.
	 */
	private String nextSubdomain() {
		if (++subdomainIndex >= subdomains.length)
			subdomainIndex = 0;
		return subdomains[subdomainIndex];
	}
	
	/**
	 * Builds one base-4 digit per zoom level, from the top bit down, where the x bit adds 1 and
	 * the y bit adds 2. For example, x=3, y=5, z=3 gives "213", and zoom 0 gives an empty key.
	 */
	private String quadKey(int tileX, int tileY, int tileZ) {

		StringBuilder quadKey = new StringBuilder();
		for (int i = tileZ; i > 0; i--) {
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit += 2;
			}
			quadKey.append(digit + "");
		}
		return quadKey.toString();
	}
	
	private final String version = "999";
	@Override
	public String getTileUrl(Tile tile) {
		
		String path = this.urlTemplate;

		// The quadkey replaces {T}, which the templates place right after the layer's prefix
		// letter.
		path = path.replace("{T}", quadKey(tile.tileX, tile.tileY, tile.zoomLevel));
		// This uses the locale tag, whereas GoogleTileSource fills {L} with the language.
		path = path.replace("{L}", Shared.getLocaleTag());
		path = path.replace("{V}", version);
		path = path.replace("{S}", nextSubdomain());
		
		return path;
	}
}
