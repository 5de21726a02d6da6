package sollerix.lib.maps.map;

import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

import android.content.Context;

import java.io.File;

/**
 * Which map to load, and the files that belong to a local vector map: a secondary map (.ads),
 * a vector overlay (.adc) and a raster overlay (.adt).
 */
public class MapFileManager {

	public MapFileManager(Context context) {
	}

	/**
	 * Id of the saved map source, or of the source the catalogue falls back to; null if none.
	 */
	public String getMapToLoad() {
		MapInfo source = MapSourceRegistry.getInstance().getSource(Preferences.getCurrentTileSource());
		return source == null ? null : source.getId();
	}

	public static File getSecondaryMapFile(String mapPath) {
		return VectorMapSource.getAdsFile(mapPath);
	}

	public static File getOverlayMapFile(String mapPath) {
		return VectorMapSource.getAdcFile(mapPath);
	}

	public static File getRasterOverlayFile(String mapPath) {
		return VectorMapSource.getAdtFile(mapPath);
	}
}
