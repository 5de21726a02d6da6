package sollerix.lib.maps.layers;

/**
 * The line segments built for a track, and whether any were built.
 */
public interface Highlightable {
	boolean hasSegments();
	org.oscim.layers.vector.geometries.LineDrawable[] getSegments();
}
