/*
 * Builds a map group whose sources are quadkey-addressed raster tile layers, each added only when
 * the app configuration allows its id. The group name is read once from a string resource and also
 * serves as the description. Each call to loadSources builds a new set.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

public class BingMapProvider extends MapGroup {
	
	private String name;
	
	public BingMapProvider(Context context) {
		this.name = context.getString(R.string.map_bing_name);
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return name;
	}
	
	@Override
	protected MapSourceSet loadSources() {

		MapSourceSet ms = new MapSourceSet();
		Context context = AppBase.getContext();
		
		// One array is passed to every source, but each source keeps its own rotation index into
		// it, so fetching tiles for one layer does not move another layer's subdomain.
		String[] subdomains = new String[] { "0", "1", "2", "3" };

		if (Shared.AppConfig.isMapAllowed("ms_maps")) {
			
			// After the two text resources come min zoom 0, max zoom 19 and map number 18. The
			// other two layers differ only in the tile prefix letter before {T} and in map numbers
			// 19 and 20.
			ms.add(new QuadKeyTileSource(context, "ms_maps", "http://ecn.t{S}.tiles.virtualearth.net/tiles/r{T}.jpeg?g={V}&mkt={L}", 
					R.string.map_bing_maps, R.string.map_bing_maps_desc, 
					0, 19, 18, subdomains));
		}

		if (Shared.AppConfig.isMapAllowed("ms_earth")) {
			
			ms.add(new QuadKeyTileSource(context, "ms_earth", "http://ecn.t{S}.tiles.virtualearth.net/tiles/a{T}.jpeg?g={V}&mkt={L}", 
					R.string.map_bing_sat, R.string.map_bing_sat_desc, 
					0, 19, 19, subdomains));
		}

		if (Shared.AppConfig.isMapAllowed("ms_hybrid")) {
			
			ms.add(new QuadKeyTileSource(context, "ms_hybrid", "http://ecn.t{S}.tiles.virtualearth.net/tiles/h{T}.jpeg?g={V}&mkt={L}", 
					R.string.map_bing_hybrid, R.string.map_bing_hybrid_desc, 
					0, 19, 20, subdomains));
		}
		
		return ms;
	}
}
