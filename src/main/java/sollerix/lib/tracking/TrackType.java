/*
 * Maps numeric track type codes to title, navigation title, description and icon resources, and
 * flattens them into a display list. The default type depends on AppConfig.isSupportsSigns(): code
 * 70 (TrailPrimaryNoSigned) when supported, code 0 (None) otherwise. fromCode uses that default
 * both for code 0 and for unknown codes. buildTypeEntries walks the enum and collects
 * TrackTypeEntry objects in a TrackTypeList, adding a separator entry after some types.
 */
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.Shared;

import java.util.ArrayList;

public class TrackType {

    /**
     * Must agree with getDefaultTrackTypeId, which returns the codes of these two constants.
     */
    public static TrackTypeEnum getDefaultTrackTypeEnum(){
        if (Shared.AppConfig.isSupportsSigns()==true) {
            return TrackTypeEnum.TrailPrimaryNoSigned;
        }
        return TrackTypeEnum.None;
    }

    /**
     * Returns 70 or 0, the codes of the constants that getDefaultTrackTypeEnum picks.
     */
    public static int getDefaultTrackTypeId(){
        if (Shared.AppConfig.isSupportsSigns()==true) {
            return 70;
        }
        return 0;
    }
    /**
     * @return The list of available track types
     * Some types are followed by a separator entry carrying their negated code
     */
    public static TrackTypeList buildTypeEntries(){
        // Codes of the types that get a separator after them; each one matches a constant:
        // HighwayNoTolls, UnderConstruction, TrackDamaged, Pedestrian, FootwayNoSigned,
        // TrailSecondaryNoSigned and TrailDirtySecondaryNoSigned.
        int[] icons = {14, 29, 60, 85, 63, 71, 76};
        TrackTypeEnum[] types = TrackTypeEnum.values();
        TrackTypeList list = new TrackTypeList();
        int code;
        // The list follows declaration order, not code value, so Residential (83) and Pedestrian
        // (85) come before codes 61 to 78. Example: HighwayNoTolls yields an entry with code 14,
        // followed by a separator entry with code -14.
        for (TrackTypeEnum type : types) {
            // None is left out of the list.
            if(type.getCode() ==0)continue;
            list.add(new TrackTypeEntry(type));
            code = type.getCode();
            for (int i : icons) {
                if (i == code) {
                    list.add(new TrackTypeEntry(-code));
                    break;
                }
            }
        }
        return list;
    }

