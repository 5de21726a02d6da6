/*
 * Exposes a length and whole-number total ascent and descent.
 */
package sollerix.lib.adventures.list;

public interface Lengthy {
    long getLength();
    int getTotalAscent();
    int getTotalDescent();
}
