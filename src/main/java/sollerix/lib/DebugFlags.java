/*
 * Holds process-wide debug switches in static fields, read from a "debug.txt" file in the app's
 * storage directory. loadDebugFile reads the file line by line, and each "option=value" line
 * overwrites one field. Until it runs, and for any option the file lacks, the field keeps its
 * default. A separate check reads whether the device has developer options turned on.
 */
package sollerix.lib;

import sollerix.lib.storage.StoragePaths;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DebugFlags {
    private static boolean debug = false;

    private static boolean ids = false;
    private static boolean fakeGps = false;
    private static long trackId = 0;
    private static boolean trackReverse = false;
    private static int gpsStep = 1000;
    private static int gpsStart = 0;

    private static boolean tileLimit = false;
    private static boolean tileComplete = false;

    private static boolean overrideStore = false;

    public static boolean isIds() {
        return ids;
    }

    public static boolean isFakeGps() {
        return fakeGps;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isTileComplete() {
        return tileComplete;
    }

    public static boolean isTileLimit() {
        return tileLimit;
    }

    /**
     * Lines are applied in file order, so a later line for the same option overrides an earlier
     * one.
     */
    public static void loadDebugFile() {
        String path = StoragePaths.getStoragePath() + File.separator + "debug.txt";
        File file = new File(path);
        // With no file, every flag keeps its declared default, for example gpsStep 1000.
        if (!file.exists()) {
            return;
        }

        // A read error ends the loop, but lines applied before it keep their effect.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                applyLine(line);
            }

            reader.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the system development-settings value, with 0 when it is absent, so any non-zero value
     * counts as enabled.
     */
    public static boolean isDevelopmentEnabled(Context context) {
        int developmentSetting = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        return developmentSetting != 0;
    }

    /**
     * The value is already lower-cased, so "TRUE" and "True" both give true. Anything else, such
     * as "yes" or "1", gives false.
     */
    private static boolean parseBool(String value) {
        try {
            return value.equals("true");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Input that does not parse, such as "abc" or an empty value, gives 0. trackId is stored from
     * this int, so it is limited to int range.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    @SuppressLint("DefaultLocale")
    private static void applyLine(String line) {
        // The line splits at the first '='. For "gpsstep=500=x" the option is "gpsstep" and the
        // value is "500=x", which parses to 0. A line without '=', such as a blank line, is
        // skipped.
        int idx = line.indexOf("=");
        if (idx < 0) return;

        String option = line.substring(0, idx).trim().toLowerCase();
        String value = line.substring(idx + 1).trim().toLowerCase();
        applyOption(option, value);
    }

    /**
     * Option names are compared after trimming and lower-casing, so "FakeGps = TRUE" sets fakeGps.
     * Unknown options are ignored.
     */
    private static void applyOption(String option, String value) {
        if (option.equals("debug")) {
            debug = parseBool(value);
        } else if (option.equals("ids")) {
            ids = parseBool(value);
        } else if (option.equals("fakegps")) {
            fakeGps = parseBool(value);
        } else if (option.equals("trackid")) {
            trackId = parseInt(value);
        } else if (option.equals("trackreverse")) {
            trackReverse = parseBool(value);
        } else if (option.equals("gpsstep")) {
            gpsStep = parseInt(value);
        } else if (option.equals("gpsstart")) {
            gpsStart = parseInt(value);
        } else if (option.equals("tilecomplete")) {
            tileComplete = parseBool(value);
        } else if (option.equals("overridestore")) {
            overrideStore = parseBool(value);
        } else if (option.equals("tilelimit")) {
            tileLimit = parseBool(value);
        }
    }
}
