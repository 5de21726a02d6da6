/*
 * Raster tile source whose URL is a prefix plus /{Z}/{X}/{Y}.png. The {S} placeholder is filled
 * from a rotating list of host prefixes, and an optional apikey query parameter can be added. The
 * with-methods return the same object, so OsmSourceGroup can configure a source inline while
 * adding it.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;

import android.content.Context;

import sollerix.lib.maps.map.base.MapInfo;

public class SubdomainTileSource extends MapInfo {

    private String urlTemplate;
    /**
     * Advanced before each use, so with a, b, c the first URL gets b, then c, then a, and the
     * cycle repeats.
     */
    private int subdomainIndex = 0;
    private String[] subdomains;
    private String apiKey;

    public SubdomainTileSource(
            Context appContext,
            String mapId,
            String urlPrefix,
            int resName,
            int resDesc,
            int minZoom, int maxZoom, int mapNumber,
            String[] subdomains) {

        super("http://tile.openstreetmap.org", "/{Z}/{X}/{Y}.png", minZoom, maxZoom, mapNumber, 0);
        super.setOnline(true);

        name = appContext.getString(resName);
        description = appContext.getString(resDesc);
        id = mapId;

        urlTemplate = urlPrefix + "/{Z}/{X}/{Y}.png";
        this.subdomains = subdomains;
    }

    // Rotates through the subdomains on each request.
    private String nextSubdomain() {
        subdomainIndex++;

        if (subdomainIndex >= subdomains.length) {
            subdomainIndex = 0;
        }

        return subdomains[subdomainIndex];
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.Raster;
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile tile) {
        // Placeholders are replaced literally; a template without {S} stays unchanged even when
        // subdomains are given.
        String url =
                urlTemplate
                        .replace("{X}", Integer.toString(tile.tileX))
                        .replace("{Y}", Integer.toString(tile.tileY))
                        .replace("{Z}", Integer.toString(tile.zoomLevel));

        if (subdomains != null) {
            url = url.replace("{S}", nextSubdomain());
        }

        // withApiKey stores an empty or null key as null, so no parameter is added in that case.
        return apiKey == null ? url : url + "?apikey=" + apiKey;
    }

    public SubdomainTileSource withApiKey(String apiKey) {
        this.apiKey = apiKey == null || apiKey.length() == 0 ? null : apiKey;
        return this;
    }

    /**
     * Sets the legend; returns this so calls can be chained.
     */
    public SubdomainTileSource withLegend(String legend, int headerResId) {
        setLegend(legend, headerResId);
        return this;
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] {MapRegion.Global};
    }
}
