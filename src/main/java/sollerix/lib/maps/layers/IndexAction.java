/*
 * Callback taking an index and returning a boolean result.
 */
package sollerix.lib.maps.layers;

public interface IndexAction {
    boolean run(int index);
}
