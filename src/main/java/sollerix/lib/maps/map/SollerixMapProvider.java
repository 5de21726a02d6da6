/*
 * Builds a map group of two Greece terrain layers, added together when the configuration allows
 * "sollerix". The name comes from a string resource and the description is empty.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

public class SollerixMapProvider extends MapGroup {
	
	private String name;
	private String description;
	
	public SollerixMapProvider(Context context) {
		this.name = context.getString(R.string.map_sollerix_name);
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

		if (Shared.AppConfig.isMapAllowed("sollerix")) {

			// Both sources share the template, zoom range 1 to 18 and version 0. Only the id, the
			// text resources and the map number (15 or 16) differ.
			ms.add(new GreekTerrainTileSource(context, "tn_gr", "http://203.0.113.10/wms/wmsolv3xyz2.php?z={Z}&x={X}&y={Y}&t={T}", 
					R.string.map_sollerix_map_terrain_gr, R.string.map_sollerix_map_terrain_gr_desc, 
					1, 18, 15, 0));
			
			ms.add(new GreekTerrainTileSource(context, "tn_en", "http://203.0.113.10/wms/wmsolv3xyz2.php?z={Z}&x={X}&y={Y}&t={T}", 
					R.string.map_sollerix_map_terrain_en, R.string.map_sollerix_map_terrain_en_desc, 
					1, 18, 16, 0));
		}

		return ms;
	}
}
