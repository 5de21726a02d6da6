/*
 * Turns tiles into WMTS GetTile URLs for the France region by putting column, row and zoom into a
 * template. Tiles are marked cacheable. setRequestHeaders adds a User-Agent header to each
 * connection handed to it.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;

import org.oscim.core.Tile;

import java.net.HttpURLConnection;

/**
 * A MapInfo source for IGN Wmts Maps
 */
public class IgnWmtsTileSource extends MapInfo {

	private String urlTemplate;
	
	public IgnWmtsTileSource(Context context, String mapId, String urlTemplate, int title, int description, int zoomMin, int zoomMax, int mapNumber) {
		// The version is fixed at 0, and the base address passed here is not used by getTileUrl.
		super("https://wxs.ign.fr", zoomMin, zoomMax, mapNumber, 0);
		super.setCacheable(true);
		
		this.title = context.getString(title);
		this.description = context.getString(description);
		this.id = mapId;
		this.urlTemplate = urlTemplate;
	}
	
	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}
	
	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[] { MapRegion.France };
	}
	
	@Override
	public String getTileUrl(Tile tile) {
		
		String path = this.urlTemplate;
		// {X} feeds TILECOL and {Y} feeds TILEROW in the templates. No other placeholders are
		// filled.
		path = path.replace("{X}", Integer.toString(tile.tileX));
		path = path.replace("{Y}", Integer.toString(tile.tileY));
		path = path.replace("{Z}", Integer.toString(tile.zoomLevel));

		return path;
	}
	
    @Override
    public void setRequestHeaders(HttpURLConnection connection) {
    	
        try {
            // Exceptions from addRequestProperty are swallowed, so the request goes ahead without
            // the header. One example is the IllegalStateException thrown once the connection is
            // already open.
            connection.addRequestProperty("User-Agent", "ubitrek");
        } catch (Exception ex) { }
    }
}
