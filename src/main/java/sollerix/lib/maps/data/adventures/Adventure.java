/*
 * Models one outdoor route with its metadata, geometry and media, and moves it between three
 * stores: rows of the adventures table, JSON from the server, and per-route files for details,
 * photos, external POIs and milestones. List data comes from a cursor or JSON, while the heavy
 * detail (points, arcs, nodes, photos, activities) is parsed lazily by loadInfo from the details
 * file that downloadDetails or downloadAdventureInfo fill from the server. validate then links
 * points to arcs and nodes and fills per-point distances and categories. During tracking, isNear
 * and contains match a position to a segment and build a TrackSnapshot with distances and turn
 * bearings to the next node, and reverse derives a copy that runs the route backwards. Nested
 * enums translate the stored integer codes for loop, activity, difficulty, distance class and sort
 * order.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.cache.CachedFileList;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.db.lib.JsonMethod;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.db.lib.PathSnapper;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.gps.simplify.RouteSimplifier;
import sollerix.lib.help.HelpHtml;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.RequestHeaders;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.poi.PoiThemeList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackSnapshot;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleSupport;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The JsonProperty and JsonMethod annotations name the JSON key tied to each field or setter; the
 * other fields come from the database or the details file. The geometry getters return the live
 * lists, so a caller that edits them changes this object.
 */
public class Adventure extends JsonDataObject implements Cloneable  {
    /**
     * Called by downloadExtPois once the request ends, whether or not the response was OK and
     * saved.
     */
    public interface ExtPoisCallback
    {
        void onFinished();
    }

    /**
     * Return arrangement of a route, stored in the assistance column by its code. Each constant
     * carries a light icon, a dark icon and a label resource; No uses the same icon for both.
     */
    public static enum LoopType
    {
        No(0, R.drawable.ic_path_return_no, R.drawable.ic_path_return_no, R.string.label_assistance_no),
        OneWay(1, R.drawable.ic_path_return_oneway, R.drawable.ic_path_return_oneway_dark, R.string.label_assistance_oneway),   // επιστροφή
        Loop(2, R.drawable.ic_path_return_loop, R.drawable.ic_path_return_loop_dark, R.string.label_assistance_loop),   // κυκλικό
        Bus(3, R.drawable.ic_path_return_bus, R.drawable.ic_path_return_bus_dark, R.string.label_assistance_bus),       // λεωφορείο
        Boat(4, R.drawable.ic_path_return_boat, R.drawable.ic_path_return_boat_dark, R.string.label_assistance_boat);

        private int code;
        private int labelRes;
        private int icon;
        private int darkIcon;

        LoopType(int code, int iconRes, int darkIconRes, int labelRes) {
            this.code = code;
            this.icon = iconRes;
            this.darkIcon = darkIconRes;
            this.labelRes = labelRes;
        }

        /**
         * Linear scan over the constants; a code that no constant declares, such as 9, yields No
         * rather than null, so stored data never produces a null loop type.
         */
        public static LoopType fromCode(int code)
        {
            for (LoopType type : LoopType.values())
            {
                if (type.getCode() == code)
                    return type;
            }

            return No;
        }

        public int getCode() {
            return code;
        }

        public int getIcon() {
            return icon;
        }

        public int getDarkIcon() {
            return darkIcon;
        }
    }

    /**
     * Selects how isNear(location, distance, NearType) tests a location: Start checks the two end
     * segments first, Search scans segments with the given distance, and None checks the first
     * point and then scans with Tracker.farDistance.
     */
    public static enum NearType
    {
        None,
        Start,
        Search
    }

    /**
     * List ordering options persisted as integers; fromValue maps any value without a constant,
     * for example 7, back to Region.
     */
    public static enum SortType
    {
        Region(0),
        Difficulty(1),
        Distance(2),
        Type(3),
        RegionName(4);

        SortType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }

        public static SortType fromValue(int value)
        {
            for (SortType type : SortType.values())
            {
                if (type.getValue() == value)
                    return type;
            }

            return Region;
        }
    }

    /**
     * One extra activity type of a route; getType falls back to the first non-Unknown entry of
     * additionalTypes when the main type is Unknown.
     */
    public static class ActivityTypeEntry
    {
        private ActivityType activityType;

        public ActivityType getActivityType() {
            return activityType;
        }
    }

    public class ActivityTypeList extends ArrayList<ActivityTypeEntry> { }

    /**
     * Activity category with the numeric code stored in the type column and read from
     * activity_type in JSON, plus a label resource, a factor and a speed. The codes are grouped by
     * their tens digit, and getSort lists them by those codes.
     */
    public static enum ActivityType
    {
        Unknown(0, R.string.adventure_unknown, 1.0, 50f),
        Car(11, R.string.adventure_scenic, 2.0, 250f),
        CampingCar(12, R.string.adventure_camping_car, 1.5, 180f),
        Suv(13, R.string.adventure_suv, 1.8, 200f),
        X4Normal(14, R.string.adventure_4x4, 1.5, 180f),
        X4Extreme(15, R.string.adventure_4x4_extreme, 1.2, 180f),

        Motocross(21, R.string.adventure_motocross, 1.2, 180f),
        Motorbike(22, R.string.adventure_motorbike, 1.2, 180f),
        Atv(24, R.string.adventure_atv, 1.2, 180f),
        InlineSkating(24, R.string.adventure_inline_skating, 1.2, 20f),

        Walking(31, R.string.adventure_walking, 1.0, 15f),
        Hiking(32, R.string.adventure_hiking, 1.0, 10f),
        Mountaineering(33, R.string.adventure_mountaineering, 1.0, 8f),
        RockClimbing(34, R.string.adventure_rock_climbing, 1.0, 6f),
        Running(35, R.string.adventure_running, 1.2, 25f),
        MountainRunning(36, R.string.adventure_mountain_running, 1.1, 20f),
        ViaFerrata(37, R.string.adventure_via_ferrata, 1.0, 5f),

        MountainBike(41, R.string.adventure_mountain_bike, 1.2, 50f),
        RoadBike(42, R.string.adventure_road_bike, 1.2, 80f),
        CityBike(43, R.string.adventure_city_bike, 1.2, 60f),
        BikeTouring(46, R.string.adventure_bike_touring, 1.2, 50f),
        BikeTrekking(47, R.string.adventure_bike_trekking, 1.2, 30f),

        SkiAlpine(51, R.string.adventure_ski_alpine, 1.0, 10f),
        SkiBackcountry(52, R.string.adventure_ski_backcountry, 1.0, 30f),
        SkiCrosscountry(53, R.string.adventure_ski_crosscountry, 1.0, 15f),
        SnowShoeing(54, R.string.adventure_snowshoeing, 1.0, 10f),
        Sledge(55, R.string.adventure_sledge, 1.0, 10f),
        SledgeDogs(56, R.string.adventure_sledge_dogs, 1.0, 20f),
        SnowMobile(57, R.string.adventure_snow_mobile, 1.0, 20f),

        GeoForms(71, R.string.adventure_geoforms, 1.2, 120f),
        Volcanos(72, R.string.adventure_volcanos, 1.2, 120f),
        Karst(73, R.string.adventure_karts, 1.2, 120f),

        CanoeKayak(82, R.string.adventure_canoe_kayak, 1.0, 10f),
        Nature(91, R.string.adventure_nature, 1.0, 10f),
        Birds(92, R.string.adventure_birds, 1.0, 10f),
        Mammals(93, R.string.adventure_mammals, 1.0, 10f),
        Reptiles(94, R.string.adventure_reptiles, 1.0, 10f),
        Butterflies(95, R.string.adventure_butterflies, 1.0, 10f),
        Flora(96, R.string.adventure_flora, 1.0, 10f),
        Mushrooms(97, R.string.adventure_mushrooms, 1.0, 10f),

        Boat(101, R.string.adventure_boat, 1.0, 30f),
        Sailing(102, R.string.adventure_sailing, 1.0, 30f),
        Rowing(104, R.string.adventure_rowing, 1.0, 10f),
        Swimming(105, R.string.adventure_swimming, 1.0, 5f),
        Diving(106, R.string.adventure_diving, 1.0, 5f),
        Fishing(107, R.string.adventure_fishing, 1.0, 5f),

        RopesCourse(111, R.string.adventure_ropes_course, 1.0, 10f),
        Hunting(112, R.string.adventure_hunting, 1.0, 10f),
        OrienteeringRace(113, R.string.adventure_orienteering_race, 1.0, 10f),
        Geocaching(114, R.string.adventure_geocaching, 1.0, 10f),
        NordicWalking(115, R.string.adventure_nordic_walking, 1.0, 10f),

        CombinedDriving(121, R.string.adventure_combined_driving, 1.0, 20f),
        HorseRiding(122, R.string.adventure_horse_riding, 1.0, 10f),
        Donkeys(123, R.string.adventure_donkeys, 1.0, 5f),

        LightAircraft(131, R.string.adventure_light_aircraft, 1.0, 300f),
        HangGlider(132, R.string.adventure_hang_glider, 1.0, 200f),
        HotAirBallooning(133, R.string.adventure_hot_air_ballooning, 1.0, 200f),
        Skydiving(134, R.string.adventure_skydiving, 1.0, 200f),
        Paragliding(135, R.string.adventure_paragliding, 1.0, 200f),
        UltralightAviation(136, R.string.adventure_ultralight_aviation, 1.0, 200f),

        TouristRailway(141, R.string.adventure_tourist_railway, 1.0, 200f);

        ActivityType(int code, int labelRes, double factor, float speed)
        {
            this.code = code;
            this.labelRes = labelRes;
            this.factor = factor;
            this.speed = speed;
        }

        public int getCode() {
            return code;
        }

        public float getSpeed() {
            return speed;
        }

        private double factor;
        private float speed;
        private int code;
        private int labelRes;

        /**
         * Returns the first declared constant whose code equals the argument, or Unknown when none
         * matches, for example for 999.
         */
        public static ActivityType fromCode(int code)
        {
            for (ActivityType type : ActivityType.values())
            {
                if (type.getCode() == code)
                    return type;
            }

            return Unknown;
        }

        /**
         * Only the four on-foot kinds from Walking to RockClimbing count; Running, MountainRunning
         * and NordicWalking are not included.
         */
        public static boolean isWalkingType(ActivityType type)
        {
            switch (type)
            {
                case Walking:
                case Hiking:
                case Mountaineering:
                case RockClimbing:
                    return true;

                default:
                    return false;

            }
        }

        public static boolean isRunningType(ActivityType type)
        {
            switch (type)
            {
                case Running:
                case MountainRunning:
                    return true;

                default:
                    return false;

            }
        }

        /**
         * Maps the tracker's coarser activity kinds onto route types: Walk, Car, Running and Bike
         * have direct matches, Bike becoming RoadBike, and every other kind becomes Hiking.
         */
        public static ActivityType fromTrackType(TrackingActivity.ActivityType type)
        {
            switch (type)
            {
                case Walk:
                    return ActivityType.Walking;
                case Car:
                    return ActivityType.Car;
                case Running:
                    return ActivityType.Running;
                case Bike:
                    return ActivityType.RoadBike;
                default:
                    return ActivityType.Hiking;
            }
        }

        public int getLabelRes() {
            return labelRes;
        }

        public double getFactor() {
            return factor;
        }
        public boolean isWalking() { return isWalkingType(this); }
        public boolean isRunning() { return isRunningType(this); }

    }

    /**
     * Returns activity codes in the order used for sorting routes when the user does the given
     * activity: the type's own code first, then related kinds. For Hiking the list starts 32, 31,
     * 33, so hiking routes precede walking ones. Types without a case, such as Swimming or
     * Unknown, get an empty array, so callers must handle length zero.
     */
    public static int[] getSort(ActivityType type)
    {
        switch (type)
        {
            case Walking:
                return new int[] { 31,32,33,35,36,41,42,71,72,73,11,12,13,14,101 };
            case Hiking:
                return new int[] {32,31,33,35,36,41,42,71,72,73,11,12,13,14,101};
            case Mountaineering:
            case RockClimbing:
                return new int[] { 33,32,31,35,36,41,42,71,72,73,11,12,13,14,101};
            case Running:
                return new int[] {35,36,33,32,31,41,42,71,72,73,11,12,13,14,101};
            case MountainRunning:
                return new int[] {36,35,33,32,31,41,42,71,72,73,11,12,13,14,101};

            case MountainBike:
                return new int[] {41,42,31,32,33,36,35,71,72,73,101,11,12,13,14};
            case RoadBike:
            case CityBike:
            case BikeTouring:
                return new int[] {42,41,32,33,31,35,36,71,72,73,101,11,12,13,14};

            case Car:
                return new int[] {11,12,71,72,73,101,13,14,41,42,35,36,31,32,33};
            case CampingCar:
                return new int[] {12,11,31,41,42,32,33,35,36,71,72,73,101,13,14};
            case Suv:
                return new int[] {13,14,11,12,71,72,73,101,41,42,35,36,31,32,33};
            case X4Normal:
            case X4Extreme:
                return new int[] {14,13,11,12,71,72,73,101,41,42,35,36,31,32,33};

            case GeoForms:
                return new int[] {71,72,73,11,12,41,42,101,35,36,31,32,33,13,14};
            case Karst:
                return new int[] {73,71,72,11,12,41,42,101,35,36,31,32,33,13,14};
            case Volcanos:
                return new int[] {72,71,73,11,12,41,42,101,35,36,31,32,33,13,14};

            case Sailing:
            case Boat:
                return new int[] {101,11,12,41,42,73,71,72,31,32,33,35,36,13,14};

        }

        return new int[0];
    }

    /**
     * Converts the tracker's activity kind first; a tracking Bike maps to RoadBike, so its list
     * starts with 42 and then 41.
     */
    public static int[] getSort(TrackingActivity.ActivityType type)
    {
        return getSort(ActivityType.fromTrackType(type));
    }

    /**
     * Difficulty grades 1 to 5 as held in the difficulty field; fromValue turns any value without
     * a grade, such as 0 or 6, into Easy.
     */
    public static enum DifficultyType
    {
        Easy(1, R.string.label_difficulty_easy),
        Moderate(2, R.string.label_difficulty_moderate),
        Difficult(3, R.string.label_difficulty_difficult),
        VeryDifficult(4, R.string.label_difficulty_very_difficult),
        Experts(5, R.string.label_difficulty_experts);

        DifficultyType(int value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }

        private int value;
        private int labelRes;

        public static DifficultyType fromValue(int value)
        {
            for (DifficultyType type : DifficultyType.values())
            {
                if (type.value == value)
                    return type;
            }

            return DifficultyType.Easy;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Length classes for grouping routes by getLength(); each constant is declared in kilometers
     * and compared in meters.
     */
    public static enum DistanceType
    {
        Type1(0, 5, R.string.label_distance_type_1),
        Type2(5, 10, R.string.label_distance_type_2),
        Type3(10, 25, R.string.label_distance_type_3),
        Type4(25, 50, R.string.label_distance_type_4),
        Type5(50, 100, R.string.label_distance_type_5),
        Type6(100, 10000000, R.string.label_distance_type_6);

        private long minLength;
        private long maxLength;
        private int labelRes;

        /**
         * Checks the classes in declaration order and returns the first whose range holds the
         * length. A length of exactly 5000 m fits both Type1 and Type2, and the earlier Type1
         * wins; 7300 m gives Type2. Negative lengths match nothing and fall back to Type1.
         */
        public static DistanceType fromLength(long length)
        {
            for (DistanceType type : DistanceType.values())
            {
                if (length <= type.maxLength && length >= type.minLength)
                    return type;
            }

            return Type1;
        }

        // bounds are given in kilometers and kept in meters
        DistanceType(int minLength, int maxLength, int labelRes) {
            this.minLength = minLength * 1000;
            // Adding one meter lets the <= test include the upper bound itself, so Type1 accepts 0
            // through 5001 m.
            this.maxLength = maxLength * 1000 + 1;
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Stored in the date column and exposed through getUpdate; separate from lastUpdate, which
     * save sets to the time of saving.
     */
    private long updateTime;
    @JsonProperty(Name = "name_GR")
    private String nameGr = "";
    @JsonProperty(Name = "name_EN")
    private String nameEn = "";
    @JsonProperty(Name = "name_FR")
    private String nameFr = "";
    @JsonProperty(Name = "description_GR")
    private String descriptionGr = "";
    @JsonProperty(Name = "description_EN")
    private String descriptionEn = "";
    @JsonProperty(Name = "description_FR")
    private String descriptionFr = "";
    @JsonProperty(Name = "detail_gr")
    private String detailGr = "";
    @JsonProperty(Name = "detail_en")
    private String detailEn = "";
    @JsonProperty(Name = "detail_fr")
    private String detailFr = "";
    /**
     * Server-side name of the route; it is URL-encoded and sent as the name query value when the
     * details are downloaded.
     */
    @JsonProperty(Name = "path")
    private String webPath = "";
    /**
     * Filled by parseRelated from the details file; null when the file lists none.
     */
    private String[] relatedAdventures;
    @JsonProperty(Name = "author")
    private String author = "";
    /**
     * Routes whose data carries no assistance value keep OneWay.
     */
    @JsonProperty(Name = "assistance")
    private LoopType loop = LoopType.OneWay;
    @JsonProperty(Name = "difficulty")
    private int difficulty = 1;
    @JsonProperty(Name = "scenic_value")
    private int scenicValue = 1;
    /**
     * Compared against the DistanceType bounds, which are in meters, and used as the cap in
     * getDistanceLeft.
     */
    @JsonProperty(Name = "length")
    private long length;
    @JsonProperty(Name = "ascent_time")
    private long ascentTime;
    @JsonProperty(Name = "descent_time")
    private long descentTime;
    @JsonProperty(Name = "marker")
    private String marker = "";
    @JsonProperty(Name = "ascent")
    private int ascent;
    @JsonProperty(Name = "descent")
    private int descent;
    @JsonProperty(Name = "maxelev")
    private int maxElevation;
    @JsonProperty(Name = "minelev")
    private int minElevation;
    @JsonProperty(Name = "link_logo")
    private String linkLogo = "";
    @JsonProperty(Name = "link_ref")
    private String linkRef = "";
    @JsonProperty(Name = "connections")
    private int connections;
    /**
     * Persisted as a '#'-joined string in elev_zones; see elevationZonesString and
     * setElevationZones.
     */
    private int[] elevationZones = new int[0];
    private IndexPairList adventureLengths;  // anaforika sto mhkos ths diadromhs
    /**
     * Parsed from boundingBoxText; isNear uses it as a quick rejection box. Null when no box text
     * was set.
     */
    private GeoBounds boundingBox;
    /**
     * Set once loadInfo(File) has parsed a details file; loadInfo(false) then skips re-reading the
     * file.
     */
    private boolean infoLoaded;
    @JsonProperty(Name = "id")
    private long id;
    /**
     * JSON y is latitude and x is longitude. A zero value means no stored centre, and
     * initedComplete may then take one from the middle of points.
     */
    @JsonProperty(Name = "y")
    private double centerLatitude;
    @JsonProperty(Name = "x")
    private double centerLongitude;
    /**
     * Built lazily from the centre coordinates; see initedComplete.
     */
    private GeoPoint markerPoint;
    private boolean favorite = false;
    private boolean children;
    private boolean coast;
    private boolean swim;
    /**
     * Seconds since the epoch, set by save(db, date) from its date argument.
     */
    private long lastUpdate;
    private int sort;
    /**
     * Raw text that save writes to the bbox column; only setBoundingBox(String) updates it.
     */
    private String boundingBoxText = "";
    private boolean visible = true;
    private AdventureStatistics statistics;
    /**
     * Variant that last wrote the row; save refuses to overwrite a row owned by a different
     * non-zero variant.
     */
    private long appId;
    /**
     * Row _id in the adventures table; 0 means no row yet, which makes save insert instead of
     * update.
     */
    private long dbId;
    private boolean appPurchase;
    private boolean navigating;
    @JsonProperty(Name = "level")
    private int mapLevel = 1;
    /**
     * header and extent are replaced by loadInfo(File) and emptied again by reset.
     */
    private AdventureExtent extent = new AdventureExtent();
    private boolean checked;
    private boolean done;
    private String notes = "";
    private AdventureHeader header = new AdventureHeader();
    @JsonProperty(Name = "activity_type")
    private ActivityType type = ActivityType.Unknown;
    private ActivityTypeList additionalTypes = new ActivityTypeList();
    /**
     * Told by DetailsDownloadTask when a background download ends.
     */
    private AdventureListener listener;
    /**
     * True only on copies made by reverse.
     */
    private boolean reversed = false;
    /**
     * Guards loadExternalPois against adding the same external POIs twice.
     */
    private boolean externalPoisLoaded;
    @JsonProperty(Name = "important")
    private boolean important = false;
    /**
     * Route geometry parsed from the details file: points in route order, arcs as 1-based index
     * ranges over the points, and nodes that carry corine values for single points; validate links
     * them together.
     */
    private ArcList arcs = new ArcList();
    private PointList points = new PointList();
    private NodeList2 nodes = new NodeList2();
    private AdventurePhotoList photos = new AdventurePhotoList();
    private CachedFileList trackPhotos = new CachedFileList();
    private PoiActivityList activities = new PoiActivityList();
    /**
     * Points read from the millestones file; isNear treats a location within the distance of any
     * of them as near. revMilleStones is the set that a reversed copy uses instead.
     */
    private PointList milleStones = new PointList();
    private PointList revMilleStones = new PointList();

    /**
     * Empty instance; reverse uses it as the target of copyFieldsTo.
     */
    public Adventure()
    {
    }

    /**
     * Opens the main database only for the duration of the load and closes it afterwards; id 0
     * yields an empty object without touching the database.
     */
    public Adventure(long id)
    {
        if (id == 0)
            return;

        DatabaseWrapper db = Databases.getMainWritable();
        load(db, id);
        db.close();
    }

    /**
     * Uses the caller's database and leaves it open.
     */
    public Adventure(DatabaseWrapper db, long id)
    {
        load(db, id);
    }

    /**
     * Takes the route data from server JSON and then overlays favorite, visible, done and notes
     * from a stored row with the same tn_id, if any, so that saving this object writes those
     * user-side values back unchanged. The lookup is skipped when db is null or the JSON carried
     * no id.
     */
    public Adventure(DatabaseWrapper db, JSONObject row)
    {
        this(row);

        if (db == null || id == 0)
            return;

        Cursor cursor = db.query(String.format("SELECT * FROM %s WHERE %s = %s",
                "adventures",
                "tn_id",
                id
        ), null);

        if (cursor.moveToFirst())
        {
            this.favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0;
            this.visible = getBooleanColumn(cursor, "visible");
            this.done = cursor.getInt(cursor.getColumnIndex("is_done")) == 1;
            this.notes = getStringColumn(cursor, "notes");
        }

        cursor.close();
        // The milestone files are located by id, so they can be read only after the JSON has set
        // it.
        loadStones();
    }

    public Adventure(Cursor cursor)
    {
        initFromCursor(cursor);
    }

    /**
     * Copies one adventures row into the fields; the French name and description have no columns
     * here and keep their defaults. After the columns it reads the milestone files and the photo
     * list, both located by the id read here, so this order matters.
     */
    private void initFromCursor(Cursor cursor)
    {
        this.type = ActivityType.fromCode(getIntColumn(cursor, "type"));
        this.dbId = getLongColumn(cursor, "_id");
        this.id = getLongColumn(cursor, "tn_id");
        this.updateTime = getLongColumn(cursor, "date");
        this.nameGr = getStringColumn(cursor, "name_gr");
        this.nameEn = getStringColumn(cursor, "name_en");
        this.descriptionGr = getStringColumn(cursor, "descr_gr");
        this.descriptionEn = getStringColumn(cursor, "descr_en");
        this.webPath = getStringColumn(cursor, "web_path");
        this.author = getStringColumn(cursor, "author");
        this.loop = LoopType.fromCode(getIntColumn(cursor, "assistance"));
        this.difficulty = getIntColumn(cursor, "difficulty");
        this.scenicValue = getIntColumn(cursor, "scenic_value");
        this.length = getLongColumn(cursor, "length");
        this.ascentTime = getLongColumn(cursor, "ascent_time");
        this.descentTime = getLongColumn(cursor, "descent_time");
        this.marker = getStringColumn(cursor, "marker");
        this.ascent = getIntColumn(cursor, "ascent");
        this.descent = getIntColumn(cursor, "descent");
        this.maxElevation = getIntColumn(cursor, "maxelev");
        this.minElevation = getIntColumn(cursor, "minelev");
        this.linkLogo = getStringColumn(cursor, "link_logo");
        this.linkRef = getStringColumn(cursor, "link_ref");
        this.connections = getIntColumn(cursor, "connections");
        setElevationZones(getStringColumn(cursor, "elev_zones"));
        setAdventureLengths(getStringColumn(cursor, "cat_length"));
        setBoundingBox(getStringColumn(cursor, "bbox"));
        this.header.setSubRegionGr(getStringColumn(cursor, "subregion_gr"));
        this.header.setSubRegionEn(getStringColumn(cursor, "subregion_en"));
        this.favorite = cursor.getInt(cursor.getColumnIndex("favorite")) != 0 ;
        this.children = cursor.getInt(cursor.getColumnIndex("children")) != 0;
        this.coast = cursor.getInt(cursor.getColumnIndex("coast")) != 0;
        this.swim = cursor.getInt(cursor.getColumnIndex("swim")) != 0;
        this.centerLatitude = getDoubleColumn(cursor, "center_lat");
        this.centerLongitude = getDoubleColumn(cursor, "center_lon");

        // Both coordinates must be non-zero for a marker; a point lying exactly on the equator or
        // the prime meridian gets none here and is left to initedComplete.
        if (this.centerLatitude != 0 && this.centerLongitude != 0)
            this.markerPoint = new GeoPoint(this.centerLatitude, this.centerLongitude);

        this.visible = getBooleanColumn(cursor, "visible");

        this.lastUpdate = getLongColumn(cursor, "last_update");
        this.sort = getIntColumn(cursor, "sort_id");
        this.appPurchase = getIntColumn(cursor, "app_purchase") == 1;
        this.appId = getLongColumn(cursor, "app_id");
        this.done = cursor.getInt(cursor.getColumnIndex("is_done")) == 1;
        this.notes = getStringColumn(cursor, "notes");
        loadStones();
        reloadPhotos();
    }

    /**
     * The region value is a '#'-separated flag string handled by setLocalProperties; visible is
     * set to true whatever the JSON holds.
     */
    public Adventure(JSONObject json)
    {
        super.load(json);
        setLocalProperties(super.getString(json, "region"));
        this.visible = true;
    }

    /**
     * Sets the id even when db is null, so the file-based paths still resolve. When a row is
     * found, initFromCursor reads its columns; then the photo list and any downloaded details are
     * read from their files.
     */
    private void load(DatabaseWrapper db, long id)
    {
        if (id == 0)
            return;

        this.id = id;

        if (db == null)
            return;

        Cursor cursor = db.query(String.format("SELECT * FROM %s WHERE %s = %s",
                "adventures",
                "tn_id",
                id
        ), null);

        if (cursor.moveToFirst())
            initFromCursor(cursor);

        cursor.close();
        reloadPhotos();
        loadInfo(false);
    }

    /**
     * Stores the raw response body; loadExternalPois parses it later.
     */
    private void saveExtPois(String json)
    {
        saveJson(getAdventureExtPoisFile(getId()), json);
    }

    /**
     * Turns each JSON entry into a Poi built from its y and x values, with the type prefixed by
     * the category, so category POI and type cafe give POI_cafe. An entry that can't be read as an
     * object ends the loop; entries added before it stay.
     */
    private void addPois(PoiActivity activity, String category, JSONArray updates)
    {
        if (updates == null || updates.length() == 0)
            return;

        for (int i = 0; i < updates.length(); i++)
        {
            JSONObject update = null;

            try
            {
                update = updates.getJSONObject(i);
            }
            catch (Exception e) { }

            if (update == null)
                return;

            Poi poi = new Poi(
                    super.getDouble(update, "y"),
                    super.getDouble(update, "x"));

            poi.setName(super.getString(update, "name"));
            poi.setType(category + "_" + super.getString(update, "type"));

            activity.getPois().add(poi);
        }
    }

    /**
     * Parses the details file and returns the JSON text that loadInfo(File) produces for it.
     */
    private String loadInfoFromFile()
    {
        return loadInfo(getAdventureFile(getId()));
    }

    /**
     * The photo list has its own file, written by downloadAdventureInfo; when that file is missing
     * or not JSON the current list is kept.
     */
    private void reloadPhotos()
    {
        JSONObject json = getJson(
                PhotoFileCodec.readText(
                        getPhotosDir(getId())));

        if (json == null)
            return;

        photos = new AdventurePhotoList(json);
    }

    /**
     * Reads the related object, whose values are objects each naming a related route under r_adv,
     * into an array in key order. A missing related key throws inside the try and leaves
     * relatedAdventures null; an empty object also ends as null, so callers test for null rather
     * than for length zero.
     */
    private void parseRelated(JSONObject json)
    {
        JSONObject objRelated = null;
        String[] related = null;

        try
        {
            objRelated = json.getJSONObject("related");

            if (objRelated == null)
                return;

            ArrayList<String> keys = new JsonKeys(objRelated.keys());
            related = new String[keys.size()];
            int i = 0;

            for (String key : keys)
            {
                JSONObject object = objRelated.getJSONObject(key);

                if (object != null)
                    related[i] = object.getString("r_adv");

                i++;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        relatedAdventures = related == null || related.length != 0 ? related : null;
    }

    /**
     * Joins the lines without any separator; a missing file gives an empty string and a read error
     * gives whatever was read before it.
     */
    private String readFileText(File file)
    {
        if (!file.exists())
            return "";

        FileReader fr = null;
        String value = "";

        try
        {
            fr = new FileReader(file);
            BufferedReader reader = new BufferedReader(fr);
            String line = "";

            while ((line = reader.readLine()) != null)
            {
                value= value + line;
            }

            reader.close();
            fr.close();
        }
        catch (Exception e) {
        }

        return value;
    }

    /**
     * Empty file text leaves the current lists in place, because the string setters ignore empty
     * input.
     */
    private void loadStones()
    {
        setMilleStones(readFileText(getMilleStonesFile()));
        setRevMilleStones(readFileText(getRevMilleStonesFile()));
    }

    private void notifyListener()
    {
        if (this.listener == null)
            return;

        this.listener.onChanged(this);
    }

    /**
     * A flag is true only for the text "1"; any other value, a missing position or a null array
     * read as false.
     */
    private boolean regionFlag(String[] values, int index)
    {
        if (values == null || index >= values.length)
            return false;

        return values[index].equals("1");
    }

    private  void  saveStones()
    {
        saveStoneFile(this.milleStones, getMilleStonesFile());
        saveStoneFile(this.revMilleStones, getRevMilleStonesFile());
    }

    /**
     * NaN distances become Double.MAX_VALUE so that a bad point never wins a nearest-distance
     * comparison.
     */
    private double distanceToPoint(TrackPoint location, Point pt)
    {
        double distance = location.distanceTo(Tracker.toTrackPoint(pt));

        if (Double.isNaN(distance))
            return Double.MAX_VALUE;

        return distance;
    }

    private double distanceToSegmentPoints(TrackPoint location, Point ptA, Point ptB, double distance)
    {
        return distanceToSegment(location, Tracker.toTrackPoint(ptA), Tracker.toTrackPoint(ptB), distance);
    }

    /**
     * Projects location onto segment A-B and returns the gap. The segment is discarded with
     * Double.MAX_VALUE when the location is at least distance away and the projected point is no
     * closer to B than A is, that is when it lies at A's end; otherwise the real gap is returned
     * even beyond distance, and the caller compares it.
     */
    private double distanceToSegment(TrackPoint location, TrackPoint ptA, TrackPoint ptB, double distance)
    {
        Location snapLoc = PathSnapper.snapToSegment(location, ptA, ptB);
        double snapDist = location.distanceTo(snapLoc);

        if (Double.isNaN(snapDist) || (
                snapDist >= distance && snapLoc.distanceTo(ptB) >= ptA.distanceTo(ptB))
                )
        {
            return Double.MAX_VALUE;
        }

        return snapDist;
    }

    /**
     * Copies the body of url into file in 2 KB chunks. Nothing is written when network use is
     * turned off in the preferences or the server answers with a status other than 200; other
     * errors are swallowed, and the streams and connection are released in finally.
     */
    private void downloadFile(String url, String file, int connectionTimeout, int readTimeout)
    {
        if (!Preferences.getInstance().canUseNetwork())
            return;

        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try
        {
            connection = WebClient.openConnection(new URL(url), connectionTimeout, readTimeout, WebClient.ActionType.None);
            // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return;

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(file);
            byte data[] = new byte[2048];
            int count;

            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
            }
        }
        catch (Exception e) {
        }
        finally
        {
            try
            {
                if (output != null)
                    output.close();

                if (input != null)
                    input.close();

            }
            catch (IOException ignored)
            {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Blocking counterpart of downloadDetails: downloads the details into the adventure file,
     * parses it with loadInfoFromFile and writes back the returned JSON, while the photo list goes
     * to its own photos file, and finally saves the row. The network and database work runs on the
     * calling thread, which Android does not allow on the main thread.
     */
    public void downloadAdventureInfo()
    {
        // create the parent directory if necessary
        File file = getAdventureFile(getId());

        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        Preferences preferences = Preferences.getInstance();
        String encodedPath = this.webPath;

        // URL encoding turns spaces and reserved characters of the path into a valid query value;
        // if encoding fails the raw path is sent.
        try{  encodedPath = URLEncoder.encode(encodedPath, "utf-8"); }
        catch (Exception ex) { }

        downloadFile(
                DataServer.resolve(String.format("http://maps.example/php/read_adventure.php?name=%s", encodedPath)),
                file.getAbsolutePath(),
                preferences.getConnectionTimeOut(),
                preferences.getScriptTimeOut()
        );

        // Writing the parsed text back is what removes the photo list from the details file, since
        // loadInfo(File) drops fotos from its result; reloadPhotos reads the list from the photos
        // file instead.
        saveJson(file, loadInfoFromFile());
        saveJson(getPhotosDir(getId()), photos.getJson());
        this.save();
    }

    /**
     * Background download of the details file started by downloadDetails; the output path is taken
     * from downloadType.description. After a complete download it parses the file through
     * loadInfo(false), and onPostExecute then notifies the listener.
     */
    private class DetailsDownloadTask extends AsyncTask<String, Integer, Void>
    {
        private int connectTimeout;
        private int readTimeout;
        private DownloadType downloadType;
        private Adventure adventure;

        public DetailsDownloadTask(Adventure adventure, DownloadType downloadType)
        {
            this.adventure = adventure;
            this.downloadType = downloadType;
            Preferences preferences = Preferences.getInstance();
            this.connectTimeout = preferences.getConnectionTimeOut();
            this.readTimeout = preferences.getScriptTimeOut();
        }

        /**
         * Runs on a worker thread. It returns without parsing on a non-200 status, on cancellation
         * and on any error; the last two also delete the partial file, so hasDetails stays false.
         */
        @Override
        protected Void doInBackground(String... url)
        {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;

            try
            {
                connection = WebClient.openConnection(new URL(url[0]), this.connectTimeout, this.readTimeout, WebClient.ActionType.None);
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(downloadType.description);
                byte data[] = new byte[2048];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1)
                {
                    // allow canceling
                    if (isCancelled())
                    {
                        input.close();
                        output.close();
                        new File(downloadType.description).delete();
                        return null;
                    }

                    // Progress is a whole percentage of the reported length: 512 KB received of
                    // 2048 KB gives 25. A server that sends no length reports -1, and then no
                    // progress is published.
                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));

                    output.write(data, 0, count);
                }
            }
            catch (Exception e) {
                try
                {
                    if (output != null)
                        output.close();
                }
                catch (IOException ignored)
                {
                }

                new File(downloadType.description).delete();
                return null;
            }
            finally
            {
                try
                {
                    if (output != null)
                        output.close();

                    if (input != null)
                        input.close();

                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                    connection.disconnect();
            }

            // Reached only after the copy loop ends normally; every early return above skips
            // parsing.
            adventure.loadInfo(false);

            return null;
        }

        /**
         * AsyncTask calls this on the main thread, also after the early non-200 and error returns,
         * but not after cancellation.
         */
        @Override
        protected  void onPostExecute(Void result)
        {
            notifyListener();
        }
    }

    /**
     * Starts the asynchronous details download. The old file is deleted first, so hasDetails
     * reports false until the new file is complete; the parent directory is created when missing.
     */
    public void downloadDetails(String language)
    {
        // create the parent directory if necessary
        File file = getAdventureFile(getId());

        if (file.exists())
            file.delete();
        else if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        // set up download type, and start the run
        DownloadType downloadType = new DownloadType(
                DownloadType.Type.Adventure,
                AppBase.getContext().getString(R.string.label_downloading_adventures),
                file.getAbsolutePath(),
                this.id,
                LocaleSupport.getDefaultLocale().getLanguage()
        );

        String encodedPath = this.webPath;

        try{  encodedPath = URLEncoder.encode(encodedPath, "utf-8"); }
        catch (Exception ex) { }

        // The task runs on the AsyncTask executor, and this method returns at once; the listener
        // learns of the end through notifyListener.
        new DetailsDownloadTask(this, downloadType).execute(
                DataServer.resolve(String.format("http://maps.example/php/read_adventure.php?name=%s", encodedPath))
        );
    }

    /**
     * Skips photos whose full-size file already exists. After a successful download, reset()
     * clears header, extent, points, arcs and nodes of this object.
     */
    private void downloadPhoto(AdventurePhoto photo, int connectionTimeout, int readTimeout)
    {
        File file = getAdventurePhoto(photo, false);

        if (file.exists())
            return;

        if (!PhotoFileCodec.downloadPhoto(
                photo,
                file,
                connectionTimeout,
                readTimeout))
            return;

        this.reset();
    }

    /**
     * synchronized, so two callers on one object can't run the loop at the same time. Afterwards
     * it stamps photo_update on this object's row with the current time in seconds.
     */
    public synchronized void downloadPhotos()
    {
        Preferences preferences = Preferences.getInstance();

        for (AdventurePhoto photo : this.photos)
            this.downloadPhoto(photo, preferences.getConnectionTimeOut(), preferences.getScriptTimeOut());

        DatabaseWrapper db = Databases.getMainReadable();
        db.execSql("update adventures set photo_update = " + (new DateTime().getMillis() / 1000) +
                " where _id = " + this.dbId);
        db.close();
    }

    /**
     * Builds the form body for the path POI query: the route is first thinned by RouteSimplifier
     * with tolerance 3, then each point is written as [longitude,latitude,altitude]. Longitude
     * 23.7, latitude 37.98 and altitude 120.6 give [23.7,37.98,121], since coordinates keep up to
     * six decimals and altitude none.
     */
    private String buildBufferRequest()
    {
        ArrayList<TrackPoint> points = RouteSimplifier.simplify(3F, getPoints().toTrackPoints());

        String coordinates = "";
        // The US locale forces a dot as decimal separator and grouping is off, so the numbers stay
        // valid JSON whatever the device locale.
        NumberFormat decimal = getNumberFormat(6, false);
        NumberFormat digits = getNumberFormat(0, true);

        for (TrackPoint pt : points)
        {
            if (coordinates.length() > 0)
                coordinates += ",";

            coordinates += "[" + decimal.format(pt.getLongitude()) + "," + decimal.format(pt.getLatitude())+ "," +
                    digits.format(pt.getAltitude()) +"]";
        }

        // Wraps the coordinates in a buffer request with radius 0.001 and appends the exclude
        // member; the leading data= names the form field.
        coordinates = String.format("data={\"type\":\"buffer\",\"radius\":0.001,\"coordinates\":[%s],%s}", coordinates, excludedTypesParam());

        return coordinates;
    }

    /**
     * Returns a JSON member, not a whole object:
     * "exclude":{"points":{"type":[60,64],"osm_type":[...]}} with each comma-separated code quoted
     * in list order. The next flag puts commas only between items.
     */
    private String excludedTypesParam()
    {
        String codes =
                "plant_nursery,motor,florist,car,tennis,video,horse_racing,sailing,tobacco,hearing_aids,gift," +
                "tackle,garden_centre,computer,hifi,pet,mobile_phone,doityourself,motorcycle," +
                "music,toys,hairdresser,jewelry,cricket,minature_golf,baseball,snooker,iceskating,soccer," +
                "department_store,shooting,archery,photo,copyshop,driving_school";

        String params = "";
        params = "\"exclude\":{\"points\":{" + "\"type\":[60,64]," + "\"osm_type\":[";
        boolean next = false;

        for (String code : codes.split(","))
        {
            if (next)
                params += ",";

            params += "\"" + code + "\"";
            next = true;
        }

        // Closes the osm_type array, the points object and the exclude object; the caller's format
        // string closes the outer object.
        params += "]}}";

        return params;
    }

    /**
     * Posts the buffer request as a form. A response with status OK is stored as the external POI
     * file, and the callback runs after any response, failed ones included. The response is not
     * parsed here; loadExternalPois does that later.
     */
    public void downloadExtPois(final ExtPoisCallback callback)
    {
        WebClient client = new WebClient();

        client.setListener(new WebClient.ResponseListener() {
            @Override
            public void onResponse(WebResponse response) {

                if (response.getStatusCode() == WebResponse.StatusCodeType.OK)
                    saveExtPois(response.getBody());

                if (callback != null)
                    callback.onFinished();
            }
        });

        client.setActionType(WebClient.ActionType.Form);

        client.post(
                DataServer.resolve("http://203.0.113.10/wms/mobileApps/getPoisOfPath.php"),
                new RequestHeaders(),
                buildBufferRequest());
    }

    /**
     * Full-size image and thumbnail share the photo address as base name and differ only by the _p
     * or _t suffix.
     */
    public static File getAdventurePhoto(AdventurePhoto photo, boolean thumbnail)
    {
        return StoragePaths.getPhotoFile(photo.getAddress() + (thumbnail ? "_t" : "_p"));
    }

    /**
     * Scales the full-size image so its longer side equals size and the other keeps the aspect
     * ratio by integer division: 640 by 480 at size 96 gives 96 by 72. With save set, the result
     * is also written as the thumbnail file in JPEG; write errors are ignored and the drawable is
     * still returned. Returns null when the full-size file is empty or can't be decoded.
     */
    private BitmapDrawable loadThumbnail(AdventurePhoto photo, int size, boolean save)
    {
        // Always starts from the full-size image, even when a thumbnail file exists.
        byte[] buffer = CachedFile.readStrippingHeader(getAdventurePhoto(photo, false));

        if (buffer == null || buffer.length == 0)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

        if (bitmap == null)
            return null;

        int iconWidth = size;
        int iconHeight = size;
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();

        if (realWidth != realHeight)
        {
            if (realWidth > realHeight)
                iconHeight = realHeight * iconWidth / realWidth;
            else
                iconWidth = realWidth * iconHeight / realHeight;
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, false);

        if (save)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] img = bytes.toByteArray();

            File file = getAdventurePhoto(photo, true);

            OutputStream os = null;

            try
            {
                os = new FileOutputStream(file);
                os.write(img, 0, img.length);
            }
            catch (Exception ex)
            {

            }
            finally
            {
                if (os != null)
                {
                    try
                    {
                        os.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }

        return new BitmapDrawable(AppBase.getContext().getResources(), bitmap);
    }

    /**
     * Reads the stored image file. A missing thumbnail is created from the full-size image at the
     * preferred icon width and saved, while a missing full-size image gives null.
     */
    public BitmapDrawable getPhoto(AdventurePhoto photo, boolean thumbnail)
    {
        if (photo == null)
            return null;

        File file = getAdventurePhoto(photo, thumbnail);
        byte[] buffer;

        if (!file.exists())
        {
            if (thumbnail)
                return createThumbnail(photo);

            return null;
        }

        buffer = CachedFile.readStrippingHeader(file);

        if (buffer == null || buffer.length == 0)
            return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

        return new BitmapDrawable(AppBase.getContext().getResources(), bitmap);
    }

    /**
     * Unlike createThumbnail, the result has the requested size and is not saved.
     */
    public BitmapDrawable getThumbnail(AdventurePhoto photo, int size)
    {
        return loadThumbnail(photo, size, false);
    }

    public BitmapDrawable createThumbnail(AdventurePhoto photo)
    {
        return loadThumbnail(photo, Preferences.getInstance().getIconWidth(), true);
    }

    /**
     * Replaces one legend reference, from start up to its .png extension, with a base64 PNG data
     * URI of the drawable named ic_pois_ plus the lower-cased file name, so .../legend/Cave.png
     * looks up ic_pois_cave. When no such drawable exists the reference is removed, so the
     * caller's loop always moves on.
     */
    private String inlineLegendImage(android.content.res.Resources resources, String html, int start, int end)
    {
        String before = html.substring(0, start);
        // end points at the dot, so end + 4 skips the four characters of .png.
        String after = html.substring(end + 4);
        String name = html.substring(start + 1, end);
        name = name.substring(name.lastIndexOf("/") + 1);
        PoiThemeList.findByName(name);
        int idRes = resources.getIdentifier("ic_pois_" + name.toLowerCase(), "drawable",
                AppBase.getContext().getPackageName());

        if (idRes == 0)
            return before + after;

        Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(idRes)).getBitmap();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        String value = "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);

        return before + value + after;
    }

    /**
     * Replaces one {poi_...} placeholder, braces included, with an inline img tag. The text
     * between the braces, such as poi_spring, is looked up in the POI theme list and drawn from
     * its SVG asset; otherwise the drawable ic_pois_ plus that text is used. When no bitmap
     * results, the placeholder is removed, which keeps the caller's loop finite.
     */
    private String inlinePoiImage(android.content.res.Resources resources, String html, int start, int end)
    {
        String before = html.substring(0, start);
        // end points at the closing brace, which is dropped along with the placeholder text.
        String after = html.substring(end + 1);
        String name = html.substring(start + 1, end);
        Bitmap bitmap;
        String value;

        if (PoiThemeList.findByName(name) == null)
        {
            int idRes = resources.getIdentifier("ic_pois_" + name, "drawable",
                    AppBase.getContext().getPackageName());

            if (idRes == 0)
                return before + after;

            bitmap = ((BitmapDrawable) resources.getDrawable(idRes)).getBitmap();
        }
        else
            bitmap = SvgBitmap.bitmapFromAsset(name, SvgBitmap.ViewType.Small);

        if (bitmap == null)
            value = "";
        else
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            value = "<img class=\"inlineImg\" src=\"data:image/png;base64," +
                    Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT) + "\"/>";
        }

        return before + value + after;
    }

    /**
     * Builds the HTML shown for the route: the user's notes, if any, as a bold section with line
     * breaks, then the detail text with legend images, POI placeholders and trail-sign
     * placeholders inlined, all passed through HelpHtml.loadAppPage. Without detail text it
     * returns an empty string even when there are notes.
     */
    public String getDetail(Resources resources)
    {
        String notes = this.notes == null ? "" : this.notes;

        notes = notes.trim();

        if (notes.length() > 0)
            notes = "<div class=\"section_header\">" + resources.getString(R.string.action_notes)+
                    "</div><br/><b>" + notes.replace("\n", "<br/>") + "</b>";

        String detail = super.getString(detailGr, detailEn, detailFr);

        if (detail == null)
            return "";

        // inline legends
        int start = -1;
        int end = -1;

        while (true)
        {
            // Each pass searches from the beginning again; the loop ends because every replacement
            // removes the prefix it matched.
            start = detail.indexOf("file:///android_asset/legend/");

            if (start < 0)
                break;

            end = detail.indexOf(".png", start);

            if (end < 0)
                break;

            detail = inlineLegendImage(resources, detail, start, end);
        }

        // inline poi images
        start = -1;
        end = -1;

        while (true)
        {
            start = detail.indexOf("{poi_");

            if (start < 0)
                break;

            end = detail.indexOf("}", start);

            if (end < 0)
                break;

            detail = inlinePoiImage(resources, detail, start, end);
        }

        // inline trail signals
        String lower = detail.toLowerCase(LocaleSupport.getDefaultLocale());
        String placeholder;
        String tag;
        int index;


        // Placeholders are matched case-insensitively through a lower-cased copy that is edited in
        // step with detail, so an index found in lower is also valid in detail.
        for (TrailSign sign : TrailSignLoader.getSigns())
        {
            placeholder = sign.getPlaceholder();
            tag = sign.getImgTag();

            while ((index = lower.indexOf(placeholder)) > -1)
            {
                detail = detail.substring(0, index) + tag + detail.substring(index + placeholder.length());
                lower = lower.substring(0, index) + tag + lower.substring(index + placeholder.length());
            }
        }

        return HelpHtml.loadAppPage(notes + detail);
    }

    /**
     * True once a details file exists for this id, whether or not it has been parsed.
     */
    public boolean hasDetails()
    {
        return getAdventureFile(getId()).exists();
    }

    /**
     * Re-reads the photo list even when the details were already parsed, since loadInfo(false)
     * skips a loaded file.
     */
    public void refresh()
    {
        loadInfo(false);
        reloadPhotos();
    }

    /**
     * Adds the places and pois of the saved external POI response to the first activity, creating
     * one if needed; places get the CITY prefix and pois the POI prefix. After a first run it runs
     * again only while the activity list is empty. A missing, empty or non-JSON file adds nothing.
     */
    public void loadExternalPois()
    {
        if (externalPoisLoaded && getActivities().size() > 0)
            return;

        externalPoisLoaded = true;

        File file = getAdventureExtPoisFile(getId());

        if (!file.exists())
            return;

        String html = PhotoFileCodec.readText(file);
        if (html == null || html.length() == 0)
            return;

        JSONObject json = null;

        try { json = new JSONObject(html); } catch (Exception ex) { }

        if (json == null)
            return;

        PoiActivity activity = getOrCreateActivity(this);

        addPois(activity, "CITY", super.getArray(json, "places"));
        addPois(activity, "POI", super.getArray(json, "pois"));
    }

    /**
     * Returns the first activity, or adds an unnamed one to an empty list so there is always a
     * target for external POIs.
     */
    private static PoiActivity getOrCreateActivity(Adventure adventure)
    {
        PoiActivityList activities = adventure.getActivities();
        PoiActivity activity = null;

        if (activities.size() == 0)
        {
            activity = new PoiActivity("", "");
            activities.add(activity);
        }
        else
            activity = activities.get(0);

        return activity;
    }

    public void saveJson(File file, String info)
    {
        PhotoFileCodec.writeText(file, info);
    }

    /**
     * Parses a details file into this object. When the notification helper matches this route
     * against the JSON, the raw text is returned and nothing is parsed. Otherwise header, extent,
     * detail texts, photos (only when fotos is present), activities with external POIs, points,
     * arcs, nodes and related routes are replaced, and the JSON text without fotos is returned; an
     * unreadable file gives an empty string and changes nothing.
     */
    public String loadInfo(File file)
    {
        JSONObject object = getJson(
                PhotoFileCodec.readText(file));

        if (object == null)
            return "";

        if (AppBase.getInstance().getNotificationHelper().isAdventureMatch(this, object))
            return object.toString();

        this.header = new AdventureHeader(super.getObject(object, "header"));
        this.extent = new AdventureExtent(super.getObject(object, "extent"));
        this.detailGr = super.getNestedText(object, "detail_gr");
        this.detailEn = super.getNestedText(object, "detail_en");
        this.detailFr = super.getNestedText(object, "detail_fr");

        JSONObject array = super.getObject(object, "fotos");

        if (array != null)
            this.photos = new AdventurePhotoList(array);

        this.activities = new PoiActivityList(super.getObject(object, "activities"));
        // Must follow the activities assignment, because external POIs are added into the first
        // activity of the new list.
        loadExternalPois();

        JSONObject data = super.getObject(object, "data");
        this.points = new PointList(super.getObject(data, "coor"));
        this.arcs = new ArcList(super.getObject(data, "arcs"));
        this.nodes = new NodeList2(super.getObject(data, "nodes"));

        parseRelated(object);

        // Removed after the photos were read, so the returned text, which downloadAdventureInfo
        // writes back to the file, no longer carries them.
        object.remove("fotos");

        // validate needs points, arcs and nodes from this same file, so it runs only after all
        // three were replaced.
        validate();

        infoLoaded = true;

        return object.toString();
    }

    /**
     * Per-route files are located by id and a kind name; the same scheme serves ext_pois, photos
     * and both milestone files.
     */
    public static File getAdventureFile(long id)
    {
        return StoragePaths.getDataFile(id, "adventure");
    }

    public static File getAdventureExtPoisFile(long id)
    {
        return StoragePaths.getDataFile(id, "ext_pois");
    }

    private static File getPhotosDir(long id)
    {
        return StoragePaths.getDataFile(id, "photos");
    }

    private File getMilleStonesFile()
    {
        return StoragePaths.getDataFile(id, "millestones");
    }

    private File getRevMilleStonesFile()
    {
        return StoragePaths.getDataFile(id, "revmillestones");
    }

    /**
     * With download false it parses the details file once if it exists and otherwise does nothing.
     * With download true and no file, it starts the asynchronous download and then reads the file
     * as it stands, the task parsing again when done; with download true and a file present, it
     * re-parses the file even if already loaded.
     */
    public void loadInfo(boolean download)
    {
        if (!hasDetails())
        {
            if (!download)
                return;

            downloadDetails(Shared.AppConfig.getActiveTag());
        }

        if (infoLoaded && !download)
            return;

        loadInfoFromFile();
    }

    /**
     * Clears the parsed route data; infoLoaded keeps its value, so loadInfo(false) does not
     * re-read the file afterwards.
     */
    public void reset()
    {
        this.header = new AdventureHeader();
        this.extent = new AdventureExtent();
        this.points = new PointList();
        this.arcs = new ArcList();
        this.nodes = new NodeList2();
    }

    /**
     * Loads the details if needed and returns the smaller of the distances to the first and last
     * points, or Double.MAX_VALUE when there are no points.
     */
    double minDistance(TrackPoint location)
    {
        loadInfo(false);

        if (points.size() == 0)
            return Double.MAX_VALUE;

        double d1 = distanceToPoint(location, points.get(0));
        double d2 = distanceToPoint(location, points.get(points.size() - 1));

        if (d1 < d2)
            return d1;

        return d2;
    }

    /**
     * Matches a position to a segment of points and describes the way ahead. With start below 0 it
     * first asks isNear for a start and gives null when the position is near no end. A forward
     * scan keeps the closest segment; when the best match starts before point 1 or lies farther
     * than Tracker.farDistance, a reverse scan may replace it. The snapshot holds the segment, the
     * next node, turn bearings, remaining distances and the nearest photo and POI.
     */
    public TrackSnapshot contains(int start, TrackPoint location)
    {
        if (points.size() < 2)
            return null;

        if (start < 0)
        {
            start = isNear(location, Tracker.nearDistance, NearType.Start);

            if (start < 0)
                return null;
        }

        int offs = points.size();
        double distance = Double.MAX_VALUE;
        double previousDistance = Double.MAX_VALUE;
        int index = -1;
        int bestIndex = -1;

        // A start of 0 or less shortens the forward scan by one point; a start at the far end
        // keeps the full range.
        if (start <= 0)
            offs--;

        TrackPoint ptA = Tracker.toTrackPoint(points.get(0));
        TrackPoint ptB;
        int i = 1;

        for (; i < offs; i++)
        {
            ptB = Tracker.toTrackPoint(points.get(i));

            Location snapLoc = PathSnapper.snapToSegment(location, ptA, ptB);
            double snapDist = location.distanceTo(snapLoc);

            // bestIndex is the segment's start, i - 1, because segment i joins points i - 1 and i.
            if (snapDist < distance)
            {
                bestIndex = i - 1;
                distance = snapDist;
            }

            // Within nearDistance the scan remembers the best gap so far; once a later near
            // segment is farther than that, the closest approach has passed and the loop stops
            // with the earlier gap. This picks the first close pass where a route runs near the
            // same spot twice.
            if (snapDist <= Tracker.nearDistance)
            {
                if (index > -1 && previousDistance < snapDist)
                {
                    distance = previousDistance;
                    break;
                }

                previousDistance = distance;
                index = bestIndex;
            }

            ptA = ptB;
        }

        // all segments were checked: take the closest one
        if (i >= offs)
            index = bestIndex;

        // Βρες το κατάλληλο segment.  Αν δεν το βρείς, ξαναψάξε χρησιμοποιώντας όλα τα segments
        if (index < 1 || distance > Tracker.farDistance)
        {
            // Reverse scan from the last scanned point back to the first; it replaces the match
            // only with a strictly closer segment.
            ptA = Tracker.toTrackPoint(points.get(offs - 1));

            for (i = offs - 1; i >= 0; i--)
            {
                // Προετοιμασία segment
                ptB = Tracker.toTrackPoint(points.get(i));

                Location snapLoc = PathSnapper.snapToSegment(location, ptA, ptB);
                double snapDist = location.distanceTo(snapLoc);
                if (snapDist < distance)
                {
                    index = i - 1;
                    distance = snapDist;
                }

                ptA = ptB;
            }
        }

        if (index < 0)
            return null;

        // Υπολόγισε την απόσταση και τις κατευθύνσεις
        int index2 = Adventure.this.nextNodeIndex(index + 1);
        // index2 is the next node, the first point after the segment start that carries an arc,
        // clamped to the last point; after validate the last point always carries one.
        if (index2 >= points.size())
            index2 = points.size() - 1;

        ptA = Tracker.toTrackPoint(points.get(index));
        Arc arc = Adventure.this.arcAt(index);
        TrackPoint nextPoint = Tracker.toTrackPoint(points.get(index + 1));
        TrackPoint beforeNode = Tracker.toTrackPoint(points.get(index2 - 1));
        TrackPoint nodePoint = Tracker.toTrackPoint(points.get(index2));
        Arc currentArc = points.get(index2).getArc();
        int nodeIndex = index2 + 1;

        float bearing0 = 0;
        float bearing1 = 0;

        // bearing1 is the turn at the node: heading out of it minus heading into it, folded into 0
        // to 360 like nextBearing below. It stays 0 when the node is the last or second-to-last
        // point.
        if (nodeIndex < points.size() - 1)
        {
            bearing0 = beforeNode.bearingTo(nodePoint);
            bearing1 = nodePoint.bearingTo(points.get(nodeIndex).getLocation()) - bearing0;

            while (bearing1 > 360f)
                bearing1 -= 360f;

            while (bearing1 < 0)
                bearing1 += 360f;

            if (bearing1 > 360f)
                bearing1 -= 360f;

            if (bearing1 < 0)
                bearing1 += 360;
        }

        TrackPoint snapPoint = PathSnapper.snapToSegmentLimited(location, ptA, nextPoint, true);

        // δες ποσο ειναι το υπόλοιπο μηκος ως την επόμενη επαφή
        double travelledDistance = snapPoint.distanceTo(nextPoint);

        // travelledDistance is the distance still to go to the next node: the rest of the current
        // segment plus every segment from index + 1 up to index2. Example: 40 m to nextPoint,
        // then legs of 120 m and 60 m, gives 220 m.
        i = index + 1;

        while (i < nodeIndex - 1)
        {
            Location pt = points.get(i).getLocation();
            i++;
            travelledDistance += pt.distanceTo(points.get(i).getLocation());
        }

        // Only the rest of the current segment, unlike travelledDistance, which reaches the next
        // node.
        double distanceToEnd = snapPoint.distanceTo(nextPoint);

        // Υπολόγισε τις μοίρες για το επόμενο στενό
        float nextBearing;
        index2 = index + 2;

        if (index2 < points.size())
        {
            // The turn at nextPoint is the bearing of the next segment minus that of the current
            // one, folded into 0..360. Example: heading 350° then 10° gives -340, stored as 20.
            nextBearing = nextPoint.bearingTo(Tracker.toTrackPoint(points.get(index2))) - ptA.bearingTo(nextPoint);

            while (nextBearing > 360f)
                nextBearing -= 360f;

            while (nextBearing < 0)
                nextBearing += 360f;

            if (nextBearing > 360f)
                nextBearing -= 360f;

            if (nextBearing < 0)
                nextBearing += 360;
        }
        else
            nextBearing = 0;

        // The nearest photo and POI are looked up from the snapped point, not from the raw
        // position.
        return new TrackSnapshot(index, nodeIndex, ptA, nextPoint, snapPoint, distance, nodePoint, distanceToEnd,
                nextBearing, travelledDistance, bearing1, arc, currentArc,
                photos.nearest(snapPoint), activities.findNearestPoi(snapPoint));
    }

    /**
     * The maximum fraction digits set the rounding; with minFractionIsMax the same count is also
     * the minimum, so (2, true) prints 3 as 3.00 while (6, false) prints 23.7 unchanged.
     */
    private NumberFormat getNumberFormat(int fractionDigits, boolean minFractionIsMax)
    {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(fractionDigits);

        if (minFractionIsMax)
            numberFormat.setMinimumFractionDigits(fractionDigits);

        return numberFormat;
    }

    /**
     * Deletes any old file first, so an empty list leaves no file behind and a later loadStones
     * keeps the list it already has. Write errors are ignored.
     */
    private void saveStoneFile(PointList stones, File file)
    {
        if (file.exists())
            file.delete();

        if (stones.size() == 0)
            return;

        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();

        try
        {
            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file));
            osw.write(stones.toString());
            osw.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the first index at or after index whose point carries an arc, which marks a node;
     * out-of-range input or no such point gives the last index. With arcs on points 0, 5 and 9,
     * index 3 yields 5.
     */
    private int nextNodeIndex(int index)
    {
        int i = index;

        if (index < 0 || index >= points.size())
            return (points.size() - 1);

        // Βρες το πρώτο με arc
        while (i < points.size())
        {
            if (points.get(i).getArc() != null)
                return i;

            i++;
        }

        return (points.size() - 1);
    }

    /**
     * Walks back from index to the nearest point carrying an arc, so with arcs on points 0 and 5,
     * index 7 yields the arc of point 5; out-of-range input gives null.
     */
    private Arc arcAt(int index)
    {
        if (index < 0 || index >= points.size())
            return null;

        // Βρες το αμέσως προηγούμενο arc που υπάρχει
        while (index >= 0)
        {
            Arc arc = points.get(index).getArc();

            if (arc != null)
                return arc;

            index--;
        }

        return points.get(0).getArc();
    }

    /**
     * Looks the arc up by its own inclusive bounds rather than by the arcs attached to points;
     * null when no arc covers index.
     */
    public Arc getArc(int index)
    {
        if (arcs == null)
            return null;

        for (Arc arc : arcs)
        {
            if (arc.getLowerBound() <= index && index <= arc.getUpperBound())
                return arc;
        }

        return null;
    }

    /**
     * Parses the details file first so the photo list is complete, then deletes the row, sets dbId
     * to 0, and removes the details file and both image files of every photo. A failed row delete
     * is ignored and the files are still removed.
     */
    public void delete(DatabaseWrapper db)
    {
        if (db == null)
            return;

        loadInfoFromFile();

        try
        {
            db.execSql("delete from adventures where _id = " + this.dbId);
            this.dbId = 0;
        }
        catch (Exception e) { }

        File file = getAdventureFile(getId());

        if (file.exists())
            file.delete();

        for (AdventurePhoto photo : this.photos)
        {
            File photoFile = getAdventurePhoto(photo, true);

            if (photoFile.exists())
                photoFile.delete();

            photoFile = getAdventurePhoto(photo, false);

            if (photoFile.exists())
                photoFile.delete();
        }
    }

    /**
     * Opens the main database for one save stamped with the current time in seconds and closes it
     * again.
     */
    public void save()
    {
        DatabaseWrapper db = Databases.getMainReadable();
        save(db, new Date().getTime() / 1000);
        db.close();
    }

    /**
     * Inserts or updates this route's row. Nothing is written for id 0, or when the stored row
     * belongs to a different non-zero app variant; that check loads the row into a throwaway
     * Adventure. photo_update is reset to 0 and app_id set to the running variant, which then owns
     * the row.
     */
    public void save(DatabaseWrapper db, long date)
    {
        if (id == 0)
            return;

        Adventure existing = new Adventure(db, id);

        if (existing.appId != 0 && existing.appId != AppBase.getInstance().getVariantId())
            return;

        // Computes centre and marker from the points first, because center_lat and center_lon are
        // written below.
        initedComplete();

        // A route read without a cat_length value has no list yet; an empty one lets toString
        // below run.
        if (this.adventureLengths == null)
            this.adventureLengths = new IndexPairList();

        ContentValues values = new ContentValues();

        this.lastUpdate = date;
        values.put("tn_id", id);
        values.put("type", this.type.getCode());
        values.put("date", this.updateTime);
        values.put("name_gr", this.nameGr);
        values.put("name_en", this.nameEn);
        values.put("descr_gr", this.descriptionGr);
        values.put("descr_en", this.descriptionEn);
        values.put("web_path", this.webPath);
        values.put("author", this.author);
        values.put("assistance", this.loop.getCode());
        values.put("difficulty", this.difficulty);
        values.put("scenic_value", this.scenicValue);
        values.put("length", this.length);
        values.put("ascent_time", this.ascentTime);
        values.put("descent_time", this.descentTime);
        values.put("marker", this.marker);
        values.put("ascent", this.ascent);
        values.put("descent", this.descent);
        values.put("maxelev", this.maxElevation);
        values.put("minelev", this.minElevation);
        values.put("link_logo", this.linkLogo);
        values.put("link_ref", this.linkRef);
        values.put("connections", this.connections);
        values.put("elev_zones", elevationZonesString());
        values.put("cat_length", this.adventureLengths.toString());
        values.put("bbox", this.boundingBoxText);
        values.put("center_lat", this.centerLatitude);
        values.put("center_lon", this.centerLongitude);
        values.put("visible", visible);
        values.put("last_update", this.lastUpdate);
        values.put("photo_update", 0);
        values.put("favorite", this.favorite ? 1 : 0);
        values.put("children", this.children ? 1 : 0);
        values.put("coast", this.coast ? 1 : 0);
        values.put("swim", this.swim ? 1 : 0);
        values.put("app_type", Shared.AppConfig.getAppType().getCode());
        values.put("app_id", AppBase.getInstance().getVariantId());
        values.put("sort_id", this.sort);
        values.put("app_purchase", this.appPurchase ? 1 : 0);
        values.put("is_done", this.done ? 1 : 0);
        values.put("notes", this.notes);

        // In a build with regions, and when the running variant is the main application, a marker
        // starting with E or O also becomes both sub-region names before they are written.
        if (Shared.AppConfig.isHasRegions() &&
                AppBase.getInstance().getVariantId() == Shared.AppConfig.getApplicationUniqueId())
         {
            String marker = this.marker.toUpperCase();

            if (marker.startsWith("E") || marker.startsWith("O"))
            {
                this.header.setSubRegionGr(marker);
                this.header.setSubRegionEn(marker);
            }
        }

        values.put("subregion_gr", this.header.getSubRegionGr());
        values.put("subregion_en", this.header.getSubRegionEn());

        // Tries the write up to five times, pausing 100 ms after each exception; after the fifth
        // failure the row stays unwritten and no error is raised.
        for (int i = 0; i < 5; i++)
        {
            try
            {
                // The id returned by insert is kept, so later saves update the same row.
                if (this.dbId == 0)
                    this.dbId =  db.insert("adventures", null, values);
                else
                    db.update("adventures", values, "_id=" + this.dbId, null);

                break;
            }
            catch (Exception ex)
            {
                try { Thread.sleep(100); } catch (Exception ex1) {  };
                continue;
            }
        }

        // The milestone files are rewritten after the row, even when every attempt failed.
        saveStones();
    }

    public boolean hasCenterPoint()
    {
        return this.markerPoint != null;
    }

    /**
     * Returns a copy that runs the route backwards, after refreshing this object from its files.
     * Photos and activities are shared with this object rather than copied, and the copy's
     * milestones are the reverse set. When copyFieldsTo yields null, this object itself is
     * returned.
     */
    public Adventure reverse()
    {
        refresh();

        Adventure copy = (Adventure)super.copyFieldsTo(new Adventure());

        if (copy == null)
            return this;

        copy.photos = this.photos;
        copy.reversed = true;
        ArrayList<Point> reversePoints = copy.getPoints();
        ArrayList<Point> points = this.points;
        reversePoints.clear();

        // reverse points ...
        Point pt = null;
        Point clone = null;
        int lastIndex = points.size() - 1;
        // Point distances are remapped against the last point's value: with a last value of 50, a
        // point holding 20 gets 30 and the last point gets 0.
        double maxDistance = points.get(lastIndex).getDistance();

        for (int i = lastIndex; i >= 0; i--)
        {
            pt = points.get(i);
            clone = pt.clone();
            clone.setDistance(Math.abs(clone.getDistance() - maxDistance));
            reversePoints.add(clone);
        }

        // reverse arcs ...
        ArrayList<Arc> reverseArcs = copy.getArcs();
        reverseArcs.clear();
        Arc arc = null;
        Arc cloneArc = null;
        // Arc bounds are 1-based point positions and are mirrored around lastIndex + 2: with 10
        // points the pivot is 11, so position 1 maps to 10 and position 10 to 1.
        int bounds = lastIndex + 2;

        for (int i = this.arcs.size() - 1; i >= 0; i--)
        {
            arc = this.arcs.get(i);
            cloneArc = arc.clone();
            cloneArc.setReversed(true);
            cloneArc.setLowerBound(Math.abs(arc.getLowerBound() - bounds));
            cloneArc.setUpperBound(Math.abs(arc.getUpperBound() - bounds));

            reverseArcs.add(cloneArc);
        }

        copy.milleStones = this.revMilleStones;
        copy.activities = this.activities;

        // validate attaches the mirrored arcs to the reversed points and recomputes the gaps
        // between neighbours.
        copy.validate();

        return copy;
    }

    /**
     * Derives per-point data from points, arcs and nodes; it must run again after any of them is
     * replaced.
     */
    public void validate()
    {
        arcs.reindex();
        int index;

        // Node ids are 1-based positions in points; a node's corine value goes to its point, and
        // ids outside the list are skipped.
        for (Node node : this.nodes)
        {
            index = node.getArrId() - 1;

            if (index < 0 || index >= points.size())
                continue;

            points.get(index).setCorine(node.getCorine());
        }

        // Points with corine 0 inherit the previous point's value, so 5, 0, 0, 7 become 5, 5, 5,
        // 7; the first point keeps its own.
        for (int i = 1; i < points.size(); i++ )
        {
            if (points.get(i).getCorine() == 0)
                points.get(i).setCorine(points.get(i - 1).getCorine());
        }

        double minElevation = Double.MAX_VALUE;
        double maxElevation = Double.MIN_VALUE;
        double distance;
        Point previousPoint = null;

        // Each point's distance becomes the gap from the previous point, not a running total; the
        // first point keeps its value and a NaN gap becomes 0.
        for (Point point : points)
        {
            if (point.getZ() < minElevation)
                minElevation = point.getZ();

            if (point.getZ() > maxElevation)
                maxElevation = point.getZ();

            if (previousPoint != null)
            {
                distance = point.distanceTo(previousPoint);

                if (Double.isNaN(distance))
                    distance = 0.0;
                
                point.setDistance(distance);
            }

            previousPoint = point;
        }

        PointList points = getPoints();
        // attach each arc to its first point
        for (Arc arc : getArcs())
        {
            // lowerBound is 1-based, so an arc starting at position 1 is attached to point 0 and
            // marked first, and one starting at the last position is marked last.
            index = arc.getLowerBound() - 1;

            if (index < 0 || index >= points.size())
                continue;


            if (index == 0)
                arc.setFirst(true);

            if (index == points.size() - 1)
                arc.setLast(true);

            points.get(index).setArc(arc);

            String[] corine = arc.getCorine();

            // Points from the arc's start up to, but not including, position upperBound get the
            // arc's category and track type. corine entries are indexed from the arc's start, and
            // a missing entry or a bad number is skipped by the catch.
            for (int i = index; i < arc.getUpperBound(); i++)
            {
                try
                {
                    this.points.get(i).setCategory(arc.getCategory());
                    this.points.get(i).setTrackType(TrackType.TrackTypeEnum.fromCode(arc.getCategory()));
                }
                catch (Exception ex) {  }
                try   {
                    if (corine.length > 0)
                    {
                        this.points.get(i).setCorine(Integer.parseInt(corine[i - index]));
                    }
                } catch (Exception ex) {  }
            }
        }

        // Gives the last point an empty arc marked last when none starts there, so the final point
        // always counts as a node.
        if (this.points.size() == 0)
            return;

        Point lastPoint = this.points.get(this.points.size() - 1);

        if (lastPoint.getArc() != null)
            return;

        Arc arc = new Arc();
        arc.setLast(true);
        lastPoint.setArc(arc);
    }

    /**
     * Joins the zones with '#' and drops the trailing separator: 200, 400, 600 give 200#400#600,
     * and no zones give an empty string.
     */
    private String elevationZonesString()
    {
        String value = "";

        for (int zone : this.elevationZones)
            value = value + zone + "#";

        if (value.length() > 0)
            return value.substring(0, value.length() - 1);

        return value;
    }

    /**
     * Parsed by IndexPairList; save writes its toString back to cat_length.
     */
    @JsonMethod(Name = "cat_length")
    public void setAdventureLengths(String value)
    {
        this.adventureLengths = new IndexPairList(value);
    }

    /**
     * Keeps the raw text for saving and parses the part between the first '(' and the next ')' as
     * two comma-separated corners, each two space-separated numbers taken as latitude then
     * longitude. (38.1 23.7,37.9 23.9) gives latitudes 37.9 to 38.1 and longitudes 23.7 to 23.9
     * whatever the corner order. Empty text clears box and text; text that can't be parsed keeps
     * the previous box.
     */
    @JsonMethod(Name = "bbox")
    public void setBoundingBox(String value)
    {
        if (TextUtils.isEmpty(value))
        {
            this.boundingBox = null;
            this.boundingBoxText = "";
            return;
        }

        this.boundingBoxText = value;

        int index = value.indexOf("(");

        if (index < 0)
            return;

        value = value.substring(index + 1);

        index = value.indexOf(")");

        if (index < 0)
            return;

        value = value.substring(0, index);
        String[] points = value.split(",");

        if (points.length < 2)
            return;

        BoundingBoxParser pt0 = new BoundingBoxParser(points[0]);
        BoundingBoxParser pt1 = new BoundingBoxParser(points[1]);
        double minLongitude = pt0.second < pt1.second ? pt0.second : pt1.second;
        double minLatitude = pt0.first < pt1.first ? pt0.first : pt1.first;
        double maxLongitude = pt0.second > pt1.second ? pt0.second : pt1.second;
        double maxLatitude = pt0.first > pt1.first ? pt0.first : pt1.first;

        this.boundingBox = new GeoBounds(
                minLatitude,
                minLongitude,
                maxLatitude,
                maxLongitude
        );
    }

    /**
     * Reads '#'-separated flags in the order children, coast, swim: 1#0#1 sets children and swim.
     * Missing positions become false; a null region leaves all three unchanged.
     */
    @JsonMethod(Name = "region")
    public void setLocalProperties(String region)
    {
        if (region == null)
            return ;

        String[] values = region.split("#");
        this.children = regionFlag(values, 0);
        this.coast = regionFlag(values, 1);
        this.swim = regionFlag(values, 2);
    }

    public void setMilleStones(PointList milleStones)
    {
        this.milleStones = milleStones;
    }

    /**
     * Null or empty text keeps the current list, so a missing file does not clear milestones set
     * earlier.
     */
    @JsonMethod(Name = "millestones")
    public void setMilleStones(String coor)
    {
        if (coor == null || coor.length() == 0)
            return;

        this.milleStones = new PointList(coor);
    }

    @JsonMethod(Name = "revmillestones")
    public void setRevMilleStones(String coor)
    {
        if (coor == null || coor.length() == 0)
            return;

        this.revMilleStones = new PointList(coor);
    }

    /**
     * Splits on '#' into a new array; entries that are not integers stay 0, and empty text leaves
     * the current array.
     */
    @JsonMethod(Name = "elev_zones")
    public void setElevationZones(String value)
    {
        if (TextUtils.isEmpty(value))
            return;

        String[] values = value.split("#");
        this.elevationZones = new int[values.length];

        for (int i = 0; i < values.length; i++)
        {
            try { this.elevationZones[i] = Integer.parseInt(values[i]); }
            catch (Exception e) { }
        }
    }

    /**
     * Cheap tests come first: a location outside the bounding box grown by distance meters is not
     * near, and one within distance of any milestone is near. Only then are the details loaded and
     * the first and last points tested; fewer than two points means not near.
     */
    public boolean isNear(TrackPoint location, double distance)
    {
        if (this.boundingBox != null)
        {
            GeoBounds expanded = this.boundingBox.expandMeters(distance);

            if (!expanded.containsPoint(location))
                return false;
        }

        for (Point point : milleStones)
        {
            if (point.distanceTo(location) <= distance)
                return true;
        }

        loadInfo(false);

        if (points.size() < 2)
            return false;

        if (points.get(0).distanceTo(location) <= distance)
            return true;

        if (points.get(points.size() - 1).distanceTo(location) <= distance)
            return true;

        return false;
    }

    /**
     * Returns the start index of a segment near location, or -1. Start mode compares the first
     * segment with the last one, the latter only with more than three points, and returns 0 or the
     * last index when the nearer is within distance; the other modes return 0 when the first point
     * is within distance. Otherwise segments are scanned from the start and the first one under a
     * mode-dependent threshold wins.
     */
    public int  isNear(TrackPoint location, double distance, NearType nearType)
    {
        if (location == null || points == null || points.size() == 0)
            return -1;

        int startIndex = 0;
        TrackPoint ptA = Tracker.toTrackPoint(points.get(0));
        TrackPoint ptB;
        double segmentDistance;

        if (nearType == NearType.Start)
        {
            int lastIndex = points.size() - 1;
            double distA = distanceToSegment(location, ptA, Tracker.toTrackPoint(points.get(1)), distance);
            double distB = Double.MAX_VALUE;

            if (lastIndex > 2)
                distB = distanceToSegmentPoints(location, points.get(lastIndex), points.get(lastIndex - 1), distance);

            segmentDistance = distA;

            if (segmentDistance > distB)
            {
                segmentDistance = distB;
                startIndex = lastIndex;
            }

            if (segmentDistance < distance)
                return startIndex;
        }
        else
        {
            segmentDistance = ptA.distanceTo(location);

            if (segmentDistance < distance)
                return 0;
        }

        // Scan threshold: distance for Search, Tracker.farDistance for None, and for Start the
        // nearer end-segment gap computed above, so only a segment closer than both ends is
        // returned.
        if (nearType == NearType.Search)
            segmentDistance = distance;
        else if (nearType != NearType.Start)
            segmentDistance = Tracker.farDistance;

        // Αν βρεις μοναδική κοντινή απόσταση, επέστρεψέ την
        for (int i = 1; i < points.size(); i++)
        {
            ptB = Tracker.toTrackPoint(points.get(i));

            if (distanceToSegment(location, ptA, ptB, segmentDistance) < segmentDistance)
                return i - 1;

            ptA = ptB;
        }

        return -1;
    }

    public int getMapLevel() {
        return mapLevel;
    }

    public void setMapLevel(int mapLevel) {
        this.mapLevel = mapLevel;
    }

    public boolean getAppPurchase() {
        return appPurchase;
    }

    public void setAppPurchase(boolean appPurchase) {
        this.appPurchase = appPurchase;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public CachedFileList getTrackPhotos()
    {
        return trackPhotos;
    }

    public PointList getMilleStones()
    {
        return this.milleStones;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public static int getDatabaseVersion() {
        return 34;
    }

    /**
     * null when no details are loaded.
     */
    public Point getFirstPoint() {

        if (this.points != null && this.points.size() != 0)
            return points.get(0);

        return null;
    }

    public Point getLastPoint() {

        if (this.points != null && this.points.size() != 0)
            return points.get(points.size() - 1);

        return null;
    }

    public ArrayList<GeoPoint> getGeoPoints()
    {
        ArrayList<GeoPoint> geoPoints = new ArrayList<>();

        for (Point point : this.points)
            geoPoints.add(point.getPoint());

        return geoPoints;
    }

    /**
     * An Unknown main type falls back to the first known entry in additionalTypes; with none,
     * Unknown is returned.
     */
    public ActivityType getType() {

        if (this.type == ActivityType.Unknown)
        {
            for (ActivityTypeEntry entry : this.additionalTypes)
            {
                if (entry.getActivityType() != ActivityType.Unknown)
                    return entry.getActivityType();
            }
        }

        return this.type;
    }

    /**
     * Loads the details when no points are present; with none at all the location itself is
     * returned. Starting from the distance to the first point, it keeps whichever snapped point
     * lies closer.
     */
    public TrackPoint getProjectedPoint(TrackPoint location)
    {
        if (this.points.size() == 0)
            loadInfo(false);

        if (this.points.size() == 0)
            return location;

        TrackPoint first = Tracker.toTrackPoint(this.points.get(0));
        double distance = location.distanceTo(first);
        TrackPoint projected = first;

        // project on the segments that start at the first point
        for (int i = 1; i < this.points.size(); i++)
        {
            TrackPoint snapPoint = PathSnapper.snapToSegmentLimited(location, first, Tracker.toTrackPoint(this.points.get(i)), true);
            double snapDist = location.distanceTo(snapPoint);

            if (snapDist < distance)
            {
                projected = snapPoint;
                distance = snapDist;
            }
        }

        return projected;
    }

    /**
     * Sums the path from the projected location through point startIndex to the last point, then
     * caps it at length: legs of 300 m to point startIndex and 400 m and 500 m after it give 1200,
     * or length if that is smaller. An index out of range gives 0.
     */
    public long getDistanceLeft(Location location, int startIndex)
    {
        if (startIndex < 0 || startIndex >= this.points.size())
            return 0;

        location = getProjectedPoint(new TrackPoint(location));
        double distance = 0;

        for (int i = startIndex; i < this.points.size(); i++)
        {
            Location nextLocation = this.points.get(i).getLocation();
            distance += location.distanceTo(nextLocation);
            location = nextLocation;
        }

        if (distance > this.length)
            distance = this.length;

        return (long)distance;
    }

    /**
     * Sums the legs from point 0 up to point endIndex - 1 and adds the gap from there to location:
     * endIndex 3 with legs of 100 m and 200 m and 50 m to the location gives 350. endIndex 0 or 1
     * gives the distance from point 0 alone; an index out of range gives 0.
     */
    public long getDistanceRun(Location location, int endIndex)
    {
        if (endIndex < 0 || endIndex >= this.points.size())
            return 0;

        double distance = 0;
        Location previousPoint = this.points.get(0).getLocation();

        for (int i = 1; i < endIndex; i++)
        {
            Location nextLocation = this.points.get(i).getLocation();
            distance += previousPoint.distanceTo(nextLocation);
            previousPoint = nextLocation;
        }

        distance += previousPoint.distanceTo(location);

        return (long)distance;
    }

    public void setType(ActivityType type) {
        this.type = type;
    }

    public boolean getCoast() {
        return coast;
    }

    public void setCoast(boolean coast) {
        this.coast = coast;
    }

    public boolean getSwim() {
        return swim;
    }

    public void setSwim(boolean swim) {
        this.swim = swim;
    }

    public boolean getChildren() {
        return children;
    }

    public void setChildren(boolean children) {
        this.children = children;
    }

    public AdventureExtent getExtent() {
        return extent;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getWebPath() {
        return webPath;
    }

    public void setWebPath(String webPath) {
        this.webPath = webPath;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public boolean isDone()
    {
        return this.done;
    }

    public void setDone(boolean done)
    {
        this.done = done;
    }

    public String getNotes() { return notes; }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getFavoriteIcon() {
        return this.favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Computed on first use through initedComplete, so it can appear once points are loaded.
     */
    public GeoPoint getMarkerPoint()
    {
        initedComplete();
        return this.markerPoint;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DistanceType getDistanceType()
    {
        return DistanceType.fromLength(this.length);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getMinElevation() {
        return minElevation;
    }

    public void setMinElevation(int minElevation) {
        this.minElevation = minElevation;
    }

    public int getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(int maxElevation) {
        this.maxElevation = maxElevation;
    }

    public IndexPairList getAdventureLengths() {
        return adventureLengths;
    }

    public void setAdventureLengths(IndexPairList adventureLengths) {
        this.adventureLengths = adventureLengths;
    }

    public int[] getElevationZones() {
        return elevationZones;
    }

    public void setElevationZones(int[] elevationZones) {
        this.elevationZones = elevationZones;
    }

    public boolean isReversed() {
        return reversed;
    }

    public String getLinkRef() {
        return linkRef;
    }

    public void setLinkRef(String linkRef) {
        this.linkRef = linkRef;
    }

    public String getLinkLogo() {
        return linkLogo;
    }

    public void setLinkLogo(String linkLogo) {
        this.linkLogo = linkLogo;
    }

    public int getDescent() {
        return descent;
    }

    public void setDescent(int descent) {
        this.descent = descent;
    }

    public long getDescentTime() {
        return descentTime;
    }

    public void setDescentTime(long descentTime) {
        this.descentTime = descentTime;
    }

    public int getAscent() {
        return ascent;
    }

    public void setAscent(int ascent) {
        this.ascent = ascent;
    }

    public long getAscentTime() {
        return ascentTime;
    }

    public void setAscentTime(long ascentTime) {
        this.ascentTime = ascentTime;
    }

    public int getScenicValue() {
        return scenicValue;
    }

    public void setScenicValue(int scenicValue) {
        this.scenicValue = scenicValue;
    }

    public DifficultyType getDifficultyType()
    {
        return DifficultyType.fromValue(this.difficulty);
    }

    public int getDifficulty() {
        return difficulty;
    }

    /**
     * 0 becomes 1 and anything above 5 becomes 5, so 7 is stored as 5; negative values pass
     * through.
     */
    public void setDifficulty(int difficulty) {
        if (difficulty == 0)
            difficulty = 1;

        this.difficulty = difficulty > 5 ? 5 : difficulty;
    }

    public LoopType getLoop() {
        return loop;
    }

    public void setLoop(LoopType loop) {
        this.loop = loop;
    }

    /**
     * Without the code, everything up to and including the first colon is dropped: A12:Gorge gives
     * Gorge. A colon at position 0 is kept, as is a name without one.
     */
    public String getName(boolean includeCode)
    {
        String name = super.getString(this.nameGr, this.nameEn, this.nameFr);

        if (!includeCode)
        {
            int index = name.indexOf(":");

            if (index > 0)
                name = name.substring(index + 1);
        }

        return name;
    }

    public String getName()
    {
        return getName(false);
    }

    /**
     * Writes only the field of the current UI language, Greek or English; the French name is never
     * set here.
     */
    public void setName(String name)
    {
        if (Preferences.isGreekUi())
            this.nameGr = name;
        else
            this.nameEn = name;
    }

    public String getDescription()
    {
        return super.getString(this.descriptionGr, this.descriptionEn, this.descriptionFr);
    }

    public void setDescription(String description)
    {
        if (Preferences.isGreekUi())
            this.descriptionGr = description;
        else
            this.descriptionEn = description;
    }

    public void setDetail(String detail)
    {
        if (Preferences.isGreekUi())
            this.detailGr = detail;
        else
            this.detailEn = detail;
    }

    public long getUpdate() {
        return updateTime;
    }

    public void setUpdate(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public ActivityTypeList getAdditionalTypes() {
        return additionalTypes;
    }

    public NodeList2 getNodes()
    {
        return this.nodes;
    }

    public String[] getRelatedAdventures()
    {
        return relatedAdventures;
    }

    public void setRelatedAdventures(String[] relatedAdventures)
    {
        this.relatedAdventures = relatedAdventures;
    }

    public PoiActivityList getActivities()
    {
        return this.activities;
    }

    public void setAdventureListener(AdventureListener listener)
    {
        this.listener = listener;
    }

    public ArcList getArcs()
    {
        return this.arcs;
    }

    public PointList getPoints()
    {
        return points;
    }

    public AdventurePhotoList getPhotos()
    {
        return this.photos;
    }

    public GeoBounds getBoundary()
    {
        return this.boundingBox;
    }

    /**
     * Returns the same GeoBounds object as getBoundary, typed as its BoundingBox supertype.
     */
    public BoundingBox getBoundingBox()
    {
        return boundingBox;
    }

    /**
     * Unlike setBoundingBox(String), the object setters leave boundingBoxText, the value save
     * writes, unchanged.
     */
    public void setBoundingBox(GeoBounds boundingBox)
    {
        this.boundingBox = boundingBox;
    }

    public void setBoundingBox(BoundingBox boundingBox)
    {
        this.boundingBox = new GeoBounds(boundingBox);
    }

    /**
     * Each of difficulties 1 to 4 has its own opaque ARGB colour; 5 and any other value share the
     * last one.
     */
    public int getPreviewColor() {

        int difficulty = getDifficulty();

        if (difficulty == 1)
            return 0xff00a651;

        if (difficulty == 2)
            return 0xff00aeef;

        if (difficulty == 3)
            return 0xffa54686;

        if (difficulty == 4)
            return 0xfff58220;

        return 0xffed1c24;
    }

    /**
     * Computed once, on the first call, from the details loaded at that moment, and cached; a
     * later loadInfo does not refresh it.
     */
    public AdventureStatistics getStatistics()
    {
        if (statistics == null)
        {
            loadInfo(false);
            statistics = new AdventureStatistics(
                    AdventureStatistics.TrackType.fromActivity(this.type), this.length, this.points);
        }

        return statistics;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    /**
     * The directions are the first arc's description; no arcs give an empty string.
     */
    public String getStartingDirections() {
        if (arcs.size() == 0)
            return "";

        return arcs.get(0).getDescription();
    }

    /**
     * Splits the header's comma-separated sub-region list; an empty value still yields one empty
     * element, so callers can read index 0.
     */
    public String[] getSubRegion() {

        String subRegion = this.header.getSubRegion();

        if (subRegion.length() == 0)
            return new String[] { "" };

        return subRegion.split(",");
    }

    public AdventureHeader getHeader() {
        return header;
    }

    /**
     * Fixes centre and marker once. If points are loaded and either the config does not use stored
     * centre points or no latitude is stored, the middle point becomes the centre, index 3 of 7
     * points. The marker is built only when both coordinates are non-zero and is not rebuilt
     * afterwards.
     */
    @Override
    public void initedComplete() {

        if (this.markerPoint != null)
            return;

        if (this.points.size() > 0 &&
                (!Shared.AppConfig.isCenterPoint() || this.centerLatitude == 0))
        {
            int index = this.points.size() / 2;
            Point point = this.points.get(index);

            this.centerLatitude =  point.getY();
            this.centerLongitude = point.getX();
        }

        if (this.centerLatitude != 0 && this.centerLongitude != 0 )
            this.markerPoint = new GeoPoint(this.centerLatitude, this.centerLongitude);
    }

    /**
     * Splits one corner at the first space into first and second; without a space both stay 0, and
     * a part that is not a number becomes 0.
     */
    private class BoundingBoxParser
    {
        public double first;
        public double second;

        public BoundingBoxParser(String value)
        {
            int index = value.indexOf(" ");

            if (index < 0)
                return;

            this.first = parseValue(value.substring(0, index));
            this.second = parseValue(value.substring(index + 1));
        }

        private double parseValue(String value)
        {
            double d = 0;

            try { d = Double.parseDouble(value); }
            catch (Exception e) {  }

            return d;
        }
    }

    /**
     * Receives the object whose details download has ended; DetailsDownloadTask calls it from
     * onPostExecute on the main thread.
     */
    public interface AdventureListener
    {
        void onChanged(Adventure adventure);
    }
}