    public enum TrackTypeEnum {
        /**
         * Constants given four arguments reuse their title resource as the description; an icon of
         * 0 means the type has no drawable.
         */
        None(0, R.string.track_type_00_title, R.string.track_type_00_title, 0),
        MotorwayWithTolls(11, R.string.track_type_11_title, R.string.track_type_11_title_nav, R.string.track_type_11_description, R.drawable.ic_tracktype_11),
        MotorwayNoTolls(12, R.string.track_type_12_title, R.string.track_type_12_title_nav, R.string.track_type_12_description, R.drawable.ic_tracktype_12),
        HighwayWithTols(13, R.string.track_type_13_title, R.string.track_type_13_title_nav, R.string.track_type_13_description, R.drawable.ic_tracktype_13),
        HighwayNoTolls(14, R.string.track_type_14_title, R.string.track_type_14_title_nav, R.string.track_type_14_description, R.drawable.ic_tracktype_14),
        Primary(20, R.string.track_type_20_title, R.string.track_type_20_title_nav, R.string.track_type_20_description, R.drawable.ic_tracktype_20),
        Secondary(21, R.string.track_type_21_title, R.string.track_type_21_title_nav, R.string.track_type_21_description, R.drawable.ic_tracktype_21),
        Tetriary(22, R.string.track_type_22_title, R.string.track_type_22_title_nav, R.string.track_type_22_description, R.drawable.ic_tracktype_22),
        Unclassified(23, R.string.track_type_23_title, R.string.track_type_23_title_nav, R.string.track_type_23_description, R.drawable.ic_tracktype_23),
        Ramp(25, R.string.track_type_25_title, R.string.track_type_25_title_nav, R.string.track_type_25_description, R.drawable.ic_tracktype_25),
        UnderConstruction(29, R.string.track_type_29_title, R.string.track_type_29_title_nav, R.string.track_type_29_description, R.drawable.ic_tracktype_29),
        TrackMain(31, R.string.track_type_31_title, R.string.track_type_31_title_nav, R.string.track_type_31_description, R.drawable.ic_tracktype_31),
        TrackSecondary(41, R.string.track_type_41_title, R.string.track_type_41_title_nav, R.string.track_type_41_description, R.drawable.ic_tracktype_41),
        TrackDirty(42, R.string.track_type_42_title, R.string.track_type_42_title_nav, R.string.track_type_42_description, R.drawable.ic_tracktype_42),
        TrackVeryDirty(50, R.string.track_type_50_title, R.string.track_type_50_title_nav, R.string.track_type_50_description, R.drawable.ic_tracktype_50),
        TrackDamaged(60, R.string.track_type_60_title, R.string.track_type_60_title_nav, R.string.track_type_60_description, R.drawable.ic_tracktype_60),
        Residential(83, R.string.track_type_83_title, R.string.track_type_83_title_nav, R.drawable.ic_tracktype_83),
        Pedestrian(85, R.string.track_type_85_title, R.string.track_type_85_title_nav, R.drawable.ic_tracktype_85),
        FootwayEuNa(61, R.string.track_type_61_title, R.string.track_type_61_title_nav, 0),
        FootwaySigned(62, R.string.track_type_62_title, R.string.track_type_62_title_nav, 0),
        FootwayNoSigned(63, R.string.track_type_63_title, R.string.track_type_63_title_nav, 0),
        CobbledEuNa(64, R.string.track_type_64_title, R.string.track_type_64_title_nav, 0),
        CobbledSigned(65, R.string.track_type_65_title, R.string.track_type_65_title_nav, 0),
        CobbledNoSigned(66, R.string.track_type_66_title, R.string.track_type_66_title_nav, 0),
        TrailEuNa(67, R.string.track_type_67_title, R.string.track_type_67_title_nav, 0),
        TrailPrimarySigned(68, R.string.track_type_68_title, R.string.track_type_68_title_nav, 0),
        TrailSecondarySigned(69, R.string.track_type_69_title, R.string.track_type_69_title_nav, 0),
        TrailPrimaryNoSigned(70, R.string.track_type_70_title, R.string.track_type_70_title_nav, 0),
        TrailSecondaryNoSigned(71, R.string.track_type_71_title, R.string.track_type_71_title_nav, 0),
        TrailDirtyEuNa(72, R.string.track_type_72_title, R.string.track_type_72_title_nav, 0),
        TrailDirtyPrimarySigned(73, R.string.track_type_73_title, R.string.track_type_73_title_nav, 0),
        TrailDirtySecondarySigned(74, R.string.track_type_74_title, R.string.track_type_74_title_nav, 0),
        TrailDirtyPrimaryNoSigned(75, R.string.track_type_75_title, R.string.track_type_75_title_nav, 0),
        TrailDirtySecondaryNoSigned(76, R.string.track_type_76_title, R.string.track_type_76_title_nav, 0),
        NaturalLineSigned(77, R.string.track_type_77_title, R.string.track_type_77_title_nav, 0),
        NaturalLineNoSigned(78, R.string.track_type_78_title, R.string.track_type_78_title_nav, 0)
        ;

        private int code;
        private int titleRes;
        private int descriptionRes;
        private int iconRes;
        private int titleNavRes;

        /**
         * Passes titleRes again as the description resource.
         */
        TrackTypeEnum(int code, int titleRes, int titleNavRes, int iconRes){
            this(code, titleRes, titleNavRes, titleRes, iconRes);
        }
        TrackTypeEnum(int code, int titleRes, int titleNavlRes, int descriptionRes, int iconRes){
            this.code = code;
            this.titleRes = titleRes;
            this.titleNavRes = titleNavlRes;
            this.descriptionRes = descriptionRes;
            this.iconRes = iconRes;
        }
        /**
         * Code 0 is first swapped for the default code, then the constants are searched in order;
         * no match also yields the default. Example: with signs supported, fromCode(0) gives
         * TrailPrimaryNoSigned; with them unsupported, fromCode(0) gives None, and so does
         * fromCode(99).
         */
        public static TrackTypeEnum fromCode(int code){
            if (code==0)code = getDefaultTrackTypeId();
            for (TrackTypeEnum trackType : TrackTypeEnum.values()) {
                if(trackType.code==code)return trackType;
            }
            return getDefaultTrackTypeEnum();
        }
        public int getCode(){
            return code;
        }
        public int getIconRes(){ return iconRes;}

        public int getTitleRes() {
            return titleRes;
        }

        public int getTitleNavRes() {
            return titleNavRes;
        }
    }

    public static class TrackTypeEntry {

        /**
         * The enum code for normal entries; for separators, the negated code of the type just
         * before.
         */
        public int code;
        /**
         * Used for the negated entries, which have separator true and no type.
         */
        TrackTypeEntry(int codeEntry){
            code = codeEntry;
            separator = true;
        }
        /**
         * Normal entry; separator stays false.
         */
        TrackTypeEntry(TrackTypeEnum enumEntry){
            code = enumEntry.getCode();
            type = enumEntry;
        }

        /**
         * Null for separator entries.
         */
        public TrackTypeEnum type;
        public boolean separator;
    }
    /**
     * A named ArrayList type for the result of buildTypeEntries.
     */
    public static class TrackTypeList extends ArrayList<TrackTypeEntry> {
    }
}
