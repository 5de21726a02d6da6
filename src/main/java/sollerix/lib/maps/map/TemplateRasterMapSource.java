package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;

/**
 * Raster map source whose tile URLs are built from a URL template
 */
public class TemplateRasterMapSource extends MapInfo {

	private String urlTemplate;

	/**
	 * Creates generic raster tile map provider
	 * @param context Any context (to acquire string resources)
	 * @param name Name, that is used in map provider type filter
	 * @param urlTemplate Template URL for accessing raster map tile server
	 * @param titleResId String resource, containing map provider name (being displayed in UI)
	 * @param descriptionResId String resource, containing map provider description (being displayed in UI)
	 * @param minZoom Minimal zoom level
	 * @param maxZoom Maximal zoom level
	 * @param mapNumber Unique number of the map, part of its stored tile file names
	 */
	public TemplateRasterMapSource(Context context, String name, String urlTemplate, int titleResId, int descriptionResId, int minZoom, int maxZoom, int mapNumber) {
		super("http://tile.openstreetmap.org", "", minZoom, maxZoom, mapNumber, 0);
		super.setOnline(true);

		this.title = context.getString(titleResId);
		this.description = context.getString(descriptionResId);
		this.id = name;
		this.urlTemplate = urlTemplate;
	}

	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}

	@Override
	public String getTileUrl(org.oscim.core.Tile tile) {
		return urlTemplate.replace("{Z}", Integer.toString(tile.zoomLevel))
				.replace("{X}", Integer.toString(tile.tileX))
				.replace("{Y}", Integer.toString(tile.tileY))
				.replace("{S}", String.valueOf((tile.tileX % 4) + ((tile.tileY % 4) * 4)));
	}

	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[] { MapRegion.Global };
	}
}
