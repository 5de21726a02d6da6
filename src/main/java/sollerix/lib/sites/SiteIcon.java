/*
 * Immutable pairing of a sub type number with its bitmap; IconCache stores these and matches them
 * by type.
 */
package sollerix.lib.sites;

import org.oscim.android.canvas.AndroidBitmap;

public class SiteIcon {
    private int type;
    private AndroidBitmap bitmap;
    public SiteIcon(int type, AndroidBitmap bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    public AndroidBitmap getBitmap() {
        return bitmap;
    }

    public int getType() {
        return type;
    }
}
