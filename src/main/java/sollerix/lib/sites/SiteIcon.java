package sollerix.lib.sites;

/**
 * Pairs a sub type number with its bitmap for lookup in IconCache.
 */
public class SiteIcon {
    private int type;
    private org.oscim.android.canvas.a_2 bitmap;
    public SiteIcon(int type, org.oscim.android.canvas.a_2 bitmap) {
        this.type = type;
        this.bitmap = bitmap;
    }

    public org.oscim.android.canvas.a_2 getBitmap() {
        return bitmap;
    }

    public int getType() {
        return type;
    }
}
