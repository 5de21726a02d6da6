/*
 * Offers a single WMTS raster layer through the same IgnWmtsTileSource as the French group, added
 * only when the configuration allows "ign_spain". It reuses the French group's name resource,
 * leaves the description empty and always reports itself available.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

public class IgnSpainMapProvider extends MapGroup {
	
	private String name;
	private String description;
	
	public IgnSpainMapProvider(Context context) {
		this.name = context.getString(R.string.map_ign_name);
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
		
		if (Shared.AppConfig.isMapAllowed("ign_spain")) {
			
			// The template uses the GoogleMapsCompatible matrix set. Map number 2 keeps this layer
			// distinct from the French layers, which use 0 and 1.
			ms.add(new IgnWmtsTileSource(context, "ign_spain", "https://www.ign.es/wmts/mapa-raster?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=MTN&STYLE=normal&TILEMATRIXSET=GoogleMapsCompatible&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}&FORMAT=image%2Fjpeg", 
					R.string.map_ign_spain_topo, R.string.map_ign_spain_topo_desc,
					1, 18,
					2));
		}
		return ms;
	}
	
	@Override
	public boolean isAvailable() {
		// No activity check applies here.
		return true;
	}
}
