/*
 * Builds a map group of two raster layers served through WMTS, each added only when the app
 * configuration allows its id. The name comes from a string resource and the description is empty.
 * isAvailable gates the whole group on the app instance allowing the "ign" activity.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

public class IgnMapProvider extends MapGroup {
	
	private String name;
	private String description;
	
	public IgnMapProvider(Context context) {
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
		
		if (Shared.AppConfig.isMapAllowed("ign_map")) {
			
			// Zoom runs 1 to 18 with map number 0. getTileUrl replaces only {Z}, {Y} and {X},
			// which feed TILEMATRIX, TILEROW and TILECOL, so the key segment in the path stays as
			// written.
			ms.add(new IgnWmtsTileSource(context, "ign_map", "http://wxs.ign.fr/IGN_API_KEY/geoportail/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=GEOGRAPHICALGRIDSYSTEMS.MAPS&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}&FORMAT=image%2Fjpeg", 
					R.string.map_ign_maps, R.string.map_ign_maps_desc,
					1, 18,
					0));
		}
		
		if (Shared.AppConfig.isMapAllowed("ign_orthos")) {

			// This layer uses the same template shape and zoom range as the first one, but a
			// different layer name and map number 1.
			ms.add(new IgnWmtsTileSource(context, "ign_orthos", "http://wxs.ign.fr/IGN_ORTHO_API_KEY/geoportail/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=ORTHOIMAGERY.ORTHOPHOTOS&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX={Z}&TILEROW={Y}&TILECOL={X}&FORMAT=image%2Fjpeg", 
					R.string.map_ign_orthos, R.string.map_ign_orthos_desc,
					1, 18,
					1));
		}
		
		return ms;
	}
	
	@Override
	public boolean isAvailable() {
		// Unlike the Spanish group, this group is hidden unless the app allows this activity.
		return AppBase.getInstance().isAllowedActivity("ign");
	}
}
