package sollerix.lib;

import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.cache.CachedFileList;
import sollerix.lib.controls.VerticalTextView;
import sollerix.lib.crash.CrashReporter;
import sollerix.lib.database.AdventuresTable;
import sollerix.lib.database.Databases;
import sollerix.lib.download.TileDownloadService;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.fcm.DeviceRegistrar;
import sollerix.lib.fcm.MessageListener;
import sollerix.lib.fcm.NotificationHandler;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.poi.PoiThemeList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.sites.Site;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.PositionUploader;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.utils.LocaleSupport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.ArrayList;

//##################################################################################################
/**
 * Η κλάση αυτή είναι για όλη την εφαρμογή (Application)
 * Έμμεσα κληρονομεί από την android.app.Application έτσι ώστε να έχει άμεσα πρόσβαση
 * στο Context για οποιαδήποτε κλάση, στατικό πεδίο ή μέθοδο την χρειαστεί.
 */
public abstract class AppBase extends Application {
//==================================================================================================

  // Κρατάμε το δικό μας instance για την εφαρμογή
  @SuppressLint({"StaticFieldLeak"})
  private static AppBase instance;
  // Το Activity που τρέχει (null για unloaded)
  @SuppressLint({"StaticFieldLeak"})
  private static Activity currentActivity;
  // Το ID του variant
  private int variantId;
  // Το όνομα του variant
  private String variantName;
  // Το τρέχον TrackPoint
  private static TrackPoint lastTrackPoint;
  // Ο χειριστής για τις ειδοποιήσεις
  protected NotificationHelper notificationHelper;
  // Ο CachedFileList
  private CachedFileList dataManager;
  // Το variant της εφαρμογής
  private AppVariant appVariant;
  // Φόρτωμα καταγραφικού
  private CrashReporter logger;
  // Τύπος Activity που τρέχει
  private static Shared.AppActivityType activityType = Shared.AppActivityType.None;
  // Καταγραφή αν η εφαρμογή εμφανίζεται στο Foreground
  private static boolean inForeground;
  // Τα ονόματα των κλάσεων που καταχωρήθηκαν
  private ArrayList<String> registeredNames;
  // True αν είναι από την κατασκευάστρια
  private static boolean mainBrand;
  // Αρχική τιμή -1
  private static int activityIndex = -1;
  // Καταγραφή ότι είναι έτοιμο
  private boolean ready = true;

  /**
   * The static getters go through this field. getContext, getWindowDisplay and toggleService
   * dereference it, so they throw if called before the system constructs the Application.
   */
  public AppBase() {
    instance = this;
  }

  public static Display getWindowDisplay() {
    WindowManager wm = (WindowManager) instance.getSystemService(Context.WINDOW_SERVICE);
    // Null when the window service is unavailable, so callers must handle a null display.
    return wm == null ? null : wm.getDefaultDisplay();
  }

  public static AppBase getInstance() {
    return instance;
  }

  public static boolean isMainBrand() {
    return mainBrand;
  }

  public static boolean isInForeground() {
    // Only as current as the last setInForeground call; nothing in this class updates it on its
    // own.
    return inForeground;
  }

  public static boolean isLibraryClass(String name) {
    // A null name throws here.
    return name.startsWith("sollerix.lib.") || name.contains(".herrco.");
  }

  /**
   * Δέχεται το Activity που τρέχει έτσι ώστε να γίνεται διαχείριση των αρμοδιοτήτων
   * που αναλαμβάνει η εφαρμογή.
   *
   * @param current Το Activity που τρέχει ή null
   */

  public static void setCurrentActivity(Activity current) {
    // BaseActivity sets this in onResume and clears it in onPause, so it is null while no such
    // activity is resumed.
    currentActivity = current;
  }

  public static void setActivityType(Shared.AppActivityType type) {
    // Θέτει τον τύπο Activity
    activityType = type;
  }

  public static void setLastTrackPoint(TrackPoint point) {
    // Single shared slot where the last writer wins; null until the first call.
    lastTrackPoint = point;
  }

  /**
   * Επιστρέφει το Context της εφαρμογής
   */

  public static Context getContext() {
    return instance.getApplicationContext();
  }

  /**
   * Ενεργοποιεί/ανενεργοποιεί τη χρήση υπηρεσίας.
   *
   * @param intent Το Intent το οποίο περιέχει τον τύπο της υπηρεσίας
   * @param start  true για έναρξη
   */

