/*
 * Lists three compass modes: OFF, C2D and C3D.
 */
package sollerix.lib.maps.providers;

public enum Compass$Mode {
		OFF, C2D, C3D
	}
