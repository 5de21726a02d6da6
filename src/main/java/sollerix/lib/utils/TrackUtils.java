package sollerix.lib.utils;

import android.graphics.Color;

/**
 * Track helpers for imported files.
 */
public class TrackUtils {

    /**
     * Reads a colour such as "#ff0000" or "red"; an empty, missing or unknown value gives
     * defaultColor.
     */
    public static int parseColor(String value, int defaultColor) {
        if (value == null || value.trim().length() == 0) {
            return defaultColor;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }
}
