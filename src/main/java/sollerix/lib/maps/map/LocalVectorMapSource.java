/*
 * Describes one offline vector map file so that it can be listed alongside online sources;
 * highParsingQuality chooses the SolleRix or Mapsforge type. It has no tile URL and is never
 * downloadable. Its reported size is -1 until updateCacheSize runs.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;

import android.content.Context;

import java.io.File;

import sollerix.lib.maps.map.base.MapInfo;

public class LocalVectorMapSource extends MapInfo {

    /**
     * Holds -1 until updateCacheSize runs. After that it holds the bytes of the map file plus its
     * companion file, or 0 if the map file is missing.
     */
    private long cachedSize;

    private String path;

    public LocalVectorMapSource(Context appContext, String fileName, String path, int minLevel, int maxLevel, boolean highParsingQuality) {
        super("http://tile.openstreetmap.us", "/{Z}/{X}/{Y}.vtm", minLevel, maxLevel, 0, 0);
        cachedSize = -1;
        this.path = path;
        sollerixFormat = highParsingQuality;
        super.setOnline(false);
        // Display name is the file name without its 4-character extension.
        String displayName = fileName.substring(0, fileName.length() - 4);
        // For example, "crete.map" with highParsingQuality false becomes "crete (OpenStreetMap)".
        name = displayName + (highParsingQuality ? " (SolleRix)" : " (OpenStreetMap)");
        description = appContext.getString(
                highParsingQuality ? R.string.map_sollerix_map_vector_desc : R.string.map_osm_map_vector_desc,

                Integer.toString(minLevel), Integer.toString(maxLevel));
        id = fileName;
    }

    @Override
    public Shared.MapType getMapType() {
        return sollerixFormat ? Shared.MapType.SolleRix : Shared.MapType.MapsForge;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile mapTile) {
        return null;
    }

    @Override
    public long getCacheSize() {
        return cachedSize;
    }

    @Override
    public boolean isDownloadable() {
        return false;
    }

    @Override
    public void updateCacheSize() {
        cachedSize = 0;

        // Finds the file by id under the shared map directory, not through the path field.
        File src = new File(VectorMapSource.mapDirectory + File.separator + id);
        if (!src.exists()) return;

        cachedSize += src.length();

        // The companion file from VectorMapSource.getAdcFile adds to the size only when it exists.
        File adc = VectorMapSource.getAdcFile(src.getAbsolutePath());

        if (adc != null && adc.exists()) {
            cachedSize += adc.length();
        }
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] { MapRegion.Global };
    }

    @Override
    public org.oscim.tiling.source.mapfile.MapFileTileSource getTileSource() {
        return super.getTileSource();
    }
}
