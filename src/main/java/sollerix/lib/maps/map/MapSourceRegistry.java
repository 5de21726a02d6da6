/*
 * Builds the ordered list of map source groups and resolves a layer id to a concrete MapInfo. When
 * no exact match exists, it falls back through several rules. The constructor adds groups
 * according to the product configuration and each provider's availability check, and that
 * insertion order decides which source wins the region-based fallback. getSource runs findSource
 * with fallback enabled, which can recurse once through getSource for the stored layer.
 * getInstance builds a fresh registry on every call.
 */
package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;

import android.content.Context;

import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.map.base.MapSourceGroupList;

public class MapSourceRegistry {

    private MapSourceGroupList mapSources;

    private MapSourceRegistry(Context appContext) {

        // Sets the shared tile size to 256 pixels before any source is added.
        org.oscim.core.Tile.SIZE = 256;
        mapSources = new MapSourceGroupList();

        if (Shared.AppConfig.isProductMaps()) {
            mapSources.add(new SollerixMapProvider(appContext));
            mapSources.add(new KtimanetMapProvider(appContext));
        }

        IgnMapProvider ignProvider = new IgnMapProvider(appContext);
        if (ignProvider.isAvailable()) {
            mapSources.add(ignProvider);
        }

        IgnSpainMapProvider ignSpain = new IgnSpainMapProvider(appContext);
        if (ignSpain.isAvailable()) {
            mapSources.add(ignSpain);
        }

        if (VectorMapSource.isEnabled()) {
            mapSources.add(new VectorMapSource(appContext));
        }

        mapSources.add(new OsmSourceGroup(appContext));
        mapSources.add(new GoogleMapProvider(appContext));
        mapSources.add(new BingMapProvider(appContext));
        mapSources.add(new WikiMapSource(appContext));
    }

    /**
     * Picks the last non-Global region the app reports; for example, [Global, Greece] gives the
     * Greece map file. France yields a directory, and any other case yields the root listing.
     */
    public static String getDefaultMapUrl() {
        MapRegion mapRegion = null;

        for (MapRegion q : AppBase.getInstance().getMapRegions()) {
            if (q != MapRegion.Global) {
                mapRegion = q;
            }
        }

        if (mapRegion == null) { mapRegion = MapRegion.Global; }

        if (mapRegion == MapRegion.Greece) {
            return "http://download.mapsforge.org/maps/v4/europe/greece.map";
        }

        if (mapRegion == MapRegion.France) {
            return "http://download.mapsforge.org/maps/v4/europe/france/";
        }

        return "http://download.mapsforge.org/maps/v4/";
    }

    /**
     * Resolution order: an exact id match, with an empty layer replaced by the configured default;
     * then the configured vector map name plus .map or .adm; then the stored layer. After that
     * come the first source whose regions include Global or an app region, the Greece or France
     * layer, and "outdoors". Last, only when findFallback is false, it takes the first source of
     * the first group.
     */
    private MapInfo findSource(String layer, boolean findFallback) {

        if (layer == null || layer.length() == 0) {
            layer = Shared.AppConfig.getDefaultMap();
        }

        if (layer != null && layer.length() > 0) {
            for (MapGroup group : mapSources) {
                for (MapInfo src : group.getMapSources()) {
                    if (src.getId().equals(layer)) {
                        return src;
                    }
                }
            }
        }

        String mapName = VectorMapSource.getMapName();

        if (mapName != null && mapName.length() > 0) {
            for (MapGroup group : mapSources) {
                for (MapInfo src : group.getMapSources()) {
                    // the configured name has no extension; local vector map ids are file names
                    if (src.getId().equals(mapName + ".map") || src.getId().equals(mapName + ".adm")) {
                        return src;
                    }
                }
            }
        }

        String prevLayer = Preferences.getCurrentTileSource();

        MapInfo result = null;

        // The inequality check stops further recursion: inside the nested getSource call the
        // stored layer equals the requested layer, so this step is skipped there.
        if (prevLayer != null && !prevLayer.equals(layer) && findFallback) {
            result = getSource(Preferences.getCurrentTileSource());
        }

        // Groups are scanned in constructor order, and a source tagged Global matches every
        // region. So when the app reports at least one region, the first source carrying Global or
        // a matching region decides the result.
        if (result == null) {
            MapRegion[] regions = AppBase.getInstance().getMapRegions();
            for (MapGroup sourceGroup : mapSources) {
                for (MapRegion region : regions) {
                    for (MapInfo source : sourceGroup.getMapSources()) {
                        for (MapRegion availableRegion : source.getRegions()) {
                            if (availableRegion == MapRegion.Global ||
                                    availableRegion == region) {
                                result = source;
                                break;
                            }
                        }
                        if (result != null) { break; }
                    }
                    if (result != null) { break; }
                }
                if (result != null) { break; }
            }
        }

        if (result == null) {
            // A later region in the list overrides an earlier match.
            for (MapRegion region : AppBase.getInstance().getMapRegions()) {
                if (region == MapRegion.Greece) {
                    result = getSource(Preferences.isGreekUi() ? "tn_gr" : "tn_en");
                }

                if (region == MapRegion.France) {
                    // Runs with findFallback false, so the stored-layer step is skipped, and if
                    // nothing else matches, the first listed source is returned.
                    result = findSource("ign_map", false);
                }
            }
        }

        if (result == null) {
            result = getSource("outdoors");
        }

        if (result == null && !findFallback) {
            result = mapSources.get(0).getMapSources().get(0);
        }

        return result;
    }

    public static MapSourceRegistry getInstance() {
        return new MapSourceRegistry(AppBase.getContext());
    }

    public MapInfo getSource(String layer)
    {
        return findSource(layer, true);
    }

    public MapSourceGroupList getSources()
    {
        return mapSources;
    }
}
