/*
 * Lists the ten anchor points a marker hotspot can take.
 */
package sollerix.lib.maps.providers;

public enum OverlayItem$HotspotPlace {
		NONE, CENTER, BOTTOM_CENTER, TOP_CENTER, RIGHT_CENTER, LEFT_CENTER, UPPER_RIGHT_CORNER, LOWER_RIGHT_CORNER, UPPER_LEFT_CORNER, LOWER_LEFT_CORNER
	}
