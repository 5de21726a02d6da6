package sollerix.lib.maps.map.base;

/**
 * Version of a local vector map file, as read from its header.
 */
public class MapHeaderInfo {

	public final int versionMajor;
	public final int versionMinor;

	public MapHeaderInfo(int versionMajor, int versionMinor) {
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
	}
}
