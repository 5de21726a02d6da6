package sollerix.lib.maps.map.info;

import org.oscim.tiling.source.mapfile.MapInfo;

/**
 * Map file info that also tells whether a secondary map file belongs to the map.
 */
public class ExtendedMapInfo extends MapInfo {

	public final boolean hasSecondaryMap;

	public ExtendedMapInfo(MapInfo info, boolean hasSecondaryMap) {
		super(info.boundingBox, info.startZoomLevel, info.startPosition, info.projectionName, info.mapDate,
				info.fileSize, info.fileVersion, info.languagesPreference, info.comment, info.createdBy, info.zoomLevel);
		this.hasSecondaryMap = hasSecondaryMap;
	}
}
