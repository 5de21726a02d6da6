/*
 * Builds a map group with one WMS raster layer, added only when the configuration allows "hl_cad".
 * The name comes from a string resource and the description is empty.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

public class KtimanetMapProvider extends MapGroup {
	
	private String name;
	private String description;
	
	public KtimanetMapProvider(Context context) {
		this.name = context.getString(R.string.map_ktimanet_name);
		this.description = "";
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	protected MapSourceSet loadSources() {

		MapSourceSet ms = new MapSourceSet();
		Context context = AppBase.getContext();

		if (Shared.AppConfig.isMapAllowed("hl_cad")) {
			
			// The template ends at "BBOX=" with no placeholder. It asks for 256×256 JPEG images in
			// EPSG:4326. The zoom range is 6 to 21 and the map number is 21.
			ms.add(new BboxTileSource(context, "hl_cad", "http://gis.ktimanet.gr/wms/wmsopen/wmsserver.aspx?VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326&LAYERS=KTBASEMAP&TRANSPARENT=TRUE&FORMAT=image/jpg&WIDTH=256&HEIGHT=256&BBOX=", 
					R.string.map_ktimanet, R.string.map_ktimanet_desc,
					6, 21,
					21));
		}

		return ms;
	}
}
