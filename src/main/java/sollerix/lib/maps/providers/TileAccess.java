package sollerix.lib.maps.providers;

import sollerix.lib.DebugFlags;
import sollerix.lib.Shared;

import org.oscim.core.Tile;

/**
 * Static gate that decides whether a tile may be fetched.
 */
public class TileAccess {

	private static boolean areaLoaded = false;
	private static org.oscim.core.BoundingBox area;
	private static boolean unrestricted = true;
	
	public static void updateAccess(sollerix.lib.download.GeoBounds boundary){
		// Only a Sites app without the region-download override keeps areaLoaded false.
		if(Shared.AppConfig.getAppType() != Shared.AppType.Sites || Shared.AppConfig.isMapOverrideRegionDownload()){
			if(boundary != null && boundary.isValid()) {
				// area keeps the last valid bounds even after areaLoaded is cleared.
				area = boundary.extendMeters(3000);
				areaLoaded = true;
			}
			else {
				areaLoaded = false;
			}

		} else {
			areaLoaded = false;
		}
	}
	
	public static void setUnrestricted(boolean value){
		unrestricted = value;
	}
	
	/**
	 * Checks run in order. Null is rejected, then unrestricted mode, the debug flag, zoom up to 14, a
	 * disabled boundary limit or an unloaded area each allow the tile.
	 */
	public static boolean isAllowed(Tile tile){
		if(tile == null)
			return false;
		
		if(unrestricted)
			return true;
		
		if(DebugFlags.isTileLimit())
			return true;
		
		if(tile.zoomLevel <= 14)
			return true;


		if(!Shared.AppConfig.isMapLimitToBoundary())
			return true;
		
		if(!areaLoaded)
			return true;
		
		// When regions are on and the active tag is the application tag, every remaining tile is
		// refused.
		if(Shared.AppConfig.isHasRegions() && Shared.AppConfig.getApplicationTag().equals(Shared.AppConfig.getActiveTag())){
			return false;
		}
		
		return tile.getBoundingBox().intersects(area); 
	}
}
