/*
 * Keeps one process-wide settings object over the default SharedPreferences and exposes each
 * setting as a typed getter with its default, plus a setter that writes with apply. Values use
 * three encodings: plain typed entries, list-preference values kept as text and parsed by
 * getListInt or getListFloat, and doubles kept as their raw long bits. A getter and a setter of
 * the same key must agree on that encoding, since SharedPreferences throws ClassCastException when
 * a key is read as another type. The static helpers dereference the shared instance directly, so
 * they need init to have run as well.
 */
package sollerix.lib.settings;

import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.routing.Route;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.oscim.core.MapPosition;

/**
 * The app's settings over the default SharedPreferences, the same store the settings pages write.
 * Keys shown on a page are the keys of its XML (res/xml/preferences_*.xml); list preferences keep
 * their values as strings. AppBase calls init(Context) before getInstance is used.
 */
public class Preferences {

  /**
   * Null until init runs; each init call replaces it with a fresh object.
   */
  private static Preferences instance;

  private final Context context;
  private SharedPreferences preferences;

  private Preferences(Context context) {
    // Prefers the application context so the long-lived singleton does not keep an Activity; the
    // given context is used only when getApplicationContext returns null.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
  }

  public static void init(Context context) {
    instance = new Preferences(context);
  }

  public static Preferences getInstance() {
    return instance;
  }

  public void reload() {
    // Later reads and writes go through the newly fetched handle.
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
  }

  // ---- plain values

  public String getString(String key, String defValue) {
    return preferences.getString(key, defValue);
  }

  public void putString(String key, String value) {
    // apply updates the in-memory store at once and writes to disk later, so a get right after a
    // put already sees the new value.
    preferences.edit().putString(key, value).apply();
  }

  public int getInt(String key, int defValue) {
    return preferences.getInt(key, defValue);
  }

  public void putInt(String key, int value) {
    preferences.edit().putInt(key, value).apply();
  }

  public long getLong(String key, long defValue) {
    return preferences.getLong(key, defValue);
  }

  public void putLong(String key, long value) {
    preferences.edit().putLong(key, value).apply();
  }

  public boolean getBoolean(String key, boolean defValue) {
    return preferences.getBoolean(key, defValue);
  }

  public void putBoolean(String key, boolean value) {
    preferences.edit().putBoolean(key, value).apply();
  }

  /**
   * List preferences store their value as text; an unparsable text gives the default.
   */
  private int getListInt(String key, int defValue) {
    try {
      // The default goes in as text so a missing key parses back to it. For example, a stored "3 "
      // gives 3 after the trim, while "abc", or a key stored as another type, throws and gives
      // defValue.
      return Integer.parseInt(preferences.getString(key, Integer.toString(defValue)).trim());
    } catch (Exception e) {
      return defValue;
    }
  }

  private float getListFloat(String key, float defValue) {
    try {
      // Works like getListInt: a stored "1.5" gives 1.5f, and an unparsable text gives defValue.
      return Float.parseFloat(preferences.getString(key, Float.toString(defValue)).trim());
    } catch (Exception e) {
      return defValue;
    }
  }