  public static void toggleService(Intent intent, boolean start) {
    // Ενεργοποίηση Service
    if (start)
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
        // startForegroundService exists only from API 26 (O). A service started that way is
        // expected to call startForeground promptly, or the system stops it with an error.
        instance.startService(intent);
      } else {
        // Υπηρεσία στο foreground
        instance.startForegroundService(intent);
      }
    else
      // Διακοπή του Service
      instance.stopService(intent);
  }

  /**
   * Καταγράφει πότε η εφαρμογή έχει ένα ορατό Activity
   *
   * @param value Η τιμή που θέλουμε να καταχωρίσουμε
   */

  public static void setInForeground(boolean value) {
    // Καταχωρίζει την εξέλιξη
    inForeground = value;
  }

  /**
   * Επαναφέρει ρυθμίσεις στις αρχικές τους τιμές
   */

  private void resetPreferences() {
    // Runs one second after clearPreferencesDelayed. It clears the start-up help flag and the
    // legend page.
    Preferences settings = Preferences.getInstance();
    settings.setShowStartUpHelpInstance(false);
    settings.setLegendSelectedPage(0);
    // Καθαρίζει ποιο πεδίο διαλεγμένο
    if (registeredNames != null && registeredNames.size() > 0) {
      Preferences pref = Preferences.getInstance();
      // For every name passed to registerClassName, it resets the selected index and expansion
      // state; a duplicate name is simply reset twice.
      for (String name : registeredNames) {
        pref.setListItemIndex(name, 0);
        pref.setListItemExpanded(name, 0, 0);
      }
    }
    // Συλλογή απελευθερώνοντας χώρο
    try {
      // Only a hint to the runtime; nothing here depends on a collection actually happening.
      System.gc();
    } catch (Exception ex) {
      // Απλά αγνοούμε το σφάλμα
    }
  }

  public static void init() {
  }

  /**
   * Επιστρέφει το Activity
   */

  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  public static Shared.AppActivityType getActivityType() {
    // Ο τύπος Activity που τρέχει
    return activityType;
  }

  public static TrackPoint getLastTrackPoint() {
    return lastTrackPoint;
  }

  /**
   * Επιστρέφει τον διαχειριστή της εφαρμογής.
   */

  public CachedFileList getDataManager() {
    // Ο CachedFileList
    return dataManager;
  }

  public String getDefaultName() {
    // Προεπιλογή δεν έχουμε
    return null;
  }

  public float getMinDistance() {
    // Ως προεπιλογή επιστρέφει 30
    return 30f;
  }

  public int getMinZoom() {
    // Ως προεπιλογή επιστρέφει 0
    return 0;
  }

  public int getMaxZoom() {
    // Ως προεπιλογή επιστρέφει 0
    return 0;
  }

  public int getStartIcon() {
    // Επιστρέφει το εικονίδιο για τα PoiSpots
    return R.drawable.ic_start_pois;
  }

  public org.oscim.core.MapPosition createMapPosition() {
    // Ως προεπιλογή απλά επιστρέφει ένα αντικείμενο
    return new org.oscim.core.MapPosition();
  }

  public Intent createDefaultServiceIntent() {
    // Οι default επιλογές
    return createServiceIntent(false);
  }

  /**
   * Δημιουργεί Intent για την υπηρεσία λήψης tiles.
   *
   * @param force Η τιμή για το extra "args_force"
   */

  public Intent createServiceIntent(boolean force) {
    // Αρχικοποίηση του Service
    Intent intent = new Intent(this, getTileDownloadServiceClass());
    // Επεξεργασία
    intent.putExtra("args_force", force);
    // Side effect: every call stops a tile download that is already running, even when the caller
    // only wants the intent.
    if (TileDownloadService.isRunning())
      super.stopService(intent);
    return intent;
  }

  public Intent createTrackingIntent() {
    // Για το TrackingService
    return new Intent(this, TrackingService.class);
  }

  /**
   * Αρχικοποιεί την εφαρμογή.
   */

  public void initializeApp() {
    // Αρχικοποίηση της βιβλιοθήκης χάρτη
    org.oscim.android.AndroidAssets.init(this);
    // Αρχικοποίηση Poi Theme
    PoiThemeList.init(this);
    // loadAppConfig reads stored values from Preferences, so they are loaded first
    Preferences.init(this);
    // Οι γενικές Ρυθμίσεις
    Shared.loadConfig();
    // Έλεγχος κατασκευάστριας
    String applicationId = Shared.AppConfig.getApplicationId();
    // Keeps the text before the first dot, e.g. "sollerix.adventures.lycabettus" gives "sollerix".
    // An id with no dot, or one starting with a dot, is compared whole.
    int index = applicationId.indexOf(".");
    if (index > 0)
      applicationId = applicationId.substring(0, index);
    // mainBrand is set only here, so isMainBrand returns false until initializeApp has run.
    mainBrand = applicationId.equals("sollerix") || applicationId.equals("ubicarta");

    // Η κύρια κλάση για διαχείριση των πόρων

    ResourceStack.init();

    // Must run before getLogger below, which builds its log folder from
    // StoragePaths.getStoragePath().
    StoragePaths.init(this, Shared.AppConfig.getStoragePath());
    TrackingData.refreshSettings(this);

    VectorMapSource.initialize();

    // Έλεγχος εκκίνησης σε Debug mode

    DebugFlags.loadDebugFile();

    // Φορτώνει τα στοιχεία των Ταμπελών

    TrailSignLoader.loadSigns(this);

    // Overwrites the default true, so isReady reports true until initializeApp reaches this line.
    ready = Shared.AppConfig.isSupportsRegion();

    // Καταγραφή για τα σφάλματα
    Thread.setDefaultUncaughtExceptionHandler(this.getLogger());

    // Υποστήριξη των βάσεων δεδομένων
    Databases.openDatabases();

    AdventuresTable.resetDatabase();

    // Notifications

    initNotifications();

    // getDataManager returns null until this line has run.
    dataManager = new CachedFileList();

    AdventureDownloader.init();
    PositionUploader.configure();
  }

  public void initNotifications() {
    // The helper is assigned before registration so it exists even when registration fails. Any
    // exception from creating or registering the FCM service is swallowed and start-up continues.
    notificationHelper = new AppInfoFeature();
    // Καταχώρηση στην υπηρεσία FCM
    try {
      final DeviceRegistrar service = createFcmService();
      service.register();
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs once the licence is accepted, before the first screen: the per-session settings (start-up
   * help, legend page, list positions) start afresh.
   */
  public void prepareStart() {
    resetPreferences();
  }

  public void reloadPreferences() {
    // Φορτώνει τις ρυθμίσεις
    Preferences.init(this);
  }

  /**
   * Επιστρέφει αν η εφαρμογή εγκαταστάθηκε από το Store.
   */

  public boolean isInstalledFromStore() {
    // Debug mode always counts as a store install.
    if (DebugFlags.isDebug())
      return true;
    Context context = super.getApplicationContext();
    // Χωρίς Context θεωρούμε ότι δεν είναι από το store
    if (context == null)
      return false;
    try {
      // Το package που εγκαταστάθηκε
      String installerPackage = context.getPackageManager()
          .getInstallerPackageName(context.getPackageName());
      // A null or empty installer name counts as not from a store. From API 24 (N) the stock
      // package installers are also rejected; below that any non-empty installer passes.
      if (TextUtils.isEmpty(installerPackage))
        return false;
      // Αγνοεί την εφαρμογή εγκατάστασης
      boolean valid = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
          (!TextUtils.equals(installerPackage, "com.google.android.packageinstaller") &&
              !TextUtils.equals(installerPackage, "com.android.packageinstaller"));
      // Αλλιώς τον ADB
      try {
        // "adb" is refused on every API level.
        if (TextUtils.equals(installerPackage, "adb"))
          valid = false;
      } catch (Throwable ex) {
      }
      return valid;
    } catch (Throwable ex) {
    }
    // Reached only when a lookup throws; such a failure counts as not from a store.
    return false;
  }

  public boolean hasFullAppMask() {
    // True only when all eight low bits are set, e.g. 0x1FF passes and 0x7F fails; higher bits are
    // ignored.
    return (Preferences.getInstance().getAppMask() & 0xFF) == 0xFF;
  }

  /**
   * Whether the download dialog runs its download (RegisterTask, then the info, help and sites
   * steps): true for every app. RegisterTask itself asks for the device key only for a signed-in
   * user.
   */
  public boolean isRegistrationRequired() {
    return true;
  }

  public boolean isAllowedActivity(String className) {
    return true;
  }

  public boolean isReady() {
    // Επιστρέφει τη κατάσταση ετοιμότητας
    return ready;
  }

  public void onActivityStarted(Activity activity) {
  }

  public void onTextViewAttached(VerticalTextView ignoredView) {
  }

  public void setVariantId(int id) {
    variantId = id;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex has to be installed here, before onCreate and before any class from a secondary dex
    // is loaded.
    MultiDex.install(this);
  }

  public String registerClassName(Object obj) {
    // Created lazily. Each call appends, so registering one class twice adds a duplicate entry.
    if (registeredNames == null)
      registeredNames = new ArrayList<>();
    // Το απλό όνομα της κλάσης
    String name = obj.getClass().getSimpleName();
    registeredNames.add(name);
    return name;
  }

  public void setVariantName(String name) {
    variantName = name;
  }

  public void onActivityAttached(Activity activity) {
  }

  protected AppVariant createAppVariant() {
    return new AppVariant();
  }

  public Site createSite() {
    // Επιστρέφει το αρχικό Site
    return new Site();
  }

  public boolean isTrialMode() {
    return false;
  }

  @Override
  protected void finalize() throws Throwable {
    // O Application (only if it is still the current one; a newer App may have replaced it)
    if (instance == this)
      instance = null;
    super.finalize();
  }

  /**
   * new Handler() binds to the calling thread's looper, so this must be called from a looper
   * thread such as the main thread.
   */
  public void clearPreferencesDelayed() {
    // Αδειάζει τα δεδομένα του Preferences
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Επαναφορά των ρυθμίσεων
        resetPreferences();
      }
    }, 1000);
  }

  public boolean hasRegionSupport() {
    return false;
  }

  public void onAppExit() {
  }

  public Intent createMapIntent(boolean alone) {
    // Intent για την υπηρεσία περιπετειών
    Intent intent = new Intent(this, getAdventureServiceClass());
    // SKIP_MAP is the inverse of alone: alone=true stores false.
    intent.putExtra("SKIP_MAP", !alone);
    return intent;
  }

  /**
   * Επιστρέφει την κλάση της υπηρεσίας περιπετειών.
   */

  public abstract Class<?> getAdventureServiceClass();

  /**
   * Επιστρέφει τον χειριστή Notifications.
   */

  public NotificationHelper getNotificationHelper() {
    return notificationHelper;
  }

  /**
   * If createAppVariant returns null, it is called again on the next request.
   */
  public AppVariant getAppVariant() {
    // Δημιουργείται κατά την πρώτη κλήση
    if (appVariant == null)
      appVariant = createAppVariant();
    return appVariant;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    // Αλλαγή τοπικής
    super.onConfigurationChanged(configuration);
    // Runs after the framework has applied the new configuration.
    LocaleSupport.updateConfiguration(this, configuration);
  }

  @Override
  public void onCreate() {
    // στην super κλάση
    super.onCreate();
  }

  public abstract Class<?> getTileDownloadServiceClass();

  public int getVariantId() {
    // 0 means unset and falls back to the configured tag id, so 0 itself can never be kept as a
    // variant id.
    return variantId == 0 ? Shared.AppConfig.getApplicationTagId()
        : variantId;
  }

  public String getVariantName() {
    // Only null falls back to the active tag; an empty string is returned as set.
    return variantName == null ? Shared.AppConfig.getActiveTag() : variantName;
  }

  public abstract Class<?> getBuildConfigClass();

  public CrashReporter getLogger() {
    // Created on first use in the folder "log" under StoragePaths.getStoragePath(), so
    // StoragePaths must already be initialised.
    if (logger == null)
      logger = new CrashReporter(this, StoragePaths.getStoragePath() + File.separator + "log", false);
    return logger;
  }

  public String getTileSetName(boolean translated) {
    // Προεπιλογή
    String tileSetName = "otopo";
    // Καθορίζει τα Tiles
    boolean greek = false, france = false;
    // Only Greece changes the result, and only when the map "sollerix" is allowed. In that case
    // translated=true gives "tn_gr" and false gives "tn_en"; otherwise "otopo" is kept.
    for (MapRegion region : getMapRegions()) {
      if (region == MapRegion.Greece)
        greek = true;
      if (region == MapRegion.France)
        france = true;
    }
    // Χώρα
    if (greek && Shared.AppConfig.isMapAllowed("sollerix"))
      tileSetName = "tn_".concat(translated ? "gr" : "en");
    return tileSetName;
  }

  public MessageListener createFcmClient(Context context) {
    return new NotificationHandler(context);
  }

  /**
   * initNotifications registers through this factory; subclasses can override it.
   */
  public DeviceRegistrar createFcmService() {
    return new DeviceRegistrar();
  }

  Class<?> getDefaultBuildConfig() {
    // This is the library's BuildConfig in sollerix.lib, not the app's, which getBuildConfigClass
    // supplies.
    return BuildConfig.class;
  }

  /**
   * Must not return null, because getTileSetName iterates it directly.
   */
  public abstract MapRegion[] getMapRegions();
}
//##################################################################################################
