/*
 * Passes a URL tile source, a tile decoder and an HTTP engine unchanged to the map library's URL
 * tile data source, adding no behaviour.
 */
package sollerix.lib.maps.providers;

public class ConfigurableTileSource extends org.oscim.tiling.source.UrlTileDataSource {
	public ConfigurableTileSource(org.oscim.tiling.source.UrlTileSource options, org.oscim.tiling.source.ITileDecoder decoder, org.oscim.tiling.source.HttpEngine httpEngine) {
		super(options, decoder, httpEngine);
	}
	

}