  private double getDouble(String key, double defValue) {
    // The default is turned into long bits too, so an absent key gives back defValue exactly.
    // Values must have been written with putLong(Double.doubleToLongBits(...)), as saveMapPosition
    // does.
    return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(defValue)));
  }

  // ---- language of the user interface

  public static boolean isGreekUi() {
    // Only the language part of the locale is compared, so every regional variant of Greek counts.
    return "el".equals(LocaleSupport.getDefaultLocale().getLanguage());
  }

  public static boolean isFrenchUi() {
    return "fr".equals(LocaleSupport.getDefaultLocale().getLanguage());
  }

  public static boolean isGermanUi() {
    return "de".equals(LocaleSupport.getDefaultLocale().getLanguage());
  }

  // ---- maps

  /**
   * The maps folder, as chosen by MapFolderSelector (key map_path); "" until one is set.
   */
  public static String getCurrentMapPath() {
    // Static, so it reads through the shared instance and fails before init.
    return instance.getString("map_path", "");
  }

  public static void setCurrentMapPath(String path) {
    instance.putString("map_path", path);
  }

  public void setMapPath(String path) {
    // Writes the same key as setCurrentMapPath.
    putString("map_path", path);
  }

  /**
   * Id of the chosen map source; "" when the user has chosen none.
   */
  public static String getCurrentTileSource() {
    return instance.getString("tileSource", "");
  }

  public static void setCurrentTileSource(String id) {
    instance.putString("tileSource", id);
  }

  public static void setMapName(String id) {
    // Writes the same key as setCurrentTileSource and setTileSource.
    instance.putString("tileSource", id);
  }

  public String getTileSourceOrDefault(String defValue) {
    // Same key as getCurrentTileSource, but the caller chooses what an unset value gives instead
    // of "".
    return getString("tileSource", defValue);
  }

  public void setTileSource(String id) {
    putString("tileSource", id);
  }

  /**
   * Latitude and longitude are 0 while no position has been saved.
   */
  public static MapPosition getCurrentMapPosition() {
    MapPosition position = new MapPosition();
    // Each part is read with its own default, so a fresh install gives latitude 0, longitude 0,
    // scale 1, bearing 0 and tilt 0.
    position.setPosition(instance.getDouble("mapLatitude", 0), instance.getDouble("mapLongitude", 0));
    position.setScale(instance.getDouble("mapScale", 1));
    position.setBearing((float) instance.getDouble("mapBearing", 0));
    position.setTilt((float) instance.getDouble("mapTilt", 0));
    return position;
  }

  public static void saveMapPosition(MapPosition position) {
    // All five values go into one editor and one apply, so they are stored together and a reader
    // never mixes an old position with a new scale.
    instance.preferences.edit()
        .putLong("mapLatitude", Double.doubleToLongBits(position.getLatitude()))
        .putLong("mapLongitude", Double.doubleToLongBits(position.getLongitude()))
        .putLong("mapScale", Double.doubleToLongBits(position.getScale()))
        .putLong("mapBearing", Double.doubleToLongBits(position.getBearing()))
        .putLong("mapTilt", Double.doubleToLongBits(position.getTilt()))
        .apply();
  }

  public Themes getVectorMapTheme() {
    // Without a saved value the theme name of Themes.SOLLERIX is looked up.
    return Themes.fromThemeName(getString("vectorMapTheme", Themes.SOLLERIX.getThemeName()));
  }

  public void setVectorMapTheme(String themeName) {
    putString("vectorMapTheme", themeName);
  }

  public float getVectorMapFontSize() {
    // The size is kept as text; getVectorMapFontSizeText returns that raw text with the matching
    // "1.0" default.
    return getListFloat("vectorMapFontSize", 1.0f);
  }

  public String getVectorMapFontSizeText() {
    return getString("vectorMapFontSize", "1.0");
  }

  public void setVectorMapFontSize(String size) {
    putString("vectorMapFontSize", size);
  }

  public int getViewTrackGeneralization() {
    return getListInt("view_track_generalization", 2);
  }

  public boolean isDbUserDataLimitApp() {
    return getBoolean("db_user_data_limit_app", false);
  }

  public Compass.Mode getCompassMode() {
    try {
      // The enum constant's name is stored, so an unknown stored name, such as one that no longer
      // exists, falls back to OFF instead of throwing.
      return Compass.Mode.valueOf(getString("compassMode", Compass.Mode.OFF.name()));
    } catch (IllegalArgumentException e) {
      return Compass.Mode.OFF;
    }
  }

  public void setCompassMode(Compass.Mode mode) {
    putString("compassMode", mode.name());
  }

  public Shared.StatisticsType getStatisticsType() {
    // Stored as the enum's int code and turned back with fromCode.
    return Shared.StatisticsType.fromCode(getInt("statisticsType", 0));
  }

  public void setStatisticsType(Shared.StatisticsType type) {
    putInt("statisticsType", type.getCode());
  }

  public Shared.TrackColor getTrackColorType() {
    return Shared.TrackColor.fromCode(getInt("trackColorType", Shared.TrackColor.SOLID));
  }

  /**
   * The code of a Shared.CoordinatesType, as text.
   */
  public String getCoordinatesOutput() {
    return getString("coordinatesOutput", "0");
  }

  public void setCoordinatesType(String code) {
    putString("coordinatesOutput", code);
  }

  public boolean isCenterLocation() {
    return getBoolean("centerLocation", true);
  }

  public void setCenterLocation(boolean value) {
    putBoolean("centerLocation", value);
  }

  public int getDefaultMarkType() {
    return getListInt("defaultMarkType", 0);
  }

  public void setDefaultMarkType(int type) {
    // Written as text so getListInt can read it back, as a list preference stores it.
    putString("defaultMarkType", Integer.toString(type));
  }

  public int getLastPointIcon() {
    return getInt("lastPointIcon", 0);
  }

  public void setLastPointIcon(int icon) {
    putInt("lastPointIcon", icon);
  }

  public String getVisiblePoiCategory() {
    return getString("visiblePoiCategory", "");
  }

  public void setVisiblePoiCategory(String key) {
    putString("visiblePoiCategory", key);
  }

  // ---- downloads and network

  public boolean canUseNetwork() {
    return getBoolean("useNetwork", true);
  }

  /**
   * Connection time-out in seconds.
   */
  public int getConnectionTimeOut() {
    return getInt("connectionTimeOut", 15);
  }

  /**
   * Read time-out in seconds.
   */
  public int getScriptTimeOut() {
    return getInt("scriptTimeOut", 30);
  }

  public boolean isDownloadAllowed() {
    return getBoolean("downloadAllowed", true);
  }

  public void setDownloadStopped(boolean value) {
    putBoolean("downloadStopped", value);
  }

  /**
   * The app version code for which the user declined the map download, or 0.
   */
  public void setDontDownloadMap(int versionCode) {
    putInt("dontDownloadMap", versionCode);
  }

  public int getMapFirstDownload() {
    return getInt("mapFirstDownload", 0);
  }

  public void setMapFirstDownload(int zoom) {
    putInt("mapFirstDownload", zoom);
  }

  /**
   * The download quota as DownloadQuota writes it; null while none was stored.
   */
  public String getLastDownload() {
    return getString("lastDownload", null);
  }

  public void setLastDownload(String value) {
    putString("lastDownload", value);
  }

  public void setLastDownloadMaxZoom(int zoom) {
    putInt("lastDownloadMaxZoom", zoom);
  }

  public int getIconWidth() {
    return getInt("iconWidth", 128);
  }

  public int getWebFontSize() {
    return getInt("webFontSize", 0);
  }

  // ---- adventures

  /**
   * Null while no boundary is stored.
   */
  public GeoBounds getAdventureBoundary() {
    return GeoBounds.parse(getString("adventureBoundary", ""));
  }

  public void setAdventureBoundary(GeoBounds bounds) {
    // A null boundary is stored as "", the same text the getter uses as its default, so a cleared
    // boundary and one never set read alike.
    putString("adventureBoundary", bounds == null ? "" : bounds.toString());
  }

  /**
   * The area of the current app's adventures; null while none is stored.
   */
  public GeoBounds getBounds() {
    return GeoBounds.parse(getString("mapBounds", ""));
  }

  public void setMapBounds(GeoBounds bounds) {
    putString("mapBounds", bounds == null ? "" : bounds.toString());
  }

  public boolean isAdventuresVisible() {
    return getBoolean("adventuresVisible", true);
  }

  public void setAdventuresVisible(boolean value) {
    putBoolean("adventuresVisible", value);
  }

  public String getAdventureFilter() {
    return getString("adventureFilter", "");
  }

  public void setAdventureFilter(String filter) {
    putString("adventureFilter", filter);
  }

  public String getAdventureRegionFilter() {
    return getString("adventureRegionFilter", "");
  }

  public void setAdventureRegionFilter(String slug) {
    putString("adventureRegionFilter", slug);
  }

  public boolean isFilterDone() {
    return getBoolean("filterDone", false);
  }

  public void setFilterDone(boolean value) {
    putBoolean("filterDone", value);
  }

  public boolean isHidingEnabled() {
    return getBoolean("hidingEnabled", false);
  }

  public void setHidingEnabled(boolean value) {
    putBoolean("hidingEnabled", value);
  }

  public void setHiddenAdventures(String ids) {
    putString("hiddenAdventures", ids);
  }

  public Adventure.SortType getSortType() {
    return Adventure.SortType.fromValue(getInt("sortType", 0));
  }

  public void setSortType(Adventure.SortType type) {
    putInt("sortType", type.getValue());
  }

  public Adventure.SortType getSitesSortType() {
    return Adventure.SortType.fromValue(getInt("sitesSortType", 0));
  }

  public void setSitesSortType(Adventure.SortType type) {
    putInt("sitesSortType", type.getValue());
  }

  /**
   * The adventure types chosen as a filter; empty when none are.
   */
  public Adventure.ActivityType[] getActivityTypes() {
    // The value is a comma-separated list of codes as setActivityTypes writes it, such as "2,5"
    // for two types.
    String s = getString("activityTypes", "");
    if (s.length() == 0) {
      return new Adventure.ActivityType[0];
    }
    String[] codes = s.split(",");
    Adventure.ActivityType[] types = new Adventure.ActivityType[codes.length];
    for (int i = 0; i < codes.length; i++) {
      // Each code is parsed and mapped with fromCode, in stored order.
      types[i] = Adventure.ActivityType.fromCode(Integer.parseInt(codes[i]));
    }
    return types;
  }

  public void setActivityTypes(Adventure.ActivityType[] types) {
    // Codes are joined with a comma between them and none at the end; a null or empty array stores
    // "", which the getter reads back as an empty array.
    StringBuilder sb = new StringBuilder();
    if (types != null) {
      for (Adventure.ActivityType type : types) {
        if (sb.length() > 0) {
          sb.append(',');
        }
        sb.append(type.getCode());
      }
    }
    putString("activityTypes", sb.toString());
  }

  public void clearSelectedTypes() {
    putString("activityTypes", "");
  }

  // ---- lists and screens

  public int getListItemIndex(String name) {
    // Each list name gets its own key, such as "listIndex_adventures" for the name "adventures",
    // so lists keep separate positions.
    return getInt("listIndex_" + name, 0);
  }

  public void setListItemIndex(String name, int index) {
    putInt("listIndex_" + name, index);
  }

  /**
   * x is the group, y the child.
   */
  public Point getListItemExpanded(String name) {
    return new Point(getInt("listGroup_" + name, 0), getInt("listChild_" + name, 0));
  }

  public void setListItemExpanded(String name, int group, int child) {
    // Group and child go into one apply so they are stored as a pair.
    preferences.edit().putInt("listGroup_" + name, group).putInt("listChild_" + name, child).apply();
  }

  public int getPosition(String key) {
    return getInt("position_" + key, 0);
  }

  public void setPosition(String key, int position) {
    putInt("position_" + key, position);
  }

  public int getLegendSelectedPage() {
    return getInt("legendSelectedPage", 0);
  }

  public void setLegendSelectedPage(int page) {
    putInt("legendSelectedPage", page);
  }

  /**
   * True once the licence agreement has been accepted.
   */
  public boolean isShowLicenseAgreement() {
    return getBoolean("licenseAgreement", false);
  }

  public void setShowLicenseAgreement(boolean accepted) {
    putBoolean("licenseAgreement", accepted);
  }

  public boolean isGotoMap() {
    return getBoolean("gotoMap", false);
  }

  public void setAskForSystemAlerts(boolean value) {
    putBoolean("askForSystemAlerts", value);
  }

  public boolean isNavDrawerShown() {
    return getBoolean("navDrawerShown", false);
  }

  public void setNavDrawerShown(boolean value) {
    putBoolean("navDrawerShown", value);
  }

  public boolean isShowStartUp() {
    return getBoolean("showStartUp", true);
  }

  public void setShowStartUp(boolean value) {
    putBoolean("showStartUp", value);
  }

  public boolean isShowStartUpHelpInstance() {
    return getBoolean("showStartUpHelpInstance", false);
  }

  public void setShowStartUpHelpInstance(boolean value) {
    putBoolean("showStartUpHelpInstance", value);
  }

  public boolean isShowStartUpMenu() {
    return getBoolean("showStartUpMenu", false);
  }

  public void setShowStartUpMenu(boolean value) {
    putBoolean("showStartUpMenu", value);
  }

  public boolean isShowStartUpLinesHelp() {
    return getBoolean("showStartUpLinesHelp", false);
  }

  public void setShowStartUpLinesHelp(boolean value) {
    putBoolean("showStartUpLinesHelp", value);
  }

  public boolean isShowMessageEmulator() {
    return getBoolean("showMessageEmulator", false);
  }

  public void setShowMessageEmulator(boolean value) {
    putBoolean("showMessageEmulator", value);
  }

  public boolean isScreenAlwaysOn() {
    return getBoolean("screenAlwaysOn", false);
  }

  public static void setFirebaseTokenValidated(boolean value) {
    instance.putBoolean("firebaseTokenValidated", value);
  }

  public int getAppMask() {
    return getInt("app_mask", 0);
  }

  public void setAppMask(int mask) {
    putInt("app_mask", mask);
  }

  // ---- signs and path works

  public int incrementPhotoNumber() {
    // Reads, adds one and stores; the first call on a fresh store returns 1, the next 2.
    int number = getInt("photoNumber", 0) + 1;
    putInt("photoNumber", number);
    return number;
  }

  public boolean isSignReminder() {
    return getBoolean("signReminder", true);
  }

  /**
   * Metres.
   */
  public int getSignReminderInterval() {
    return getInt("signReminderInterval", 100);
  }

  public boolean isWorkIntensity() {
    return getBoolean("workIntensity", false);
  }

  // ---- GPS and units

  /**
   * 0 metric, 1 imperial.
   */
  public int getUnitSystem() {
    return getListInt("unitSystem", 0);
  }

  public int getSpeedSystem() {
    return getListInt("speedSystem", 0);
  }

  public int getGpsPointerColor() {
    return getInt("gpsPointerColor", -13421620);
  }

  public void setGpsPointerColor(int color) {
    putInt("gpsPointerColor", color);
  }

  public int getGpsPointerType() {
    return getListInt("gpsPointerType", 0);
  }

  public boolean isGpsPointerRotation() {
    return getBoolean("gpsPointerRotation", true);
  }

  public boolean isGpsPointerAccuracy() {
    return getBoolean("gpsPointerAccuracy", true);
  }

  public boolean isSmartGps() {
    return getBoolean("smartGps", false);
  }

  public boolean isGpsUseCoarse() {
    return getBoolean("gpsUseCoarse", false);
  }

  public boolean isGpsGeoidFix() {
    return getBoolean("gpsGeoidFix", true);
  }

  public boolean isGpsStayOnRoad() {
    return getBoolean("gpsStayOnRoad", false);
  }

  public int getGpsTimeInterval() {
    return getInt("gpsTimeInterval", 1);
  }

  public int getGpsDistanceInterval() {
    return getInt("gpsDistanceInterval", 3);
  }

  public int getGpsIdleTimeInterval() {
    return getInt("gpsIdleTimeInterval", 10);
  }

  public boolean isGpsNavigationVibrate() {
    return getBoolean("gpsNavigationVibrate", true);
  }

  public boolean isGpsNavigationSound() {
    return getBoolean("gpsNavigationSound", true);
  }

  // ---- navigation

  public boolean isGpsScreenPin() {
    return getBoolean("gps_screen_pin", false);
  }

  public Route.RouteSource getRouteSource() {
    // The source is kept as the text of its int code and read with getListInt, which falls back to
    // the default source's code when the text is missing or unparsable.
    return Route.RouteSource.fromCode(getListInt("routeSource", Route.RouteSource.defaultSource().getCode()));
  }

  public void setRouteSource(Route.RouteSource source) {
    // Written as text to match the list-preference encoding that getRouteSource parses.
    putString("routeSource", Integer.toString(source.getCode()));
  }

  /**
   * Factor on the off-track distance, 1.0 to 3.0.
   */
  public float getGpsOffTrackingTolerance() {
    return getListFloat("gps_off_tracking_tollerance", 1.0f);
  }

  public int getGpsPdopLimitRouting() {
    return getListInt("gps_pdop_limit_routing", 6);
  }

  // ---- tracking

  public int getGpsPdopLimitTracking() {
    return getListInt("gps_pdop_limit_tracking", 10);
  }

  public int getGpsTrackGeneralization() {
    return getListInt("gps_track_generalization", 1);
  }

  public TrackingActivity.ActivityType getActivityType() {
    // Unlike the list-based settings this one is a plain int, written by setActivityType with
    // putInt; without a value the Walk code is used.
    return TrackingActivity.ActivityType.fromCode(getInt("activityType", TrackingActivity.ActivityType.Walk.getCode()));
  }

  public void setActivityType(TrackingActivity.ActivityType type) {
    putInt("activityType", type.getCode());
  }

  public boolean isActivityTypeRemember() {
    return getBoolean("activityTypeRemember", false);
  }

  public void setActivityTypeRemember(boolean value) {
    putBoolean("activityTypeRemember", value);
  }

  // ---- account

  public boolean isShareLocation() {
    return getBoolean("shareLocation", false);
  }

  public int getShareLocationCondition() {
    // A list preference, so its value is text parsed to an int, 0 when missing or unparsable.
    return getListInt("shareLocationCondition", 0);
  }

  /**
   * Seconds.
   */
  public int getShareLocationInterval() {
    return getListInt("shareLocationInterval", 60);
  }
}
