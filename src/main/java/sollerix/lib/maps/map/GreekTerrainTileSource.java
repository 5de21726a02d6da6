/*
 * Supplies cacheable raster tiles for the Greece region from one host, with a three-part legend.
 * getTileUrl picks between two substitution schemes based on mapMode. The bounding-box string and
 * hex tile path come from the static helpers, and the plain scheme fills {X}, {Y}, {Z} and the
 * version {T}.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.maps.map.base.MapInfo;

import android.content.Context;

import org.oscim.core.Tile;

import java.util.Formatter;
import java.util.Locale;

public class GreekTerrainTileSource extends MapInfo {

	// Never assigned, so the tile-path mode below is not used
	private int mapMode;
	private String urlTemplate;

	public GreekTerrainTileSource(Context context, String mapId, String urlTemplate, int titleRes, int descriptionRes, int zoomMin, int zoomMax, int mapNumber, int version) {
		// The version argument goes to the base class, and getTileUrl reads it back through
		// getVersion().
		super("http://203.0.113.20", zoomMin, zoomMax, mapNumber, version);
		super.setCacheable(true);
		
		this.overlay = true;
		this.title = context.getString(titleRes);
		this.description = context.getString(descriptionRes);
		this.id = mapId;
		this.urlTemplate = urlTemplate;
		
		// The three legend keys are passed as one string separated by "!!".
		super.setLegend("legend_roads!!legend_points!!legend_water", R.string.app_legend_headers);
	}
	
	@Override
	public MapRegion[] getRegions() {
		return new MapRegion[] { MapRegion.Greece };
	}
	
	@Override
	public Shared.MapType getMapType() {
		return Shared.MapType.Raster;
	}
	
	// Spherical mercator bounding box of a tile
	private static String bboxString(int zoom, int tx, int ty) {
		
		// Divides the world width by 2^zoom to get one tile's side in meters. For example, zoom 1
		// gives 20037508.34 m, so tile (1,1) spans x from 0 to 20037508.34 and y from -20037508.34
		// to 0.
		double metersPerTile = 40075016.68/Math.pow(2.0, zoom);
		double mercatorSize = 20037508.34;
		double resolution = metersPerTile;
		double x = tx*resolution + -mercatorSize;
		double y = mercatorSize - ty*resolution;
		
		Formatter f = new Formatter();
		// The order is minX,minY,maxX,maxY. Locale.ENGLISH keeps the decimal separator a dot, so
		// the commas stay unambiguous field separators.
		f.format(Locale.ENGLISH, "%8f,%8f,%8f,%8f", x, y - resolution, x + resolution, y);
		String string = f.toString();
		f.close();
		return string;
	}
	
	/**
	 * Emits the four bytes of number, least significant first, as eight uppercase hex digits, each
	 * XORed with a fixed mask. For example, 0 gives "AABBCCAA".
	 */
	private static String formatHexPart(int number, int offset) {
		
		return String.format("%02X%02X%02X%02X", 
				(0x000000FF & (number)) ^ (0xaa),
				(0x000000FF & (number >> 8)) ^ (0xbb) ,
				(0x000000FF & (number >> 16)) ^ (0xcc),
				(0x000000FF & (number >> 24)) ^ (0xaa)
				);
	}

    /**
     * Joins the hex parts as zoom/col/version+row.cti. For example, zoom, col, version and row all
     * 0 give "AABBCCAA/AABBCCAA/AABBCCAAAABBCCAA.cti".
     */
    public static String tilePath(int version, int zoomLevel, int col, int row) {

    	// Index part
        String index = new StringBuilder()
        		.append(formatHexPart(zoomLevel, 2))
        		.append("/")
        		.append(formatHexPart(col, 3))
        		.toString();

        // Name part with version
        String name = new StringBuilder()
			.append(formatHexPart(version, 4))
			.append(formatHexPart(row, 4))
			.append(".cti")
			.toString();
		
		// Compose fullpath
        return new StringBuilder()
        		.append(index)
        		.append("/")
        		.append(name)
        		.toString();
    }
	
	@Override
	public String getTileUrl(Tile tile) {
		String path = this.urlTemplate;
		
		// Mode 1 fills {B} and {P}. Any other value fills {X}, {Y} and {Z} with plain integers and
		// {T} with the version.
		if(mapMode == 1) {
			
			path = path.replace("{B}", bboxString(tile.zoomLevel, tile.tileX, tile.tileY));
			path = path.replace("{P}", tilePath(this.getVersion(), tile.zoomLevel, tile.tileX, tile.tileY));
			
		} else {
			
			path = path.replace("{X}", Integer.toString(tile.tileX));
			path = path.replace("{Y}", Integer.toString(tile.tileY));
			path = path.replace("{Z}", Integer.toString(tile.zoomLevel));
			path = path.replace("{T}", Integer.toString(this.getVersion()));
		}
		
		return path;
	}
	
	@Override
	public boolean isOverlay() {
		return false;
	}
}
