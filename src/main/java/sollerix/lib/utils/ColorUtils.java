package sollerix.lib.utils;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

/**
 * Colour helpers: resource colours, alpha and darkening.
 */
public class ColorUtils {

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * Multiplies the red, green and blue parts by factor (0.7 keeps 70 %); alpha is kept.
     */
    public static int darken(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static int getLightColor() {
        return getColor(AppBase.getContext(), R.color.appthemelight_color);
    }

    public static int getPrimaryDarkColor() {
        return getColor(AppBase.getContext(), R.color.appthemedark_color);
    }

    /**
     * "#rrggbb" without the alpha part, as HTML and CSS read it.
     */
    public static String toHexString(int color) {
        return String.format("#%06x", color & 0xFFFFFF);
    }
}
