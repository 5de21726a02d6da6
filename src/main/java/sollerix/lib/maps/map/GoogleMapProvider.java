/*
 * Builds a map group of four raster tile layers, each added only when the app configuration allows
 * its id. The group name, read once from a string resource, also serves as the description. Every
 * source gets the same four-entry subdomain array plus its own zoom range, map number and a flag
 * that turns on the rotating {G} seed.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

public class GoogleMapProvider extends MapGroup {
	
	private String name;

	public GoogleMapProvider(Context context) {
		this.name = context.getString(R.string.map_google_name);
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
		
		String[] subdomains = new String[] { "0", "1", "2", "3" };

		if (Shared.AppConfig.isMapAllowed("g_maps")) {
			
			// The arguments after the text resources are min zoom, max zoom, map number and the
			// seed flag. This template fills {L} with the app language.
			ms.add(new GoogleTileSource(context, "g_maps", "http://mt{S}.google.com/vt/lyrs=m@121&hl={L}&x={X}&y={Y}&z={Z}", 
				R.string.map_google_maps, R.string.map_google_maps_desc, 
				0, 20, 23, 
				false, subdomains));
		}

		if (Shared.AppConfig.isMapAllowed("g_sat")) {
			
			ms.add(new GoogleTileSource(context, "g_sat", "https://mts{S}.googleapis.com/vt?pb=!1m4!1m3!1i{Z}!2i{X}!3i{Y}!2m2!1e1!2sm", 
				R.string.map_google_sat, R.string.map_google_sat_desc, 
				0, 20, 24, 
				true, subdomains));
		}

		if (Shared.AppConfig.isMapAllowed("g_hyb")) {
			
			// This is the only template here containing {G}, so only its URLs get the rotating
			// seed prefix.
			ms.add(new GoogleTileSource(context, "g_hyb", "http://mt{S}.google.com/vt/lyrs=s,m&hl={L}&x={X}&y={Y}&z={Z}&s={G}", 
				R.string.map_google_hybrid, R.string.map_google_hybrid_desc, 
				0, 20, 25, 
				true, subdomains));
		}

		if (Shared.AppConfig.isMapAllowed("g_terr")) {
			
			// Terrain stops at zoom 15, while the other three layers go to 20.
			ms.add(new GoogleTileSource(context, "g_terr", "http://mt{S}.google.com/vt/lyrs=t,r&hl={L}&x={X}&y={Y}&z={Z}", 
				R.string.map_google_terrain, R.string.map_google_terrain_desc, 
				0, 15, 26, 
				false, subdomains));
		}

		return ms;
	}
}
