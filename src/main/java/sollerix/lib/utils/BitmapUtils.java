/*
 * Static loaders that turn resource ids into a launcher-icon Bitmap or a Drawable, using the given
 * context's resources.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Loads the app icon and drawables from resources.
 */
public class BitmapUtils {

    public static Bitmap loadAppIcon(Context context) {
        // decodeResource gives null when the resource cannot be decoded as a bitmap.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }

    public static Drawable loadDrawable(Context context, int drawableResId) {
        return ContextCompat.getDrawable(context, drawableResId);
    }
}
