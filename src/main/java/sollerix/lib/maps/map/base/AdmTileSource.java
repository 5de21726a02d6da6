package sollerix.lib.maps.map.base;

import sollerix.lib.maps.map.MapFileManager;
import sollerix.lib.maps.map.info.ExtendedMapInfo;

import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * Tile source of a local vector map file (.map or .adm). Its map info tells whether a secondary
 * map file lies beside the map.
 */
public class AdmTileSource extends MapFileTileSource {

	private String mapPath;

	@Override
	public boolean setMapFile(String filename) {
		mapPath = filename;
		return super.setMapFile(filename);
	}

	@Override
	public MapInfo getMapInfo() {
		MapInfo info = super.getMapInfo();
		if (info == null) return null;
		return new ExtendedMapInfo(info, MapFileManager.getSecondaryMapFile(mapPath) != null);
	}

	public AdmTileSource getReader() {
		return this;
	}

	/**
	 * Needs the file to be open.
	 */
	public MapHeaderInfo getHeader() {
		return new MapHeaderInfo(super.getMapInfo().fileVersion, 0);
	}
}
