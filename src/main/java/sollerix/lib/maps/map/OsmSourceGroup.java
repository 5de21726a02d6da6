/*
 * Supplies the OpenStreetMap-based raster group. Its display name and short name are read from
 * resources at construction. loadSources builds a set of up to four tile sources and adds each
 * layer only if the app configuration allows its id. Each one is a SubdomainTileSource that shares
 * the a/b/c host list.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;

import android.content.Context;

import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapSourceSet;

public class OsmSourceGroup extends MapGroup {

    private String name;
    private String shortName;

    public OsmSourceGroup(Context appContext) {
        name = appContext.getString(R.string.map_osm_name);
        shortName = appContext.getString(R.string.map_osm_name_short);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    protected MapSourceSet loadSources() {
        MapSourceSet sources = new MapSourceSet();

        // Resources come from the application context, not the context passed to the constructor.
        Context appContext = AppBase.getContext();

        // One array is shared by every source. It only fills {S} in templates that contain it, so
        // the cycle layer's fixed host is unaffected.
        final String[] subdomains = new String[] { "a", "b", "c" };

        // The id checked here is also the layer id given to the source, which MapSourceRegistry
        // matches on.
        if (Shared.AppConfig.isMapAllowed("outdoors")) {
            // The value after the zoom range 0 to 18 is the map number handed to MapInfo: 13, 4, 5
            // and 6 for the four layers.
            sources.add(new SubdomainTileSource(
                    appContext,
                    "outdoors",
                    "https://{S}.tile.thunderforest.com/outdoors",
                    R.string.map_osm_outdoors,
                    R.string.map_osm_map_desc,
                    0, 18, 13, subdomains
            ).withApiKey("YOUR_THUNDERFOREST_API_KEY"));
        }

        if (Shared.AppConfig.isMapAllowed("otopo")) {
            sources.add(new SubdomainTileSource(
                    appContext,
                    "otopo",
                    "https://{S}.tile.opentopomap.org/",
                    R.string.map_osm_map_topo,
                    R.string.map_osm_map_desc,
                    0, 18, 4, subdomains
            ).withLegend("legend_opentopo", R.string.action_legend));
        }

        if (Shared.AppConfig.isMapAllowed("osm")) {
            sources.add(new SubdomainTileSource(
                    appContext,
                    "osm",
                    "http://{S}.tile.openstreetmap.org",
                    R.string.map_osm_map_normal,
                    R.string.map_osm_map_desc,
                    0, 18, 5, subdomains
            ));
        }

        if (Shared.AppConfig.isMapAllowed("ocycle")) {
            sources.add(new SubdomainTileSource(
                    appContext,
                    "ocycle",
                    "http://tile.thunderforest.com/cycle",
                    R.string.map_osm_opencycle,
                    R.string.map_osm_map_desc,
                    0, 18, 6, subdomains
            ).withApiKey("YOUR_THUNDERFOREST_API_KEY"));
        }

        return sources;
    }
}
