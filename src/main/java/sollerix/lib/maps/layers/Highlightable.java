package sollerix.lib.maps.layers;

/**
 * Map items that report a highlight state and a symbol array.
 */
public interface Highlightable {
	boolean isHighlighted();
	b.b.a.h.d.c[] getSymbols();
}
