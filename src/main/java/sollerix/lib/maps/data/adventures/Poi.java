/*
 * Models a point of interest that can be filled in several ways: from JSON through the
 * JsonProperty keys followed by endInit, from a pois table row through init, from a
 * slash-separated argument string, or by querying pois by tn_id, coordinates or _id. save and
 * delete write the row back to the database. The category comes from the type string
 * "PREFIX_number" through PoiCategory's numeric ranges and is cached in category and categoryId.
 * Each name is kept in four languages, each with an upper-cased copy, and the base class picks
 * among them. endInit must run once the fields are set, because it parses the area, resolves the
 * category and assigns a fresh serial.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.GreekUpperCase;
import sollerix.lib.utils.LocaleSupport;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.oscim.core.GeoPoint;

public class Poi extends JsonDataObject
{
    /**
     * Ranges are inclusive. None, City and Topo all have the range 0..0, and None is declared
     * first, so range matching maps subtype 0 to None. City and Topo are reachable only through
     * the CITY and TOPO prefixes in findCategory.
     */
    public enum PoiCategory
    {
        None(0, 0, 0, R.string.label_poi_category_misc, Color.BLACK),
        City(1, 0, 0, R.string.label_poi_category_city, 0xFF444251),
        Water(2, 1, 10, R.string.label_poi_category_water, 0xFF00ABDB),
        Various(3, 11, 99, R.string.label_poi_category_misc, 0xFF616850),
        Monuments(4, 100, 199, R.string.label_poi_category_monuments, 0xFF664C02),
        Religion(5, 200, 299, R.string.label_poi_category_religion, 0xFF9B6B00),
        Activities(6, 300, 399, R.string.label_poi_category_activities, 0xFF017707),
        Infrastructures(7, 400, 499, R.string.label_poi_category_infrastructures, 0xFF720282),
        Culture(8, 500, 599, R.string.label_poi_category_culture, 0xFF934200),
        Services(9, 600, 699, R.string.label_poi_category_services, 0xFF355B93),
        Buildings(10, 700, 899, R.string.label_poi_category_buildings, 0xFF719091),
        Sea(11, 900, 999, R.string.label_poi_category_marine, 0xFF176CC1),
        Topo(12, 0, 0, R.string.label_poi_category_topo, 0xFF445639);

        private int id;
        private int color;
        private int nameRes;
        private int rangeStart;
        private int rangeEnd;

        PoiCategory(int id, int rangeStart, int rangeEnd, int nameRes, int color)
        {
            this.id = id;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.nameRes = nameRes;
            this.color = color;
        }

        /**
         * The string is split at the first "_" only when it is past index 0; otherwise the prefix
         * becomes "POI" and the whole string is parsed as the subtype. For example, "CITY_3" gives
         * City, "205" gives Religion, "_7" gives prefix "POI" and an unparseable subtype 0, hence
         * None. type must not be null.
         */
        public static PoiCategory fromTypeString(String type)
        {
            String category, subType;
            int sep = type.indexOf("_");
            if (sep > 0)
            {
                category = type.substring(0, sep);
                subType = type.substring(sep + 1);
            }
            else
            {
                category = "POI";
                subType = type;
            }
            int id_sub_type = 0;
            try
            {
                id_sub_type = Integer.parseInt(subType);
            }
            catch (Exception ex)
            {
            }
            return findCategory(category, id_sub_type);
        }

        /**
         * Only the exact-case prefixes CITY and TOPO are honored; any other prefix is ignored and
         * the subtype range alone decides. For example, ("ABC", 450) gives Infrastructures, while
         * a subtype below 0 or above 999 matches no range and gives None.
         */
        public static PoiCategory findCategory(String category, int id_sub_type)
        {
            PoiCategory res = None;
            if (category == null)
                return res;
            if (category.equals("CITY"))
                res = City;
            else if (category.equals("TOPO"))
                res = Topo;
            else
                for (PoiCategory cat : values())
                    if (id_sub_type >= cat.getRangeStart() && id_sub_type <= cat.getRangeEnd())
                        return cat;
            return res;
        }

        public int getColor()
        {
            return color;
        }

        public int getRangeStart()
        {
            return rangeStart;
        }

        public int getRangeEnd()
        {
            return rangeEnd;
        }

        public int getId()
        {
            return id;
        }

        public int getNameRes()
        {
            return nameRes;
        }
    }

    /**
     * distance and bearing are set only by initBearing and are relative to the point passed there.
     */
    private float distance;
    private float bearing;
    private String key;
    /**
     * This is the pois row _id. A value of 0 makes save insert a new row, and delete resets it to
     * 0. The JSON constructor stores the index here instead.
     */
    private long id;
    @JsonProperty(Name = "id")
    private String tnId;
    @JsonProperty(Name = "g")
    private String groupId;
    @JsonProperty(Name = "a")
    private String areaString;
    private boolean favorite;
    private boolean sign;
    @JsonProperty(Name = "n")
    private String tempName;
	/**
	 * endInit replaces this with a new random UUID, so the same point loaded twice gets two
	 * different serials.
	 */
	private String serial = "";
    @JsonProperty(Name = "t")
    protected String type = "";
    @JsonProperty(Name = "y")
    private double latitude = 0;
    @JsonProperty(Name = "x")
    private double longitude = 0;
    @JsonProperty(Name = "l")
    private int level = 0;
    /**
     * Each Cap field holds an upper-cased copy of its name. They are filled by init, validateName
     * and the language setters.
     */
    private String nameEn = "", nameEnCap = "";
    private String nameGr = "", nameGrCap = "";
    private String nameFr = "", nameFrCap = "";
    private String nameDe = "", nameDeCap = "";

    /**
     * endInit fills this from areaString.
     */
    private BoundaryParser area = new BoundaryParser();
    @JsonProperty(Name = "m")
    private int info = 1;
    @JsonProperty(Name = "p")
    private String photo = "";
    private String description;
    private int image = 0;
    /**
     * getPhotoFile memoizes its result here.
     */
    private File cachedPhotoFile;
    /**
     * Unlike fromTypeString, this upper-cases the prefix and needs a "_". As a side effect,
     * categoryId gets the id of the found category. If parsing fails, the subtype is taken as 0.
     */
    @SuppressLint("DefaultLocale")
    private PoiCategory parseCategory(String type)
    {
        if (type == null)
            return PoiCategory.None;

        int splitIndex = type.indexOf("_");
        if (splitIndex < 0)
            return PoiCategory.None;

        // Unlike fromTypeString, a leading "_" is accepted here and gives an empty prefix. For
        // example, "city_7" becomes "CITY" and yields City, while "poi_250" yields Religion.
        String code = type.substring(0, splitIndex).toUpperCase();
        String number = type.substring(splitIndex + 1);
        int subType = 0;
        try
        {
            subType = Integer.parseInt(number);
        }
        catch (Exception ex)
        {
        }

        PoiCategory res = PoiCategory.findCategory(code, subType);
        categoryId = res.getId();
        return res;
    }
    /**
     * category is cached, and a categoryId of 0 counts as unresolved. Because None's id is also 0,
     * a None category is recomputed on each getCategoryId call.
     */
    protected PoiCategory category;
    protected int categoryId;
    /**
     * This is resolved once when the class loads and stays 0 if the lookup throws.
     */
    public static int defImage;

    static
    {
        try
        {
            defImage = AppBase.getContext().getResources()
                    .getIdentifier("ic_pois_none", "drawable", AppBase.getContext().getPackageName());
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Names are reset so that values from a previous row or from an earlier validateName call do
     * not survive a reload.
     */
    private void clearNames()
    {
        nameGr = "";
        nameGrCap = "";
        nameEn = "";
        nameEnCap = "";
        nameFr = "";
        nameFrCap = "";
        nameDe = "";
        nameDeCap = "";
    }

    /**
     * Must run after type and areaString are set; every constructor that fills from JSON or a
     * cursor calls it last.
     */
    public void endInit()
    {
        area.parseBoundary(areaString);
        category = parseCategory(type);
		serial = UUID.randomUUID().toString();
    }

    /**
     * Removes the pois row and its htmlpois rows. Exceptions are swallowed, and id is zeroed only
     * if both statements succeed, so a later save inserts a new row.
     */
    public void delete(DatabaseWrapper wdb)
    {
        if (wdb == null)
            return;
        try
        {
            wdb.execSql("delete from pois where _id = " + id);
            wdb.execSql("delete from htmlpois where poi_id = " + id);
            id = 0;
        }
        catch (Exception ex)
        {
        }
    }

    public BoundaryParser getArea()
    {
        return area;
    }

    public String getAreaString()
    {
        return areaString;
    }

    public float getBearing()
    {
        return bearing;
    }

    /**
     * Resolves lazily with fromTypeString, which does not upper-case the prefix as parseCategory
     * does. So "city_1" resolves to None here but to City via endInit.
     */
    public PoiCategory getCategory()
    {
        if (category == null)
        {
            category = PoiCategory.fromTypeString(type);
            categoryId = category.getId();
        }

        return category;
    }

    public int getCategoryId()
    {
        if (categoryId == 0)
        {
            category = PoiCategory.fromTypeString(type);
            categoryId = category.getId();
        }
        return categoryId;
    }

    public String getDescription()
    {
        return description;
    }

    public float getDistance()
    {
        return distance;
    }

    public GeoPoint getGeoPoint()
    {
        return new GeoPoint(latitude, longitude);
    }

    public String getGroupId()
    {
        return groupId;
    }

    public long getId()
    {
        return id;
    }

    /**
     * The drawable name is "ic_pois_" plus the lower-cased type; for example, "W_5" looks up
     * "ic_pois_w_5". A lookup result of 0 falls back to defImage, and the answer is cached in
     * image.
     */
    @SuppressLint("DefaultLocale")
    public int getImage()
    {
        if (image==0)
        {
            try
            {
                image = AppBase.getContext().getResources()
                        .getIdentifier("ic_pois_" + type.toLowerCase(), "drawable", AppBase.getContext().getPackageName());
            }
            catch (Exception ex)
            {
            }
        }
        if (image == 0)
            image = defImage;
        return image;
    }

    public String getKey()
    {
        return key;
    }

    public double getLatitude()
    {
        return latitude;
    }

    /**
     * This clamps and writes back. A stored level of 12 becomes 16 from this point on.
     * getStringArgs reads the field directly, so it can still emit a value below 16 if this was
     * never called.
     */
    public int getLevel()
    {
        if (level<16)
            level = 16;
        return level;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * The four names go to the base class in Greek, English, French and German order, and the base
     * class chooses among them.
     */
    public String getName()
    {
        return super.getString(nameGr, nameEn, nameFr, nameDe);
    }

    public String getNameCap()
    {
        return super.getString(nameGrCap, nameEnCap, nameFrCap, nameDeCap);
    }

    public String getPhoto()
    {
        return photo;
    }

    /**
     * Returns null when there is no file or it yields no bytes after CachedFile strips its header.
     */
    public BitmapDrawable getPhotoBitmap()
    {
        BitmapDrawable drawable = null;
        File f= getPhotoFile();
        if (f!=null && f.exists())
        {
            byte[] bytes = CachedFile.readStrippingHeader(f);
            if (bytes!=null && bytes.length!=0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                drawable = new BitmapDrawable(AppBase.getContext().getResources(), bm);
            }
        }
        return drawable;
    }

    /**
     * Only the part after the last "/" is used; "a/b/c.jpg" becomes "c.jpg". Because the test is
     * p>0, a single leading slash as in "/x.jpg" is kept.
     */
    public File getPhotoFile()
    {
        if (cachedPhotoFile!=null)
            return cachedPhotoFile;
        if (photo==null || photo.length()==0)
            return null;
        String photoName = photo;
        int p = photo.lastIndexOf("/");
        if (p>0)
            photoName = photo.substring(p+1);
        return cachedPhotoFile = StoragePaths.getPhotoFile(photoName);
    }

    public TrackPoint getPoint()
    {
        return new TrackPoint(latitude, longitude);
    }

	public String getSerial() {
		return serial;
	}

    /**
     * The output order is longitude, latitude, level, type, which matches what Poi(String) parses.
     * For example, 23.5, 37.9, 16 and "POI_5" give "23.5/37.9/16/POI_5".
     */
    public String getStringArgs()
    {
        String s = Double.toString(longitude) + "/";
        s += Double.toString(latitude) + "/";
        s += Integer.toString(level) + "/";
        return s + type;
    }

    public String getTempName()
    {
        return tempName;
    }

    public String getTnId()
    {
        return tnId;
    }

	public String getType()
	{
		return type;
	}

	public boolean hasInfo()
    {
        return info != 0;
    }

    public Poi()
    {
    }

	/**
	 * key takes the id string, and the numeric id takes the index.
	 */
	public Poi (JSONObject jo, String id, int index)
	{
		super.load(jo);
		key = id;
		this.id = index;
		endInit();
	}

    /**
     * The cursor must be positioned on a pois row. The French and German capitalized names are
     * read from the columns "name_fr_fap" and "name_de_fap", the same names save writes.
     */
    public void init(Cursor cr)
    {
        clearNames();
        type = cr.getString(cr.getColumnIndex("poi_type"));
        nameGr = cr.getString(cr.getColumnIndex("name_gr"));
        nameGrCap = cr.getString(cr.getColumnIndex("name_gr_cap"));
        nameEn = cr.getString(cr.getColumnIndex("name_en"));
        nameEnCap = cr.getString(cr.getColumnIndex("name_en_cap"));
        nameFr = cr.getString(cr.getColumnIndex("name_fr"));
        nameFrCap = cr.getString(cr.getColumnIndex("name_fr_fap"));
        nameDe = cr.getString(cr.getColumnIndex("name_de"));
        nameDeCap = cr.getString(cr.getColumnIndex("name_de_fap"));
        latitude = cr.getDouble(cr.getColumnIndex("lat"));
        longitude = cr.getDouble(cr.getColumnIndex("lon"));
        level = cr.getInt(cr.getColumnIndex("level"));
        info = cr.getInt(cr.getColumnIndex("hasinfo"));
        favorite = cr.getInt(cr.getColumnIndex("favorite")) != 0;
        tnId = cr.getString(cr.getColumnIndex("tn_id"));
        groupId = cr.getString(cr.getColumnIndex("group_id"));
        areaString = cr.getString(cr.getColumnIndex("area"));
        sign = cr.getInt(cr.getColumnIndex("is_sign")) != 0;
        id = cr.getLong(cr.getColumnIndex("_id"));
        endInit();
    }

    public Poi(Cursor cr)
    {
        init(cr);
    }

    /**
     * One part looks the point up by tn_id, one or two parts after that leave it empty, three set
     * longitude, latitude and level, and a fourth sets the type. The parsing branch does not call
     * endInit, so the category resolves lazily later.
     */
    public Poi(String args)
    {
        if (args == null)
            return;
        String arg[] = args.split("/");
        if (arg.length == 1)
        {
            DatabaseWrapper db = Databases.getMainWritable();
            // Single quotes are doubled so the tn_id can sit inside the SQL string literal.
            Cursor cr = db.query("select * from pois where tn_id = '" + arg[0].replace("'", "''") + "'", null);
            if (cr.moveToFirst())
                init(cr);
            cr.close();
            db.close();
        }
        else if (arg.length < 3)
            return;
        else
        {
            longitude = Double.parseDouble(arg[0]);
            latitude = Double.parseDouble(arg[1]);
            level = Integer.parseInt(arg[2]);
            if (arg.length < 4)
                return;
            type = arg[3];
        }
    }

    /**
     * Only the English name is set, without its Cap copy, and endInit is not called.
     */
    public static Poi dummy(String name, double latitude, double longitude, int image)
    {
        Poi res = new Poi();
        res.nameEn = name;
        res.latitude = latitude;
        res.longitude = longitude;
        res.image = image;
        return res;
    }

    /**
     * The coordinates are formatted with exactly seven decimals in US format, so 37.9 becomes
     * "37.9000000", and matched for equality against lat and lon. If no row is found, the fields
     * are still 0 and fall back to the given coordinates.
     */
    public Poi(double latitude, double longitude)
    {
        DatabaseWrapper db = Databases.getMainWritable();
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(7);
        nf.setMinimumFractionDigits(7);
        Cursor cr = db.query("select * from pois where lat = " + nf.format(latitude) + " and lon = " + nf.format(longitude), null);
        if (cr.moveToFirst())
            init(cr);
        cr.close();
        db.close();
        if (this.latitude == 0)
            this.latitude = latitude;
        if (this.longitude == 0)
            this.longitude = longitude;
    }

    public Poi(long id)
    {
        DatabaseWrapper db = Databases.getMainWritable();
        Cursor cr = db.query("select * from pois where _id = "+id, null);
        if (cr.moveToFirst())
            init(cr);
        cr.close();
        db.close();
	}

    /**
     * The bearing and distance are measured from p to this point; a null p leaves both unchanged.
     */
    public void initBearing(TrackPoint p)
    {
        if (p == null)
            return;
        TrackPoint pp = new TrackPoint(latitude, longitude);
        bearing = p.bearingTo(pp);
        distance = p.distanceTo(pp);
    }

    @Override
    public void initedComplete()
    {
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public boolean isSign()
    {
        return sign;
    }

    /**
     * app_id comes from the argument and app_type from the app config. The write is tried up to
     * five times with a 100 ms pause between attempts. A successful insert stores the new row id,
     * and if all five attempts fail the method returns silently.
     */
    public void save(DatabaseWrapper wdb, String appType)
    {
        ContentValues values = new ContentValues();
        values.put("app_id", appType);
        values.put("poi_type", type);
        values.put("name_gr", nameGr);
        values.put("name_gr_cap", nameGrCap);
        values.put("name_en", nameEn);
        values.put("name_en_cap", nameEnCap);
        values.put("name_fr", nameFr);
        values.put("name_fr_fap", nameFrCap);
        values.put("name_de", nameDe);
        values.put("name_de_fap", nameDeCap);
        values.put("lat", latitude);
        values.put("lon", longitude);
        values.put("level", level);
        values.put("hasinfo", info);
        values.put("favorite", favorite ? 1 : 0);
        values.put("tn_id", tnId);
        values.put("group_id", groupId);
        values.put("app_type", Shared.AppConfig.getAppType().getCode());
        values.put("area", areaString);
        values.put("is_sign", sign ? 1 : 0);
        // retry a few times, the database may be busy
        for (int i = 0; i < 5; i++)
        {
            try
            {
                if (id == 0)
                    id = wdb.insert("pois", null, values);
                else
                    wdb.update("pois", values, "_id=" + id, null);
                return;
            }
            catch (Exception ex)
            {
            }
            try
            {
                Thread.sleep(100);
            }
            catch (Exception ex)
            {
            }
        }
    }

    public void setAreaString(String areaString)
    {
        this.areaString = areaString;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setFavorite(boolean favorite)
    {
        this.favorite = favorite;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setInfo(boolean info)
    {
        this.info = info ? 1 : 0;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * Sets only the plain Greek or English name, depending on the UI preference; the Cap copy is
     * not updated.
     */
    public void setName(String name)
    {
        if (Preferences.isGreekUi())
            nameGr = name;
        else
            nameEn = name;
    }

    public void setNameDe(String nameDe)
    {
        this.nameDe = nameDe;
        nameDeCap = GreekUpperCase.toUpperGreek(nameDe);
    }

    public void setNameEn(String name)
    {
        nameEn = name;
        // name must not be null.
        nameEnCap = name.toUpperCase(LocaleSupport.getDefaultLocale());
    }

    public void setNameFr(String nameFr)
    {
        this.nameFr = nameFr;
        nameFrCap = GreekUpperCase.toUpperGreek(nameFr);
    }

    /**
     * A null or empty name is ignored, so an existing Greek name is kept.
     */
    public void setNameGr(String name)
    {
        if (name == null || name.length() == 0)
            return;
        nameGr = name;
        nameGrCap = GreekUpperCase.toUpperGreek(name);
    }

    public void setPhoto(String photo)
    {
        this.photo = photo;
    }

    public void setSign(boolean sign)
    {
        this.sign = sign;
    }

    public void setTnId(String tnId)
    {
        this.tnId = tnId;
    }

	/**
	 * The category is re-derived only while categoryId is 0. Once a category is resolved, changing
	 * the type keeps the old one.
	 */
	public void setType(String type)
	{
		this.type = type;
		if (categoryId == 0)
		{
			category = PoiCategory.fromTypeString(type);
			categoryId = category.getId();
		}
	}

    // tempName holds the names separated by '$': Greek, English, French, German
    public void validateName()
    {
        // Names loaded from the JSON "n" key land in tempName and are split only here. For
        // example, "Αθήνα$Athens" fills Greek and English and leaves French and German empty.
        clearNames();
        if (tempName == null || tempName.length() == 0)
            return;
        String[] names = tempName.split("\\$");
        // tempName is emptied, so a second call clears all names and returns.
        tempName = "";
        if (names.length == 0)
            return;
        Locale locale = LocaleSupport.getDefaultLocale();
        nameGr = names[0];
        nameGrCap = GreekUpperCase.toUpperLocalized(locale, nameGr);
        if (names.length > 1)
        {
            nameEn = names[1];
            nameEnCap = nameEn.toUpperCase(locale);
        }
        if (names.length > 2)
        {
            nameFr = names[2];
            nameFrCap = nameFr.toUpperCase(locale);
        }
        if (names.length > 3)
        {
            nameDe = names[3];
            nameDeCap = nameDe.toUpperCase(locale);
        }
    }
}
