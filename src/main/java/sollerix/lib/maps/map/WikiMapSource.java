/*
 * Groups one Wikimapia raster source, added by loadSources only when the app configuration allows
 * "wiki_map"; the description is always empty.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

import android.content.Context;

/**
 * Provides access to Wikimapia raster map tile server
 */
public class WikiMapSource extends MapGroup {

	private String name;
	private String description;

	public WikiMapSource(Context context) {
		name = context.getString(R.string.map_wikimap_name);
		description = "";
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
		MapSourceSet list = new MapSourceSet();
		Context context = AppBase.getContext();

		// TemplateRasterMapSource fills {S} from tileX % 4 + (tileY % 4) * 4, so tile (5, 6) gives
		// 1 + 2 * 4 = 9; zoom runs 6 to 21.
		if (Shared.AppConfig.isMapAllowed("wiki_map")) list.add( new TemplateRasterMapSource(context, "wiki_map", "http://i{S}.wikimapia.org/?x={X}&y={Y}&zoom={Z}&type=map&lng=14", R.string.map_wikimap, R.string.map_wikimap_desc, 6, 21, 22) );

		return list;
	}
}
