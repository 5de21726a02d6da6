/*
 * Lists track surface types, each with a numeric code, a title string resource, a primary color,
 * an optional secondary color and a line style for drawing. Paints stay null until initPaints
 * runs. It gives each type a line paint when the primary color is set, and an outline paint when
 * the secondary color is set. fromCode maps stored codes back to constants, and getBaseCode and
 * getRenderCode fold codes into broader groups.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

public enum Surface {
    /**
     * With an unset primary color this type gets no line paint, only a solid outline paint 5 wide
     * in the path color.
     */
    None(-1, R.string.track_type_00_title, Palette.unsetColor, Palette.pathColor),

    Road(0, R.string.track_type_00_title, Palette.roadColor, 0xffae843f),

    HighwayToll(11, R.string.track_type_11_title, Palette.roadColor, 0xffce4a4a),

    HighwayNoToll(12, R.string.track_type_12_title, Palette.roadColor, 0xffce4a4a),

    MotorwayToll(13, R.string.track_type_13_title, Palette.roadColor, 0xff94655f),

    MotorwayNoToll(14, R.string.track_type_14_title, Palette.roadColor, 0xff94655f),

    MajorRoad(20, R.string.track_type_20_title, Palette.roadColor, 0xffae843f),

    MainAsphaltRoad(21, R.string.track_type_21_title, Palette.roadColor, 0xffae843f),

    NarrowAsphaltRoad(22, R.string.track_type_22_title, Palette.roadColor, 0xffae843f),

    NarrowPavedRoad(23, R.string.track_type_23_title, Palette.roadColor, 0xffae843f),

    Ramp(25, R.string.track_type_25_title, Palette.roadColor, 0xffce4a4a),

    UnderConstruction(29, R.string.track_type_29_title, Palette.roadColor, 0xffff0049),

    MainDirtRoad(31, R.string.track_type_31_title, Palette.roadColor, 0xffc4c4c4),

    SecondaryDirtRoad(41, R.string.track_type_41_title, Palette.roadColor, 0xffc4c4c4),

    DirtRoadOfVariableConditions(42, R.string.track_type_42_title, Palette.roadColor, 0xffe1e1e1),

    DirtRoadOnlyFor4x4Vehicle(50, R.string.track_type_50_title, Palette.roadColor, 0xffffffff),

    ImpassableRoad(60, R.string.track_type_60_title, Palette.roadColor, 0xffffffff),

    Street(83, R.string.track_type_83_title, Palette.roadColor, 0xffae843f),

    /**
     * The three-argument form leaves the outline unset and draws a solid line.
     */
    PedestrialStreet(85, R.string.track_type_85_title, 0xff231f20),

    EuropeanNationalTrailOnPedestrianWay(61, R.string.track_type_61_title, Palette.warningColor, Palette.pathColor),

    WaymarkedPedestrianWay(62, R.string.track_type_62_title, Palette.accentColor, Palette.pathColor),

    PedestrianWay(63, R.string.track_type_63_title, Palette.pathColor),

    EuropeanNationalTrailOnCobbledPath(64, R.string.track_type_64_title, Palette.warningColor, Palette.pathColor),

    WaymarkedCobbledPath(65, R.string.track_type_65_title, Palette.accentColor, Palette.pathColor),

    CobbledPath(66, R.string.track_type_66_title, Palette.pathColor),

    /**
     * The style passed here goes to the outline paint when an outline color is set, and otherwise
     * to the line paint.
     */
    EuropeanNationalTrailOnPath(67, R.string.track_type_67_title, Palette.warningColor, Palette.pathColor, Palette.LineStyle.Dash1),

    WaymarkedPath(68, R.string.track_type_68_title, Palette.accentColor, Palette.pathColor, Palette.LineStyle.Dash1),

    SecondaryWaymarkedPath(69, R.string.track_type_69_title, Palette.pathColor, Palette.LineStyle.Dash1),

    Path(70, R.string.track_type_70_title, Palette.pathColor, Palette.LineStyle.Dash1),

    SecondaryPath(71, R.string.track_type_71_title, Palette.pathColor, Palette.LineStyle.Dash2),

    EuropeanNationalTrailOnFaintPath(72, R.string.track_type_72_title, Palette.warningColor, Palette.pathColor, Palette.LineStyle.Dash2),

    WaymarkedFaintPath(73, R.string.track_type_73_title, Palette.accentColor, Palette.pathColor, Palette.LineStyle.Dash2),

    SecondaryWaymarkedFaintPath(74, R.string.track_type_74_title, Palette.pathColor, Palette.LineStyle.Dash2),

    FaintPath(75, R.string.track_type_75_title, Palette.pathColor, Palette.LineStyle.Dash3),

    SecondaryFaintPath(76, R.string.track_type_76_title, Palette.pathColor, Palette.LineStyle.Dash3),

    WaymarkedNaturalLine(77, R.string.track_type_77_title, Palette.accentColor, Palette.pathColor, Palette.LineStyle.Dash3),

    NaturalLine(78, R.string.track_type_78_title, Palette.pathColor, Palette.LineStyle.Dash3),

    GeneralStreet(101, R.string.track_type_101_title, Palette.roadColor, 0xffae843f),

    GeneralDirtRoad(102, R.string.track_type_102_title, Palette.roadColor, 0xffe1e1e1);

    /**
     * Code matched by fromCode and folded by getBaseCode and getRenderCode.
     */
    private int code;
    private int titleRes;
    /**
     * Null until initPaints runs; stays null if the primary color is unset.
     */
    private Paint linePaint;
    private Palette.LineStyle linePaintStyle;
    private Paint outlinePaint;
    private int primaryColor;
    private int secondaryColor;

    /**
     * The shorter constructors pass unsetColor for a missing outline and Fill for a missing style
     * to the five-argument form.
     */
    Surface(int code, int title, int color) {
        this(code, title, color, Palette.unsetColor, Palette.LineStyle.Fill);
    }

    Surface(int code, int title, int color, int outlineColor) {
        this(code, title, color, outlineColor, Palette.LineStyle.Fill);
    }

    Surface(int code, int title, int color, int outlineColor,
            Palette.LineStyle style) {
        this.code = code;
        this.titleRes = title;

        this.primaryColor = color;
        this.secondaryColor = outlineColor;
        this.linePaintStyle = style;
    }

    Surface(int code, int title, int color, Palette.LineStyle style) {
        this(code, title, color, Palette.unsetColor, style);
    }

    public static Surface fromCode(int code) {
        for (Surface surface : values()) {
            // Linear scan over the constants. The code -1 resolves to None, and any code not
            // listed, for example 99, falls back to Road.
            if (surface.code == code) {
                return surface;
            }
        }

        return Surface.Road;
    }

    /**
     * Must run before getLinePaint or getOutlinePaint return anything. Repeat calls keep the
     * paints already built, because updatePaints only fills ones that are missing.
     */
    public static void initPaints() {
        for (Surface surface : Surface.values()) {
            surface.updatePaints();
        }
    }

    private Paint createPaint(int color, int strokeWidth,
                              Palette.LineStyle style) {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        if (style != Palette.LineStyle.Fill) {
            // Dash intervals are on/off lengths: Dash1 is 20/5, Dash2 is 10/5 and any other dashed
            // style is 5/5, all with phase 0.
            float[] intervals = style == Palette.LineStyle.Dash1 ? new float[]{20, 5}
                    : style == Palette.LineStyle.Dash2 ? new float[]{10, 5} : new float[]{5, 5};
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }

        return paint;
    }

    /**
     * @return The base code that corresponds to this code.
     */
    public int getBaseCode() {
        // Examples: 22 and 83 map to 101, 42 maps to 102, and 61, 85, 101 and 102 are returned
        // unchanged.
        if (code < 0) {
            return -1;
        }

        if (code < 31 || code == 83) {
            return 101;
        }

        if (code < 61) {
            return 102;
        }

        return code;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return The render code that corresponds to this code.
     */
    public int getRenderCode() {
        if (code < 0) {
            return -1;
        }

        // The first two groups match getBaseCode. After them, every remaining code from 61 up,
        // including 85, 101 and 102, maps to 70.
        if (code < 31 || code == 83) {
            return 101;
        }

        if (code < 61) {
            return 102;
        }

        if (code > 60) {
            return 70;
        }

        return code;
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public int getTitleRes() {
        return titleRes;
    }

    private void updatePaints() {
        // An outline is built only once, and only when a secondary color is set.
        boolean createOutline = outlinePaint == null
                && secondaryColor != Palette.unsetColor;

        if (linePaint == null && primaryColor != Palette.unsetColor) {
            Palette.LineStyle style;
            // When an outline exists, the line is solid and 12 wide, and the dash style moves to
            // the 5-wide outline. For example, WaymarkedPath gets a solid accent line with a 20/5
            // dashed outline in the path color, while Path gets an 8-wide dashed line.
            style = createOutline ? Palette.LineStyle.Fill : linePaintStyle;
            linePaint = createPaint(primaryColor, createOutline ? 12 : 8, style);
        }

        if (createOutline) {
            outlinePaint = createPaint(secondaryColor, 5, linePaintStyle);
        }
    }

    private static class Palette {
        /**
         * Zero marks an unset color, so a fully transparent black cannot be used as a real color
         * here.
         */
        static int unsetColor = 0;
        static int warningColor = 0xffffec00;
        static int accentColor = 0xffff7f7f;
        static int roadColor = 0xff6d6e71;
        static int pathColor = 0xff231f20;

        enum LineStyle {
            Fill,
            Dash1,
            Dash2,
            Dash3
        }
    }
}
