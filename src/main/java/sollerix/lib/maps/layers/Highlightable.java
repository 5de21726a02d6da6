package sollerix.lib.maps.layers;

/**
 * Map items that report a highlight state and a symbol array.
 */
public interface Highlightable {
	boolean isHighlighted();
	org.oscim.layers.vector.geometries.LineDrawable[] getSymbols();
}
