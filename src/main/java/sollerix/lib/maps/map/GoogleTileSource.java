/*
 * Turns a tile into a URL for a global raster layer by replacing placeholders in a template. Each
 * getTileUrl call also advances a per-instance round-robin subdomain index and, when the seed flag
 * is set, a seed-prefix counter. Consecutive tiles therefore spread across hosts and carry varying
 * seeds.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;

import org.oscim.core.Tile;

/**
 * A MapInfo source for Google maps service.
 */
public class GoogleTileSource extends MapInfo {

	private String urlTemplate;

	private String[] subdomains;
	private int subdomainIndex = 0;
	/**
	 * The index is incremented before it is read, so the first URL uses entry 1. With four entries
	 * the order is 1, 2, 3, 0, 1, and so on.
	 */
	private String nextSubdomain() {
		if (++subdomainIndex >= subdomains.length)
			subdomainIndex = 0;
		return subdomains[subdomainIndex];
	}

	private final String galileoSeed = "Galileo";
	private int seedIndex = 0;
	private boolean useSeed = false;
	/**
	 * seedIndex cycles 1 through 6 and then 0, and the method returns that many leading
	 * characters. The first call gives "G", the sixth "Galile" and the seventh an empty prefix, so
	 * the full word is never returned.
	 */
	private String nextGalileoSeed() {
		if (++seedIndex == 7)
			seedIndex = 0;
		return galileoSeed.substring(0, seedIndex);
	}

	public GoogleTileSource(Context context, String mapId, String urlTemplate, int titleRes, int descriptionRes, int zoomMin, int zoomMax, int mapNumber, boolean useSeed, String[] subdomains) {
		// getTileUrl builds every URL from urlTemplate alone and never uses the base address
		// passed here.
		super("http://tile.openstreetmap.org", "", zoomMin, zoomMax, mapNumber, 0);
		
		this.title 	= context.getString(titleRes);
		this.description = context.getString(descriptionRes);
		this.id = mapId;
		
		this.urlTemplate = urlTemplate;
		this.subdomains = subdomains;
		this.useSeed = useSeed;
	}

	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}
	
	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[] { MapRegion.Global };
	}
	
	@Override
	public String getTileUrl(Tile tile) {
		
		String path = this.urlTemplate;

		path = path.replace("{Z}", Integer.toString(tile.zoomLevel));
		path = path.replace("{X}", Integer.toString(tile.tileX));
		path = path.replace("{Y}", Integer.toString(tile.tileY));

		// A null array leaves any {S} in the URL as literal text. A non-null array needs at least
		// one entry, because nextSubdomain indexes into it.
		if (subdomains != null)
			path = path.replace("{S}", nextSubdomain());
		
		if (this.useSeed)
			path = path.replace("{G}", nextGalileoSeed());
		
		// Language goes in last. A template without {L}, like the satellite one, is unaffected.
		path = path.replace("{L}", Shared.getLanguage());
		
		return path;
	}
}
