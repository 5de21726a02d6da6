/*
 * Holds app-wide configuration, screen-orientation helpers and small code-to-value enums for a
 * mapping library. AppConfig.loadAppConfig reads public static fields by reflection, first from
 * the app's build config class and then from the library's. It stores them in static fields,
 * restores a saved listing from Preferences and lets store or demo builds overwrite the product
 * flags. It then builds the login Endpoint and calls Shared.init, which runs
 * Bootstrap.verifyPackage to write an app mask into Preferences. The AppConfig getters return the
 * static-block or Java defaults until loadAppConfig has run.
 */
package sollerix.lib;

import sollerix.lib.appvariant.AppListing;
import sollerix.lib.appvariant.ListOptions;
import sollerix.lib.crypto.DeviceIdentity;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Sign;
import sollerix.lib.sites.Site;
import sollerix.lib.tracking.Tracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Shared {
    /**
     * The three sets are filled in the static block below; the references are final, but the
     * HashSets themselves stay mutable for any caller.
     */
    public static final Set<Integer> codesFirst;
    public static final Set<Integer> codesSecond;
    public static final Set<String> satelliteNames;

    public Shared() {
    }

    /**
     * Called at the end of loadAppConfig, after apiKey and provider are loaded, because
     * verifyPackage reads both through AppConfig.
     */
    static void init() {
        runCheck();
    }

    private static void runCheck() {
        Bootstrap.verifyPackage();
    }

    /**
     * Fixed value, independent of the device locale.
     */
    public static String getLocaleTag() {
        return "en-us";
    }

    /**
     * Fixed value, independent of the device locale.
     */
    public static String getLanguage() {
        return "en";
    }

    /**
     * Combines the configuration orientation with the display rotation to pick an ActivityInfo
     * screen-orientation constant. It returns 0 when there is no window manager or display, or
     * when the orientation is neither portrait nor landscape. 0 is the value of
     * SCREEN_ORIENTATION_LANDSCAPE, so a caller that passes such a result to
     * setRequestedOrientation requests landscape.
     */
    public static int getOrientationCode(Activity activity) {
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        } else {
            Display display = windowManager.getDefaultDisplay();
            if (display == null) {
                return 0;
            } else {
                int rotation = display.getRotation();
                Configuration configuration = activity.getResources().getConfiguration();
                int result;
                switch(configuration.orientation) {
                    // In portrait, rotations 90 and 180 give REVERSE_PORTRAIT; rotation 0, 270 and
                    // any other value give PORTRAIT.
                    case Configuration.ORIENTATION_PORTRAIT:
                        if (rotation == Surface.ROTATION_0) {
                            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        } else if (rotation == Surface.ROTATION_90) {
                            result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        } else if (rotation != Surface.ROTATION_180) {
                            if (rotation == Surface.ROTATION_270) {
                                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            } else {
                                result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                        } else {
                            result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                        break;
                    // In landscape, rotations 0 and 90 give LANDSCAPE and 270 gives
                    // REVERSE_LANDSCAPE.
                    case Configuration.ORIENTATION_LANDSCAPE:
                        if (rotation == Surface.ROTATION_0) {
                            result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        } else if (rotation == Surface.ROTATION_90) {
                            result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        } else if (rotation != Surface.ROTATION_180) {
                            result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        } else {
                            result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }
                        break;
                    default:
                        result = 0;
                }

                return result;
            }
        }
    }

    /**
     * Public entry point that triggers the whole AppConfig load, including the package check that
     * runs at its end.
     */
    public static void loadConfig() {
        AppConfig.loadAppConfig();
    }

    /**
     * A missing setting is treated as auto-rotate off, and any value other than 1 also counts as
     * off.
     */
    private static boolean isAutoRotateEnabled() {
        boolean enabled = false;

        try {
            // Needs AppBase.getContext() to be available, since the setting is read through its
            // content resolver.
            if (Settings.System.getInt(AppBase.getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                enabled = true;
            }
        } catch (Settings.SettingNotFoundException e) {
        }

        return enabled;
    }

    /**
     * InlinedApi is suppressed because SCREEN_ORIENTATION_LOCKED is a constant newer than the
     * oldest releases this method handles, and older releases take the computed code instead.
     */
    @SuppressLint("InlinedApi")
    public static void lockOrientation(Activity activity) {
        // Leaves the orientation untouched while Tracker.isInstanceRecording() is true.
        if (!Tracker.isInstanceRecording()) {
            int orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older releases get an
            // explicit code computed from the current rotation.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                orientation = getOrientationCode(activity);
            }

            activity.setRequestedOrientation(orientation);
        }
    }

    public static void applyAutoOrientation(Activity activity) {
        // Non-forced form, so nothing changes while Tracker.isInstanceRecording() is true.
        applyAutoOrientationForced(activity, false);
    }

    /**
     * With system auto-rotate on it requests FULL_SENSOR, which allows all four orientations;
     * otherwise it requests LOCKED, which keeps the current one.
     */
    public static void applyAutoOrientationForced(Activity activity, boolean force) {
        // force skips the Tracker.isInstanceRecording() check.
        if (force || !Tracker.isInstanceRecording()) {
            int orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            if (isAutoRotateEnabled()) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            }

            activity.setRequestedOrientation(orientation);
        }

    }

    static {
        // Raw HashSets built from autoboxed values, eight entries in each, so lookups must pass an
        // Integer or a String that is equal by value.
        codesFirst = new HashSet(Arrays.asList(33, 35, 44, 47, 39, 37, 42, 50));
        codesSecond = new HashSet(Arrays.asList(120, 122, 131, 134, 126, 124, 129, 137));
        satelliteNames = new HashSet(Arrays.asList("INMARSAT 3 F2 (AOR-E)", "INMARSAT 3 F4 (AOR-W)", "INMARSAT 3 F1 (IOR)", "INMARSAT 3 F3 (POR)", "INMARSAT IOR-W (III-F5)", "Artemis", "MTSAT-1R", "MTSAT-2"));
    }

    /**
     * Holds the account URL and login flags built from the AccountUrl, NeedsLogin, AccountConnect,
     * AccountPublic and AccountPassword build-config fields.
     */
    public static class Endpoint {
        /**
         * Stays null when the path given to the constructor is null or empty.
         */
        public String url;
        private final boolean accountConnect;
        private final boolean needsLogin;
        private final boolean accountPublic;
        private final boolean accountPassword;

        /**
         * The parameter order (path, needsLogin, accountConnect, ...) differs from the field
         * order, so callers must pass needsLogin second. buildUrl runs first and reads
         * AppConfig.getProvider().
         */
        Endpoint(String path, boolean needsLogin, boolean accountConnect, boolean accountPublic, boolean accountPassword) {
            this.buildUrl(path);
            this.accountConnect = accountConnect;
            this.needsLogin = needsLogin;
            this.accountPublic = accountPublic;
            this.accountPassword = accountPassword;
        }

        /**
         * A null or empty path leaves url null. One leading slash is removed and every {provider}
         * is replaced by the provider name, so "/maps/{provider}/x" with Sollerix becomes the base
         * plus "maps/sollerix/x".
         */
        private void buildUrl(String path) {
            if (path != null && path.length() != 0) {
                String base = "https://mapservice.example/";
                boolean hasLeadingSlash = path.startsWith("/");
                String relative = path;
                if (hasLeadingSlash) {
                    relative = path.substring(1);
                }

                // getProvider() is null until loadAppConfig has set it, and its name is read
                // before replace runs, so building an Endpoint earlier throws a
                // NullPointerException here. For the Api provider the name is empty, so
                // "/maps/{provider}/x" becomes "maps//x".
                relative = relative.replace("{provider}", AppConfig.getProvider().name);
                this.url = base + relative;
            }
        }

        public boolean isNeedsLogin() {
            return this.needsLogin;
        }

        public String getUrl() {
            return this.url;
        }

        public boolean isAccountConnect() {
            return this.accountConnect;
        }
    }

    /**
     * Static store of the build-time configuration. It is written by loadAppConfig, resetDatabase,
     * applyListing and applyListOptions, and some getters fill in lazy defaults on first read.
     */
    public static class AppConfig {
        private static AppType appType;
        private static boolean adventuresSorted;
        private static String adventuresSortList;
        private static String apiKey;
        private static String appName;
        private static String applicationId;
        /**
         * applicationTag keeps the build-config value, while activeTag starts equal to it and is
         * replaced by a stored preference or by applyListing.
         */
        private static String applicationTag;
        private static String activeTag;
        private static String applicationText;
        private static String applicationTextShort;
        /**
         * applicationUniqueId is the build-config value times 100. applicationTagId starts from
         * it, gets 1000 added for the Api provider when below 1000, and can be replaced by a
         * stored preference or a listing.
         */
        private static int applicationUniqueId;
        private static int applicationTagId;
        private static String buildType;
        private static boolean centerPoint;
        private static String databasePath;
        private static String databaseFirst;
        private static String databaseSecond;
        private static boolean debug;
        private static String defaultMap;
        private static boolean fcmConnect;
        private static String fcmAppId;
        private static boolean fcmLocation;
        private static boolean fcmMailRequired;
        private static boolean fcmMessaging;
        private static String flavor;
        private static boolean filterAdventures;
        private static boolean goToMap;
        private static boolean hasRegions;
        private static boolean hasTools;
        private static boolean isDemo;
        private static boolean locationSharing;
        private static boolean manualDownloadData;
        private static boolean mapAdditionalDownload;
        private static String[] mapFilter;
        private static boolean mapFirstDownload;
        private static MapFormat mapFormat;
        private static boolean mapLimitToBoundary;
        private static boolean mapOverrideRegionDownload;
        private static boolean mapRegionDownload;
        private static boolean noAdventures;
        private static boolean productMaps;
        private static boolean productNavigation;
        private static boolean productSearch;
        private static String[] licenseList;
        private static String libVersion;
        private static int infoVersion;
        private static Endpoint loginConfig;
        private static boolean productSupportsDeviceId;
        private static boolean productSupportsStore;
        private static ProviderType provider;
        private static Sign.Type signType;
        private static String storagePath;
        private static boolean supportsDatabase;
        private static boolean supportsFind;
        private static boolean supportsMapNavigationMenu;
        private static boolean supportsPois;
        private static boolean supportsRegion;
        private static boolean supportsSigns;
        private static boolean tripService;
        private static boolean applicationHasGreek;
        private static int versionCode;
        private static String versionName;
        private static String vtmVersion;

        /**
         * A missing field or a non-Boolean value reads as false.
         */
        private static boolean readBoolean(Class<?> buildConfig, Class<?> defaultConfig, String name) {
            Object value = readObject(buildConfig, defaultConfig, name);
            return value == null ? false : (value instanceof Boolean ? (Boolean)value : false);
        }

        /**
         * Only an Integer value is accepted; a missing field or a field of any other type, such as
         * a long, reads as 0.
         */
        private static int readInt(Class<?> buildConfig, Class<?> defaultConfig, String name) {
            Object value = readObject(buildConfig, defaultConfig, name);
            return value == null ? 0 : (value instanceof Integer ? (Integer)value : 0);
        }

        /**
         * Returns null for a missing field and falls back to toString() for non-String values, so
         * an Integer field holding 5 reads as "5". A toString() that throws gives "".
         */
        private static String readString(Class<?> buildConfig, Class<?> defaultConfig, String name) {
            Object value = readObject(buildConfig, defaultConfig, name);
            if (value == null) {
                return null;
            } else if (value instanceof String) {
                String text = (String)value;
                return text.length() == 0 ? "" : text;
            } else {
                try {
                    return value.toString();
                } catch (Exception e) {
                    return "";
                }
            }
        }

        // Looks the field up in the first class, then falls back to the second one.
        private static Object readObject(Class<?> buildConfig, Class<?> defaultConfig, String name) {
            Object value = readField(buildConfig, name);
            // The fallback also applies when the app's class declares the field with a null value,
            // since only the value is checked.
            if (value == null) {
                value = readField(defaultConfig, name);
            }

            return value;
        }

        /**
         * getField finds only public fields, inherited ones included, and get(null) works only for
         * static fields. Any failure, such as a misspelled name, yields null, so the value
         * silently becomes the reader's default.
         */
        private static Object readField(Class<?> clazz, String name) {
            if (clazz == null) {
                return null;
            } else {
                try {
                    Field field = clazz.getField(name);
                    return field.get(null);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        public static boolean isGoToMap() {
            return goToMap;
        }

        public static boolean isHasRegions() {
            return hasRegions;
        }

        public static boolean isHasTools() {
            return hasTools;
        }

        public static int getInfoVersion() {
            return infoVersion;
        }

        /**
         * The order of steps matters. The provider must be set before the Api tag-id adjustment
         * and before the Endpoint is built, stored preferences must override the build values, and
         * Shared.init runs last so the package check sees apiKey and provider.
         */
        public static void loadAppConfig() {
            AppBase base = AppBase.getInstance();
            appName = base.getString(R.string.app_name);
            Class buildConfig = base.getBuildConfigClass();
            Class defaultConfig = base.getDefaultBuildConfig();
            databasePath = readString(buildConfig, defaultConfig, "DatabasePath");
            databaseFirst = readString(buildConfig, defaultConfig, "DatabaseFirst");
            databaseSecond = readString(buildConfig, defaultConfig, "DatabaseSecond");
            hasRegions = readBoolean(buildConfig, defaultConfig, "HasRegions");
            isDemo = readBoolean(buildConfig, defaultConfig, "IsDemo");
            applicationHasGreek = readBoolean(buildConfig, defaultConfig, "ApplicationHasGreek");
            vtmVersion = readString(buildConfig, defaultConfig, "VtmVersion");
            // fromName returns Api for a missing or unknown name, so provider is never null after
            // this line.
            AppConfig.provider = ProviderType.fromName(readString(buildConfig, defaultConfig, "ApplicationProvider"));
            applicationUniqueId = 100 * readInt(buildConfig, defaultConfig, "ApplicationUniqueId");
            applicationTagId = applicationUniqueId;
            // A missing or unknown ApplicationType gives AppType.None.
            appType = AppType.fromName(readString(buildConfig, defaultConfig, "ApplicationType"));
            applicationTag = readString(buildConfig, defaultConfig, "ApplicationTag");
            activeTag = applicationTag;
            supportsRegion = readBoolean(buildConfig, defaultConfig, "SupportsRegion");
            supportsSigns = readBoolean(buildConfig, defaultConfig, "SupportsSigns");
            signType = Sign.Type.fromName(readString(buildConfig, defaultConfig, "SignType"));
            // fromKey returns Unknown when the field is missing, because no key equals null, so
            // this replaces the TileServer default from the static block.
            mapFormat = MapFormat.fromKey(readString(buildConfig, defaultConfig, "MapFormat"));
            libVersion = readString(buildConfig, defaultConfig, "LibVersion");
            infoVersion = readInt(buildConfig, defaultConfig, "InfoVersion");
            mapFilter = readStringArray(buildConfig, defaultConfig, "MapFilter");
            defaultMap = readString(buildConfig, defaultConfig, "DefaultMap");
            filterAdventures = readBoolean(buildConfig, defaultConfig, "FilterAdventures");
            apiKey = readString(buildConfig, defaultConfig, "ApiKey");
            adventuresSortList = readString(buildConfig, defaultConfig, "AdventuresSortList");
            storagePath = readString(buildConfig, defaultConfig, "StoragePath");
            mapAdditionalDownload = readBoolean(buildConfig, defaultConfig, "MapAdditionalDownload");
            manualDownloadData = readBoolean(buildConfig, defaultConfig, "ManualDownloadData");
            mapLimitToBoundary = readBoolean(buildConfig, defaultConfig, "MapLimitToBoundary");
            mapRegionDownload = readBoolean(buildConfig, defaultConfig, "MapRegionDownload");
            mapOverrideRegionDownload = readBoolean(buildConfig, defaultConfig, "MapOverrideRegionDownload");
            mapFirstDownload = readBoolean(buildConfig, defaultConfig, "MapFirstDownload");
            licenseList = readStringArray(buildConfig, defaultConfig, "LicenseList");
            supportsDatabase = readBoolean(buildConfig, defaultConfig, "SupportsDatabase");
            noAdventures = readBoolean(buildConfig, defaultConfig, "NoAdventures");
            adventuresSorted = readBoolean(buildConfig, defaultConfig, "AdventuresSorted");
            goToMap = readBoolean(buildConfig, defaultConfig, "GoToMap");
            supportsMapNavigationMenu = readBoolean(buildConfig, defaultConfig, "SupportsMapNavigationMenu");
            supportsPois = readBoolean(buildConfig, defaultConfig, "SupportsPOIs");
            supportsFind = readBoolean(buildConfig, defaultConfig, "SupportsFind");
            tripService = readBoolean(buildConfig, defaultConfig, "TripService");
            centerPoint = readBoolean(buildConfig, defaultConfig, "CenterPoint");
            hasTools = readBoolean(buildConfig, defaultConfig, "HasTools");
            // Passes the value on as read, which can be null when neither class declares
            // SitesXmlType.
            Site.setXmlType(readString(buildConfig, defaultConfig, "SitesXmlType"));
            applicationId = readString(buildConfig, defaultConfig, "APPLICATION_ID");
            versionCode = readInt(buildConfig, defaultConfig, "VERSION_CODE");
            versionName = readString(buildConfig, defaultConfig, "VERSION_NAME");
            debug = readBoolean(buildConfig, defaultConfig, "DEBUG");
            buildType = readString(buildConfig, defaultConfig, "BUILD_TYPE");
            flavor = readString(buildConfig, defaultConfig, "FLAVOR");
            locationSharing = readBoolean(buildConfig, defaultConfig, "LocationSharing");
            fcmAppId = readString(buildConfig, defaultConfig, "FcmAppId");
            fcmConnect = readBoolean(buildConfig, defaultConfig, "FcmConnect");
            fcmMailRequired = readBoolean(buildConfig, defaultConfig, "FcmMailRequired");
            fcmMessaging = readBoolean(buildConfig, defaultConfig, "FcmMessaging");
            fcmLocation = readBoolean(buildConfig, defaultConfig, "FcmLocation");
            productSupportsStore = readBoolean(buildConfig, defaultConfig, "ProductSupportsStore");
            productSupportsDeviceId = readBoolean(buildConfig, defaultConfig, "ProductSupportsDeviceID");
            // When device-id products are on, the ProductMaps, ProductNavigation and ProductSearch
            // build fields are never read. The three flags stay as they were, which is false on a
            // first load, unless the stored code passes the mask test.
            if (productSupportsDeviceId) {
                // A full mask unlocks every product feature; otherwise the flags are left as they are.
                if ((DeviceIdentity.getStoredCode(base) & '\uffff') == '\uffff') {
                    productMaps = true;
                    productNavigation = true;
                    productSearch = true;
                }
            } else {
                productMaps = readBoolean(buildConfig, defaultConfig, "ProductMaps");
                productNavigation = readBoolean(buildConfig, defaultConfig, "ProductNavigation");
                productSearch = readBoolean(buildConfig, defaultConfig, "ProductSearch");
            }

            // Example: ApplicationUniqueId 7 gives 700, which the Api provider raises to 1700. A
            // value of 12 gives 1200, which is left unchanged.
            if (provider == ProviderType.Api && applicationTagId < 1000) {
                applicationTagId += 1000;
            }

            Preferences preferences = Preferences.getInstance();
            // An empty stored tag means no listing was saved. Otherwise the four values written by
            // savePreferences replace the build values, and a missing id reads as 0.
            String storedTag = preferences.getString("prefs_application_tag", "");
            if (storedTag.length() > 0) {
                activeTag = storedTag;
                applicationTagId = preferences.getInt("prefs_application_tag_id", 0);
                applicationText = preferences.getString("prefs_application_text", "");
                applicationTextShort = preferences.getString("prefs_application_text_short", "");
            }

            // Runs after the device-id branch, so for store or demo builds the app variant's
            // ListOptions decide all three product flags.
            if (productSupportsStore || isDemo) {
                ListOptions options = AppBase.getInstance().getAppVariant().getFeatureFlags();
                applyListOptions(options);
            }

            // Arguments follow the constructor's order, with NeedsLogin before AccountConnect.
            loginConfig = new Endpoint(readString(buildConfig, defaultConfig, "AccountUrl"), readBoolean(buildConfig, defaultConfig, "NeedsLogin"), readBoolean(buildConfig, defaultConfig, "AccountConnect"), readBoolean(buildConfig, defaultConfig, "AccountPublic"), readBoolean(buildConfig, defaultConfig, "AccountPassword"));
            Shared.init();
        }

        /**
         * Reads the database names again from the app's build config, falling back to the
         * library's, as loadAppConfig does.
         */
        public static void resetDatabase() {
            AppBase base = AppBase.getInstance();
            Class<?> buildConfig = base.getBuildConfigClass();
            Class<?> defaultConfig = base.getDefaultBuildConfig();
            // Can set databasePath back to null, in which case getDatabasePath applies its
            // "adventures" default again on its next call.
            databasePath = readString(buildConfig, defaultConfig, "DatabasePath");
            databaseFirst = readString(buildConfig, defaultConfig, "DatabaseFirst");
            databaseSecond = readString(buildConfig, defaultConfig, "DatabaseSecond");
        }

        public static boolean isFcmMessaging() {
            return fcmMessaging;
        }

        public static boolean isDemo() {
            return isDemo;
        }

        public static String getLibVersion() {
            return libVersion;
        }

        public static String[] getLicenseList() {
            // readStringArray never returns null, so the empty array is returned only before
            // loadAppConfig has run.
            return licenseList == null ? new String[0] : licenseList;
        }

        public static boolean isLocationSharing() {
            return locationSharing;
        }

        public static boolean isManualDownloadData() {
            return manualDownloadData;
        }

        public static boolean isMapAdditionalDownload() {
            return mapAdditionalDownload;
        }

        public static String[] getMapFilter() {
            // Returns the internal array itself (null before loading), so writing into it changes
            // what isMapAllowed accepts.
            return mapFilter;
        }

        public static boolean isMapFirstDownload() {
            return mapFirstDownload;
        }

        public static MapFormat getMapFormat() {
            return mapFormat;
        }

        public static boolean isMapLimitToBoundary() {
            return mapLimitToBoundary;
        }

        public static boolean isMapOverrideRegionDownload() {
            return mapOverrideRegionDownload;
        }

        public static boolean isMapRegionDownload() {
            return mapRegionDownload;
        }

        public static boolean isProductMaps() {
            return productMaps;
        }

        public static boolean isProductNavigation() {
            return productNavigation;
        }

        /**
         * Writes the same four keys that loadAppConfig reads back, so an applied listing is
         * restored on the next load.
         */
        private static void savePreferences() {
            Preferences preferences = Preferences.getInstance();
            preferences.putString("prefs_application_tag", activeTag);
            preferences.putInt("prefs_application_tag_id", applicationTagId);
            preferences.putString("prefs_application_text", applicationText);
            preferences.putString("prefs_application_text_short", applicationTextShort);
        }

        /**
         * Changes only the active values; applicationTag and applicationUniqueId keep their
         * build-config values. The new values are persisted at once.
         */
        public static void applyListing(AppListing listing) {
            activeTag = listing.getKey();
            applicationTagId = listing.getScale();
            applicationText = listing.getTitle();
            applicationTextShort = listing.getName();
            savePreferences();
        }

        /**
         * Overwrites all three product flags together, regardless of their earlier values.
         */
        public static void applyListOptions(ListOptions options) {
            productMaps = options.hasMaps();
            productNavigation = options.hasNavigation();
            productSearch = options.hasSearch();
        }

        public static Endpoint getLoginConfig() {
            return loginConfig;
        }

        public static Sign.Type getSignType() {
            return signType;
        }

        public static String getAdventuresSortList() {
            return adventuresSortList;
        }

        /**
         * Only Sollerix and Ubicarta get a default, which is their provider name, and it is kept
         * for later calls. For other providers a missing path stays null or empty.
         */
        public static String getStoragePath() {
            if (storagePath == null || storagePath.length() == 0) {
                if (provider == ProviderType.Sollerix || provider == ProviderType.Ubicarta) {
                    storagePath = provider.getName();
                }
            }

            return storagePath;
        }

        public static boolean isAdventuresSorted() {
            return adventuresSorted;
        }

        public static boolean isSupportsDatabase() {
            return supportsDatabase;
        }

        /**
         * Private, but reachable from Bootstrap because both are nested in Shared.
         */
        private static String getApiKey() {
            return apiKey;
        }

        public static boolean isSupportsFind() {
            return supportsFind;
        }

        public static String getApplicationId() {
            return applicationId;
        }

        public static boolean isSupportsMapNavigationMenu() {
            return supportsMapNavigationMenu;
        }

        public static String getEmptyString() {
            return "";
        }

        public static boolean isSupportsPois() {
            return supportsPois;
        }

        public static String getAppName() {
            return appName;
        }

        public static boolean isSupportsRegion() {
            return supportsRegion;
        }

        public static ProviderType getProvider() {
            return provider;
        }

        public static boolean isSupportsSigns() {
            return supportsSigns;
        }

        public static String getApplicationTextShort() {
            // On first use with no text set, the app_name string is cached in the field, so later
            // calls skip the lookup.
            if (applicationTextShort == null || applicationTextShort.length() == 0) {
                applicationTextShort = AppBase.getContext().getString(R.string.app_name);
            }

            return applicationTextShort;
        }

        public static boolean isTripService() {
            return tripService;
        }

        public static String getApplicationTag() {
            return applicationTag;
        }

        public static int getVersionCode() {
            return versionCode;
        }

        public static int getApplicationUniqueId() {
            return applicationUniqueId;
        }

        public static String getVersionName() {
            return versionName;
        }

        public static String getActiveTag() {
            return activeTag;
        }

        public static String getVtmVersion() {
            return vtmVersion;
        }

        public static String getApplicationText() {
            // Same lazy fallback to app_name as the short text, cached in the field on first use.
            if (applicationText == null || applicationText.length() == 0) {
                applicationText = AppBase.getContext().getString(R.string.app_name);
            }

            return applicationText;
        }

        public static AppType getAppType() {
            return appType;
        }

        public static int getApplicationTagId() {
            return applicationTagId;
        }

        public static boolean isCenterPoint() {
            return centerPoint;
        }

        public static String getDatabaseFirst() {
            return databaseFirst;
        }

        public static String getDatabasePath() {
            // Only null triggers the default; an empty DatabasePath field reads as "" and is
            // returned as is.
            if (databasePath == null) {
                databasePath = "adventures";
            }

            return databasePath;
        }

        public static String getDefaultMap() {
            return defaultMap;
        }

        public static String getFcmAppId() {
            return fcmAppId;
        }

        public static boolean isFcmConnect() {
            return fcmConnect;
        }

        public static boolean isFcmLocation() {
            return fcmLocation;
        }

        public static boolean isFcmMailRequired() {
            return fcmMailRequired;
        }

        /**
         * Debug mode and a null or empty filter allow every map. Otherwise the match is exact and
         * case-sensitive, so MapFilter "topo, sat" allows "topo" and " sat" but not "sat", and a
         * null map is never allowed.
         */
        public static boolean isMapAllowed(String map) {
            if (DebugFlags.isDebug()) {
                return true;
            } else if (mapFilter != null && mapFilter.length != 0) {
                String[] filter = mapFilter;
                int count = filter.length;

                for(int index = 0; index < count; ++index) {
                    String allowed = filter[index];
                    if (allowed.equals(map)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        /**
         * Splits on commas without trimming, and a null or empty value gives a zero-length array
         * rather than null.
         */
        private static String[] readStringArray(Class<?> buildConfig, Class<?> defaultConfig, String name) {
            String value = readString(buildConfig, defaultConfig, name);
            return value != null && value.length() != 0 ? value.split(",") : new String[0];
        }

        static {
            // These are the defaults seen before loadAppConfig runs; mapFormat is always
            // overwritten by the load.
            appType = AppType.None;
            applicationTag = "";
            activeTag = "";
            applicationText = "";
            applicationTextShort = "";
            mapFormat = MapFormat.TileServer;
            applicationId = "";
            versionCode = 0;
            versionName = "";
            debug = false;
            buildType = "";
            flavor = "";
        }
    }

    /**
     * Checks the package name against a value derived from the API key and records the outcome in
     * Preferences through setAppMask.
     */
    private static class Bootstrap {
        private Bootstrap() {
        }

        private static String fromHex(String hex) {
            StringBuilder builder = new StringBuilder();

            for(int index = 0; index < hex.length() / 2; ++index) {
                int offset = index * 2;
                builder.append((char)parseHexByte(hex.substring(offset, offset + 2)));
            }

            return builder.toString();
        }

        /**
         * Subtracts 17 from every byte of the platform-default encoding, so "B" (66) becomes "1"
         * (49). Negative bytes turn into high chars after sign extension.
         */
        private static String shiftBytes(String text) {
            if (text == null) {
                return null;
            } else {
                StringBuilder builder = new StringBuilder();
                byte[] bytes;
                int count = (bytes = text.getBytes()).length;

                for(int index = 0; index < count; ++index) {
                    byte value = bytes[index];
                    builder.append((char)(value - 17));
                }

                return builder.toString();
            }
        }

        // Compares a checksum of the package name with a value derived from the API key and stores the result.
        static void verifyPackage() {
            // The checksum is taken over the lowercased package name, so the comparison does not
            // depend on case.
            String packageName = AppBase.getInstance().getPackageName().toLowerCase(Locale.getDefault());
            short expected = checksum(packageName);
            String key = shiftBytes(AppConfig.getApiKey());
            // A null key, or one shorter than 16 chars after shifting, skips the comparison and
            // uses the provider fallback.
            if (key != null && key.length() >= 16) {
                byte[] parts = new byte[2];
                // Example with made-up digits: "12" and "34" at chars 4 to 7 give the high byte
                // 0x12^0x34 = 0x26, and "0f" and "f0" at chars 12 to 15 give the low byte 0xff, so
                // actual is 0x26FF.
                parts[1] = (byte)(parseHexByte(key.substring(4, 6)) ^ parseHexByte(key.substring(6, 8)));
                byte low = parseHexByte(key.substring(12, 14));
                parts[0] = (byte)(parseHexByte(key.substring(14, 16)) ^ low);
                // The & 255 stops the low byte's sign from spreading into the high byte, and the
                // short cast keeps 16 bits even when the high byte is negative.
                short actual = (short)((parts[1] << 8) + (parts[0] & 255));
                storeFlag(actual == expected);
            } else {
                applyProviderFallback(packageName);
            }

        }

        /**
         * Writes one of two fixed mask values, depending only on the check's outcome.
         */
        private static void storeFlag(boolean valid) {
            Preferences preferences = Preferences.getInstance();
            preferences.setAppMask(valid ? 65535 : 1048560);
        }

        /**
         * Without a usable key, the Api provider records a failed check and every other provider
         * records a passed one.
         */
        private static void applyProviderFallback(String packageName) {
            boolean valid = true;
            if (AppConfig.getProvider() == ProviderType.Api) {
                valid = false;
            }

            storeFlag(valid);
        }

        /**
         * Integer.decode needs the "0x" prefix to read hex, and byteValue keeps the low 8 bits, so
         * "ff" gives -1. Text that does not parse gives 0.
         */
        private static byte parseHexByte(String hex) {
            try {
                Integer value = Integer.decode("0x" + hex);
                return value.byteValue();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Adds the signed bytes of the platform-default encoding, so non-ASCII bytes count as
         * negative and the short wraps on overflow. Example: "ab" gives 97 + 98 = 195.
         */
        private static short checksum(String text) {
            byte[] bytes = text.getBytes();
            short sum = 0;

            for (byte value : bytes) {
                sum += value;
            }

            return sum;
        }
    }

    /**
     * Each constant's name is both the build-config value it is matched against and the text used
     * for "{provider}" in endpoint paths and for default storage paths.
     */
    public static enum ProviderType {
        Api(0, ""),
        Sollerix(1, "sollerix"),
        Ubicarta(2, "ubicarta"),
        Sites(3, "sites");

        private final int code;
        private final String name;

        private ProviderType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * The match is exact and case-sensitive. Null or an unknown name gives Api, and so does an
         * empty string, which matches Api's empty name.
         */
        public static ProviderType fromName(String name) {
            if (name == null) {
                return Api;
            } else {
                ProviderType[] types;
                int count = (types = values()).length;

                for(int index = 0; index < count; ++index) {
                    ProviderType type = types[index];
                    if (type.name.equals(name)) {
                        return type;
                    }
                }

                return Api;
            }
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Each constant pairs a code with the exact ApplicationType name it is matched against.
     */
    public static enum AppType {
        None(-1, ""),
        Root(0, "root"),
        Adventures(1, "adventures"),
        SelfGuided(2, "selfguided"),
        Sites(3, "sites"),
        TopoNavigator(4, "toponavigator"),
        Ubicarta(5, "ubicarta");

        private final int code;
        private final String name;

        private AppType(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Null, an empty string or an unknown name gives None, whose code is -1.
         */
        public static AppType fromName(String name) {
            if (name == null) {
                return None;
            } else {
                AppType[] types;
                int count = (types = values()).length;

                for(int index = 0; index < count; ++index) {
                    AppType type = types[index];
                    if (type.name.equals(name)) {
                        return type;
                    }
                }

                return None;
            }
        }

        /**
         * Returns 4.
         */
        public static int getTopoNavigatorCode() {
            return TopoNavigator.code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Each constant pairs label and info string resources with a stored code from 0 to 4.
     */
    public static enum CoordinatesType {
        DD(R.string.label_settings_position_dd, R.string.label_settings_position_info_dd, 0),
        DMM(R.string.label_settings_position_dmm, R.string.label_settings_position_info_dmm, 1),
        DMS(R.string.label_settings_position_dms, R.string.label_settings_position_info_dms, 2),
        EGSA(R.string.label_settings_position_egsa, R.string.label_settings_position_info_egsa, 3),
        UTM(R.string.label_settings_position_utm, R.string.label_settings_position_info_utm, 4);

        private final int code;
        private final int labelResId;
        private final int infoResId;

        /**
         * The arguments come as label, info, code, in a different order from the field
         * declarations.
         */
        private CoordinatesType(int labelResId, int infoResId, int code) {
            this.labelResId = labelResId;
            this.code = code;
            this.infoResId = infoResId;
        }

        /**
         * An unknown code falls back to DMM rather than to the first constant, so fromCode(7)
         * returns DMM.
         */
        public static CoordinatesType fromCode(int code) {
            CoordinatesType[] types;
            int count = (types = values()).length;

            for(int index = 0; index < count; ++index) {
                CoordinatesType type = types[index];
                if (type.getCode() == code) {
                    return type;
                }
            }

            return DMM;
        }

        public int getCode() {
            return this.code;
        }

        public int getLabelResId() {
            return this.labelResId;
        }
    }

    /**
     * Three constants with codes 0 to 2.
     */
    public static enum StatisticsType {
        TypeA(0),
        TypeB(1),
        TypeC(2);

        private final int code;

        private StatisticsType(int code) {
            this.code = code;
        }

        /**
         * An unknown code falls back to TypeA.
         */
        public static StatisticsType fromCode(int code) {
            StatisticsType[] types;
            int count = (types = values()).length;

            for(int index = 0; index < count; ++index) {
                StatisticsType type = types[index];
                if (type.code == code) {
                    return type;
                }
            }

            return TypeA;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Each constant carries a fixed code from 0 to 5 that matches its declaration order.
     */
    public static enum MapType {
        Unknown(0),
        Raster(1),
        VectorVtm(2),
        VectorJson(3),
        MapsForge(4),
        SolleRix(5);

        private final int code;

        private MapType(int code) {
            this.code = code;
        }
    }

    public static enum MapFormat {
        Unknown(0, ""),
        TileServer(1, "tileserver"),
        ZipTiles(2, "ziptiles");

        private final int code;
        private final String key;

        private MapFormat(int code, String key) {
            this.code = code;
            this.key = key;
        }

        /**
         * A null key matches nothing and gives Unknown, and so does an empty key, which matches
         * Unknown's own key.
         */
        public static MapFormat fromKey(String key) {
            MapFormat[] formats;
            int count = (formats = values()).length;

            for(int index = 0; index < count; ++index) {
                MapFormat format = formats[index];
                if (format.key.equals(key)) {
                    return format;
                }
            }

            return Unknown;
        }
    }

    /**
     * Each constant carries a code, an extension and name and description string resources; None
     * uses 0 for both ids.
     */
    public static enum ExchangeFile {
        None(0, "", 0, 0),
        KML(1, "kml", R.string.extension_kml, R.string.extension_kml_desc),
        KMZ(2, "kmz", R.string.extension_kmz, R.string.extension_kmz_desc),
        ZIP(3, "zip", R.string.extension_zip, R.string.extension_zip_desc),
        GPX(4, "gpx", R.string.extension_gpx, R.string.extension_gpx_desc),
        TML(5, "tml", R.string.extension_tml, R.string.label_null),
        TMZ(6, "tmz", R.string.extension_tmz, R.string.label_null),
        DBK(7, "dbk", R.string.extension_dbk, R.string.label_null),
        DBZ(8, "dbz", R.string.extension_dbz, R.string.label_null),
        DBX(9, "dbx", R.string.extension_dbx, R.string.label_null);

        private final int code;
        private final String extension;
        private final int nameResId;
        private final int descriptionResId;

        private ExchangeFile(int code, String extension, int nameResId, int descriptionResId) {
            this.code = code;
            // The stored extension includes the leading dot, so None's extension is "." and every
            // lookup and suffix includes the dot.
            this.extension = "." + extension;
            this.nameResId = nameResId;
            this.descriptionResId = descriptionResId;
        }

        /**
         * Builds a new array on each call, with the four formats KML, KMZ, ZIP and GPX, so callers
         * may change it freely.
         */
        public static ExchangeFile[] getExportFormats() {
            return new ExchangeFile[]{KML, KMZ, ZIP, GPX};
        }

        /**
         * Expects the dot and is case-sensitive: ".gpx" gives GPX, while "gpx" and ".GPX" give
         * None.
         */
        public static ExchangeFile fromExtension(String extension) {
            ExchangeFile[] files;
            int count = (files = values()).length;

            for(int index = 0; index < count; ++index) {
                ExchangeFile file = files[index];
                if (file.extension.equals(extension)) {
                    return file;
                }
            }

            return None;
        }

        /**
         * An unknown code gives None.
         */
        public static ExchangeFile fromCode(int code) {
            ExchangeFile[] files;
            int count = (files = values()).length;

            for(int index = 0; index < count; ++index) {
                ExchangeFile file = files[index];
                if (file.code == code) {
                    return file;
                }
            }

            return None;
        }

        /**
         * Drops everything from the last dot on, then appends this extension. For KML,
         * "track.v2.gpx" becomes "track.v2.kml" and "track" becomes "track.kml".
         */
        public String withExtension(String fileName) {
            int dotIndex = fileName.lastIndexOf(".");
            String baseName = fileName;
            if (dotIndex > -1) {
                baseName = fileName.substring(0, dotIndex);
            }

            return baseName + this.extension;
        }

        public int getDescriptionId() {
            return this.descriptionResId;
        }

        public String getExtension() {
            return this.extension;
        }

        public String toSafeFileName(String fileName) {
            int dotIndex = fileName.lastIndexOf(".");
            String baseName = fileName;
            if (dotIndex > -1) {
                baseName = fileName.substring(0, dotIndex);
            }

            // replaceAll treats File.separator as a regex. With "/" as the separator, "a/b:c.gpx"
            // for GPX becomes "a_b_c.gpx".
            baseName = baseName.replaceAll(File.separator, "_").replaceAll(":", "_");
            return baseName + this.extension;
        }

        public int getNameResId() {
            return this.nameResId;
        }
    }

    /**
     * Three constants with no data of their own.
     */
    public static enum AppActivityType {
        None,
        Start,
        Map;

        private AppActivityType() {
        }
    }

    /**
     * The int constants repeat the enum codes for places that need plain ints, so a code change
     * must be made in both places.
     */
    public static enum TrackColor {
        Solid(0),
        Speed(1),
        Slope(2),
        Evevation(3),
        Pace(4),
        Accuracy(5);

        public static final int SOLID = 0;
        public static final int SPEED = 1;
        public static final int SLOPE = 2;
        public static final int ELEVATION = 3;
        public static final int PACE = 4;
        public static final int ACCURACY = 5;
        private final int code;

        private TrackColor(int code) {
            this.code = code;
        }

        /**
         * An unknown code falls back to Solid.
         */
        public static TrackColor fromCode(int code) {
            TrackColor[] colors;
            int count = (colors = values()).length;

            for(int index = 0; index < count; ++index) {
                TrackColor color = colors[index];
                if (color.code == code) {
                    return color;
                }
            }

            return Solid;
        }

        public int getCode() {
            return this.code;
        }
    }
}
