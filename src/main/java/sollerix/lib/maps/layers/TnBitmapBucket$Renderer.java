/*
 * Holds one constant: six indices for each sprite.
 */
package sollerix.lib.maps.layers;

public final class TnBitmapBucket$Renderer {
    public static final int INDICES_PER_SPRITE = 6;
}
