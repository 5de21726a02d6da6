/*
 * Process-wide list of type-to-bitmap pairs, read through the static lookup on the shared
 * instance. The search is linear and the first entry with a matching type wins; null means no
 * entry matches.
 */
package sollerix.lib.sites;

import org.oscim.android.canvas.AndroidBitmap;
import java.util.ArrayList;

public class IconCache extends ArrayList<SiteIcon> {

    public static IconCache instance = new IconCache();

    private IconCache() {
    }

    /**
     * Returns a separate empty cache; getBitmapByType and clearAll only ever use the shared
     * instance.
     */
    public static IconCache create() {
        return new IconCache();
    }

    public static void clearAll() {
        instance.clear();
    }

    public static AndroidBitmap getBitmapByType(int type) {
        return instance.findBitmap(type);
    }

    public AndroidBitmap findBitmap(int type) {
        for (SiteIcon icon : this) {
            if (icon.getType() != type)
                continue;
            return icon.getBitmap();
        }
        return null;
    }

}
