/*
 * Builds raster tile URLs by appending each tile's geographic bounding box to a fixed prefix,
 * instead of using its x/y/z indices. getTileUrl passes the tile's zoom, column and row to
 * bboxString. That method takes edge coordinates from tileLongitude and tileLatitude, both scaled
 * by zoomScale. The source reports Greece as its only region.
 */
package sollerix.lib.maps.map;

import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;

public class BboxTileSource extends MapInfo {
    private String urlPrefix;

    public BboxTileSource(Context context, String layer, String urlPrefix, int resName, int resDesc, int minZoom, int maxZoom, int mapNumber) {
        super("http://tile.openstreetmap.org", "", minZoom, maxZoom, mapNumber, 0);
        super.setOnline(true);
        name = context.getString(resName);
        description = context.getString(resDesc);
        id = layer;
        this.urlPrefix = urlPrefix;
    }

    // Bounding box of the tile as "minLon,minLat,maxLon,maxLat".
    private String bboxString(int zt, int tx, int ty) {
        double maxLat = tileLatitude(zt, ty);
        double minLat = tileLatitude(zt, ty + 1);
        double minLon = tileLongitude(zt, tx);
        double maxLon = tileLongitude(zt, tx + 1);
        return "" + Double.toString(minLon) + "," + Double.toString(minLat) + "," +
                Double.toString(maxLon) + "," + Double.toString(maxLat);
    }

    /**
     * Inverse Web Mercator: row y at zoom zt gives the latitude of that row's top edge. At zoom 1,
     * y=0 gives about 85.05 and y=1 gives 0, so tile (0,0) spans latitudes 0 to 85.05 and
     * longitudes -180 to 0.
     */
    private double tileLatitude(float zt, double y) {
        int sgn = y < 0 ? -1 : 1;
        return sgn * (Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / zoomScale(zt)))) * 180.0) / Math.PI;
    }

    private double tileLongitude(float zt, double x) {
        return x / zoomScale(zt) * 360.0 - 180.0;
    }

    /**
     * A near-integer zoom (fraction under 0.05) uses a bit shift, so 3.02 gives 1<<3 = 8, while
     * 3.5 gives 2^3.5, about 11.31. Negative zooms always take Math.pow.
     */
    public static double zoomScale(float zt) {
        return
                zt >= 0 &&
                        zt - Math.floor(zt) < 0.05f ?
                        1 << (int) zt :
                        Math.pow(2, zt);
    }

    @Override
    public Shared.MapType getMapType() {
        return Shared.MapType.Raster;
    }

    @Override
    public String getTileUrl(org.oscim.core.Tile tile) {
        return urlPrefix + bboxString(tile.zoomLevel, tile.tileX, tile.tileY);
    }

    @Override
    public MapRegion[] getRegions() {
        return new MapRegion[] {MapRegion.Greece};
    }
}
