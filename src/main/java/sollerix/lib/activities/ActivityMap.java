/*
 * Runs the main map screen. It builds the VTM map with a stack of marker, track and route layers,
 * then feeds GPS positions, adventure playback points, navigation directions and user gestures
 * into those layers and the status panels. Most state sits in instance fields shared by many
 * listener callbacks, and MapMode decides which panel and text views tracking and playback write
 * to, through alias fields that applyMode reassigns. onCreate binds the views and the drawer
 * before initMapLayers loads the base map, adds the overlays and creates the Tracker. A static
 * instance reference lets other screens reach the live activity through static helpers, most of
 * which do nothing once releaseResources clears it.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.LqtWorksControl;
import sollerix.lib.controls.PathWorksControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.panels.InfoPanel;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureTouchLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer3;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.HighlightLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.PoiLayer2;
import sollerix.lib.maps.layers.PoiLayer3;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SignLayer2;
import sollerix.lib.maps.layers.SignMarkerItem;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackPointMarker;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.TileAccess;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.settings.TrackingProfileDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.PathTypeDialog;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.SignPoint;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.utils.TimeReceiver;
import sollerix.lib.R;
import sollerix.lib.appvariant.AppListing;
import sollerix.lib.appvariant.AppListingGroup;
import sollerix.lib.appvariant.RegionPickerDialog;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.Exporter;
import sollerix.lib.database.Databases;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.navigation.MenuItemList;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.navigation.NavSpinnerAdapter;
import sollerix.lib.navigation.SpinnerItem;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Project;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TripService;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.statusbar.StatusBarHelper;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.layers.TrackPointLocation;
import sollerix.lib.navigation.ActivityEntry;
import sollerix.lib.navigation.NavItem;
import sollerix.lib.navigation.NavItemAdapter;
import sollerix.lib.navigation.NavMenuItem;
import sollerix.lib.navigation.NavSeparator;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.help.AppInfoHelper;
import sollerix.lib.exchange.ImportProgressDialog;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.MapTouchLayer;
import sollerix.lib.maps.map.CurrentMap;
import sollerix.lib.maps.map.MapFileManager;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.info.ExtendedMapInfo;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.MbTilesSource;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.maps.providers.TileProviders;
import sollerix.lib.maps.providers.SqliteTileCache;
import sollerix.lib.search.FavoriteLayer;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.search.SearchResultItem;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.DebugFlags;
import sollerix.lib.MapDefaults;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.PoiBubbleOverlay;
import sollerix.lib.maps.layers.RoutePathLayer;
import sollerix.lib.maps.layers.TileGeometryLayer;
import sollerix.lib.maps.layers.pointer.GpsPointerLayer;
import sollerix.lib.search.SearchStub;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrackingListeners;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.ScreenWaker;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.SplashScreen;
import sollerix.lib.StartupScreen;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.UtmFormatter;
import sollerix.lib.location.UserLocationList;
import sollerix.lib.maps.layers.AdventureLayer2;
import sollerix.lib.maps.layers.AdventureLayer3;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.PathEditLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.tracking.WaypointSymbols;
import sollerix.lib.controls.SearchControl;
import sollerix.lib.controls.contextmenu.AdventureContextMenu;
import sollerix.lib.location.UserLocation;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.layers.AdventureDistance;
import sollerix.lib.maps.layers.NearbyAdventures;
import sollerix.lib.maps.map.PoiDatabase;
import sollerix.lib.navigation.NavDrawerToggle;
import sollerix.lib.signs.PoiTypeDialog;
import sollerix.lib.tracking.TrackSaveTask;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.download.DownloadQuota;
import sollerix.lib.download.DownloadType;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.signs.MarkLocationDialog;
import sollerix.lib.signs.work.SignAlertTracker;
import sollerix.lib.signs.work.SignMarkPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.signs.WorkItemDialog;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.utils.AppDialog;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.maps.data.adventures.BoundaryParser;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.download.DataVersionChecker;
import sollerix.lib.maps.providers.StoredTileSource;
import org.oscim.tiling.source.UrlTileSource;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.location.UserMarker;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.maps.providers.TileAccess;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.text.NumberFormat;
import java.util.Iterator;
import androidx.core.content.ContextCompat;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.core.BoundingBox;
import org.oscim.layers.Layer;
import org.oscim.layers.TileGridLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.renderer.MapRenderer;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeLoader;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.oscim.android.MapView;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.location.Location;
import android.widget.AdapterView;
import java.util.Calendar;
import org.oscim.map.Layers;
import android.view.Menu;
import android.view.MenuItem;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewConfiguration;
import java.lang.reflect.Field;
import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import java.util.Timer;
import java.util.TimerTask;
import android.os.AsyncTask;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;
import android.widget.Toast;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.database.Cursor;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;
import android.view.KeyEvent;
import android.os.Message;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener, AdventurePlayer.PlaybackListener, Map.UpdateListener, AdventureDownloader.AdventureListener, Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.TimeListener, ResourceStack.Resource, Map.InputListener,
        ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host,
        TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

    private MapInfo mapInfo;
    private Compass compass;
    private MapView mapView;
    private ImageView compassImage;
    private LabelLayer overlayLabelLayer;
    private AlertDialog alertDialog;
    private BuildingLayer buildingLayer;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private FrameLayout drawerContent;
    private TextView directionText;
    private RelativeLayout adventurePanel;
    private RelativeLayout activePanel;
    private ImageDirection directionArrow;
    private NumberFormat numberFormat;
    private PopupMenu popupMenu;
    private VerticalLine progressLine;
    /**
     * When true, updateCenter animates the map onto each new position. A drag in onInputEvent
     * clears it, and setFollowMode sets it together with adventureFlag, so both gates open at
     * once.
     */
    private boolean followMode;
    /**
     * Held in seconds, not milliseconds. onInputEvent stores the second of the last map drag here,
     * and updateCenter and updateTrackInfo compare it with the current second to re-arm following
     * after more than 10 seconds without a drag.
     */
    private long lastUpdateTime;
    private StateButton followButton;
    private StateButton photoButton;
    private StateButton poiButton;
    private AdventureLayer adventureLayer;
    private PathWorksControl pathWorksControl;
    private HighlightLayer highlightLayer;
    private LqtWorksControl lqtWorksControl;
    private Poi selectedPoi;
    private AvailableAdventuresButton availableAdventuresButton;
    private Tracker tracker;
    private AdventurePhoto selectedPhoto;
    private EditTrackControl editTrackControl;
    private StatusGpsInfo gpsInfo;
    private TimeReceiver timeReceiver;
    private StatusStatistics statistics;
    private TextView distanceText;
    /**
     * The latest background thread started for a nearby-adventure check. stopThread interrupts it,
     * and searchNearbyAdventures clears the field after a search that found results.
     */
    private Thread workerThread;
    private TextView speedText;
    private boolean finishing;
    private TextView distanceLeftBigText;
    private AppVariant appVariant;
    private TextView trackDistanceText;
    /**
     * The adventure being played back or tracked. resetAdventureUi clears it at the end of
     * playback, and openCurrentPhoto falls back to it when nothing is recording.
     */
    private Adventure currentAdventure;
    /**
     * Holds a start request while the runtime permission dialog is open, so
     * onRequestPermissionsResult can resume beginAdventure with the same adventure, index and path
     * type.
     */
    private PendingAdventure pendingAdventure;
    private PowerManager.WakeLock wakeLock;
    private TextView trackAltitudeText;
    /**
     * Request code that ties requestPermissionsThenStart to its answer in
     * onRequestPermissionsResult; other request codes are not handled there.
     */
    private final int PERMISSION_REQUEST = 10001;
    /**
     * applyMode is the only method that writes this. updateInfoDisplay updates speed and distance
     * figures only in Track mode, and leaveAdventureMode leaves Track mode untouched.
     */
    private MapMode mode = MapMode.None;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
    /**
     * Each listener object is created once per activity and handed to its layer in initMapLayers.
     * The static nested ones hold no reference to the activity and consume no events.
     */
    private final SignListener signListener = new SignListener();
    private final SignEntryListener signEntryListener = new SignEntryListener();
    private final SignWorkListener signWorkListener = new SignWorkListener();
    private final AdventureLayerListener adventureLayerListener = new AdventureLayerListener();
    private final AdventureUnitTapListener adventureUnitTapListener = new AdventureUnitTapListener();
    private final EmptyLayerListener emptyLayerListener = new EmptyLayerListener();
    private final AdventureClickListener adventureClickListener = new AdventureClickListener();
    private final PlaceListener placeListener = new PlaceListener();
    private final TrackingPointListener trackingPointListener = new TrackingPointListener();
    private final AdventureClickListener2 adventureClickListener2 = new AdventureClickListener2();
    private final AdventureTapListener adventureTapListener = new AdventureTapListener();
    private final TrackItemListener trackItemListener = new TrackItemListener();
    private final AdventureItemListener adventureItemListener = new AdventureItemListener();
    private final SiteClickListener siteClickListener = new SiteClickListener();
    private final AdventurePhotoListener adventurePhotoListener = new AdventurePhotoListener();
    private final SearchItemListener searchItemListener = new SearchItemListener();
    private final PoiNearListener poiNearListener = new PoiNearListener();
    private Shared.CoordinatesType coordinatesType = Shared.CoordinatesType.DMM;
    /**
     * Handler and runnable pair for the adventure info bar: restartHideTimer removes and reposts
     * hideInfoBar, so the bar disappears 5 seconds after its most recent refresh.
     */
    private final Handler infoBarHandler = new Handler();
    private final Runnable hideInfoBar = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE hides the bar but keeps its space in the layout.
                    ActivityMap.this.adventureInfoLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    };
    /**
     * Posted by showDirection. It swaps the navigation arrow and instruction text back to the
     * direction image and distance text, and clears forcedDirection so ordinary directions can
     * show again.
     */
    private final Runnable resetDirection = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.forcedDirection = false;
                    ActivityMap.this.directionArrow.setVisibility(View.INVISIBLE);
                    ActivityMap.this.directionImage.setVisibility(View.VISIBLE);
                    ActivityMap.this.directionText.setVisibility(View.INVISIBLE);
                    ActivityMap.this.metersText.setVisibility(View.VISIBLE);
                }
            });
        }
    };
    /**
     * Hides the photo button and clears selectedPhoto. showPreview removes and reposts it 2
     * seconds after each photo it shows, so a steady stream of photos keeps the button up.
     */
    private final Runnable hidePhoto = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.photoButton.setVisibility(View.GONE);
                    ActivityMap.this.selectedPhoto = null;
                }
            });
        }
    };
    /**
     * Counterpart for POIs. Both POI views are hidden and selectedPoi is cleared, so the next
     * showPreview for the same POI no longer counts as the same and shows its image again.
     */
    private final Runnable hidePoi = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.poiButton.setVisibility(View.GONE);
                    ActivityMap.this.poiImageView.setVisibility(View.GONE);
                    ActivityMap.this.selectedPoi = null;
                }
            });
        }
    };
    /**
     * Each of these handlers is created while the activity is constructed, on the main thread, and
     * is used only to delay its matching runnable.
     */
    private final Handler directionHandler = new Handler();
    private TrackingDirections.TrackingTypeEnum trackingType = TrackingDirections.TrackingTypeEnum.Stopped;
    private final Handler photoHandler = new Handler();
    private final Handler poiHandler = new Handler();
	/**
	 * Set in onCreate and cleared at the end of releaseResources. The static helpers read it into
	 * a local first, so each returns quietly while no map screen exists.
	 */
	public static ActivityMap instance = null;
	private TextView adventureName;
	private ImageView adventureIcon;
	private StateButton pauseButton;
	private StateButton playbackButton;
	private AdventureOverlay adventuresOverlay;
	private LinearLayout adventureInfoLayout;

	/**
	 * Non-null only while runAdventure's playback exists. resetAdventureUi stops it and sets it
	 * back to null, and onProgress and onRelease forward graph touches to it.
	 */
	private AdventurePlayer adventurePlayer;
	private TextView distanceCoveredText;
	/**
	 * True from runAdventure until resetAdventureUi or clearAdventure. While set, updateCenter,
	 * resetMapState without force and onBackPressed leave the map as it is.
	 */
	private boolean adventureActive;
	private SpinnerItem activityTypeSpinner;
	private AdventureMarkerLayer emulationMarkerLayer;
	/**
	 * True while a tracked adventure is running. startTracking and startAdventureTrack set it;
	 * stopAdventure and onTrackingFinished clear it.
	 */
	private boolean adventureRunning;


	private static final int SELECT_MAP_REQUEST = 1001;
    /**
     * Static, so it outlives the activity: once unregisterTimeReceiver(true) sets it,
     * registerTimeReceiver and startLoadingThread return at once for the rest of the process.
     */
    private static boolean initialized;
    private boolean menuItemsHidden;
    private NavItemAdapter drawerAdapter;
    private RelativeLayout panelTop2;
    private RelativeLayout panelRight;
    /**
     * An alias: applyMode points it at panelTop2, adventurePanel or panelRight, so code that hides
     * the current mode's panel, such as onTrackingFinished, does not need to know which one it is.
     */
    private RelativeLayout controlPanel2;
    private ImageDirection directionImage;
    /**
     * progressLine, distanceCoveredText, distanceLeftText and altitudeText are aliases that
     * applyMode points at the big, small or track views held in these fields. In Track mode
     * progressLine and distanceLeftText are null.
     */
    private VerticalLine progressMap;
    private VerticalLine progressTasks;
    /**
     * Set by a forced showDirection and cleared only by resetDirection. While set, ordinary
     * directions do not replace the arrow, and onDirectionsUpdated keeps the text unless the
     * walker is on the arc.
     */
    private boolean forcedDirection;
    /**
     * The source and target of the last showDirection call, kept to skip repeats. A negative
     * target is never treated as a repeat.
     */
    private long lastDirectionSource;
    private long lastDirectionTarget;
    private StateButton mainButton;
    private RelativeLayout detailsPanel;
    private RelativeLayout controlPanel3;
    /**
     * Created at the end of initMapLayers. It records measurement lines drawn on the map and
     * reports back through the RecorderListener callbacks of this activity.
     */
    private TrackRecorder trackRecorder;
    /**
     * Refers to the same view as statusText4; onCreate assigns both from one lookup.
     */
    private TextView utmText;
    private TextView locationHint;
    private boolean locationHintEnabled;
    private TextView distanceLeftText;
    private TextView altitudeText;
    private TextView distanceRightBigText;
    private TextView altitudeBigText;
    private TextView distanceLeftSmallText;
    private TextView distanceRightSmallText;
    private TextView altitudeSmallText;
    /**
     * Id of the selected adventure, 0 when none. Most adventure actions return early on 0,
     * resetMapState sets it back to 0 and updateMenuItems shows the adventure start item only when
     * it is not 0.
     */
    private long adventureId;
    /**
     * Animation throttle state: tryBeginAnimation refuses a new animation until throttleDuration
     * milliseconds have passed since throttleStart.
     */
    private long throttleDuration;
    private long throttleStart;
    /**
     * Checked by the drawer's activity spinner listener, which ignores selections while this is
     * set.
     */
    private boolean suppressActivityChange;
    /**
     * Whether the user asked for the status panel. applyMode shows the mode's panel only when this
     * is set, and setStatusShown toggles the navigation panel only while recording.
     */
    private boolean statusShown;
    private final Handler locationHintHandler = new Handler();
    private final Runnable hideLocationHint = () -> runOnUiThread(() -> locationHint.setVisibility(View.INVISIBLE));
    /**
     * Description of the loaded map source. loadMap replaces it, and the map-type checks for
     * menus, themes, search and downloads read it.
     */
    private MapInfo mapSettings;
    /**
     * Second gate for following. updateCenter and updateTrackInfo move the map only while it is
     * set. Follow mode sets it, the 3D compass sets it, and it is set again once more than 10
     * seconds pass without a drag.
     */
    private boolean adventureFlag;
    /**
     * Holds the chosen target point. While it has one, the cross, altitude and compass views are
     * left as they are and updateDistance measures to that target instead of to the map centre.
     */
    private TrackLayer3 searchResultLayer;
    private SignLayer2 infoLayer2;

    private TextView altitudeView;

    /**
     * When set, updateCenter, updateDistance, resolvePosition and updateInfoDisplay all return
     * immediately.
     */
    private boolean adventureLoaded;
    private AlertDialog dialog;
    private boolean simulationActive;                 // The used map
    private LabelLayer labelLayer;
    private LabelLayer secondaryLabelLayer;
    private StoredTileSource rasterTileSource;
    private TileDiskCache tileLoader;
    private MapTouchLayer vectorLayer;
    private MapTouchLayer secondaryVectorLayer;
    private MapTouchLayer overlayVectorLayer;
    private BitmapTileLayer rasterOverlayLayer;
    private TileGeometryLayer mapDataLayer;
    private TileGeometryLayer secondaryDataLayer;
    private InfoPanel actionMenu;                   // Action menu on top right
    private boolean messagesSeen;
    private long lastMessageTime;
    /**
     * Distance of the last navigation alert. updateTrackingType plays a new alert only when this
     * and the tracking type both differ from the new values.
     */
    private long lastAlertDistance;
    private TileGridLayer gridLayer;
    private StateButton poiImageView;
    private RoutePathLayer pathLayer;
    private AdventurePhoto currentPhoto;
    /**
     * Every user location accepted by queueFcmMessage is appended here.
     */
    private final UserLocationList messages = new UserLocationList();
    private RelativeLayout bottomPanel2;
    private SignLayer adventureHelper;
    // Timer to hide the controls
    private TrackingDirections.TrackingTypeEnum navigationType;

    private static boolean running;

    private GpsPointerLayer gpsPointerLayer;

    /**
     * Several fields share one object: tracker2 and adventureOverlay, kLayer and poiItemLayer,
     * layer and locationOverlay, searchHandler2 and adventuresOverlay, areaLayer and
     * highlightLayer. initMapLayers assigns each pair together.
     */
    private TrackLayer2 tracker2;
    private PoiLayer kLayer;
    private boolean drawing;
    private AdventureMarkerLayer2 layer;
    private AdventureOverlay searchHandler2;


    private boolean mapPositioned;



    private NavItemAdapter navAdapter;
    private boolean startupShown;
    private MessageDialog messageDialog;
    private LocationLayer controlLayer;
    /**
     * Lowest zoom level used while following playback. runAdventure sets 16, or 17 for adventure
     * type codes 31 to 69; zoomToCluster and updateTrackInfo raise lower levels to it.
     */
    private int minZoom;
    private boolean mapMovedByUser;
    private TrackLayer routeLayer;
    private TrackLayer2 adventureOverlay;
    private RouteLayer mapOverlay;
    private UserLocationList userLocations;
    private HighlightLayer areaLayer;
    private WaypointLayer poiLayer;
    private PoiLayer2 layerOverlay;
    private PoiLayer3 adventureItemLayer;
    private AppMarkerLayer appLayer;
    private PoiLayer poiItemLayer;
    private boolean followEnabled;
    private sollerix.lib.signs.work.SignLayer workItemLayer;
    private AdventureMarkerLayer2 locationOverlay;
    private SearchMarkerLayer searchLayer;
    private SiteLayer siteLayer;
    private AdventureMarkerLayer3 adventureStartMarkerLayer;
    private FavoriteLayer favoriteLayer;
    private AdventureLayer3 adventureSwitch;
    private AdventureLayer2 adventureOverlay2;
    private ItemMarkerLayer userLocationLayer;
    private boolean reversed;
    /**
     * firstFixHandled guards handleFirstFix, while firstFixDone below guards the one-time follow
     * switch in onTrackingUpdate; the two are set independently.
     */
    private boolean firstFixHandled;
    private final AdventureNoOpListener symbolListener = new AdventureNoOpListener();
    /**
     * True while EGSA output has fallen back to UTM because the point lies outside the EGSA area,
     * so updateInfoDisplay restores the EGSA views once when a point inside returns.
     */
    private boolean egsaFallback;
    private NavDrawer navDrawer;
    private SearchStub searchController;
    private boolean receiverRegistered;
    /**
     * Id of an adventure selected before its details were available. onAdventureLoaded selects it
     * again when that adventure arrives; a selection with details resets it to 0.
     */
    private long awaitedAdventureId;
    private AdventureTouchLayer rasterLayer;
    /**
     * Once true, onLocationUpdate stops centering the map on incoming positions.
     * updateAdventureView and a finished adventure download also set it.
     */
    private boolean centered;
    public ImageView adventureDirectionImage;
    private ImageView iconView;
    public TextView adventureLengthText;
    public TextView adventureTimeText;
    public TextView adventureDifficultyText;
    public TextView emulationStartText;
    public TextView emulationStopText;
    /**
     * While set, setCompassMode does not restore the compass after a centering move.
     */
    private boolean compassLocked;
    private PdopDialog pdopDialog;
    private boolean trackingEnded;
    private boolean trackingActive;
    private String distanceUnit;
    private String distancePrefix;
    /**
     * Milliseconds of the last info refresh in onMapEvent. Both onMapEvent and onInputEvent skip
     * their work within 100 ms of it.
     */
    private long lastRefreshTime;
    /**
     * The share session started by shareTrack, kept so photo results under request codes 3001 and
     * 3002 reach it; onShareFinished clears it.
     */
    private LocationShareHelper exchangeSession;
    private TrackingDirections.TrackingTypeEnum navigationTypeCurrent;
	private Map map;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP. onMapEvent skips info refreshes while a finger
	 * is down.
	 */
	private boolean touchDown;
	/**
	 * Re-entry guard around the readout refresh in onInputEvent and onMapEvent.
	 */
	private boolean updating;
	private boolean splashDone;
    private TextView speedAvgText;
    private ImageView crossImage;
    private RelativeLayout adventureTrackGraphFrame;
    private TextView adventureDirectionText;
    private TextView metersText;
    private AdventureGraph adventureGraphBig;
    private AdventureGraph adventureGraphSmall;
    private String metersSuffix;
    private String atMetersPrefix;
    private StateButton reverseButton;
    private StateButton hideButton;
    /**
     * System bar insets from getSystemBarInsets; onCreate pads the top controls and the drawer
     * content by bounds.top.
     */
    private Rect bounds;
    private boolean paused;
    private LinearLayout graphBigLayout;
    private TextView statusText1;
    private TextView statusText2;
    private TextView statusText3;
    private TextView statusText4;
    private TextView altitudeMaxText;
    private TextView altitudeMinText;
	private boolean firstFixDone;
	private boolean signActivityOpened;

    /**
     * Snapshot of the beginAdventure arguments, kept across the background location permission
     * request.
     */
    private static class PendingAdventure {
        Adventure adventure;
        int index;
        PathWorks.PathType pathType;

        PendingAdventure(Adventure adventure, int index, PathWorks.PathType pathType) {
            this.adventure = adventure;
            this.index = index;
            this.pathType = pathType;
        }
    }

    /**
     * A tap on an adventure start marker begins tracking that adventure through
     * startAdventureTrack; long presses pass on.
     */
    private class AdventureItemListener implements AdventureMarkerLayer3.AdventureItemListener<AdventureMarker> {
        @Override
        public boolean onItemLongPress(int index, AdventureMarker marker) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, AdventureMarker marker) {
            ActivityMap.this.startAdventureTrack(marker.getAdventure());
            return true;
        }
    }

    private class TrackItemListener implements TrackLayer2.TrackProvider<Track> {}

    /**
     * A tap on an adventure in the overlay selects it as a single item, with cluster size 0.
     */
    private class AdventureTapListener implements AdventureOverlay.ItemTapListener<Adventure> {
        @Override
        public boolean onItemSingleTapUp(int i, Adventure adventure) {
            ActivityMap.this.onAdventureSelected(adventure);
            return true;
        }
    }

    /**
     * The second count reaches selectAdventure as its cluster size: above 1 the nearby adventures
     * are offered in a menu or zoomed to, otherwise the adventure itself is selected.
     */
    private class AdventureClickListener2 implements AdventureMarkerLayer2.ItemCallbacks<AdventureMarker> {
        @Override
        public boolean onLongPress(int i, int selected, AdventureMarker adventureMarker) {
            return false;
        }

        @Override
        public boolean onTap(int i, int selected, AdventureMarker adventureMarker) {
            ActivityMap.this.selectAdventure(adventureMarker.getAdventure(), selected);
            return true;
        }
    }

    /**
     * App markers react to nothing: both callbacks return false so the event continues to other
     * layers.
     */
    private static class EmptyLayerListener implements AppMarkerLayer.ItemListener<AppMarkerItem> {
        @Override
        public boolean onItemLongPress(int i, AppMarkerItem appMarkerItem) {
            return false;
        }

        @Override
        public boolean onItemTap(int i, AppMarkerItem appMarkerItem) {
            return false;
        }
    }

    /**
     * Short taps on POI markers pass through; a long press opens the POI's bubble.
     */
    private class AdventureUnitTapListener implements PoiLayer3.PoiCallback<PoiMarker> {
        @Override
        public boolean onTap(int i, PoiMarker poiMarker) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, PoiMarker poiMarker) {
            ActivityMap.this.showPoiBubble(poiMarker);
            return true;
        }
    }

    /**
     * A tapped search result: an adventure is selected as on its map marker, a POI shows its bubble.
     */
    private class SearchItemListener implements SearchMarkerLayer.SearchItemListener<SearchResultItem> {
        @Override
        public boolean onItemSingleTapUp(int index, SearchResultItem item) {
            if (item.getResult() instanceof Adventure) {
                ActivityMap.this.onAdventureSelected((Adventure) item.getResult());
            } else {
                ActivityMap.this.showPoiBubble(new PoiMarker((Poi) item.getResult(), null));
            }
            return true;
        }

        @Override
        public boolean onItemLongPress(int index, SearchResultItem item) {
            return false;
        }
    }

    /**
     * Hears the tracking events of TrackingListeners. Track start, stop and points reach the map
     * through Tracker's own listener; a POI that a fix comes within 20 m of shows its bubble.
     */
    private class PoiNearListener implements TrackingListeners.TrackingListener {
        @Override
        public void onTrackStopped(long trackId) {
        }

        @Override
        public void onTrackStarted(long trackId) {
        }

        @Override
        public void onPointAdded(long trackId, long pointId) {
        }

        @Override
        public void onPoiNear(long id, int distance) {
            ActivityMap.this.showPoiBubble(new PoiMarker(new Poi(id), null));
        }
    }

    private static class AdventureNoOpListener implements PoiLayer.PoiListener<PoiItem> {
        @Override
        public boolean onLongPress(int i, PoiItem poiItem) {
            return false;
        }

        @Override
        public boolean onTap(int i, PoiItem poiItem) {
            return false;
        }
    }

    /**
     * A tap opens the sign screen through openSign; long presses pass on.
     */
    private class SignListener implements SignLayer2.SignCallback<SignMarkerItem> {
        @Override
        public boolean onLongPress(int i, SignMarkerItem signMarkerItem) {
            return false;
        }

        @Override
        public boolean onTap(int i, SignMarkerItem signMarkerItem) {
            ActivityMap.this.openSign(signMarkerItem.getSign());
            return true;
        }
    }

    /**
     * The map starts in None, as set on the mode field.
     */
    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

	/**
	 * Work sign markers open the LQT point screen on long press only; short taps pass on.
	 */
	private class SignWorkListener implements sollerix.lib.signs.work.SignLayer.SignListener<sollerix.lib.signs.work.SignMarkerItem>
	{
		@Override
		public boolean onTap(int index, sollerix.lib.signs.work.SignMarkerItem item)
		{
			return false;
		}

		@Override
		public boolean onLongPress(int index, sollerix.lib.signs.work.SignMarkerItem item)
		{
			startLqtPoint(item.getSign());

			return true;
		}
	}


    /**
     * openDrawerFor treats the clicked row's id as a menu action id and passes it to
     * handleMenuAction.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDrawerFor(position, id);
        }
    }
    /**
     * A long press on the target point offers a menu to delete it; returning false lets the event
     * continue.
     */
    private class AdventureClickListener implements TrackLayer3.TrackCallback<PoiItem> {
        @Override
        public boolean onTap(int index, TrackPointLocation item) {
            return false;
        }
        @Override
        public boolean onLongPress(int index, TrackPointLocation item) {
            showTargetMenu();
            return false;
        }
    }

    /**
     * A tap on a work item marker opens its editor; long presses pass on.
     */
    private class SignEntryListener implements SignLayer.SignListener<WorkItemMarker> {
        @Override
        public boolean onSignTap(int index, WorkItemMarker last) {
            WorkItem workItem = last.getWorkItem();
            startWorkItemActivity(workItem);
            return true;
        }

        @Override
        public boolean onSignLongPress(int index, WorkItemMarker last) {
            return false;
        }
    }

    /**
     * Switches the app variant off the UI thread: activateApp runs in the background, then
     * onAppSwitched and the dismissal of the wait dialog run on the UI thread. The task holds the
     * activity until it finishes.
     */
    private static class AdventureDownloadTask extends AsyncTask<App, Void, GeoBounds> {
        @SuppressLint("StaticFieldLeak")
        private final ActivityMap activity;
        @SuppressLint("StaticFieldLeak")
        private final WaitDialogFragment dialog;

        AdventureDownloadTask(ActivityMap activity, WaitDialogFragment dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        protected GeoBounds doInBackground(App... apps) {
            return this.activity.activateApp(apps[0]);
        }

        @Override
        protected void onPostExecute(GeoBounds bounds) {
            this.activity.onAppSwitched(bounds);
            this.dialog.dismiss();
        }
    }

    /**
     * Result handed from MarkerLoader to applyAdventureData: the adventure list and one marker per
     * adventure.
     */
    private static class AdventureGroup {
        AdventureList adventures;
        ArrayList<AdventureMarker> markers;

        AdventureGroup(AdventureList adventures, ArrayList<AdventureMarker> markers) {
            this.adventures = adventures;
            this.markers = markers;
        }
    }

    /**
     * Result of resolvePosition: the point used, and whether the tracker position was kept because
     * it lay within the zoom threshold of the map centre.
     */
    private static class PointFlag {
        private TrackPoint point;
        private boolean flag;

        PointFlag(TrackPoint point, boolean flag) {
            this.point = point;
            this.flag = flag;
        }

        public TrackPoint getPoint() {
            return this.point;
        }

        public boolean getFlag() {
            return this.flag;
        }
    }

    /**
     * Icon and label pair returned by directionArrow; every branch there overwrites both defaults.
     */
    private static class DirectionArrow {
        int iconRes = R.drawable.ic_navigation_arrow_0;
        int labelRes = R.string.label_direction_string_315;
    }

    private static class AdventureLayerListener implements PoiLayer2.PoiListener<PoiItem> {
        @Override
        public boolean onItemTap(int index, PoiItem item) {
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, PoiItem item) {
            return false;
        }
    }

    /**
     * Tags set on the compass button and on the coordinates and statistics popup items.
     */
    private enum PanelType {
        Compass,
        Coordinates,
        Statistics
    }

    private static class SiteClickListener implements SiteLayer.SiteCallback<SiteMarker> {
        @Override
        public boolean onLongPress(final int n, final SiteMarker siteMarker) {
            return false;
        }

        @Override
        public boolean onTap(final int n, final SiteMarker siteMarker) {
            return false;
        }
    }

    /**
     * Accepting a waypoint tap opens the waypoint's edit dialog.
     */
    private class TrackingPointListener implements WaypointLayer.TrackPointFilter<TrackPointMarker> {

        @Override
        public boolean accept(Waypoint waypoint) {

            showPointDialog(waypoint);
            return true;
        }
    }

	private static class PlaceListener implements ItemMarkerLayer.ItemListener<UserMarker> {
		@Override
		public boolean onLongPress(int index, UserMarker item) {
			return false;
		}

		@Override
		public boolean onTap(int index, UserMarker item) {
			return false;
		}
	}

	/**
	 * Loads the adventures and their markers on a worker thread and hands them to the activity on the main thread.
	 */
	private static class MarkerLoader implements Runnable {
		/**
		 * Static: each new loader overwrites it, so every result goes to the activity that started
		 * the latest load.
		 */
		private static ActivityMap activity;
		/**
		 * Created when MarkerLoader is first initialized and bound to that thread's looper;
		 * handleMessage runs applyAdventureData there.
		 */
		@SuppressLint("HandlerLeak")
		private static Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				MarkerLoader.activity.applyAdventureData((AdventureGroup) message.obj);
			}
		};
		private ExecutorService executor;

		MarkerLoader(ActivityMap activity) {
			MarkerLoader.activity = activity;
		}

		/**
		 * A fresh single-thread executor per load; run shuts it down and drops it after posting
		 * the result.
		 */
		private void start() {
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		/**
		 * Builds a map marker for every adventure in a new AdventureList on the executor thread,
		 * then sends the list and markers together to the handler.
		 */
		@Override
		public void run() {
			AdventureList adventures = new AdventureList();
			ArrayList<AdventureMarker> list = new ArrayList<>();
			for (Adventure adventure : adventures) {
				AdventureMarker item = new AdventureMarker(adventure);
				item.setMarker(SvgBitmap.markerSymbol(adventure, SvgBitmap.ViewType.Map));
				list.add(item);
			}
			// The what value -1 is not read; handleMessage uses only obj.
			Message message = handler.obtainMessage(-1, new AdventureGroup(adventures, list));
			handler.sendMessage(message);
			executor.shutdown();
			executor = null;
		}
	}

	private class AdventurePhotoListener implements AdventureLayer2.ItemActionListener<AdventurePhotoMarker> {
		@Override
		public boolean onPoiLongPress(int index, PoiItem item) {
			return false;
		}

		@Override
		public boolean onPoiTap(int index, PoiItem item) {
			return false;
		}

		@Override
		public boolean onPhotoTap(int index, AdventurePhotoMarker marker) {
			// Photos only open while tracking or during an adventure
			if (!ActivityMap.this.tracker.isRecording() && !ActivityMap.this.adventureActive) {
				return false;
			}
			ActivityMap.this.openPhotoViewer(marker.getAdventure(), marker.getPhoto());
			return true;
		}

		@Override
		public boolean onPhotoLongPress(int index, AdventurePhotoMarker marker) {
			return false;
		}
	}

    /**
     * Opens the work item editor for a new item of the given type with the position extras. The
     * result returns under request code 1006, where onActivityResult reloads, replaces or removes
     * markers.
     */
    private void startWorkItem(int type, TrackPoint point) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("type", type);
        putLocationExtras(intent, point);
        super.startActivityForResult(intent, 1006);
    }

    /**
     * Static entry point. It does nothing while no instance is set, and refreshAdventureState also
     * skips while the adventure overlay is null.
     */
    public static void updateAdventureLayer(long id, boolean favorite, boolean done) {
        ActivityMap map = instance;
        if (map == null) {
            return;
        }
        map.refreshAdventureState(id, favorite, done);
    }

    /**
     * Runs on the AdventureDownloadTask background thread. Returns null when no app is given, when
     * the app is already the active variant, or when its adventures give no area; otherwise the
     * union bounds of those adventures.
     */
    private GeoBounds activateApp(App app) {
        if (app == null) {
            return null;
        }
        if (app.getKey().equalsIgnoreCase(AppBase.getInstance().getVariantName())) {
            return null;
        }
        // The listing is looked up by key among the installed apps and its settings applied before
        // the variant name is stored and the variant id is set from its getScale value.
        AppListing variant = AppBase.getInstance().getAppVariant().loadInstalledApps(this, true).findByKey(app.getKey());
        Shared.AppConfig.applyListing(variant);
        AppBase.getInstance().setVariantName(variant.getKey());
        AppBase.getInstance().setVariantId(variant.getScale());
        Preferences preferences = Preferences.getInstance();
        // Reloading picks up the newly active variant's preferences before its adventure filter is
        // read.
        preferences.reload();
        if (preferences.getAdventureFilter().length() > 0) {
            // Makes the adventures of the current app (and its base app) visible again
            DatabaseWrapper connection = Databases.getMainWritable();
            // Example: with tag id 5 and a different unique id 7 on an app with regions, the
            // statement ends in where (app_id = 5 or app_id = 7); otherwise only the first
            // condition is used.
            String sql = "update adventures set visible = 1  where (app_id = " + Shared.AppConfig.getApplicationTagId();
            connection.execSql((Shared.AppConfig.isHasRegions() && Shared.AppConfig.getApplicationUniqueId() != Shared.AppConfig.getApplicationTagId() ? sql + " or app_id = " + Shared.AppConfig.getApplicationUniqueId() : sql) + ")");
            connection.close();
        }
        // The filter is cleared whether or not the update ran.
        preferences.setAdventureFilter("");
        Iterator<Adventure> iterator = new AdventureList(false, false, true).iterator();
        GeoBounds area = null;
        // The area starts as null and grows one adventure at a time, so an empty list leaves it
        // null and the method returns null.
        while (iterator.hasNext()) {
            area = GeoBounds.extendByAdventure(area, iterator.next());
        }
        if (area == null) {
            return null;
        }
        // The bounds are stored and registered with TileAccess, the same two steps setDownloadArea
        // takes.
        preferences.setMapBounds(area);
        TileAccess.updateAccess(area);
        return area;
    }

    /**
     * Does nothing when the catalog has no app with this key. The page opens in a task of its
     * own.
     */
    private void openAppPage(AppListing variant) {
        App app = AppList.loadSavedApps(true).findByKey(variant.getKey());
        if (app == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(app.getUrl()));
        super.startActivity(intent);
    }

    /**
     * Any running adventure is stopped first. With signs supported the stored path type decides
     * the work controls; Ask opens a dialog whose choice resumes the start, so the method returns
     * before beginAdventure in that case. Without signs the path type is null.
     */
    private void startAdventure(Adventure adventure, int index) {
        stopAdventure();
        PathWorks.PathType type;
        if (Shared.AppConfig.isSupportsSigns()) {
            type = PathWorks.loadTrackType();
            if (type == PathWorks.PathType.Ask) {
                PathTypeDialog dialog = new PathTypeDialog();
                dialog.setOnPathTypeSelectedListener(new PathTypeDialog.OnPathTypeSelectedListener() {
                    @Override
                    public void onSelected(PathWorks.PathType selectedType) {
                        ActivityMap.this.beginAdventure(adventure, index, selectedType, false);
                    }
                });
                dialog.show(super.getSupportFragmentManager(), "SelectWorkType");
                return;
            }
        } else {
            type = null;
        }
        beginAdventure(adventure, index, type, false);
    }

    /**
     * Opens the LQT point editor with the sign id, the last GPS position and the map centre; the
     * result returns under request code 1008.
     */
    private void startLqtPoint(SignPoint point) {
        Intent intent = new Intent(this, ActivityLqtPoint.class);
        intent.putExtra("id", point.getId());
        putLocationExtras(intent, tracker.getLastPoint());
        super.startActivityForResult(intent, 1008);
    }

    private void refreshAdventureState(long id, boolean favorite, boolean done) {
        AdventureOverlay overlay = adventuresOverlay;
        if (overlay != null) {
            overlay.updateAdventureState(id, favorite, done);
        }
    }

    /**
     * Runs on the UI thread after activateApp. reloadMap's runOnUiThread executes inline on the UI
     * thread, so the new map loads at once, while the adventures reload 500 ms later; the map then
     * animates to the app's area.
     */
    private void onAppSwitched(GeoBounds area) {
        reloadMap();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.reloadAdventures();
            }
        }, 500L);
        redrawMap(false);
        appLayer.reload();
        animateTo(1000L, area);
    }

    /**
     * Start chain: a GPS position is required, then background location access unless confirmed,
     * then the activity type, remembered or chosen in a dialog, before startTracking runs.
     * confirmed is true when re-entered from the permission prompt, so the prompt is not shown
     * twice.
     */
    private void beginAdventure(Adventure adventure, int index, PathWorks.PathType pathType, boolean confirmed) {
        if (!hasGpsFix()) {
            return;
        }
        if (!confirmed && !requestBackgroundLocation(adventure, index, pathType)) {
            return;
        }
        Preferences preferences = Preferences.getInstance();
        // A remembered activity type skips the dialog entirely.
        if (preferences.isActivityTypeRemember()) {
            startTracking(adventure, index, pathType, preferences.getActivityType());
        } else {
            TrackingProfileDialog dialog = new TrackingProfileDialog();
            if (adventure != null) {
                dialog.setSelectedType(TrackingActivity.ActivityType.fromAdventureType(adventure.getType()));
            }
            // The dialog's choice starts tracking first and is then stored together with the
            // remember flag.
            dialog.configure(new TrackingProfileDialog.ActivityTypeListener() {
                @Override
                public void onSelected(TrackingActivity.ActivityType type, boolean remember) {
                    ActivityMap.this.startTracking(adventure, index, pathType, type);
                    preferences.setActivityTypeRemember(remember);
                    preferences.setActivityType(type);
                }
            }, false);
            dialog.show(getFragmentManager(), "ActivityType");
        }
    }

    /**
     * Durations under 250 ms are raised to 250, so 100 becomes 250 while 1000 stays 1000.
     * tryBeginAnimation is checked with the raised value. Any exception from the animation is reported
     * and not rethrown.
     */
    private void animateTo(long duration, BoundingBox box) {
        if (duration < 250L) {
            duration = 250L;
        }
        if (!tryBeginAnimation(duration)) {
            return;
        }
        try {
            map.animator().animateTo(duration, box);
        } catch (Exception e) {
            AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
        }
    }

    /**
     * Passes the sign id, the last GPS position and the current map centre; either point may be
     * null.
     */
    private void openSign(Sign sign) {
        if (sign == null) {
            return;
        }
        Intent intent = new Intent(this, ActivitySign.class);
        intent.putExtra("args_sign_id", sign.getSignId());
        intent.putExtra("args_sign_point_gps", tracker.getLastPoint());
        intent.putExtra("args_sign_point_cross", currentTrackPoint());
        super.startActivity(intent);
    }

	/**
	 * Static entry point: runs refreshAll on the live activity, or nothing when none exists.
	 */
	public static void refreshMap()
	{
		ActivityMap activityMap = instance;

		if (activityMap == null)
		{
			return;
		}

		activityMap.refreshAll();
	}

	/**
	 * Reached only on Android Q and later, since requestBackgroundLocation answers true earlier.
	 * The request is stored before the system dialog opens so onRequestPermissionsResult can
	 * resume it.
	 */
	private void requestPermissionsThenStart(final Adventure adventure, final int step, final PathWorks.PathType pathType)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			return;
		}

		pendingAdventure = new PendingAdventure(adventure, step, pathType);

		PermissionList permissions = new PermissionList(this);

		super.requestPermissions(permissions.getPermissions(), PERMISSION_REQUEST);
	}

	/**
	 * Prepares the map for recording: orientation locked, track, POI and app layers hidden, work
	 * controls shown for the path type. Without an adventure it clears any selection and restarts
	 * plain tracking; with one it selects it, switches to AdventureTrack mode and starts the
	 * tracker on it from the given step.
	 */
	private void startTracking(final Adventure adventure, final int step, final PathWorks.PathType pathType, final TrackingActivity.ActivityType activityType)
	{
		Shared.lockOrientation(this);

		if (adventureOverlay != null)
		{
			adventureOverlay.setTracksVisible(false);
		}

		setPoiLayerState(false);
		setAppLayerState(false);
		showWorksControls(true, pathType);
		Track.decrementTempIdCounter();
		availableAdventuresButton.setState(false);

		// A plain track hides the adventure markers so only the recorded route shows.
		if (adventure == null)
		{
			clearAdventure();
			locationOverlay.setEnabled(false);
			tracker.restartTracking();
		}
		else
		{
			adventure.loadInfo(false);
			onAdventureSelected(adventure);
			applyMode(MapMode.AdventureTrack);

			adventureGraphSmall.setAdventure(adventure);
			followButton.setImageResource(R.drawable.ic_stop);
			followButton.setChecked(true);
			adventureRunning = true;

			tracker.startAdventure(adventure, step);
		}

		refreshTrackingUi();

		// The overlay stops showing all adventures while tracking.
		adventuresOverlay.setShowAll(false);

		// Two delayed steps finish the start: after 1.5 s the target overlay is hidden and
		// following switched on without saving it, and after 2.5 s the map centres on the position
		// at zoom 17.
		Handler delayHandler1 = new Handler();

		delayHandler1.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActivityMap.this.setTrackOverlayVisible(false);
						ActivityMap.this.setFollowMode(true, false);
					}
				});
			}
		}, 1500);

		Handler delayHandler2 = new Handler();

		delayHandler2.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActivityMap.this.centerOnCurrentPoint(17);
					}
				});
			}
		}, 2500);
	}

	/**
	 * Skips points where the latitude or longitude is exactly 0.0. Durations below 250 ms are raised to 250, and
	 * tryBeginAnimation can veto the move. Exceptions are logged, never thrown.
	 */
	private void animateToPoint(long animationDuration, GeoPoint point)
	{
		if (point.getLatitude() == 0.0d || point.getLongitude() == 0.0d)
		{
			return;
		}

		if (animationDuration < 250)
		{
			animationDuration = 250;
		}

		if (!tryBeginAnimation(animationDuration))
		{
			return;
		}

		try
		{
			map.animator().animateTo(animationDuration, point, 1.0, true);
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getLogger().logExceptionFor(ex, ActivityMap.class);
		}
	}

	/**
	 * Each extra is handled independently, so one bundle can both focus a track and open a file.
	 * Zero or missing ids are skipped; an adventure source is handed to ActivityMapDelayedLoad 500
	 * ms later.
	 */
	private void handleIntentExtras(final Bundle args)
	{
		if (args == null)
		{
			return;
		}

		long sourceId = args.getLong("ADVENTURES_SOURCE", 0);

		if (sourceId != 0)
		{
			Handler handler = new Handler();

			handler.postDelayed(new ActivityMapDelayedLoad(this, sourceId, args), 500);
		}

		// Only a Long value under this key counts; any other type is treated as 0.
		long poiId = (args.get("ADVENTURES_POI") instanceof Long) ? args.getLong("ADVENTURES_POI") : 0;

		if (poiId != 0)
		{
			showPoiById(poiId);
		}

		String poiString = args.getString("ADVENTURES_POI_STRING");

		if (poiString != null && poiString.length() > 0)
		{
			showPoi(new Poi(poiString));
		}

		long trackId = args.getLong("TRACK_FOCUS");

		if (trackId > 0)
		{
			focusTrack(trackId);
		}

		long pointId = args.getLong("POINT_FOCUS");

		if (pointId > 0)
		{
			centerOnPoint(pointId);
		}

		long targetId = args.getLong("POINT_TARGET");

		if (targetId > 0)
		{
			focusPoint(targetId);
		}

		long routeId = args.getLong("ROUTE_COMMAND");

		if (routeId > 0)
		{
			// The current route is reused when its id matches; otherwise the route is loaded by
			// id. The map animates to its bounds grown by a factor of 1.1.
			Route route = Route.getCurrent();

			if (route == null || route.getId() != routeId)
			{
				route = new Route(routeId);
			}

			animateTo(1000, route.getBounds().expandByFactor(1.1));
		}

		String fileOpen = args.getString("FILE_OPEN");

		if (fileOpen != null && fileOpen.length() > 0)
		{
			importData(fileOpen);
		}

		double lat = args.getDouble("args_lat");
		double lng = args.getDouble("args_lng");

		// Both coordinates must be non-zero. With no image the map only moves, to the given zoom
		// when one above 0 is set; with an image a dummy POI carrying that image and name is shown
		// instead.
		if (lat != 0d && lng != 0d)
		{
			int img = args.getInt("args_img", 0);

			if (img == 0)
			{
				int zoom = args.getInt("args_zoom", 0);

				if (zoom > 0)
				{
					animateToPointZoom(1000, new GeoPoint(lat, lng), zoom);
				}
				else
				{
					animateToPoint(1000, new GeoPoint(lat, lng));
				}
			}
			else
			{
				Poi poi = Poi.dummy(args.getString("args_name", ""), lat, lng, img);
				showPoi(poi);
			}
		}

		// A user location message arrives as a parcelable and takes the same path as a push
		// message, including its checks.
		FcmMessage message = args.getParcelable("USER_LOCATION");

		if (message != null)
		{
			queueFcmMessage(message);
		}

		handleBoundaryCommand(args);
	}

	/**
	 * Reloads every overlay and redraws. It runs after returning from settings or favorites,
	 * request codes 1003 and 1005, and through the static refreshMap.
	 */
	private void refreshAll()
	{
		refreshPathLayer();
		refreshOverlay();
		reloadRoute();
		reloadAdventures();
		refreshViews();
		updateMapLayers();
	}

	private boolean openSelectMapActivity()
	{
		Intent intent = new Intent(this, ActivitySelectMap.class);

		super.startActivityForResult(intent, SELECT_MAP_REQUEST);

		return true;
	}

	/**
	 * The page is chosen by UI language, and the intent opens in a new task.
	 */
	private boolean openWebsite()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Preferences.isGreekUi())
		{
			intent.setData(Uri.parse("http://www.trailmaps.example/apps.php"));
		}
		else
		{
			intent.setData(Uri.parse("http://www.trailmaps.example/apps_en.php"));
		}

		startActivity(intent);

		return true;
	}

	/**
	 * Starts the trip service when no instance exists; otherwise
	 * StatusBarHelper.setStatusBarExpanded is called with true. Both paths report the action
	 * handled.
	 */
	private boolean startTripService()
	{
		if (TripService.getInstance() == null)
		{
			Intent intent = new Intent(this, TripService.class);

			super.startService(intent);
		}
		else
		{
			StatusBarHelper.setStatusBarExpanded(this, true);
		}

		return true;
	}

	/**
	 * Same guards as animateToPoint; the current position is reused, so only its centre and zoom
	 * change before the animation.
	 */
	private void animateToPointZoom(long animationDuration, GeoPoint point, int zoom)
	{
		if (point.getLatitude() == 0.0d || point.getLongitude() == 0.0d)
		{
			return;
		}

		if (animationDuration < 250)
		{
			animationDuration = 250;
		}

		if (!tryBeginAnimation(animationDuration))
		{
			return;
		}

		try
		{
			MapPosition mapPosition = map.getMapPosition();

			mapPosition.setPosition(point.getLatitude(), point.getLongitude());
			mapPosition.setZoomLevel(zoom);
			map.animator().animateTo(animationDuration, mapPosition);
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getLogger().logExceptionFor(ex, ActivityMap.class);
		}
	}

	/**
	 * Exports the tracks and waypoints as KML under the maps root folder, then offers the file
	 * through the share chooser with the KML MIME type. A null file name from Exporter ends the
	 * share.
	 */
	private void shareKml(String label, TrackList trackList, WaypointList waypointList)
	{
		File desination = new File(StoragePaths.getMapsRootDir());

		String fileName = Exporter.exportFile(Shared.ExchangeFile.KML, desination, trackList, waypointList, label);

		if (fileName == null)
		{
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		File toSend = new File(fileName);
		Uri uri = FileUtils.getFileUri(this, toSend);

		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("application/vnd.google-earth.kml+xml");

		String chooserText = super.getString(R.string.label_share_choose);

		startActivity(Intent.createChooser(intent, chooserText));
	}

	/**
	 * Called with the import result: on success the track and waypoint layers reload, and the map
	 * animates to the imported area when one was returned.
	 */
	private void applyDownload(boolean success, GeoBounds downloadedTiles)
	{
		if (!success)
		{
			return;
		}

		if (adventureOverlay != null)
		{
			adventureOverlay.reload();
		}

		if (poiLayer != null)
		{
			poiLayer.reloadItems();
		}

		if (downloadedTiles == null)
		{
			return;
		}

		map.animator().animateTo(downloadedTiles);
	}

	/**
	 * Switching project first lets the app variant end the old project's session with a readable
	 * POI database, then stores the new project and makes it visible. finishActivity passes null,
	 * which ends the session on exit.
	 */
	private void setCurrentProject(final Project project)
	{
		Project oldSign = Project.getCurrent();

		if (oldSign != null)
		{
			DatabaseWrapper database = Databases.getPoiReadable();

			AppBase.getInstance().getAppVariant().onSessionEnd(database, oldSign, oldSign.isVisible());
			database.close();
		}

		Project.setCurrent(project);

		if (project != null && !project.isVisible())
		{
			project.updateVisibility(true);
		}

		refreshViews();

		ActionBar bar = super.getActionBar();

		if (bar != null)
		{
			String subtitle = null;

			// The action bar and drawer subtitles show the project name, or the normalized map key
			// when no project is selected.
			if (project == null)
			{
				subtitle = appVariant.normalizeKey(mapSettings.getMapKey());
			}
			else
			{
				subtitle = project.getName();
			}

			bar.setSubtitle(subtitle);

			if (navDrawer != null)
			{
				navDrawer.setSubtitle(subtitle);
			}
		}

		if (project == null)
		{
			return;
		}

		// The runnable is run directly on the calling thread, not posted, so loading the project
		// and animating to its buffered bounds finish before this method returns.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				project.loadAll();

				GeoBounds bounds = GeoBounds.extendByTrackDocument(null, project);

				if (bounds == null)
				{
					return;
				}

				animateTo(1000, bounds.buffered());
			}
		};

		runnable.run();
	}

	private void resetAdventureUiLater()
	{
		super.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				resetAdventureUi();
			}
		});
	}

	/**
	 * Same guards as animateToPoint, applied to the latitude and longitude of the position.
	 */
	private void animateToCoordinates(long animationDuration, MapPosition mapPosition)
	{
		if (mapPosition.getLatitude() == 0.0d || mapPosition.getLongitude() == 0.0d)
		{
			return;
		}

		if (animationDuration < 250)
		{
			animationDuration = 250;
		}

		if (!tryBeginAnimation(animationDuration))
		{
			return;
		}

		try
		{
			map.animator().animateTo(animationDuration, mapPosition);
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getLogger().logExceptionFor(ex, ActivityMap.class);
		}
	}

	/**
	 * Rebuilds the drawer's activity spinner. It needs the spinner, tracking support and a ready
	 * app. An empty type array lists every activity type; otherwise only the given types, plus the
	 * recorded type when it is missing.
	 */
	private void requestActivityUpdates(TrackingActivity.ActivityType[] activityTypes)
	{
		if (activityTypeSpinner == null)
		{
			return;
		}

		if (!appVariant.isTrackingSupported())
		{
			return;
		}

		if (!AppBase.getInstance().isReady())
		{
			return;
		}

		TrackingActivity.ActivityType recordType = Preferences.getInstance().getActivityType();

		if (activityTypes.length == 0)
		{
			MenuItemList menuItems = TrackingActivity.buildActivityTypeList(recordType);
			NavSpinnerAdapter adapter = new NavSpinnerAdapter(this, menuItems);

			activityTypeSpinner.setAdapter(adapter, menuItems.getSelected());
		}
		else
		{
			TrackingActivity.ActivityType[] allActivityTypes = addActivityType(activityTypes, recordType);

			// Two identical lists are built; one backs the adapter and the other supplies the
			// selected position.
			MenuItemList menuItems1 = TrackingActivity.buildActivityTypeListFrom(allActivityTypes, recordType);
			MenuItemList menuItems2 = TrackingActivity.buildActivityTypeListFrom(allActivityTypes, recordType);
			NavSpinnerAdapter adapter = new NavSpinnerAdapter(this, menuItems2);

			activityTypeSpinner.setAdapter(adapter, menuItems1.getSelected());
		}
	}

	/**
	 * Reloads the work sign layer 250 ms later on the UI thread, after the LQT screen returned
	 * neither a changed nor a deleted id.
	 */
	private void refreshWorkList()
	{
		if (workItemLayer != null)
		{
			Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ActivityMap.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							workItemLayer.reload();
						}
					});
				}
			}, 250);
		}
	}

	private boolean openSelectProject()
	{
		ProjectPickerDialog dialog = new ProjectPickerDialog();

		dialog.setListener(this);
		dialog.show(super.getSupportFragmentManager(), "Selectproject");

		return true;
	}

	private void showCompassMenu()
	{
		ContextMenu menu = new ContextMenu();

		menu.init(this);

		Compass.Mode mode = compass.getMode();

		// Disable is offered whenever the mode is not OFF or the map position reports a non-zero bearing
		// or a positive tilt. Each enable item appears only when that mode is not already active.
		if (mode != Compass.Mode.OFF || map.getMapPosition().getBearing() != 0 || map.getMapPosition().getTilt() > 0)
		{
			menu.addItem(R.id.action_compass_disable, R.drawable.ic_menu_compass_normal, R.string.label_compass_disable);
		}

		if (mode != Compass.Mode.C2D)
		{
			menu.addItem(R.id.action_compass_enable_2d, R.drawable.ic_menu_compass_2d, R.string.label_compass_enable_2d);
		}

		if (mode != Compass.Mode.C3D)
		{
			menu.addItem(R.id.action_compass_enable_3d, R.drawable.ic_menu_compass_3d, R.string.label_compass_enable_3d);
		}

		// Every choice goes through onActionSelected, which turns the compass ids into modes and
		// saves them.
		ContextMenu.OnItemClickListener listener = new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onItemClick(int id, ContextMenu.CheckState state)
			{
				ActivityMap.this.onActionSelected(id);
			}
		};

		menu.setOnItemClickListener(listener);
		menu.show(super.getFragmentManager(), "CompasContextMenu");
	}

	/**
	 * Ends playback mode. Nothing happens without a currentAdventure. The screen lock is released
	 * 5 seconds later on a timer, not at once, and the simulation controls come back.
	 */
	private void resetAdventureUi()
	{
		if (currentAdventure == null)
		{
			return;
		}

		resetControls();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Shared.applyAutoOrientation(this);
		}

		scheduleScreenRelease(false);
		setSimulationControlsVisible(true);

		adventureActive = false;

		if (distanceCoveredText != null)
		{
			distanceCoveredText.setText("");
		}

		if (distanceLeftText != null)
		{
			distanceLeftText.setText("");
		}

		if (altitudeText != null)
		{
			altitudeText.setText("");
		}

		adventurePanel.setVisibility(View.INVISIBLE);

		if (progressLine != null)
		{
			progressLine.setPosition(0.0, 1.0);
		}

		adventureInfoLayout.setVisibility(View.INVISIBLE);

		followButton.setImageResource(R.drawable.ic_run);
		followButton.setChecked(false);

		playbackButton.setVisibility(View.INVISIBLE);
		pauseButton.setVisibility(View.VISIBLE);

		// The emulation marker layer is removed from the map but the field keeps it; runAdventure
		// creates a new one for the next playback.
		if (emulationMarkerLayer != null && map != null)
		{
			map.layers().remove(emulationMarkerLayer);

			updateMapLayers();
		}

		// Without a player the method returns here, so currentAdventure and the header stay as
		// they were.
		if (adventurePlayer == null)
		{
			return;
		}

		adventurePlayer.stop();
		adventurePlayer = null;

		adventureDirectionText.setText("");

		adventureName.setText(currentAdventure.getName());

		String packageName = super.getPackageName();

		// The icon name joins the type code and difficulty: type code 12 with difficulty 3 gives
		// activity_12_3_adv_loc. getIdentifier returns 0 when no such drawable exists.
		StringBuilder resourceName = new StringBuilder();

		resourceName.append("activity_");
		resourceName.append(currentAdventure.getType().getCode());
		resourceName.append("_");
		resourceName.append(currentAdventure.getDifficulty());
		resourceName.append("_");
		resourceName.append("adv_loc");

		int resourceId = getResources().getIdentifier(resourceName.toString(), "drawable", packageName);

		adventureIcon.setImageResource(resourceId);
		currentAdventure = null;

		refreshAdventureInfo();
	}

	/**
	 * Without a live activity the bounds are fitted to the window display size and stored as the
	 * saved map position, so the map opens there next time.
	 */
	public static void showDownloadOnMap(GeoBounds bounds)
	{
		if (bounds == null)
		{
			return;
		}

		ActivityMap activityMap = instance;

		if (activityMap == null)
		{
			Display display = AppBase.getWindowDisplay();
			MapPosition currentPosition = Preferences.getCurrentMapPosition();

			currentPosition.setByBoundingBox(bounds, display.getWidth(), display.getHeight());
			Preferences.saveMapPosition(currentPosition);
		}
		else
		{
			activityMap.animateTo(1000, bounds);
		}
	}

	private long getAnimationDuration(MapPosition mapPosition, GeoPoint point)
	{
		return computeZoomDuration(mapPosition, point, 1000);
	}

	/**
	 * Clamps the spherical distance between the map centre and the point to the range [500,
	 * maxAnimationDuration]. With a max of 1000: 200 gives 500, 750 stays 750, 3000 gives 1000.
	 * The lower bound is applied last, so a max below 500 still yields 500.
	 */
	private long computeZoomDuration(MapPosition mapPosition, GeoPoint point, long maxAnimationDuration)
	{
		GeoPoint mapPoint = mapPosition.getGeoPoint();

		double distance = mapPoint.sphericalDistance(point);

		if (distance > maxAnimationDuration)
		{
			distance = maxAnimationDuration;
		}

		if (distance < 500)
		{
			distance = 500;
		}

		return (long) distance;
	}

	/**
	 * Refreshes one work sign marker by id after the LQT screen reported it changed.
	 */
	private void selectWorkItem(long id)
	{
		if (workItemLayer == null)
		{
			return;
		}

		workItemLayer.replaceSign(id);
	}

	/**
	 * Lists the installed region apps. Open goes to onVariantChosen, details to handleAppVariant
	 * and buy to openAppPage.
	 */
	private boolean openTagSelector()
	{
		RegionPickerDialog dialog = new RegionPickerDialog();
		AppListingGroup discovered = AppBase.getInstance().getAppVariant().loadInstalledApps(this, true);

		RegionPickerDialog.RegionListener listener = new RegionPickerDialog.RegionListener()
		{
			@Override
			public void onOpen(AppListing variant)
			{
				ActivityMap.this.onVariantChosen(variant);
			}

			@Override
			public void onDetails(AppListing variant)
			{
				ActivityMap.this.handleAppVariant(variant);
			}

			@Override
			public void onBuy(AppListing variant)
			{
				ActivityMap.this.openAppPage(variant);
			}
		};

		dialog.configure(new AppListingGroup[]{discovered}, listener, false);
		dialog.show(getFragmentManager(), "SelectTag");

		return true;
	}

	/**
	 * Each entry is checked when it matches the current coordinatesType, and any pick goes to
	 * onActionSelected, which saves and applies it.
	 */
	private void showCoordinatesMenu()
	{
		resetControls();

		ContextMenu menu = new ContextMenu();

		menu.init(this);

		menu.addCheckItem(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd, Shared.CoordinatesType.DD == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
		menu.addCheckItem(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm, Shared.CoordinatesType.DMM == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
		menu.addCheckItem(R.id.action_coordinates_type_dms, 0, R.string.label_settings_position_info_dms, Shared.CoordinatesType.DMS == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

		MapRegion[] mapRegions = AppBase.getInstance().getMapRegions();

		// the EGSA grid only applies to maps of Greece
		for (MapRegion region : mapRegions)
		{
			if (region == MapRegion.Greece)
			{
				menu.addCheckItem(R.id.action_coordinates_type_egsa, 0, R.string.label_settings_position_info_egsa, Shared.CoordinatesType.EGSA == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

				break;
			}
		}

		menu.addCheckItem(R.id.action_coordinates_type_utm, 0, R.string.label_settings_position_info_utm, Shared.CoordinatesType.UTM == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

		ContextMenu.OnItemClickListener itemListener = new ContextMenu.OnItemClickListener()
		{
			@Override
			public void onItemClick(int menuId, ContextMenu.CheckState state)
			{
				ActivityMap.this.onActionSelected(menuId);
			}
		};

		menu.setOnItemClickListener(itemListener);
		menu.show(super.getFragmentManager(), "Statistics");
	}

	/**
	 * Any exception from resetAdventureUi is swallowed, so callers outside the activity never see
	 * it.
	 */
	public static void resetAdventureUiStatic()
	{
		ActivityMap mapInstance = instance;

		if (mapInstance == null)
		{
			return;
		}

		try
		{
			mapInstance.resetAdventureUi();
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	/**
	 * Offers the adventure on the available-adventures button when isNear places the point within
	 * 1000 of it, and returns whether it did.
	 */
	private boolean checkAdventureNear(Adventure adventure, TrackPoint location)
	{
		if (location == null || adventure == null)
		{
			return false;
		}

		if (adventure.isNear(location, 1000.0))
		{
			ArrayList<Adventure> list = new ArrayList<>();

			list.add(adventure);
			setAdventures(list);

			return true;
		}

		return false;
	}

	/**
	 * Redraws without clearing, then hides balloons and renders; nothing happens before the map
	 * exists.
	 */
	private void updateMapLayers()
	{
		if (map == null)
		{
			return;
		}

		redrawMap(false);
		resetMapOverlay();
	}

    /**
     * Static helpers for other screens; each returns quietly when no map activity exists.
     */
    public static MessageControl getMessageControl() {
        if (instance == null) return null;
        return instance.findViewById(R.id.messageControl);
    }
    public static void reloadRouteInstance() {
        if (instance == null) return;
        instance.reloadRoute();
    }
    public static void reloadAdventuresInstance() {
        if (instance == null) return;
        instance.reloadAdventures();
    }
    public static void refreshOverlayInstance() {
        if (instance == null) return;
        instance.refreshOverlay();
    }
    /**
     * Hidden views become INVISIBLE, keeping their layout space.
     */
    private void setViewVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Returns the map centre as a TrackPoint, or null if reading the position fails.
     */
    private synchronized TrackPoint currentTrackPoint() {
        return currentTrackPoint(null);
    }
    /**
     * Uses the given position, or the map's current one when null; exceptions are logged and give
     * null.
     */
    private synchronized TrackPoint currentTrackPoint(MapPosition position) {
        try {
            GeoPoint point = (position == null ? map.getMapPosition() : position).getGeoPoint();
            return new TrackPoint(point.getLatitude(), point.getLongitude());
        } catch (Exception e) {
            AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
            return null;
        }
    }
    /**
     * Every call first hides the top panel, the adventure panel and the previous mode's panel and
     * shows the bottom status panel; the mode then picks which views the alias fields name. None
     * keeps the aliases from the previous mode.
     */
    private void applyMode(MapMode mode) {
        this.mode = mode;
        panelTop2.setVisibility(View.GONE);
        adventurePanel.setVisibility(View.GONE);
        controlPanel2.setVisibility(View.GONE);
        controlPanel3.setVisibility(View.VISIBLE);

        if (mode == MapMode.AdventureTrack) {
            if (statusShown) adventurePanel.setVisibility(View.VISIBLE);
            controlPanel2 = adventurePanel;
            progressLine = progressTasks;
            distanceCoveredText = distanceLeftSmallText;
            distanceLeftText = distanceRightSmallText;
            altitudeText = altitudeSmallText;
        }
        else if (mode == MapMode.AdventureSimulation) {
            controlPanel3.setVisibility(View.GONE);
            panelTop2.setVisibility(View.VISIBLE);
            controlPanel2 = panelTop2;
            progressLine = progressMap;
            distanceCoveredText = distanceLeftBigText;
            distanceLeftText = distanceRightBigText;
            altitudeText = altitudeBigText;
        }
        else if (mode == MapMode.Track) {
            if (statusShown) panelRight.setVisibility(View.VISIBLE);
            controlPanel2 = panelRight;
            // Track mode has no progress line and no second altitude text, so code using
            // progressLine or distanceLeftText must allow null.
            progressLine = null;
            distanceCoveredText = trackDistanceText;
            distanceLeftText = null;
            altitudeText = trackAltitudeText;
        }
        // The click listeners are set again on every call; both panels open the trip computer.
        panelRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTripComputer();
            }
        });
        adventurePanel.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTripComputer();
            }
        });
    }
    /**
     * The compass button hides in 3D mode; while a target is set the button is left as it is.
     */
    private void updateCompassImage() {
        if (compassImage == null) return;
        if (searchResultLayer.getTrack() != null) return;
        compassImage.setVisibility(compass.getMode() == Compass.Mode.C3D ? View.GONE : View.VISIBLE);
    }
    /**
     * The registered flag is cleared even if unregistering failed, so registerTimeReceiver can
     * register again unless permanently was true.
     */
    private void unregisterTimeReceiver(boolean permanently) {
        if (permanently) initialized = true;
        try {
            unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            // the receiver may not be registered
        }
        receiverRegistered = false;
    }
    /**
     * A new Adventure is loaded from adventureId on every call.
     */
    private boolean isPointInCurrentAdventure(TrackPoint point) {
        long id = adventureId;
        if (id == 0L) return false;
        return isPointInAdventure(new Adventure(id), point);
    }
    /**
     * Splits the value into whole groups of 60 and the rest: 135 gives 2 and 15, and 0 shows a
     * dash.
     */
    private String formatAscentTime(long value) {
        if (value == 0L) return "-";
        long major = (value - value % 60L) / 60L;
        return String.format(getString(R.string.label_ascent_time), major, value - 60L * major);
    }
    private void redrawMap(boolean clearFirst) {
        if (clearFirst) map.clearMap();
        map.updateMap(true);
    }
    /**
     * Collapsed, the details panel is gone and the top panel wraps its content; expanded, the
     * panel takes the adventure_info_big height.
     */
    private void setPanelCollapsed(boolean collapsed) {
        if (collapsed) {
            mainButton.setImageResource(R.drawable.ic_popup_btn_up);
            detailsPanel.setVisibility(View.GONE);
            panelTop2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            mainButton.setImageResource(R.drawable.ic_popup_btn_down);
            detailsPanel.setVisibility(View.VISIBLE);
            panelTop2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.adventure_info_big)));
        }
    }
    private boolean openDataActivity() {
        startActivityForResult(new Intent(this, ActivityData.class), 1004);
        return true;
    }
    /**
     * stopTracking is called with true; the action always reports itself handled.
     */
    private boolean stopRecording() {
        tracker.stopTracking(true);
        return true;
    }
    /**
     * Asks to exempt the app from battery optimizations on Android M and later, and only when it
     * is not already exempt.
     */
    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimizations() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) return;
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            // the settings screen is optional
        }
    }
    // Grows the box around its center by a factor of 2.8 on each side.
    private BoundingBox expandBoundingBox(BoundingBox box) {
        GeoPoint center = box.getCenterPoint();
        // Each edge is moved away from the center: for an edge value 11 around a center 10, this
        // gives 10 + (11 - 10) * 2.8 = 12.8.
        double minLatitude = center.getLatitude() - (center.getLatitude() - box.getMinLatitude()) * 2.8;
        double maxLatitude = center.getLatitude() + (box.getMaxLatitude() - center.getLatitude()) * 2.8;
        double minLongitude = center.getLongitude() - (center.getLongitude() - box.getMinLongitude()) * 2.8;
        double maxLongitude = center.getLongitude() + (box.getMaxLongitude() - center.getLongitude()) * 2.8;
        return new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }
    /**
     * New entries go at index size minus 2, below the two topmost layers: with 10 layers it lands
     * at index 8. An overlay already present is not added twice.
     */
    private void setAdventuresOverlayVisible(boolean visible) {
        Map currentMap = map;
        if (currentMap == null) return;
        Layers layers = currentMap.layers();
        if (visible) {
            if (layers.indexOf(adventuresOverlay) < 0) {
                layers.add(layers.size() - 2, adventuresOverlay);
                adventuresOverlay.update();
            }
        } else {
            layers.remove(adventuresOverlay);
        }
        // redrawMap runs after both adding and removing, so the layer state is refreshed either
        // way.
        redrawMap(false);
    }
    /**
     * Unforced, with the target distance label updated.
     */
    private void showDirection(long source, long target) {
        showDirection(source, target, false);
    }
    private void showDirection(long source, long target, boolean forced) {
        showDirection(source, target, true, forced);
    }
    /**
     * Shows the arrow and instruction text, then schedules resetDirection: 7 seconds for a forced
     * direction, 5 otherwise. The previous reset is removed first, so the timer restarts with each
     * new direction.
     */
    private void showDirection(long source, long target, boolean updateTarget, boolean forced) {
        // Example: two calls with source 100 and target 50 show once; with target -1 every call is
        // processed.
        if (lastDirectionSource == source && lastDirectionTarget == target && lastDirectionTarget >= 0L) return;
        lastDirectionSource = source;
        lastDirectionTarget = target;
        // a forced direction is not replaced by an ordinary one until it is hidden
        if (forced) {
            forcedDirection = true;
        } else if (forcedDirection) {
            return;
        }
        // A positive target updates the distance label, for example at 150 m.
        if (updateTarget && target > 0L) updateDirectionTarget(target);
        directionArrow.setVisibility(View.VISIBLE);
        directionImage.setVisibility(View.INVISIBLE);
        directionText.setVisibility(View.VISIBLE);
        metersText.setVisibility(View.INVISIBLE);
        int delay = forced ? 7000 : 5000;
        directionHandler.removeCallbacks(resetDirection);
        directionHandler.postDelayed(resetDirection, delay);
    }
    /**
     * Returns the map to browsing: simulation and path hidden, mode None, navigation panel gone.
     * With no adventure selected the adventure overlay comes back; otherwise the selected
     * adventure is shown again. Marker, sign, site and POI layers are re-enabled, the route layer
     * disabled and the adventures button enabled.
     */
    private void stopAdventure() {
        setSimulationActive(false);
        showPath(false, null);
        adventureRunning = false;
        applyMode(MapMode.None);
        activePanel.setVisibility(View.GONE);
        if (adventureId == 0L) {
            adventuresOverlay.setEnabled(true);
        } else {
            showAdventure(currentAdventure);
        }
        AdventureMarkerLayer2 layer = locationOverlay;
        if (layer != null) layer.setEnabled(true);
        setSignsVisible(true);
        setSitesVisible(true);
        updatePopupMenuItems();
        poiItemLayer.setEnabled(true);
        mapOverlay.setEnabled(false);
        availableAdventuresButton.setState(true);
    }
    /**
     * Confirmation before leaving a measurement with back; yes discards the recorded line, no
     * keeps measuring.
     */
    private void showMeasureCloseDialog() {
        View layout = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        AlertDialog.Builder yesAndNoDialog = new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.msg_measure_close) + "\n")
                .setPositiveButton(R.string.label_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackRecorder.clear();
                            }
                        })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(layout);

        yesAndNoDialog.show();
    }
    /**
     * Rebuilds the whole drawer list, including a new activity spinner, on each call. onMapLoaded
     * calls it after every map load, so drawerList must already be set by initSliderMenu.
     */
    private void buildDrawerMenu() {
        if (!Shared.AppConfig.isSupportsMapNavigationMenu()) return;
        boolean showHelp = Shared.AppConfig.getAppType() != Shared.AppType.Ubicarta;
        // Sign items need sign support and a sign type other than Simple.
        boolean showSigns = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() != Sign.Type.Simple;
        ArrayList<NavItem> items = new ArrayList<>();
        items.add(new NavMenuItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
        items.add(new NavMenuItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));
        items.add(new NavMenuItem(R.id.action_nearme, R.drawable.ic_menu_nearme, R.string.action_nearme));
        if (showSigns) {
            items.add(new NavMenuItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
            items.add(new NavMenuItem(R.id.action_projects, R.drawable.ic_menu_sign, R.string.menu_projects));
            items.add(new NavMenuItem(R.id.action_select_project, R.drawable.ic_menu_sign, R.string.label_select_project));
        }
        items.add(new NavSeparator(R.string.prefs_map));
        items.add(new NavMenuItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));
        MapInfo source = mapSettings;
        if (source != null) {
            if (source.hasLegend()) {
                items.add(new NavMenuItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
            }
            // Download is offered only for downloadable raster maps.
            if (source.isDownloadable() && source.getMapType() == Shared.MapType.Raster) {
                items.add(new NavMenuItem(R.id.action_map_download, R.drawable.ic_download, R.string.label_download));
            }
        }
        if (appVariant.isTrackingEnabled()) {
            items.add(new NavSeparator(R.string.menu_tracking_header));
            MenuItemList activities = TrackingActivity.buildActivityTypeList(Preferences.getInstance().getActivityType());
            activityTypeSpinner = new SpinnerItem(new NavSpinnerAdapter(this, activities), activities.getSelected());
            activityTypeSpinner.setListener(new SpinnerItem.SpinnerSelectionListener() {
                @Override
                public void onSpinnerSelected(NavSpinnerAdapter adapter, int position) {
                    if (suppressActivityChange) return;
                    ActivityEntry item = (ActivityEntry) adapter.getItem(position);
                    if (item == null) return;
                    int id = item.getId();
                    Preferences.getInstance().setActivityType(TrackingActivity.ActivityType.fromCode(id));
                }
            });
            items.add(activityTypeSpinner);
        }
        items.add(new NavSeparator(R.string.label_actions));
        if (Shared.AppConfig.isHasRegions()) {
            items.add(new NavMenuItem(R.id.action_select_region, R.drawable.ic_menu_select_app,
                    R.string.action_select_region));
        }
        items.add(new NavMenuItem(R.id.action_share_location, R.drawable.ic_share, R.string.action_share_location));
        items.add(new NavSeparator(R.string.menu_utils_header));
        items.add(new NavMenuItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));
        // The trip service entry needs an API level above JELLY_BEAN_MR1 and the trip service
        // option.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && Shared.AppConfig.isTripService()) {
            items.add(new NavMenuItem(R.id.action_trip_service, R.drawable.ic_menu_trip_service,
                    R.string.action_trip_service));
        }
        items.add(new NavMenuItem(R.id.action_trip_computer, R.drawable.ic_menu_trip_computer,
                R.string.action_trip_computer));
        if (Shared.AppConfig.isHasTools()) {
            items.add(new NavMenuItem(R.id.action_gps_info, R.drawable.ic_menu_satellites, R.string.menu_gps_info));
            items.add(new NavMenuItem(R.id.action_sun_moon, R.drawable.ic_action_sun_moon, R.string.action_sun_moon));
        }
        if (showHelp && Shared.AppConfig.getProvider() != Shared.ProviderType.Api) {
            items.add(new NavMenuItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));
            if (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta) {
                items.add(new NavMenuItem(R.id.action_sollerix, R.drawable.ic_menu_sollerix, R.string.sollerix));
            }
        }
        // Both adapter fields refer to the same adapter; refreshTrackingUi notifies it through
        // navAdapter.
        drawerAdapter = navAdapter = new NavItemAdapter(getApplicationContext(), items, true);
        drawerList.setAdapter(drawerAdapter);
    }
    /**
     * While recording, recording stops and the session ends. Otherwise a playing simulation is
     * ended, or free tracking starts when none plays. The menu is refreshed in every case.
     */
    private void handleRecordAction() {
        if (tracker.isRecording()) {
            stopRecording();
            finishSession();
        } else {
            AdventurePlayer player = adventurePlayer;
            if (player == null || !player.isPlaying()) {
                startFreeTracking();
            } else {
                finishSession();
            }
        }
        refreshTrackingUi();
    }
    /**
     * The choice is stored as its numeric code in text form; onResume reads it back with
     * Integer.parseInt.
     */
    private boolean applyCoordinatesType(Shared.CoordinatesType type) {
        coordinatesType = type;
        updateCoordinateViews(type);
        updateInfoDisplay(tracker.getLastPoint(), tracker.getTrack(), false);
        Preferences.getInstance().setCoordinatesType(Integer.toString(type.getCode()));
        return true;
    }
    private void toggleDrawer() {
        if (!Shared.AppConfig.isSupportsMapNavigationMenu()) return;
        if (drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
        } else {
            drawerLayout.openDrawer(drawerContent);
        }
    }
    private void refreshOverlay() {
        WaypointLayer overlay = poiLayer;
        if (overlay == null) return;
        overlay.reloadItems();
    }
    /**
     * UTM is shown in one text field; every other format splits latitude and longitude over two.
     */
    private void updateCoordinateViews(Shared.CoordinatesType type) {
        boolean utm = type == Shared.CoordinatesType.UTM;
        if (statusText1 != null) statusText1.setVisibility(utm ? View.INVISIBLE : View.VISIBLE);
        if (statusText2 != null) statusText2.setVisibility(utm ? View.INVISIBLE : View.VISIBLE);
        if (utmText != null) utmText.setVisibility(utm ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Hidden during playback. Otherwise shown only when enabled, with a last position, and not
     * while an adventure is selected without recording. It hides after 5 seconds unless a target
     * is set.
     */
    private void showLocationHint() {
        AdventurePlayer player = adventurePlayer;
        if (player != null && player.isPlaying()) {
            locationHint.setVisibility(View.INVISIBLE);
            return;
        }
        if (!locationHintEnabled) return;
        if (adventureId != 0L && !tracker.isRecording()) return;
        Tracker currentTracker = tracker;
        if (currentTracker != null && currentTracker.getLastPoint() != null) {
            locationHint.setVisibility(View.VISIBLE);
            if (searchResultLayer.getTrack() == null) {
                locationHintHandler.removeCallbacks(hideLocationHint);
                locationHintHandler.postDelayed(hideLocationHint, 5000L);
            }
        }
    }
    private void togglePanelCollapsed() {
        setPanelCollapsed(detailsPanel.getVisibility() == View.VISIBLE);
    }
    // Allows a new animation only when the previous one has had its time.
    private boolean tryBeginAnimation(long duration) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Example: an animation of 1000 ms started at time 0 blocks calls until 1100, so a call at
        // 1050 returns false. throttleStart starts at 0, so the first call always passes.
        if (throttleStart > 0L && throttleDuration > 0L && now - throttleStart < throttleDuration) return false;
        throttleStart = now;
        throttleDuration = duration + 100L;
        return true;
    }
    /**
     * Battery exemption prompt first, then GPS, then the time receiver.
     */
    private void startServices() {
        requestIgnoreBatteryOptimizations();
        startGps();
        startUpdates();
    }
    /**
     * The lock on and off items exclude each other and hide while recording; the status items
     * appear only while recording. menuItemsHidden hides all four.
     */
    private void updatePopupMenuItems() {
        Tracker currentTracker = tracker;
        boolean recording = currentTracker != null && currentTracker.isRecording();
        popupMenu.setItemVisible(R.id.action_location_lock_on, !followMode && !recording && !menuItemsHidden);
        popupMenu.setItemVisible(R.id.action_location_lock_off, followMode && !recording && !menuItemsHidden);
        popupMenu.setItemVisible(R.id.action_navigation_show_status_on, !statusShown && recording && !menuItemsHidden);
        popupMenu.setItemVisible(R.id.action_navigation_show_status_off, statusShown && recording && !menuItemsHidden);
    }
    /**
     * Only a last position from the gps provider counts; a network position or none shows the wait
     * message and returns false.
     */
    private boolean hasGpsFix() {
        Tracker currentTracker = tracker;
        if (currentTracker == null) return false;
        Location location = currentTracker.getLastPoint();
        if (location != null && location.getProvider().equals("gps")) return true;
        showMessageDialog(getString(R.string.msg_wait_for_gps_fix));
        return false;
    }

    /**
     * Maps a bearing in degrees to one of 24 arrow icons, each covering 15 degrees around its
     * angle, and to a label for 45-degree directions. Negative values get 360 added once. Example:
     * -10 becomes 350, which falls to the last branch, giving the 345 arrow with the 315 label.
     * hasTarget picks the _now label variants.
     */
    private DirectionArrow directionArrow(final float value, final boolean hasTarget) {
        float normalized = value;
        DirectionArrow arrow = new DirectionArrow();
        if (normalized < 0.0f) {
            normalized += 360f;
        }
        // The 0 sector wraps around north: anything above 352.5 or below 7.5, including values of
        // 360 or more.
        if (normalized > 352.5 || normalized < 7.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_0;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_0_now : R.string.label_direction_string_0;
        } else if (normalized < 22.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_15;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (normalized < 37.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_30;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (normalized < 52.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_45;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (normalized < 67.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_60;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_45_now : R.string.label_direction_string_45;
        } else if (normalized < 82.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_75;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (normalized < 97.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_90;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (normalized < 112.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_105;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_90_now : R.string.label_direction_string_90;
        } else if (normalized < 127.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_120;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (normalized < 142.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_135;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (normalized < 157.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_150;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
        } else if (normalized < 172.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_165;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_180_now : R.string.label_direction_string_180;
        } else if (normalized < 187.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_180;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_180_now : R.string.label_direction_string_180;
        } else if (normalized < 202.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_195;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_180_now : R.string.label_direction_string_180;
        } else if (normalized < 217.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_210;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (normalized < 232.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_225;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (normalized < 247.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_240;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_225_now : R.string.label_direction_string_225;
        } else if (normalized < 262.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_255;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (normalized < 277.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_270;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (normalized < 292.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_285;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_270_now : R.string.label_direction_string_270;
        } else if (normalized < 307.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_300;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else if (normalized < 322.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_315;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else if (normalized < 337.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_330;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        } else {
            arrow.iconRes = R.drawable.ic_navigation_arrow_345;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_315_now : R.string.label_direction_string_315;
        }
        return arrow;
    }

    private void reloadRoute() {
        if (mapOverlay == null) {
            return;
        }
        mapOverlay.reload();
    }

    /**
     * Only active matters: true hides the action panel and collapses the popup menu, false shows
     * the panel again. The drawer calls it while sliding.
     */
    private void setEditMode(final int mode, final boolean active) {
        final InfoPanel panel = actionMenu;
        if (active) {
            panel.hide();
            popupMenu.collapse();
        } else {
            panel.show();
        }
    }

    /**
     * Shown at most once ever: the flag is stored before the message appears.
     */
    private void showLinesHelp() {
        final Preferences preferences = Preferences.getInstance();
        if (preferences.isShowStartUpLinesHelp()) {
            return;
        }
        preferences.setShowStartUpLinesHelp(true);
        MessageDialog message = new MessageDialog();
        message.setMessage(super.getString(R.string.msg_activate_lines), R.string.label_ok);
        message.show(super.getFragmentManager(), "ShowLinesHelp");
    }

    /**
     * Example: [A, B] with C gives a new array [A, B, C]; with B the same array instance is
     * returned.
     */
    private TrackingActivity.ActivityType[] addActivityType(final TrackingActivity.ActivityType[] types, final TrackingActivity.ActivityType activityType) {
        for (TrackingActivity.ActivityType type : types) {
            if (type == activityType) {
                return types;
            }
        }
        final int activityTypeCount = types.length;
        final TrackingActivity.ActivityType[] extended = new TrackingActivity.ActivityType[activityTypeCount + 1];
        System.arraycopy(types, 0, extended, 0, types.length);
        extended[activityTypeCount] = activityType;
        return extended;
    }

    /**
     * Dismiss errors are ignored, and the field is cleared either way.
     */
    private void dismissDialog() {
        final AlertDialog alertDialog = dialog;
        if (alertDialog == null) {
            return;
        }
        try {
            alertDialog.dismiss();
        } catch (final Exception exception) {
            // no log entry
        }
        dialog = null;
    }

    /**
     * Sixteen labels, one per 22.5 degrees, centred on multiples of 22.5: 40 falls in the third
     * sector and 350 wraps to the first.
     */
    private String directionLabel(float direction) {
        if (direction < 0.0f) {
            direction += 360f;
        }
        final int labelId;
        if (direction < 11.25f) {
            labelId = R.string.label_direction_1;
        } else if (direction < 33.75f) {
            labelId = R.string.label_direction_2;
        } else if (direction < 56.25f) {
            labelId = R.string.label_direction_3;
        } else if (direction < 78.75f) {
            labelId = R.string.label_direction_4;
        } else if (direction < 101.25f) {
            labelId = R.string.label_direction_5;
        } else if (direction < 123.75f) {
            labelId = R.string.label_direction_6;
        } else if (direction < 146.25f) {
            labelId = R.string.label_direction_7;
        } else if (direction < 168.75f) {
            labelId = R.string.label_direction_8;
        } else if (direction < 191.25f) {
            labelId = R.string.label_direction_9;
        } else if (direction < 213.75f) {
            labelId = R.string.label_direction_10;
        } else if (direction < 236.25f) {
            labelId = R.string.label_direction_11;
        } else if (direction < 258.75f) {
            labelId = R.string.label_direction_12;
        } else if (direction < 281.25f) {
            labelId = R.string.label_direction_13;
        } else if (direction < 303.75f) {
            labelId = R.string.label_direction_14;
        } else if (direction < 326.25f) {
            labelId = R.string.label_direction_15;
        } else if (direction < 348.75f) {
            labelId = R.string.label_direction_16;
        } else {
            labelId = R.string.label_direction_1;
        }
        if (labelId == 0) {
            return "";
        }
        return super.getString(labelId);
    }

    private void reserved() {
        // empty
    }

    public static void updateThemeInstance() {
        final ActivityMap instance = ActivityMap.instance;
        if (instance == null) {
            return;
        }
        instance.updateTheme();
    }

    private boolean openGpsInfo() {
        super.startActivity(new Intent(this, ActivityGpsInfo.class));
        return true;
    }

    /**
     * Moves the map onto a new position while following. It skips while a running adventure is not
     * recording, during playback and while adventureLoaded is set. The 3D compass uses a shorter
     * 500 ms animation.
     */
    private void updateCenter(final TrackPoint point) {
        if (adventureRunning && !tracker.isRecording()) {
            return;
        }
        if (adventureActive) {
            return;
        }
        if (adventureLoaded) {
            return;
        }
        // locateTrackPoint also refreshes the coordinate readout; its flag tells whether the
        // position already lies near the map centre.
        PointFlag locateFlag = locateTrackPoint(point, true);
        if (point == null) {
            return;
        }
        final Compass.Mode mode = compass.getMode();
        int duration = 1000;
        if (mode == Compass.Mode.C3D) {
            adventureFlag = true;
            duration = 500;
        } else {
            // lastUpdateTime is in seconds, so following resumes once more than 10 seconds have
            // passed since the last drag.
            if (!adventureFlag && (Calendar.getInstance().getTimeInMillis() / 1000L) - lastUpdateTime > 10) {
                adventureFlag = true;
            }
        }
        // Both followMode and adventureFlag must be true, and the locate result must not be
        // flagged, before the map moves.
        if (followMode && adventureFlag) {
            // A flagged result means the position is within updateDistance's zoom threshold of the
            // centre, so the map is already in place and no animation runs.
            if (locateFlag.getFlag()) {
                return;
            }
            map.getMapPosition().setPosition(point.toGeoPoint());
            animateToPoint(duration, point.toGeoPoint());
        }
    }

    public static void scheduleRefresh() {
        final ActivityMap mainActivity = ActivityMap.instance;
        if (mainActivity == null) {
            return;
        }
        mainActivity.delayedOverlayRefresh();
    }

    /**
     * Editing hides the top and bottom control frames and shows the edit control; false restores
     * them.
     */
    private void setControlsEditing(final boolean value) {
        setViewVisible(R.id.frameControlsBottom, !value);
        setViewVisible(R.id.frameControlsTop, !value);
        setViewVisible(R.id.editControl, value);
    }

    private boolean openAppHelp() {
        AppInfoHelper.openAppHelp(this);
        return true;
    }

    private boolean centerOnTracker() {
        return centerOnCurrentPoint(0);
    }

    private void hideArrow() {
        final ImageView image = crossImage;
        if (image == null) {
            return;
        }
        image.setVisibility(View.GONE);
    }

    /**
     * Reloads sign markers 250 ms later on the UI thread; without the sign layer nothing is
     * scheduled.
     */
    private void delayedOverlayRefresh() {
        if (infoLayer2 == null) {
            return;
        }
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoLayer2.reloadSigns();
                    }
                });
            }
        }, 250);
    }

    private void setMenuItemVisible(final Menu menu, final int id, final boolean visible) {
        setMenuItemState(menu, id, visible, 0, 0);
    }

    private boolean openMapHelp() {
        AppInfoHelper.openAppInfoFor(this, mapSettings);
        return true;
    }

    /**
     * Animates to the last position, at the given zoom when above 0. The compass is turned off for
     * the move and its mode restored 1 second later by setCompassMode, unless locked or already
     * off. Without a position it still returns true.
     */
    private boolean centerOnCurrentPoint(final int hint) {
        final TrackPoint point = tracker != null ? tracker.getLastPoint() : null;
        if (point == null) {
            return true;
        }
        hideArrow();
        final Compass.Mode mode = compass.getMode();
        if (mode != Compass.Mode.OFF) {
            compass.setMode(Compass.Mode.OFF);
        }
        MapPosition position = map.getMapPosition();
        position.setPosition(point.toGeoPoint());
        if (hint > 0) {
            position.setZoomLevel(hint);
        }
        animateToCoordinates(1000, position);
        setCompassMode(mode);
        if (searchResultLayer.getTrack() == null) {
            altitudeView.setVisibility(View.GONE);
        }
        return true;
    }

    public static void reloadSitesInstance() {
        final ActivityMap activity = ActivityMap.instance;
        if (activity == null) {
            return;
        }
        activity.reloadSites();
    }

    /**
     * Zero for the string or icon id leaves that part of the item unchanged.
     */
    private void setMenuItemState(final Menu menu, final int id, final boolean visible, final int stringId, final int iconId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            return;
        }
        item.setVisible(visible);
        if (stringId != 0) {
            item.setTitle(stringId);
        }
        if (iconId != 0) {
            item.setIcon(iconId);
        }
    }

    /**
     * No context menu appears while a track is recording. Search entries are added only when the
     * map supports search, and the map search entry only for the SolleRix map type. The measure
     * entry is always present.
     */
    private void showContextMenu(final double latitude, final double longitude) {
        if (TrackRecorder.isRecording()) {
            return;
        }
        final ContextMenu menu = new ContextMenu();
        menu.init(this);
        if (mapSettings.supportsSearch()) {
            menu.addItem(R.id.action_search_near, R.drawable.ic_menu_search_black, R.string.label_search_near);
            if (mapSettings.getMapType() == Shared.MapType.SolleRix) {
                menu.addItem(R.id.action_search_map, R.drawable.ic_menu_search_black, R.string.label_search_map);
            }
        }
        menu.addItem(R.id.action_measure_start, R.drawable.ic_measure_start_black, R.string.label_measure_start);
        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(final int result, final ContextMenu.CheckState checkState) {
                handlePopupAction(result, latitude, longitude);
            }
        });
        menu.show(ActivityMap.super.getFragmentManager(), "MapContextMenu");
    }

    /**
     * Replaces the base map: old base layers are removed, the source looked up by name, published
     * as the current map and its id saved. Nothing happens until the app is ready.
     */
    private void loadMap(String mapName) {
        if (!AppBase.getInstance().isReady()) {
            return;
        }
        clearLayers();
        CurrentMap.set(mapSettings = MapSourceRegistry.getInstance().getSource(mapName));
        TileProviders.configure(mapSettings.getProviderConfig());
        Preferences.setMapName(mapSettings.getId());
        updateMapControls();
        if (mapSettings.getMapType() == Shared.MapType.Raster) {
            // Raster maps use a disk tile cache with a raster layer above a tile grid.
            MapRenderer.setBackgroundColor(-4079170);
            TileDiskCache loader = tileLoader = new TileDiskCache();
            (rasterTileSource = new StoredTileSource(loader, mapSettings)).setCacheSize(16384L);
            mapSettings.setTileSource(rasterTileSource);
            gridLayer = new TileGridLayer(map, -4802893, 2.4F, 12);
            (rasterLayer = new AdventureTouchLayer(map, mapSettings, 4)).setListener(this);
            // The grid takes index 0 and the raster layer the index just above VTM's event layer, so
            // both sit before any layers added later, the grid stays beneath the raster tiles and a
            // double tap reaches the raster layer before the event layer takes it for a zoom.
            addLayerAt(0, gridLayer);
            addLayerAt(map.layers().indexOf(map.getEventLayer()) + 1, rasterLayer);
        }
        else {
            MapFileTileSource secondarySource = null;
            // Switching away from raster drops the raster source and cache references.
            if (rasterTileSource != null) {
                rasterTileSource = null;
            }
            if (tileLoader != null) {
                tileLoader = null;
            }
            MapRenderer.setBackgroundColor(-789521);
            if (mapSettings.getMapType() == Shared.MapType.VectorVtm) {
                // The VTM tile file is named from Shared.AppConfig.getDefaultMap(), not from the
                // mapName argument, so every VTM map setting reads the same file.
                UrlTileSource tileSource = new OSciMap4TileSource();
                SqliteTileCache provider = new SqliteTileCache(this, "osm",
                        Shared.AppConfig.getDefaultMap() + ".map");
                provider.setCacheSize(16384L);
                tileSource.setCache(provider);
                (vectorLayer = new MapTouchLayer(map, tileSource)).setProvider(this);
                buildingLayer = new BuildingLayer(map, vectorLayer);
                labelLayer = new LabelLayer(map, vectorLayer);
                addLayer(vectorLayer);
                addLayer(buildingLayer);
                addLayer(labelLayer);
            }
            else {
                String mapPath = mapSettings.getFilePath();
                MapFileTileSource mapSource = mapSettings.createTileSource();
                mapSource.setPreferredLanguage(LocaleSupport.getDefaultLocale().getLanguage());
                mapSource.setMapFile(mapPath);
                mapSource.open();
                org.oscim.tiling.source.mapfile.MapInfo mapInfo = mapSource.getMapInfo();
                File secondaryFile;
                // A secondary map file is used only when the map header is an ExtendedMapInfo
                // flagged as having one.
                if (mapInfo instanceof ExtendedMapInfo && ((ExtendedMapInfo) mapInfo).hasSecondaryMap) {
                    secondaryFile = MapFileManager.getSecondaryMapFile(mapPath);
                }
                else {
                    secondaryFile = null;
                }
                if (secondaryFile != null) {
                    secondarySource = mapSettings.createTileSource();
                    secondarySource.setPreferredLanguage(LocaleSupport.getDefaultLocale().getLanguage());
                    secondarySource.setMapFile(secondaryFile.getAbsolutePath());
                    secondarySource.open();
                }
                // Optional companions found beside the map file: a vector overlay with its own
                // labels and an MBTiles raster overlay.
                File overlayFile = MapFileManager.getOverlayMapFile(mapPath);
                if (overlayFile != null) {
                    MapFileTileSource overlaySource = new MapFileTileSource();
                    overlaySource.setMapFile(overlayFile.getAbsolutePath());
                    overlayVectorLayer = new MapTouchLayer(map, overlaySource);
                    overlayLabelLayer = new LabelLayer(map, overlayVectorLayer);
                }
                File rasterFile = MapFileManager.getRasterOverlayFile(mapSettings.getFilePath());
                if (rasterFile != null) {
                    UrlTileSource rasterSource = new OSciMap4TileSource();
                    MbTilesSource fileProvider = new MbTilesSource(rasterFile);
                    fileProvider.setCacheSize(4096L);
                    rasterSource.setCache(fileProvider);
                    rasterOverlayLayer = new BitmapTileLayer(map, rasterSource);
                }
                // The secondary vector layer is added before the main one, so it is drawn beneath
                // it.
                if (secondarySource != null) {
                    addLayer(secondaryVectorLayer = new MapTouchLayer(map, secondarySource));
                    secondaryDataLayer = new TileGeometryLayer(map, secondarySource);
                    secondaryLabelLayer = new LabelLayer(map, secondaryVectorLayer);
                }
                (vectorLayer = new MapTouchLayer(map, mapSource)).setProvider(this);
                mapDataLayer = new TileGeometryLayer(map, mapSource);
                buildingLayer = new BuildingLayer(map, vectorLayer);
                labelLayer = new LabelLayer(map, vectorLayer);
                // Layer order: base map, overlays, data, labels, buildings, main labels
                addLayer(vectorLayer);
                if (overlayVectorLayer != null) {
                    addLayer(overlayVectorLayer);
                }
                if (rasterOverlayLayer != null) {
                    addLayer(rasterOverlayLayer);
                }
                addLayer(mapDataLayer);
                if (secondaryDataLayer != null) {
                    addLayer(secondaryDataLayer);
                }
                if (overlayLabelLayer != null) {
                    addLayer(overlayLabelLayer);
                }
                if (secondaryLabelLayer != null) {
                    addLayer(secondaryLabelLayer);
                }
                addLayer(buildingLayer);
                addLayer(labelLayer);
                MapPosition startPosition = map.getMapPosition();
                // No position yet: show the whole map
                if (startPosition.getLatitude() == 0.0 || startPosition.getLongitude() == 0.0) {
                    animateTo(1000L, new GeoBounds(mapSource.getMapInfo().boundingBox));
                }
            }
            updateTheme();
        }
        // Example: a saved zoom of 18 on a map with maximum 16 is set to 16 before the redraw.
        MapPosition position = map.getMapPosition();
        // Limit to the zoom level supported by the map
        if (position.zoomLevel > mapSettings.getMaxZoom()) {
            position.setZoomLevel(mapSettings.getMaxZoom());
            map.setMapPosition(position);
        }
        // clearMap drops tiles of the previous source; onMapLoaded then applies the theme and
        // rebuilds the drawer.
        map.clearMap();
        map.updateMap(true);
        onMapLoaded();
    }

    private void restartHideTimer() {
        infoBarHandler.removeCallbacks(hideInfoBar);
        infoBarHandler.postDelayed(hideInfoBar, 5000L);
    }

    private void reloadSites() {
        if (siteLayer == null) {
            return;
        }
        siteLayer.reloadSites();
    }

    private void updateVisibleRect() {
        bounds = getSystemBarInsets();
    }

    public static void reloadActiveMap() {
        if (instance == null) {
            return;
        }
        instance.reloadMap();
    }

    private void hideAdventurePhoto() {
        photoButton.setVisibility(View.GONE);
    }

    public static void refreshActivePathLayer() {
        if (instance == null) {
            return;
        }
        instance.refreshPathLayer();
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey to false by reflection, so the
     * platform reports no hardware menu key; any failure is ignored.
     */
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {}
    }

    /**
     * Loads the map chosen by MapFileManager on the UI thread; when it names none, the current map
     * stays.
     */
    private void reloadMap() {
        final String mapName = new MapFileManager(this).getMapToLoad();
        if (mapName == null) {
            return;
        }
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.loadMap(mapName);
            }
        });
    }

    private void hidePoiPhotos() {
        poiButton.setVisibility(View.GONE);
        poiImageView.setVisibility(View.GONE);
    }

    private void refreshPathLayer() {
        if (pathLayer == null) {
            return;
        }
        pathLayer.update();
    }

    /**
     * Normal shows the path works control, Lqt the LQT control, Both shows both; hiding resets and
     * hides both. Either control may be null when the sign type is not Simple.
     */
    private void showWorksControls(boolean visible, PathWorks.PathType type) {
        if (pathWorksControl != null) {
            pathWorksControl.uncheckAll();
            if (visible) {
                boolean showPath = type == PathWorks.PathType.Normal || type == PathWorks.PathType.Both;
                pathWorksControl.setVisibility(showPath ? View.VISIBLE : View.GONE);
            }
            else {
                pathWorksControl.setVisibility(View.GONE);
            }
        }
        if (lqtWorksControl != null) {
            lqtWorksControl.resetAll();
            if (visible) {
                boolean showLqt = type == PathWorks.PathType.Lqt || type == PathWorks.PathType.Both;
                lqtWorksControl.setVisibility(showLqt ? View.VISIBLE : View.GONE);
            }
            else {
                lqtWorksControl.setVisibility(View.GONE);
            }
        }
    }

    private boolean showNearFavorites() {
        Intent intent = new Intent(this, ActivityFavorites.class);
        intent.putExtra("is_near", true);
        super.startActivity(intent);
        return true;
    }

    /**
     * Runs on the loading thread; when no nearby adventure is found the available-adventures
     * button is switched off on the UI thread.
     */
    private void checkAdventures(boolean locationOnly) {
        if (!findNearbyAdventures(locationOnly, null)) {
            super.runOnUiThread(this::clearAvailableAdventures);
        }
    }

    private void hideAdventureLayers() {
        adventureLayer.setEnabled(false);
        locationOverlay.removeAllItems();
        locationOverlay.setEnabled(false);
    }

    /**
     * Returns false only when no activity exists. True does not mean the message was shown:
     * queueFcmMessage still drops it when push is off or the location is not valid.
     */
    public static boolean onFcmMessage(FcmMessage fcmMessage) {
        if (instance == null) {
            return false;
        }
        instance.queueFcmMessage(fcmMessage);
        return true;
    }

    // Switch to search mode
    private void setSearchMode(boolean searching) {
        BalloonOverlay.hideAll();
        boolean adventureTrack = false;
        // Only the layers above the first RoutePathLayer layer are switched
        for (Layer layer : map.layers()) {
            if (!adventureTrack) {
                if (layer instanceof RoutePathLayer) {
                    adventureTrack = true;
                }
            }
            else if (layer instanceof SearchMarkerLayer) {
                layer.setEnabled(searching);
                if (!searching) {
                    ((SearchMarkerLayer) layer).reload();
                }
            }
            else if (layer instanceof FavoriteLayer) {
                layer.setEnabled(searching);
                if (!searching) {
                    ((FavoriteLayer) layer).reset();
                }
            }
            else {
                layer.setEnabled(!searching);
            }
        }
        // The control frames swap with the stop-search control.
        setViewVisible(R.id.frameControlsBottom, !searching);
        setViewVisible(R.id.frameControlsTop, !searching);
        setViewVisible(R.id.stopSearch, searching);
    }

    /**
     * While recording, the photo belongs to the tracker's adventure; otherwise to the played
     * adventure.
     */
    private void openCurrentPhoto() {
        resetControls();
        openPhotoViewer(tracker != null && tracker.isRecording() ? tracker.getAdventure() : currentAdventure, currentPhoto);
    }

    /**
     * Hides the start-adventure item first, then searches; only a search with results posts them
     * to the button.
     */
    private boolean findNearbyAdventures(boolean locationOnly, TrackPoint location) {
        setAdventureStartOnUi(false);
        return searchNearbyAdventures(locationOnly, location);
    }

    /**
     * A running simulation is stopped first. The mode is reset only when no adventure is active,
     * and Track mode is kept so the recording panels stay.
     */
    private void leaveAdventureMode() {
        if (simulationActive) {
            stopSimulation();
        }
        if (!adventureActive && !simulationActive) {
            if (mode == MapMode.Track) {
                return;
            }
            applyMode(MapMode.None);
            setCurrentAdventure(null);
            refreshControls();
        }
    }

    /**
     * Dropped when messaging is off or the location lacks valid coordinates. The arrival time is
     * kept in seconds and the item is shown on the UI thread.
     */
    private void queueFcmMessage(FcmMessage message) {
        if (!Shared.AppConfig.isFcmMessaging()) {
            return;
        }
        if (message != null && message.getLocation().hasValidCoordinates()) {
            lastMessageTime = Calendar.getInstance().getTimeInMillis() / 1000L;
            messagesSeen = false;
            final UserLocation item = new UserLocation(message.getFromUser(), message.getTitle(), null, message.getLocation());
            messages.add(item);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.showUserLocation(item);
                }
            });
        }
    }

    /**
     * Does nothing when the share item is already checked.
     */
    private void enableShareLocation() {
        int shareItem = R.id.action_share_location;
        if (actionMenu.isChecked(shareItem)) {
            return;
        }
        actionMenu.setChecked(shareItem, true);
        actionMenu.refresh();
    }

    /**
     * Shows a short preview of a playback photo or POI and hides it 2 seconds later. A photo
     * without an adventure is dropped, and with neither left nothing happens.
     */
    private void showPreview(Adventure adventure, AdventurePhoto photo, Poi poi) {
        if (adventure == null) {
            photo = null;
        }
        if ((photo == null) && (poi == null)) {
            return;
        }
        // samePhoto compares photo addresses, and a comparison of POI ids replaces it whenever a
        // POI is given; it only decides whether the image is set again.
        boolean samePhoto = photo != null && currentPhoto != null
                && currentPhoto.getAddress().equals(photo.getAddress());
        if (poi != null) {
            samePhoto = selectedPoi != null
                    && selectedPoi.getId() == poi.getId();
        }
        if (photo != null) {
            hidePoiPhotos();
            if (!samePhoto) {
                BitmapDrawable drawable = adventure.getPhoto(photo, false);
                photoButton.setImageDrawable(drawable);
                photoButton.setVisibility(View.VISIBLE);
            }
            // Hide the photo after 2 seconds
            photoHandler.removeCallbacks(hidePhoto);
            photoHandler.postDelayed(hidePhoto, 2000L);
            currentPhoto = photo;
        }
        else {
            hideAdventurePhoto();
            if (!samePhoto) {
                BitmapDrawable drawable = poi.getPhotoBitmap();
                // The POI's own photo goes in the small image view, otherwise its type image in
                // the button; the other view is hidden.
                ImageView hiddenView;
                if (drawable == null) {
                    Drawable bitmap = super.getResources().getDrawable(poi.getImage());
                    poiButton.setImageDrawable(bitmap);
                    poiButton.setVisibility(View.VISIBLE);
                    hiddenView = poiImageView;
                }
                else {
                    poiImageView.setImageDrawable(drawable);
                    poiImageView.setVisibility(View.VISIBLE);
                    hiddenView = poiButton;
                }
                hiddenView.setVisibility(View.GONE);
            }
            poiHandler.removeCallbacks(hidePoi);
            poiHandler.postDelayed(hidePoi, 2000L);
            selectedPoi = poi;
        }
    }

    private void setAdventures(ArrayList<Adventure> adventures) {
        availableAdventuresButton.setAdventures(adventures);
    }

    /**
     * Imports the file at the given path through ImportProgressDialog; the result reaches
     * applyDownload.
     */
    private void importData(String fileName) {
        Intent intent = new Intent();
        intent.setData(FileUtils.getFileUri(this, new File(fileName)));
        ImportProgressDialog downloadFragment = new ImportProgressDialog();
        downloadFragment.setImport(intent, new ImportProgressDialog.ImportResultListener() {
            @Override
            public void onResult(boolean result, GeoBounds bounds) {
                ActivityMap.this.applyDownload(result, bounds);
            }
        });
        downloadFragment.show(super.getFragmentManager(), "IMPORTDATA");
    }

    /**
     * Exactly one status frame shows for A, B or C and the choice is saved; any other value leaves
     * all three hidden.
     */
    private boolean setStatisticsType(Shared.StatisticsType value) {
        this.statisticsType = value;
        Preferences.getInstance().setStatisticsType(value);
        bottomPanel2.setVisibility(View.INVISIBLE);
        gpsInfo.setVisibility(View.INVISIBLE);
        statistics.setVisibility(View.INVISIBLE);
        if (value == Shared.StatisticsType.TypeA) {
            bottomPanel2.setVisibility(View.VISIBLE);
        }
        else if (value == Shared.StatisticsType.TypeB) {
            gpsInfo.setVisibility(View.VISIBLE);
        }
        else if (value == Shared.StatisticsType.TypeC) {
            statistics.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * A POI linked to a site opens the linked POI screen with its id and coordinates; otherwise a
     * dialog shows its image and name.
     */
    private void openSelectedPoi() {
        resetControls();
        if (selectedPoi == null) {
            return;
        }
        AdventureSite site = new AdventureSite(selectedPoi.getLatitude(),
                selectedPoi.getLongitude(),
                selectedPoi.getTnId());
        if (site.isLinked()) {
            Intent intent = new Intent(this, ActivityLinkPoi.class);
            intent.putExtra("poi_id", site.getPoiId());
            intent.putExtra("args_lat", site.getLatitude());
            intent.putExtra("args_lng", site.getLongitude());
            intent.putExtra("args_hide_menu", true);
            super.startActivity(intent);
        }
        else {
            MapPoiDialog dialog = new MapPoiDialog();
            dialog.setPoi(selectedPoi.getImage(), selectedPoi.getName());
            dialog.show(super.getSupportFragmentManager(), "MapPoi");
        }
    }

    /**
     * Finds adventures near the position, only with no adventure selected, a tracker and no
     * recording. A test against the saved overall boundary grown by 250 m comes first, then each
     * adventure's boundary grown by 250 m, and finally isNear within 250 in Search mode, where any
     * result above -1 counts.
     */
    private boolean searchNearbyAdventures(boolean locationOnly, TrackPoint point) {
        if (adventureId != 0L) {
            return false;
        }
        // No adventure if tracker off
        if (tracker == null) {
            return false;
        }
        // No adventure if recording
        if (tracker.isRecording()) {
            return false;
        }
        // Get current position
        if (point == null) {
            point = tracker.getLastPoint();
        }
        if (point == null) {
            return false;
        }
        // Check if inside the adventure bounding box
        BoundingBox boundary = Preferences.getInstance().getAdventureBoundary();
        if (boundary == null) {
            return false;
        }
        if (!boundary.extendMeters(250).contains(point.toGeoPoint())) {
            return false;
        }
        ArrayList<Adventure> adventures = new AdventureList(false);
        final ArrayList<Adventure> nearby = new ArrayList<Adventure>();
        for (Adventure adventure : adventures) {
            BoundingBox adventureBounds = adventure.getBoundary();
            if (adventureBounds != null && adventureBounds.extendMeters(250).contains(point.toGeoPoint())) {
                adventure.loadInfo(false);
                if (adventure.isNear(point, 250.0, Adventure.NearType.Search) > -1) {
                    nearby.add(adventure);
                }
            }
        }
        if (nearby.size() == 0) {
            return false;
        }
        // Results go to the button on the UI thread; errors there are ignored.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityMap.this.setAdventures(nearby);
                }
                catch (Exception ex) {}
            }
        });
        workerThread = null;
        return true;
    }

    private void playNavigationAlert(long distance) {
        playAlerts(distance, true, true, false);
    }

    /**
     * Reloads the simple sign layer 250 ms later on the UI thread, after the work item screen
     * returned neither id.
     */
    private void scheduleWorkItemReload() {
        if (adventureHelper != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityMap.this.adventureHelper.reload();
                        }
                    });
                }
            }, 250L);
        }
    }

    private boolean setStatusShown(boolean shown) {
        statusShown = shown;
        boolean recording = tracker != null && tracker.isRecording();
        if (recording) {
            // The panel changes only while recording, but statusShown is updated either way.
            activePanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        // refreshAdventureInfo then updates the status menu items to match.
        refreshAdventureInfo();
        return true;
    }

    /**
     * Animates to the bounds parsed from the BOUNDARY_COMMAND string when they parse and are
     * valid.
     */
    private void handleBoundaryCommand(Bundle extras) {
        GeoBounds bounds = GeoBounds.parse(extras.getString("BOUNDARY_COMMAND", ""));
        if (bounds != null && bounds.isValid()) {
            map.animator().animateTo(bounds);
        }
    }

    /**
     * Example: a first alert at distance 120 of type TrackingOut plays; the next call with the
     * same type returns at once, and a new type at distance 120 also returns because the distance
     * matches.
     */
    private void updateTrackingType(long journeyDistance, TrackingDirections.TrackingTypeEnum trackingType) {
        if (navigationType == trackingType) {
            return;
        }
        if (lastAlertDistance == journeyDistance) {
            return;
        }
        lastAlertDistance = journeyDistance;
        navigationType = trackingType;
        playNavigationAlert(journeyDistance);
    }

    public static void replaceWorkItemInstance(long id) {
        if (instance == null) {
            return;
        }
        instance.replaceWorkItem(id);
    }

    /**
     * The placeholder view takes the status bar height so controls start below it.
     */
    private void setStatusBarHeight(int height) {
        View view = super.findViewById(R.id.viewStatusBar);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the POI with this key across all the adventure's activities and moves to it without a
     * marker. The break leaves only the inner loop, so a match in a later activity replaces an
     * earlier one.
     */
    private boolean openPoiByKey(Adventure adventure, String poiKey) {
        if (adventure == null) {
            return false;
        }
        if (poiKey == null || poiKey.length() == 0) {
            return false;
        }
        Poi target = null;
        for (PoiActivity activity : adventure.getActivities()) {
            for (Poi poi : activity.getPois()) {
                if (poi.getKey().equals(poiKey)) {
                    target = poi;
                    break;
                }
            }
        }
        if (target == null) {
            return false;
        }
        moveToPoi(target, 1000, false);
        return true;
    }

    /**
     * Returns true when tracking may start now: below Android Q or with background location
     * granted. Otherwise it asks and returns false; yes requests the permission, no starts anyway
     * with confirmed set.
     */
    private boolean requestBackgroundLocation(final Adventure adventure, final int index, final PathWorks.PathType type) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        View titleView = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissionsThenStart(adventure, index, type);
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                beginAdventure(adventure, index, type, true);
            }
        };
        dialog = new AlertDialog.Builder(this).setMessage("\n" + getString(R.string.permission_location_background_ask) + "\n")
            .setPositiveButton(R.string.label_yes, yesListener).setNegativeButton(R.string.label_no, noListener)
            .setCustomTitle(titleView).show();
        return false;
    }

    /**
     * Wakes the screen on the first alert, when ms equals Tracker.minimumFixCount. The vibration
     * pattern lists off and on times in ms, starting at once: 100 on, 85 off, 100 on, 85 off, 350
     * on; other alerts buzz once for 250 ms. -1 means no repeat. Sound needs both the flag and the
     * preference.
     */
    private void playAlerts(long ms, boolean sound, boolean vibrate, boolean staleFix) {

        Preferences prefs = Preferences.getInstance();

        boolean first = ms == Tracker.minimumFixCount;
        if (first) {
            ScreenWaker.wakeUp(this);
        }

        if (vibrate && prefs.isGpsNavigationVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                long[] pattern = first ? new long[]{0, 100, 85, 100, 85, 350} : new long[]{0, 250};
                vibrator.vibrate(pattern, -1);
            }
        }

        if (sound && prefs.isGpsNavigationSound()) {
            SoundPlayer.playSound(this, SoundPlayer.RawType.Arpeggio);
        }
    }

    /**
     * Hands the value to the simple sign layer's replaceSign; without that layer nothing happens.
     */
    private void replaceWorkItem(long elapsed) {
        if (adventureHelper == null) {
            return;
        }
        adventureHelper.replaceSign(elapsed);
    }

    /**
     * Tears down in order: the POI-near listener, base layers, tracker and marker layers, then the
     * map after unbinding input and events, the view, and finally instance. Each field is nulled
     * after its layer is cleared, so a second call finds nothing to release.
     */
    private void releaseResources() {

        TrackingListeners.remove(poiNearListener);
        clearLayers();

        if (tracker != null) {
            tracker.dispose();
            tracker = null;
        }

        if (tracker2 != null) {
            tracker2.clearTracks();
            tracker2 = null;
        }

        if (poiLayer != null) {
            poiLayer.removeAllItems();
            poiLayer = null;

        }
        if (layerOverlay != null) {
            layerOverlay.removeAllItems();
            layerOverlay = null;
        }
        if (kLayer != null) {
            kLayer.clearItems();
            kLayer = null;
        }
        if (map != null) {
            map.input.unbind(this);
            map.events.unbind(this);

            flushPending();
            map.clearMap();
            map.destroy();
            map = null;
        }
        if (mapView != null) {
            mapView.onPause();
            mapView = null;
        }

        if (layer != null) {
            layer.clearItems();
            layer = null;
        }
        if (searchHandler2 != null) {
            searchHandler2.clearAll();
            searchHandler2 = null;
        }

        if (mapSettings != null) {
            mapSettings = null;
        }



        setTrackOverlayVisible(false);

        stopThread();

        ResourceStack.removeByClass(this);
        instance = null;
    }

    /**
     * The pointer layer goes above all layers added so far; the Tracker draws with it and the
     * route layer and resumes its view state.
     */
    private void startTracker() {
        gpsPointerLayer = new GpsPointerLayer(map);
        map.layers().add(gpsPointerLayer);
        tracker = new Tracker(this, gpsPointerLayer, routeLayer);
        tracker.resumeTrackingView();
    }

    /**
     * Reloads every marker layer 250 ms later on the UI thread; exceptions from the app variant's
     * refresh are ignored.
     */
    private void refreshViews() {
        final ActivityMap activity = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (infoLayer2 != null) {
                            infoLayer2.reloadSigns();
                        }
                        if (adventureHelper != null) {
                            adventureHelper.reload();
                        }
                        if (adventureHelper != null) {
                            adventureHelper.reload();
                        }
                        if (poiLayer != null) {
                            poiLayer.reloadItems();
                        }
                        if (tracker2 != null) {
                            tracker2.reload();
                        }
                        try {
                            appVariant.onRefresh();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        }, 250);
    }

    /**
     * Reads the waypoint from the database; zero coordinates are skipped, otherwise it becomes the
     * target.
     */
    private void focusPoint(long pointId) {
        DatabaseWrapper db = Databases.getMainWritable();
        Waypoint point = new Waypoint(db, pointId);
        db.close();
        if (point.getLat() == 0 || point.getLon() == 0) {
        }
        else {
            onTrackLoaded(point);
        }
    }

    /**
     * Posted, not run inline; the posted runnable reads instance when it runs.
     */
    public static void requestFlush() {
        if (instance == null) {
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                instance.flushPending();
            }
        });
    }

    public static ActivityMap getInstance() {
        return instance;
    }

    private void setupMap(MapView mapView) {
        // map must be set here before any layer is created, since every later method reads it.
        map = mapView.map();


        MapPosition position = Preferences.getCurrentMapPosition();
        // A stored position is used only when both latitude and longitude are non-zero. Otherwise the map is
        // moved after 2000 ms to the saved adventure bounds if valid, or else to the default
        // centre.
        if (position.getLatitude() != 0 && position.getLongitude() != 0) {
            map.setMapPosition(position);
            mapPositioned = true;
        }
        else {
            GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();
            if (bounds != null && bounds.isValid()) {
                mapPositioned = true;
                final GeoBounds b = bounds;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                map.animator().animateTo(1000L, b);
                            }
                        });
                    }
                }, 2000);
            }
            else {
                final MapPosition p = MapDefaults.defaultCenter();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                map.animator().animateTo(1000L, p);
                            }
                        });
                    }
                }, 2000);
            }
        }
    }

    /**
     * Keeps the saved theme matched to the map kind. A vector map with a non-default theme is
     * forced to SOLLERIX, a non-vector map with the default theme is forced to DEFAULT, and raster
     * maps are left untouched.
     */
    private void updateTheme() {

        if (mapSettings.getMapType() == Shared.MapType.Raster) {
            return;
        }

        Preferences prefs = Preferences.getInstance();
        Themes theme = prefs.getVectorMapTheme();
        if (mapSettings.isVectorMap() && !theme.isDefault()) {
            theme = Themes.SOLLERIX;
            prefs.setVectorMapTheme(theme.getThemeName());
        }
        else if (!mapSettings.isVectorMap() && theme.isDefault()) {
            theme = Themes.DEFAULT;
            prefs.setVectorMapTheme(theme.getThemeName());
        }

        // The loaded theme's text is scaled by the font size preference before it is applied.
        IRenderTheme themeData = ThemeLoader.load(theme);
        themeData.scaleTextSize(Preferences.getInstance().getVectorMapFontSize());
        map.setTheme(themeData, true);
    }

    private boolean openProfiles() {
        Intent intent = new Intent(this, ActivityProfiles.class);
        super.startActivity(intent);
        return true;
    }

    /**
     * Removes every base-map layer loadMap may have added and nulls the fields, so the next
     * loadMap starts clean. Marker and track overlays stay.
     */
    private void clearLayers() {
        if (rasterLayer != null) {
            map.layers().remove(rasterLayer);
            rasterLayer.setListener(null);
            rasterLayer.onDetach();
            rasterLayer = null;
            System.gc();
        }
        if (gridLayer != null) {
            removeOverlay(gridLayer);
            gridLayer = null;
        }
        if (rasterOverlayLayer != null) {
            removeOverlay(rasterOverlayLayer);
            rasterOverlayLayer = null;
        }
        if (vectorLayer != null) {
            removeOverlay(vectorLayer);
            vectorLayer = null;
        }
        if (overlayLabelLayer != null) {
            removeOverlay(overlayLabelLayer);
            overlayLabelLayer = null;
        }
        if (overlayVectorLayer != null) {
            removeOverlay(overlayVectorLayer);
            overlayVectorLayer = null;
        }
        if (mapDataLayer != null) {
            removeOverlay(mapDataLayer);
            mapDataLayer = null;
        }

        if (buildingLayer != null) {
            removeOverlay(buildingLayer);
            buildingLayer = null;
        }
        if (labelLayer != null) {
            removeOverlay(labelLayer);
            labelLayer = null;
        }
        if (secondaryVectorLayer != null) {
            removeOverlay(secondaryVectorLayer);
            secondaryVectorLayer = null;
        }
        if (secondaryDataLayer != null) {
            removeOverlay(secondaryDataLayer);
            secondaryDataLayer = null;
        }
        if (secondaryLabelLayer != null) {
            removeOverlay(secondaryLabelLayer);
            secondaryLabelLayer = null;
        }
    }

    @SuppressLint("SetTextI18n")
    private boolean updateDistance(TrackPoint here, TrackPoint lastPoint) {

        if (adventureLoaded) {
            return false;
        }

        // A track held by searchResultLayer takes precedence over the lastPoint passed in.
        TrackPoint target = searchResultLayer.getTrack();
        if (target != null) {
            lastPoint = target;
        }

        if (here == null || lastPoint == null) {
            return false;
        }

        float distance = here.distanceTo(lastPoint);
        // The waypoint threshold shrinks as the zoom level rises: if it is 15, the limit is -(15 -
        // 21) * 5 = 30, and at 21 or more it is 0 or below. It is taken before distance is
        // rescaled for display.
        boolean waypoint = distance <= -(map.getMapPosition().getZoomLevel() - 21) * 5;
        if (distance > 0) {
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setMinimumFractionDigits(0);

            String altUnits = TrackingData.getAltitudeUnit();
            float divisor = TrackingData.getUnitType() == TrackingData.UnitType.Metric ? 1000 : (8 * 660);

            // Metric distances above 1000 are divided by 1000 and shown with 2 decimals and the
            // long unit, so 2500 reads 2.50 in an English locale. Otherwise the divisor is 5280;
            // shorter distances keep 0 decimals with the altitude unit.
            if (distance > divisor) {
                distance /= divisor;
                numberFormat.setMaximumFractionDigits(2);
                numberFormat.setMinimumFractionDigits(2);
                altUnits = TrackingData.getLongDistanceUnit();
            }
            if (distanceText != null) {
                distanceText.setText(numberFormat.format(distance) + altUnits);
            }
        }
        return waypoint;
    }

    public static void triggerAlert() {
        if (instance == null) {
            return;
        }
        instance.playAlert();
    }

    /**
     * The title is the app name, or a debug marker in debug builds; the subtitle is the app name
     * when ready, otherwise updateSubtitle chooses it.
     */
    private void updateActionBar(ActionBar ab) {
        if (ab == null) {
            return;
        }
        try {
            ab.setIcon(null);
        } catch (Exception ex) {
        }
        ab.setTitle(DebugFlags.isDebug() ? "-- DEBUG --" : super.getString(R.string.app_name));

        if (AppBase.getInstance().isReady()) {
            String info = super.getString(R.string.app_name);
            ab.setSubtitle(info);
            if (navDrawer != null) {
                navDrawer.setSubtitle(info);
            }
        }
        else {
            updateSubtitle();
        }
    }

    /**
     * Opens the variant's own screen under request code 1007; without an intent nothing happens.
     */
    private boolean openAppVariantIntent() {
        Intent intent = appVariant.createLaunchIntent();
        if (intent == null) {
            return true;
        }
        super.startActivityForResult(intent, 1007);
        return true;
    }

    synchronized private void flushPending() {
    }

    /**
     * Above JELLY_BEAN the keep-screen-on flag is cleared; older versions release the wake lock
     * taken by acquireScreenLock.
     */
    private void releaseScreenLock() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            if (wakeLock == null) {
                return;
            }
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Same pattern as the first alert in playAlerts, without checking the preferences.
     */
    private void playAlert() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 100, 85, 100, 85, 350};
        if (v != null) {
            v.vibrate(pattern, -1);
        }
        SoundPlayer.playSound(this, SoundPlayer.RawType.Arpeggio);
    }

    /**
     * Refreshes the drawer and the floating menu items from the tracker state.
     */
    private void refreshTrackingUi() {
        BaseAdapter adapter = navAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateMenuItems(tracker.isRecording(), tracker.isMapOnly());
    }

    private void refreshUpdatesButton() {
        AvailableUpdatesButton button = (AvailableUpdatesButton) super.findViewById(R.id.imgAvailableUpdates);
        if (button == null) {
            return;
        }
        button.refreshAvailable(true);
    }

    private void dismissMessageDialog() {
        if (messageDialog == null) {
            return;
        }
        try {
            messageDialog.dismiss();
        } catch (Exception ex) {
        }
        messageDialog = null;
    }

    /**
     * The delayed release runs on a Timer thread and so goes through releaseScreenLockUi to reach
     * the UI thread.
     */
    private void scheduleScreenRelease(boolean immediate) {
        if (immediate) {
            releaseScreenLock();
        }
        else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    releaseScreenLockUi();
                }
            }, 5000);
        }
    }

    /**
     * Disabled first, then removed; failures are ignored.
     */
    private void removeOverlay(Layer overlay) {
        if (overlay == null) {
            return;
        }
        try {
            overlay.setEnabled(false);
            map.layers().remove(overlay);
        } catch (Exception ex) {
        }
    }

    /**
     * Start items show when not tracking, the adventure start only with an adventure selected;
     * stop, pause and resume show while tracking, with pause and resume chosen by the second flag.
     */
    private void updateMenuItems(boolean tracking, boolean recording) {
        actionMenu.setItemVisible(R.id.action_tracking_start, !tracking);
        actionMenu.setItemVisible(R.id.action_tracking_start_adventure, !tracking && adventureId != 0);

        actionMenu.setItemVisible(R.id.action_tracking_stop, tracking);
        actionMenu.setItemVisible(R.id.action_tracking_pause, tracking && !recording);
        actionMenu.setItemVisible(R.id.action_tracking_resume, tracking && recording);
        actionMenu.refresh();
    }

    private void showStartupPanel() {
        if (startupShown) {
            return;
        }
        startupShown = true;
        Preferences prefs = Preferences.getInstance();
        // The start-up overlay (help, adventures, POIs) shows once per session while its "show
        // again" box stays ticked, and only where the app may draw over other apps.
        if (prefs.isShowStartUp() && !prefs.isShowStartUpHelpInstance()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.provider.Settings.canDrawOverlays(this))) {
            prefs.setShowStartUpHelpInstance(true);
            super.startService(new Intent(this, StartupScreen.class));
        }
        // The drawer opens once ever, and the action panel is hidden so the drawer is seen.
        if (prefs.isShowStartUpMenu()) {
            return;
        }
        prefs.setShowStartUpMenu(true);

        if (Shared.AppConfig.isSupportsMapNavigationMenu()) {
            drawerLayout.openDrawer(drawerContent);
        }
        setEditMode(0, true);
    }

    /**
     * Interrupts the worker thread if alive; errors are ignored and the field is cleared.
     */
    private void stopThread() {
        if (workerThread == null) {
            return;
        }
        try {
            if (workerThread.isAlive()) {
                workerThread.interrupt();
            }
        } catch (Exception ex) {
        }
        workerThread = null;
    }

    private void releaseScreenLockUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseScreenLock();
            }
        });
    }

    private void showTargetMenu() {
        ContextMenu menu = new ContextMenu();
        menu.init(this);
        menu.addItem(1, 0, R.string.label_target_delete);
        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int id, ContextMenu.CheckState state) {
                resetTracking();
            }
        });
        menu.show(super.getFragmentManager(), "TargetContextMenu");
    }

    /**
     * true hides the recorded track and false shows the tracking layer again; the menu then
     * follows the tracker.
     */
    private boolean toggleTracking(boolean on) {
        if (tracker == null) {
            return true;
        }
        if (on) {
            tracker.hideTrack();
        }
        else {
            tracker.showTrackingLayer();
        }
        updateMenuItems(tracker.isRecording(), tracker.isMapOnly());
        return true;
    }

    /**
     * Each bubble is a new PoiBubbleOverlay over mapView.
     */
    private void showPoiBubble(PoiMarker marker) {
        PoiBubbleOverlay bubble = new PoiBubbleOverlay(mapView);
        marker.addToLayer(bubble, mapView);
    }

    /**
     * Ordered shutdown: the lock is released and position saved before the activity finishes, list
     * positions reset, the project session ended through setCurrentProject(null) and recording
     * paused. The slide animation plays in the foreground or for other brands.
     */
    private void finishActivity() {
        finishing = true;
        scheduleScreenRelease(true);
        saveMapPosition();
        super.onBackPressed();
        Preferences prefs = Preferences.getInstance();
        prefs.setListItemIndex(ActivityAdventures.class.getSimpleName(), 0);
        prefs.setListItemIndex(ActivityPois.class.getSimpleName(), 0);
        setCurrentProject(null);
        if (tracker != null) {
            tracker.pauseRecording();
        }
        super.finish();
        if (AppBase.isInForeground() || !AppBase.isMainBrand()) {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        if (!AppBase.isInForeground()) {
            running = false;
            AppBase.getInstance().clearPreferencesDelayed();
        }
    }

    /**
     * Above JELLY_BEAN the window keeps the screen on; older versions hold a bright wake lock with
     * no timeout until releaseScreenLock.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireScreenLock() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (manager == null) {
                return;
            }
            wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
            if (wakeLock == null) {
                return;
            }
            wakeLock.acquire();
        }
    }

    /**
     * Clears the target point and its selection, refreshes the readout from the last position and
     * briefly shows the info bar.
     */
    private void resetTracking() {
        poiLayer.restoreSelected();
        searchResultLayer.clearTrack();
        if (tracker != null) {
            updateInfoDisplay(tracker.getLastPoint(), tracker.getTrack(), false);
        }
        showStatusCountdown();
        resetMapOverlay();
    }

    /**
     * Enabling reloads the app markers, disabling clears them; without the layer it does nothing.
     */
    private void setAppLayerState(boolean enabled) {
        if (appLayer == null) {
            return;
        }
        if (enabled) {
            appLayer.reload();
        }
        else {
            appLayer.clearItems();
        }
    }

    private boolean openPreferences() {
        Intent intent = new Intent(this, ActivityPreference.class);
        super.startActivityForResult(intent, 1003);
        return true;
    }

    private void closeSearch() {
        if (searchController != null) {
            searchController = null;
        }
        setSearchMode(false);
    }

    /**
     * Clears the marker layer and disables the adventure overlay until the MarkerLoader result
     * re-enables it in applyAdventureData.
     */
    private void reloadAdventures() {
        if (layer != null) {
            layer.clearItems();
        }
        if (searchHandler2 != null) {
            searchHandler2.setEnabled(false);
            searchHandler2.clearAll();
        }

        MarkerLoader loader = new MarkerLoader(this);
        loader.start();
    }

    /**
     * Turns the compass off in both the view and the saved preference, and zeroes the viewport
     * rotation and tilt and the compass offset.
     */
    private void resetCompass() {
        compass.setMode(Compass.Mode.OFF);
        Preferences.getInstance().setCompassMode(Compass.Mode.OFF);

        map.viewport().setRotation(0);
        map.viewport().setTilt(0);
        compass.setOffset(0, 0);
        if (!followMode) {
            return;
        }
        // Turning the compass off this way also ends following.
        followMode = false;
        adventureFlag = false;
        drawing = false;
        refreshAdventureInfo();
    }

    /**
     * Enabling loads POIs into the layer and disabling clears them.
     */
    private void setPoiLayerState(boolean enabled) {
        if (kLayer == null) {
            return;
        }
        if (enabled) {
            kLayer.loadPois();
        }
        else {
            kLayer.clearItems();
        }
    }

    /**
     * data.adventures is used without a null check; markers are replaced one at a time.
     */
    private void applyAdventureData(AdventureGroup data) {
        if (layer != null) {
            for (AdventureMarker marker : data.markers) {
                layer.replaceItem(marker);
            }
        }
        if (searchHandler2 != null) {
            searchHandler2.setEnabled(true);
            searchHandler2.setAdventures(data.adventures);
        }
        updateMapLayers();
        // The spinner is limited to the activity types these adventures use.
        requestActivityUpdates(data.adventures.getTrackingActivityTypes());
    }

    public static void clearRunningFlag() {
        running = false;
    }

    private PointFlag locateTrackPoint(TrackPoint point, boolean updateStatistics) {
        return resolvePosition(point, updateStatistics, null);
    }

    /**
     * A failure to stop the service is ignored, so splashDone is set in every case.
     */
    private void stopSplashService() {
        try {
            super.stopService(new Intent(this, SplashScreen.class));
        } catch (Exception ignored) {
        }
        this.splashDone = true;
    }

    private void clearAdventureIfSelected() {
        if (this.adventureId == 0L) {
            return;
        }
        clearAdventure();
    }

    /**
     * Runs 500 ms after onResume: the tracker view resumes and, while recording, the readout
     * refreshes with statistics.
     */
    private void updateTracking() {
        Tracker currentTracker = this.tracker;
        if (currentTracker == null) {
            return;
        }
        try {
            currentTracker.resumeTrackingView();
            if (!this.tracker.isRecording()) {
                return;
            }
            updateInfoDisplay(this.tracker.getLastPoint(), this.tracker.getTrack(), true);
        } catch (Exception exception) {
            AppBase.getInstance().getLogger().logExceptionFor(exception, getClass());
        }
    }

    private PointFlag resolvePosition(TrackPoint point, boolean updateStatistics, MapPosition position) {
        if (this.adventureLoaded) {
            return null;
        }
        boolean tilted = this.map.getMapPosition().getTilt() != 0.0f;
        Tracker currentTracker;
        TrackPoint candidate;
        // The explicit point wins, otherwise the tracker's last position. Without either, the map
        // centre is used.
        if (point == null && (currentTracker = this.tracker) != null) {
            candidate = currentTracker.getLastPoint();
        } else {
            candidate = point;
        }
        boolean useTrackerPoint;
        if (candidate == null) {
            candidate = currentTrackPoint(position);
            useTrackerPoint = false;
        } else if (this.compass.getMode() != Compass.Mode.C3D) {
            TrackPoint mapPoint = currentTrackPoint(position);
            useTrackerPoint = updateDistance(candidate, mapPoint);
            if (!useTrackerPoint) {
                candidate = mapPoint;
            }
        } else {
            useTrackerPoint = false;
        }
        if (candidate != null) {
            point = candidate;
        }
        if (point == null) {
            return null;
        }
        // Follow is allowed only when the map tilt is exactly 0, the map point won over the tracker
        // point, and the compass is not in C3D mode. Any one of these turns the arrow off.
        this.followEnabled = !tilted && !useTrackerPoint && this.compass.getMode() != Compass.Mode.C3D;
        if (this.searchResultLayer.getTrack() == null) {
            // The arrow and altitude views are touched only while searchResultLayer holds no
            // track.
            this.crossImage.setVisibility(this.followEnabled ? View.VISIBLE : View.GONE);
        }
        if (!this.followEnabled && this.searchResultLayer.getTrack() == null) {
            this.altitudeView.setVisibility(View.GONE);
        }
        Tracker trackerNow = this.tracker;
        updateInfoDisplay(point, trackerNow != null ? trackerNow.getTrack() : null, updateStatistics);
        return new PointFlag(point, useTrackerPoint);
    }

    /**
     * Each entry's check state mirrors the current statisticsType. A selection is handed to
     * onActionSelected.
     */
    private void showStatisticsMenu() {
        resetControls();
        ContextMenu menu = new ContextMenu();
        menu.init(this);
        menu.addCheckItem(R.id.action_statistics_type_a, 0, R.string.action_statistics_type_a,
                this.statisticsType == Shared.StatisticsType.TypeA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
        menu.addCheckItem(R.id.action_statistics_type_b, 0, R.string.action_statistics_type_b,
                this.statisticsType == Shared.StatisticsType.TypeB ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int itemId, ContextMenu.CheckState checkState) {
                ActivityMap.this.onActionSelected(itemId);
            }
        });
        menu.show(super.getFragmentManager(), "Statistics");
    }

    /**
     * Three items start hidden and updateMenuItems shows them by tracking state. With Simple signs
     * the work sign entry takes the place of measuring.
     */
    private void setupFloatMenu() {
        boolean simpleSigns = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple;
        this.actionMenu = new InfoPanel(this);
        this.actionMenu.addItem(R.id.action_location_center, R.drawable.ic_float_menu_location_center);
        this.actionMenu.addItem(R.id.action_tracking_start_adventure, R.drawable.ic_float_menu_play_adventure, false);
        this.actionMenu.addItem(R.id.action_tracking_start, R.drawable.ic_float_menu_play);
        this.actionMenu.addItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop, false);
        this.actionMenu.addItem(R.id.action_tracking_pause, R.drawable.ic_float_menu_pause, false);
        this.actionMenu.addItem(R.id.action_tracking_resume, R.drawable.ic_float_menu_resume, false);
        if (simpleSigns) {
            this.actionMenu.addItem(R.id.action_add_workitem_sign, R.drawable.ic_float_menu_workitem_sign);
            this.actionMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
        } else {
            this.actionMenu.addItem(R.id.action_add_point, R.drawable.ic_float_menu_point_add);
            this.actionMenu.addItem(R.id.action_measure_start, R.drawable.ic_menu_measure);
        }
        this.actionMenu.setListener(new InfoPanel.Listener() {
            @Override
            public void onOpen() {
                // Opening the panel closes the drawer, popup menu and balloons.
                if (Shared.AppConfig.isSupportsMapNavigationMenu()) {
                    ActivityMap.this.drawerLayout.closeDrawers();
                }
                ActivityMap.this.popupMenu.collapse();
                BalloonOverlay.hideAll();
            }

            @Override
            public void onItemSelected(int itemId) {
                ActivityMap.this.handleMenuAction(itemId);
            }
        });
        this.actionMenu.refresh();
    }

    private void handleFirstFix(TrackPoint point) {
        // This runs once: every path past this check sets firstFixHandled, including the case
        // with no stored boundary.
        if (this.firstFixHandled) {
            return;
        }
        BoundingBox boundary = Preferences.getInstance().getAdventureBoundary();
        if (boundary == null) {
            this.firstFixHandled = true;
            return;
        }
        // Follow mode is enabled only when the point lies in the stored boundary extended by
        // 250 m. It is not saved to preferences.
        if (boundary.extendMeters(250).contains(point.toGeoPoint())) {
            setFollowMode(true, false);
        }
        this.firstFixHandled = true;
    }

    /**
     * Flips reversed and rebuilds the adventure from its id, reversing it when set; running
     * playback is reset first.
     */
    private void toggleAdventureDirection() {
        if (this.adventureId == 0L) {
            return;
        }
        AdventurePlayer player = this.adventurePlayer;
        if (player != null && player.isPlaying()) {
            resetAdventureUiLater();
        }
        boolean reverse;
        if (this.reversed) {
            this.reversed = false;
            reverse = false;
        } else {
            this.reversed = true;
            reverse = true;
        }
        Adventure adventure = new Adventure(this.adventureId);
        disableNavigation();
        if (reverse) {
            adventure = adventure.reverse();
        }
        applyMode(MapMode.None);
        prepareAdventure(adventure);
        showAdventure(adventure);
    }

    /**
     * Hiding the item also closes the message dialog.
     */
    private void setAdventureStartEnabled(boolean enabled) {
        this.actionMenu.setItemVisible(R.id.action_tracking_start_adventure, enabled);
        this.actionMenu.refresh();
        if (!enabled) {
            dismissMessageDialog();
        }
    }

    /**
     * Refreshes the coordinate and altitude texts and, in Track mode with updateStatistics, the
     * speed, distance and altitude figures. The point is replaced by the map centre unless it lies
     * within the threshold. Exceptions are logged.
     */
    @SuppressLint("SetTextI18n")
    private void updateInfoDisplay(TrackPoint point, TrackingData data, boolean updateStatistics) {
        if (this.adventureLoaded) {
            return;
        }
        try {
            TrackPoint current = currentTrackPoint();
            if (point == null || !updateDistance(point, current)) {
                point = current;
            }
            if (point == null) {
                return;
            }
            double latitude = point.getLatitude();
            double longitude = point.getLongitude();
            Shared.CoordinatesType type = this.coordinatesType;
            // Outside the EGSA bounds the coordinates are shown as UTM
            if (type == Shared.CoordinatesType.EGSA) {
                // EGSA is kept for longitudes 19 to 30 and latitudes 34 to 43, bounds included; a
                // longitude of 18.5 switches to UTM.
                if (!(longitude < 19.0) && !(longitude > 30.0) && !(latitude < 34.0) && !(latitude > 43.0)) {
                    if (this.egsaFallback) {
                        updateCoordinateViews(type);
                        this.egsaFallback = false;
                    }
                } else {
                    type = Shared.CoordinatesType.UTM;
                    updateCoordinateViews(type);
                    this.egsaFallback = true;
                }
            }
            if (type == Shared.CoordinatesType.UTM) {
                if (this.utmText != null) {
                    this.utmText.setText(UtmFormatter.formatUtm(latitude, longitude));
                }
            } else {
                if (type == Shared.CoordinatesType.EGSA) {
                    // The converted x and y replace longitude and latitude before formatting; the
                    // format type stays the selected one.
                    CoordinateConverter.Cartesian cartesian = new CoordinateConverter().transform(latitude, longitude);
                    if (cartesian != null) {
                        latitude = cartesian.y;
                        longitude = cartesian.x;
                    }
                }
                if (this.statusText1 != null) {
                    this.statusText1.setText(CoordinateFormatter.format(this.coordinatesType, latitude, true));
                }
                if (this.statusText2 != null) {
                    this.statusText2.setText(CoordinateFormatter.format(this.coordinatesType, longitude, false));
                }
            }
            if (this.statusText3 != null) {
                int altitude = (int) point.getAltitude();
                // A zero altitude without altitude data shows as empty.
                if (altitude == 0 && !point.hasAltitude()) {
                    this.statusText3.setText("");
                } else {
                    this.statusText3.setText(altitude + " " + TrackingData.getDistanceUnit());
                }
            }
            if (!updateStatistics) {
                return;
            }
            if (this.mode != MapMode.Track) {
                return;
            }
            this.numberFormat.setMaximumFractionDigits(2);
            this.numberFormat.setMinimumFractionDigits(2);
            this.speedText.setText(this.numberFormat.format(data.getCurrentSpeed()) + TrackingData.getSpeedUnit());
            this.speedAvgText.setText(this.numberFormat.format(data.getAverageSpeed()) + TrackingData.getSpeedUnit());
            this.numberFormat.setMaximumFractionDigits(0);
            this.numberFormat.setMinimumFractionDigits(0);
            this.distanceCoveredText.setText(this.numberFormat.format(data.getDistance2d()) + TrackingData.getDistanceUnit());
            this.altitudeText.setText(this.numberFormat.format(data.getCurrentAltitude()) + TrackingData.getDistanceUnit());
            this.altitudeMaxText.setText(this.numberFormat.format(data.getAscent()) + TrackingData.getDistanceUnit());
            this.altitudeMinText.setText(this.numberFormat.format(data.getDescent()) + TrackingData.getDistanceUnit());
        } catch (Exception exception) {
            AppBase.getInstance().getLogger().logExceptionFor(exception, ActivityMap.class);
        }
    }

    /**
     * Builds the whole layer stack in drawing order, each above the last: adventures, favorites,
     * tracks, route, highlight, adventure path, recorded route, waypoints, POIs, app markers,
     * adventure markers, search, sites, target, signs, user locations, path editing, the goto
     * pointer and the compass. Then the map is bound for input and the tracker starts.
     */
    private void initMapLayers() {
        this.mapView = (MapView) super.findViewById(R.id.mapView);
        setupMap(this.mapView);
        loadMap(Preferences.getCurrentTileSource());
        MarkerSymbol adventureSymbol = SvgBitmap.markerSymbol(null, SvgBitmap.ViewType.Map);
        MarkerSymbol startSymbol = loadMarkerSymbol("adventures/flag_start");
        MarkerSymbol stopSymbol = loadMarkerSymbol("adventures/flag_stop");
        // the marker loader hands the adventures to layer and searchHandler2
        this.searchHandler2 = this.adventuresOverlay = new AdventureOverlay(this.map, this.adventureTapListener);
        this.map.layers().add(this.adventuresOverlay);
        this.favoriteLayer = new FavoriteLayer(this.map);
        this.map.layers().add(this.favoriteLayer);
        this.adventureSwitch = new AdventureLayer3(this.map);
        this.map.layers().add(this.adventureSwitch);
        this.tracker2 = this.adventureOverlay = new TrackLayer2(this.mapView, this.trackItemListener);
        this.map.layers().add(this.adventureOverlay);
        this.mapOverlay = new RouteLayer(this.map);
        this.map.layers().add(this.mapOverlay);
        this.areaLayer = this.highlightLayer = new HighlightLayer(this.map);
        this.map.layers().add(this.areaLayer);
        this.adventureLayer = new AdventureLayer(this.map);
        this.map.layers().add(this.adventureLayer);
        this.routeLayer = new TrackLayer(this.map);
        this.map.layers().add(this.routeLayer);
        RoutePathLayer routePathLayer = this.pathLayer = new RoutePathLayer(this.map);
        this.map.layers().add(routePathLayer);
        this.poiLayer = new WaypointLayer(this.mapView, new WaypointSymbols(this, false), this.trackingPointListener);
        this.map.layers().add(this.poiLayer);
        this.layerOverlay = new PoiLayer2(this.mapView, this.adventureLayerListener);
        this.map.layers().add(this.layerOverlay);
        this.adventureItemLayer = new PoiLayer3(this.mapView, this.adventureUnitTapListener);
        this.map.layers().add(this.adventureItemLayer);
        this.appLayer = new AppMarkerLayer(this.mapView, this.emptyLayerListener);
        this.map.layers().add(this.appLayer);
        this.adventureOverlay2 = new AdventureLayer2(this.mapView, startSymbol, stopSymbol, this.adventurePhotoListener);
        this.map.layers().add(this.adventureOverlay2);
        this.kLayer = this.poiItemLayer = new PoiLayer(this.mapView, this.symbolListener);
        this.map.layers().add(this.poiItemLayer);
        this.adventureStartMarkerLayer = new AdventureMarkerLayer3(this.map, adventureSymbol, this.adventureItemListener);
        this.map.layers().add(this.adventureStartMarkerLayer);
        this.layer = this.locationOverlay = new AdventureMarkerLayer2(this.map, adventureSymbol, this.adventureClickListener2);
        this.map.layers().add(this.locationOverlay);
        this.searchLayer = new SearchMarkerLayer(this.map, adventureSymbol);
        this.searchLayer.setListener(this.searchItemListener);
        this.map.layers().add(this.searchLayer);
        this.siteLayer = new SiteLayer(this.mapView, this.siteClickListener);
        this.map.layers().add(this.siteLayer);
        this.searchResultLayer = new TrackLayer3(this.mapView, this.adventureClickListener);
        this.map.layers().add(this.searchResultLayer);
        if (Shared.AppConfig.isSupportsSigns()) {
            if (Shared.AppConfig.getSignType() == Sign.Type.Simple) {
                this.adventureHelper = new SignLayer(this.mapView, this.signEntryListener);
                this.map.layers().add(this.adventureHelper);
                this.workItemLayer = new sollerix.lib.signs.work.SignLayer(this.mapView, this.signWorkListener);
                this.map.layers().add(this.workItemLayer);
            }
            this.infoLayer2 = new SignLayer2(this.mapView, this.signListener);
            this.map.layers().add(this.infoLayer2);
        }
        // userLocationLayer is created only with FCM location and is null otherwise.
        if (Shared.AppConfig.isFcmLocation()) {
            this.userLocationLayer = new ItemMarkerLayer(this.mapView, this.placeListener);
            this.userLocationLayer.setItems(this.userLocations);
            this.map.layers().add(this.userLocationLayer);
        }
        this.appVariant.setupMapView(this.mapView);
        PathEditLayer pathEditLayer = new PathEditLayer(this.mapView);
        this.map.layers().add(pathEditLayer);
        this.controlLayer = new LocationLayer(this, AndroidGraphics.drawableToBitmap(getResources(), R.drawable.ic_pointer_goto));
        this.controlLayer.setEnabled(false);
        this.map.layers().add(this.controlLayer);
        this.compass = new Compass(this, this.map);
        this.compass.setMode(Preferences.getInstance().getCompassMode());
        // The compass view doubles as the compass button and opens the compass context menu.
        View compassView = this.compassImage = (ImageView) this.compass.getView();
        compassView.setTag(PanelType.Compass);
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showCompassMenu();
            }
        });
        // The compass button lies on the map, under the screen's other controls.
        ((ViewGroup) this.mapView.getParent()).addView(compassView, 1);
        this.map.layers().add(this.compass);
        this.map.input.bind(this);
        this.map.events.bind(this);
        startTracker();
        this.poiLayer.reloadItems();
        scheduleWorkItemReload();
        // An initial readout is drawn before any position arrives.
        locateTrackPoint(null, false);
        reloadAdventures();
        this.trackRecorder = new TrackRecorder(routePathLayer, pathEditLayer, this);
    }

    /**
     * Sets following and its second gate together and forgets any user move; save also stores the
     * choice for the next start. Enabling recentres on the position.
     */
    private boolean setFollowMode(boolean enabled, boolean save) {
        if (save) {
            Preferences.getInstance().setCenterLocation(enabled);
        }
        this.mapMovedByUser = false;
        this.followMode = enabled;
        this.adventureFlag = enabled;
        if (enabled) {
            centerOnTracker();
        }
        refreshAdventureInfo();
        return true;
    }

    /**
     * Starts playback of the selected adventure, reversed if chosen, locking orientation, showing
     * POI and app markers and a marker that moves along the path. The screen stays on until
     * playback ends.
     */
    private void runAdventure() {
        resetControls();
        if (this.adventureId == 0L) {
            return;
        }
        // INVISIBLE rather than GONE, so the pause buttons swap while the panel keeps its space.
        this.altitudeView.setVisibility(View.INVISIBLE);
        this.adventureActive = true;
        Adventure adventure = new Adventure(this.adventureId);
        if (this.reversed) {
            adventure = adventure.reverse();
        }
        this.currentAdventure = adventure;
        Shared.lockOrientation(this);
        this.minZoom = 16;
        // Example: type code 45 gives minimum zoom 17, while 30 or 70 keep 16.
        int typeCode = adventure.getType().getCode();
        if (typeCode > 30 && typeCode < 70) {
            this.minZoom = 17;
        }
        this.adventureFlag = true;
        setSimulationControlsVisible(false);
        setPoiLayerState(true);
        setAppLayerState(true);
        this.emulationMarkerLayer = new AdventureMarkerLayer(this.map, SvgBitmap.markerSymbol(adventure, SvgBitmap.ViewType.Emulation));
        this.map.layers().add(this.emulationMarkerLayer);
        updateMapLayers();
        this.playbackButton.setVisibility(View.VISIBLE);
        this.pauseButton.setVisibility(View.INVISIBLE);
        this.adventurePanel.setVisibility(View.VISIBLE);
        showArcDescription(adventure.getArc(0));
        this.adventurePlayer = new AdventurePlayer(this, adventure);
        this.adventurePlayer.start();
        this.followButton.setImageResource(R.drawable.ic_stop);
        this.followButton.setChecked(true);
        acquireScreenLock();
        refreshAdventureInfo();
        this.availableAdventuresButton.setState(false);
    }

    private void setAdventureStartOnUi(boolean enabled) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityMap.this.setAdventureStartEnabled(enabled);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Loads the track by id and zooms to it.
     */
    private void focusTrack(long trackId) {
        Track track = new Track();
        DatabaseWrapper database = Databases.getMainWritable();
        track.loadFromDb(database, trackId);
        database.close();
        zoomToTrack(track);
    }

    /**
     * The marker's hotspot is its lower left corner; a missing asset gives null.
     */
    private MarkerSymbol loadMarkerSymbol(String assetPath) {
        AndroidBitmap bitmap = SvgBitmap.tileBitmapForType(assetPath, SvgBitmap.ViewType.Medium);
        if (bitmap == null) {
            return null;
        }
        return new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
    }

    /**
     * Dispatcher for the drawer, floating panel, popup and options menu. Returns true without
     * doing anything before the map exists; otherwise the drawer and popup close first.
     */
    private boolean handleMenuAction(final int itemId) {
        if (this.map == null) {
            return true;
        }
        if (Shared.AppConfig.isSupportsMapNavigationMenu() && this.drawerLayout.isDrawerOpen(this.drawerContent)) {
            this.drawerLayout.closeDrawer(this.drawerContent);
        }
        this.popupMenu.collapse();
        if (itemId == R.id.action_maps) {
            return this.openSelectMapActivity();
        }
        if (itemId == R.id.action_adventures) {
            return this.openAdventures();
        }
        if (itemId == R.id.action_sites) {
            return this.openSites();
        }
        if (itemId == R.id.action_add_point) {
            return this.addPointAction();
        }
        if (itemId == R.id.action_add_workitem_sign) {
            return this.selectSignPoint();
        }
        if (itemId == R.id.action_app_info) {
            return this.openHelp();
        }
        if (itemId == R.id.action_legend) {
            return this.openMapHelp();
        }
        if (itemId == R.id.action_map_download) {
            // There is no return here, so after startTileDownload this id also reaches the app variant's
            // onOptionSelected below.
            this.startTileDownload();
        }
        else {
            if (itemId == R.id.action_data) {
                return this.openDataActivity();
            }
            if (itemId == R.id.action_settings) {
                return this.openPreferences();
            }
            if (itemId == R.id.action_tracking_start) {
                return this.startFreeTracking();
            }
            if (itemId == R.id.action_tracking_start_adventure) {
                return this.startTracking();
            }
            if (itemId == R.id.action_tracking_stop) {
                return this.stopRecording();
            }
            if (itemId == R.id.action_location_center) {
                this.resetCompass();
                return this.centerOnTracker();
            }
            if (itemId == R.id.action_about) {
                return this.showAbout();
            }
            if (itemId == R.id.action_help) {
                return this.openAppHelp();
            }
            if (itemId == R.id.action_profile) {
                return this.openProfiles();
            }
            if (itemId == R.id.action_pois) {
                return this.openPois();
            }
            if (itemId == R.id.action_sollerix) {
                return this.openWebsite();
            }
            if (itemId == R.id.action_location_lock_on) {
                return this.setFollowMode(true, true);
            }
            if (itemId == R.id.action_location_lock_off) {
                return this.setFollowMode(false, true);
            }
            if (itemId == R.id.action_navigation_show_status_on) {
                return this.setStatusShown(true);
            }
            if (itemId == R.id.action_navigation_show_status_off) {
                return this.setStatusShown(false);
            }
            if (itemId == R.id.action_share_location) {
                return this.shareTrack();
            }
            if (itemId == R.id.action_favorites) {
                return this.openFavorites();
            }
            if (itemId == R.id.action_nearme) {
                return this.showNearFavorites();
            }
            if (itemId == R.id.action_signs) {
                return this.openSigns();
            }
            if (itemId == R.id.action_select_project) {
                return this.openSelectProject();
            }
            if (itemId == R.id.action_projects) {
                return this.openAppVariantIntent();
            }
            if (itemId == R.id.action_tracking_pause) {
                return this.toggleTracking(true);
            }
            if (itemId == R.id.action_tracking_resume) {
                return this.toggleTracking(false);
            }
            if (itemId == R.id.action_measure_start) {
                return this.checkMeasureInfo();
            }
            if (itemId == R.id.action_trip_computer) {
                return this.openTripComputer();
            }
            if (itemId == R.id.action_trip_service) {
                return this.startTripService();
            }
            if (itemId == R.id.action_gps_info) {
                return this.openGpsInfo();
            }
            if (itemId == R.id.action_search) {
                return this.openSearch();
            }
            if (itemId == R.id.action_select_region) {
                return this.openTagSelector();
            }
            if (itemId == R.id.action_sun_moon) {
                return this.openAstro();
            }
        }
        // Ids not handled here are passed on to the app variant.
        return AppBase.getInstance().getAppVariant().onOptionSelected(this, itemId);
    }

    private void saveMapPosition() {
        if (this.map == null) {
            return;
        }
        final MapPosition mapPosition = new MapPosition();
        this.map.viewport().getMapPosition(mapPosition);
        Preferences.saveMapPosition(mapPosition);
    }

    private void zoomToTrack(final Track track) {
        if (track.getPoints().size() == 0) {
            return;
        }
        if (this.adventureOverlay != null) {
            this.adventureOverlay.reload();
        }
        final BoundingBox bounds = track.getBounds();
        // The duration passed to animateTo, which gets 500 elsewhere, is derived from the
        // track bounds and never falls below 1000. A value of 70000 gives 70000 / 35 = 2000; 21000
        // gives 600, which is raised to 1000.
        double n = this.map.getMapPosition().getGeoPoint().sphericalDistance(bounds.getCenterPoint()) / 35.0;
        if (n < 1000.0) {
            n = 1000.0;
        }
        this.animateTo((long) n, this.expandBoundingBox(bounds));
    }

    private void startWorkItemActivity(final WorkItem workItem) {
        final Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("id", workItem.getId());
        this.putLocationExtras(intent, this.tracker.getLastPoint());
        super.startActivityForResult(intent, 1006);
    }

    private void setupDrawer(final ActionBar supportActionBar) {
        if (supportActionBar == null) {
            return;
        }
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (!Shared.AppConfig.isSupportsMapNavigationMenu()) {
            // The drawer stays shut and cannot be
            // swiped open when the map navigation menu is not supported.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        this.initSliderMenu(supportActionBar);
        (this.navDrawer = new NavDrawerToggle(this, this.drawerLayout)).setCallback(new NavDrawer.NavDrawerCallback() {
            @Override
            public void onSlide(final int n, final boolean b) {
                ActivityMap.this.setEditMode(n, b);
            }

            @Override
            public void onVisibilityChanged(final int n, final boolean b) {
            }
        });
        this.drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) this.navDrawer);
    }

    /**
     * Moves to the user's location in 500 ms, adds or replaces its marker and names the sender in
     * a toast.
     */
    private void showUserLocation(final UserLocation userLocation) {
        BalloonOverlay.hideAll();
        this.animateToPoint(500L, userLocation.getTrackPoint().toGeoPoint());
        this.userLocationLayer.replaceItem(userLocation);
        Toast.makeText(this, this.getString(R.string.msg_user_location, userLocation.getDisplayName()), Toast.LENGTH_SHORT).show();
    }

    /**
     * The progress dialog is shown before the task starts, so the task can report into it from the
     * beginning. The isKml flag is passed straight through to TrackSaveTask.
     */
    private void saveTrack(final Track track, final boolean isKml) {
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setTitle(this.getString(R.string.progress_track_title));
        progressDialogFragment.show(this.getFragmentManager(), "TrackSaving");
        progressDialogFragment.setProgressInfo(this.getString(R.string.progress_init_database), 0);
        new TrackSaveTask(this, new TrackSaveTask.SaveCallback() {
            @Override
            public void onDone() {
                ActivityMap.this.onTrackChanged(track);
            }

            @Override
            public void onSave(final DatabaseWrapper databaseWrapper) {
                ActivityMap.this.tracker.onSave(databaseWrapper);
            }
        }, progressDialogFragment, isKml).execute(new Track[] { track });
    }

    private void initSliderMenu(final ActionBar actionBar) {
        this.drawerList = (ListView) this.findViewById(R.id.list_slidermenu);
        this.drawerContent = (FrameLayout) this.findViewById(R.id.main_frame);
        this.buildDrawerMenu();
        this.drawerList.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * The search controller is created once and kept until closeSearch; the stop control ends the
     * search.
     */
    private boolean openSearch() {
        if (this.searchController == null) {
            this.searchController = AppBase.getInstance().getNotificationHelper().createSearchLayer(this.mapView, this.searchLayer, this.favoriteLayer);
        }
        if (this.searchController != null) {
            final SearchControl searchControl = (SearchControl) super.findViewById(R.id.stopSearch);
            searchControl.setOnStopListener(new SearchControl.StopListener() {
                @Override
                public void onStop() {
                    ActivityMap.this.closeSearch();
                }
            });
            this.setSearchMode(true);
            return true;
        }
        this.onSearchCancelled();
        return true;
    }

    private boolean openTripComputer() {
        super.startActivity(new Intent(this, ActivityTripComputer.class));
        return true;
    }

    /**
     * Extras lat, lng and alt come from the position when present; lat_cross and lng_cross from
     * the map centre.
     */
    private void putLocationExtras(final Intent intent, final TrackPoint trackPoint) {
        if (trackPoint != null) {
            intent.putExtra("lat", trackPoint.getLatitude());
            intent.putExtra("lng", trackPoint.getLongitude());
            intent.putExtra("alt", trackPoint.getAltitude());
        }
        final Location currentTrackPoint = this.currentTrackPoint();
        if (currentTrackPoint != null) {
            intent.putExtra("lat_cross", currentTrackPoint.getLatitude());
            intent.putExtra("lng_cross", currentTrackPoint.getLongitude());
        }
    }

    /**
     * The coordinates and statistics items open their own submenus instead of going through
     * handleMenuAction.
     */
    private void setupLeftPopupMenu() {
        (this.popupMenu = (PopupMenu) super.findViewById(R.id.popupLeft)).setButtonMenu((StateButton) super.findViewById(R.id.btnLeftMenu));
        this.popupMenu.addItem(R.id.action_location_lock_on, R.drawable.ic_popup_btn_location_on, R.string.action_location_lock_on);
        this.popupMenu.addItem(R.id.action_location_lock_off, R.drawable.ic_popup_btn_location_off, R.string.action_location_lock_off);
        final View item = this.popupMenu.addItemView(R.id.action_coordinates_type, R.drawable.ic_popup_btn_coordinates, R.string.label_settings_position, true);
        item.setTag(PanelType.Coordinates);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityMap.this.showCoordinatesMenu();
            }
        });
        final View item2 = this.popupMenu.addItemView(R.id.action_statistics_type, R.drawable.ic_popup_btn_statistics_type, R.string.action_statistics_type, true);
        item2.setTag(PanelType.Statistics);
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityMap.this.showStatisticsMenu();
            }
        });
        this.popupMenu.addItem(R.id.action_navigation_show_status_on, R.drawable.ic_popup_btn_statistics_on, R.string.action_navigation_show_status_on);
        this.popupMenu.addItem(R.id.action_navigation_show_status_off, R.drawable.ic_popup_btn_statistics_off, R.string.action_navigation_show_status_off);
        this.popupMenu.setOnClickListener(new PopupMenu.MenuListener() {
            @Override
            public void onItemSelected(final int n) {
                ActivityMap.this.handleMenuAction(n);
            }

            @Override
            public void onOpened() {
                ActivityMap.this.actionMenu.hide();
            }
        });
        this.refreshAdventureInfo();
    }

    /**
     * Long-press menu actions: measuring, POIs near the pressed point, or a name search there.
     */
    private void handlePopupAction(final long itemId, final double latitude, final double longitude) {
        if (itemId == R.id.action_measure_start) {
            this.checkMeasureInfo();
        }
        else if (itemId == R.id.action_search_near) {
            this.moveMapTo(latitude, longitude, true);
        }
        else if (itemId == R.id.action_search_map) {
            this.searchAt(latitude, longitude);
        }
    }

    /**
     * Runs checkAdventures on its own thread, off the UI thread. It is skipped when the
     * static flag is set or a receiver is already registered.
     */
    private void startLoadingThread() {
        if (ActivityMap.initialized || this.receiverRegistered) {
            return;
        }
        (this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.checkAdventures(true);
            }
        })).start();
    }

    /**
     * Ignored while tracking or playing. A POI key matching one of the adventure's POIs moves to
     * it instead of opening the adventure, and the adventure already selected is not reopened.
     */
    final void openAdventureById(final long adventureId, final String poiKey) {
        if (this.map == null) {
            return;
        }
        if (this.adventureRunning || this.adventureActive) {
            return;
        }
        if (adventureId == 0L) {
            return;
        }
        final Adventure adventure = new Adventure(adventureId);
        if (this.openPoiByKey(adventure, poiKey)) {
            return;
        }
        if (this.adventureId == adventureId) {
            return;
        }
        this.applyMode(MapMode.AdventureSimulation);
        this.showAdventure(adventure);
        this.prepareAdventure(adventure);
        if (this.tracker != null) {
            this.checkAdventureNear(adventure, this.tracker.getLastPoint());
        }
    }

    private void centerOnPoint(final long pointId) {
        final DatabaseWrapper mainWritable = Databases.getMainWritable();
        final Waypoint waypoint = new Waypoint(mainWritable, pointId);
        mainWritable.close();
        if (waypoint.getLat() == 0.0 || waypoint.getLon() == 0.0) {
            return;
        }
        this.animateToPoint(500L, waypoint.getLatLong());
    }

    /**
     * Inserts at the given index of map.layers(). addLayer below appends after all existing layers instead.
     */
    private void addLayerAt(final int index, final Layer layer) {
        this.map.layers().add(index, layer);
    }

    private void onResumeHook() {
    }

    /**
     * Adds a marker for a newly loaded adventure that has a marker point.
     */
    private void addAdventureMarker(final Adventure adventure) {
        if (this.locationOverlay == null) {
            return;
        }
        if (adventure.getMarkerPoint() == null) {
            return;
        }
        final AdventureMarker adventureMarker = new AdventureMarker(adventure);
        adventureMarker.setMarker(SvgBitmap.markerSymbol(adventure, SvgBitmap.ViewType.Map));
        this.locationOverlay.addItem(adventureMarker);
        this.updateMapLayers();
    }

    private void onSearchCancelled() {
    }

    /**
     * Each % in the description becomes a line break, so Turn left%Cross bridge shows on two
     * lines. The bar hides after 5 seconds.
     */
    private void showArcDescription(final Arc arc) {
        if (this.currentAdventure == null) {
            return;
        }
        if (arc == null) {
            return;
        }
        final String description = arc.getDescription();
        if (description != null) {
            if (description.length() > 0) {
                this.adventureInfoLayout.setVisibility(View.VISIBLE);
                this.adventureDirectionText.setText(description.replaceAll("%", "\n"));
                this.restartHideTimer();
            }
        }
    }

    /**
     * The dialog gets the last GPS position and the point resolved from position or map centre.
     */
    private void showPointDialog(final Waypoint waypoint) {
        final PointEditDialog pointEditDialog = new PointEditDialog();
        pointEditDialog.setPointAndFixes(waypoint, false, this.tracker.getLastPoint(), this.locateTrackPoint(null, false).getPoint());
        pointEditDialog.show(super.getSupportFragmentManager(), "Point");
    }

    private void addLayer(final Layer layer) {
        final Layers layers = this.map.layers();
        layers.add(layers.size(), layer);
    }

    /**
     * Removes one sign from the simple sign layer after the LQT screen reported it deleted.
     */
    private void setWorkItemLayerId(final long id) {
        if (this.adventureHelper == null) {
            return;
        }
        this.adventureHelper.removeSign(id);
    }

    private void onAdventureSelected(final Adventure adventure) {
        this.selectAdventure(adventure, 0);
    }

    /**
     * The map position is moved to the given coordinates, and its zoom level is raised to
     * at least 10 before animating. After that, a name search dialog opens.
     */
    private void searchAt(final double latitude, final double longitude) {
        final MapPosition position = this.map.getMapPosition();
        position.setPosition(latitude, longitude);
        if (this.map.getMapPosition().getZoomLevel() < 10) {
            position.setZoomLevel(10);
        }
        this.animateToCoordinates(500L, position);
        final SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
        searchDialogFragment.setListener(new SearchDialogFragment.SearchListener() {
            @Override
            public void onSubmitted(final String s) {
                new SearchHistory("pois").recordQuery(s);
                ActivityMap.this.showSearchResult(s);
            }
        });
        searchDialogFragment.show(this.getSupportFragmentManager(), "SearchName");
    }

    private void showAdventureContextMenu(final NearbyAdventures nearbyAdventures) {
        final AdventureContextMenu contextMenu = new AdventureContextMenu();
        contextMenu.setOwner(this);
        final Iterator<AdventureDistance> iterator = nearbyAdventures.iterator();
        while (iterator.hasNext()) {
            contextMenu.addAdventure(iterator.next().getAdventure());
        }
        contextMenu.setListener(new AdventureContextMenu.Listener() {
            @Override
            public void onAdventureSelected(final Adventure adventure) {
                ActivityMap.this.onAdventureSelected(adventure);
            }
        });
        contextMenu.show(super.getFragmentManager(), "AdventureMapContextMenu");
    }

    private void onAdventureClusterClicked(final AdventurePlayer.PlaybackPoint playbackPoint) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.zoomToCluster(playbackPoint);
            }
        });
    }

    /**
     * When the variant supports search the action ends here. With signs a writable current project
     * is required, and with a position a dialog picks a waypoint, a sign, or a work item with or
     * without record. Otherwise a waypoint is added directly.
     */
    private boolean addPointAction() {
        if (this.appVariant.supportsSearch()) {
            return true;
        }
        if (Shared.AppConfig.isSupportsSigns()) {
            if (Project.getCurrent() == null) {
                this.showMessageDialog(super.getString(R.string.msg_select_project));
                return true;
            }
            if (Project.getCurrent().isReadOnly()) {
                this.showMessageDialog(super.getString(R.string.msg_project_readonly));
                return true;
            }
        }
        final TrackPoint lastPoint = this.tracker.getLastPoint();
        if (lastPoint != null && Shared.AppConfig.isSupportsSigns()) {
            final PoiTypeDialog poiTypeDialog = new PoiTypeDialog();
            poiTypeDialog.setOnPoiTypeSelectedListener(new PoiTypeDialog.OnPoiTypeSelectedListener() {
                @Override
                public void onSelected(final int n) {
                    switch (n) {
                        case 0: {
                            ActivityMap.this.addWaypoint();
                            break;
                        }
                        case 1: {
                            ActivityMap.this.createSign(lastPoint);
                            break;
                        }
                        case 2: {
                            ActivityMap.this.showPointSelector(false);
                            break;
                        }
                        case 3: {
                            ActivityMap.this.showPointSelector(true);
                            break;
                        }
                    }
                }
            });
            poiTypeDialog.show(super.getSupportFragmentManager(), "SelectPoint");
            return true;
        }
        this.addWaypoint();
        return true;
    }

    /**
     * Removes one sign from the simple sign layer after the work item screen reported it deleted.
     */
    private void setSignLayerId(final long id) {
        if (this.adventureHelper == null) {
            return;
        }
        this.adventureHelper.removeSign(id);
    }

    /**
     * Adventures the variant rejects are ignored.
     */
    private void selectAdventure(final Adventure currentAdventure, final int n) {
        if (!AppBase.getInstance().getAppVariant().isAdventureValid(this, currentAdventure)) {
            return;
        }
        if (n > 1) {
            // The last argument is true when the zoom level is 17 or more.
            final NearbyAdventures nearbyAdventures = new NearbyAdventures(currentAdventure, this.locationOverlay.getOtherAdventures(currentAdventure), n, this.map.getMapPosition().getZoomLevel() >= 17);
            if (nearbyAdventures.isWithinRange()) {
                // With adventures close together the list is offered and the map centres on the
                // tapped marker, the duration growing with distance from 500 to 1000 ms.
                this.showAdventureContextMenu(nearbyAdventures);
                final MapPosition position = this.map.getMapPosition();
                final long duration = this.getAnimationDuration(position, currentAdventure.getMarkerPoint());
                position.setPosition(currentAdventure.getMarkerPoint());
                this.animateToCoordinates(duration, position);
                return;
            }
            // Otherwise the map zooms to the cluster's bounds.
            this.animateTo(500L, nearbyAdventures.getBounds());
        }
        else {
            // Without details, the adventure's id is kept in awaitedAdventureId and nothing opens.
            // A selection with details resets it to 0.
            if (!currentAdventure.hasDetails()) {
                this.awaitedAdventureId = currentAdventure.getId();
                return;
            }
            this.awaitedAdventureId = 0L;
            // Reselecting the shown adventure does nothing.
            if (this.adventureId == currentAdventure.getId()) {
                return;
            }
            this.adventureId = currentAdventure.getId();
            currentAdventure.refresh();
            this.reversed = false;
            this.applyMode(MapMode.None);
            this.showAdventure(currentAdventure);
            this.prepareAdventure(currentAdventure);
        }
    }

    /**
     * Earlier results are cleared before the new matches are set, so the two never mix. POIs are
     * searched in the shown area, adventures by name among all of the app's.
     */
    private void showSearchResult(final String s) {
        this.searchLayer.reload();
        final List<SearchResultItem> results = new ArrayList<>();
        for (final Poi poi : PoiDatabase.searchPoisByName(this, s, this.map.getBoundingBox(0))) {
            results.add(new SearchResultItem(poi.getName(), poi.getDescription(), poi.getGeoPoint(), poi));
        }
        final Locale locale = LocaleSupport.getDefaultLocale();
        final String query = s.toLowerCase(locale);
        for (final Adventure adventure : new AdventureList()) {
            if (adventure.getName(true).toLowerCase(locale).contains(query)) {
                results.add(new SearchResultItem(adventure.getName(), null, adventure.getMarkerPoint(), adventure));
            }
        }
        this.searchLayer.addItems(results);
    }

    private void openAdventureDetails() {
        this.resetControls();
        if (this.adventureId == 0L) {
            return;
        }
        final Intent intent = new Intent(this, ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", this.adventureId);
        super.startActivityForResult(intent, 1002);
    }

    /**
     * The cluster location becomes the target. A zoom level below minZoom is raised to minZoom, so
     * 12 with minZoom 14 animates to 14.
     */
    private void zoomToCluster(final AdventurePlayer.PlaybackPoint playbackPoint) {
        final MapPosition position = this.map.getMapPosition();
        position.setPosition(playbackPoint.location);
        final int zoomLevel = position.getZoomLevel();
        final int minZoom = this.minZoom;
        if (zoomLevel < minZoom) {
            position.setZoomLevel(minZoom);
        }
        this.animateToCoordinates(1000L, position);
    }

    private void disableNavigation() {
        this.resetMapState(false);
    }

    /**
     * Opens the image viewer with the photo's file path, title and description.
     */
    private void openPhotoViewer(final Adventure adventure, final AdventurePhoto photoInfo) {
        this.resetControls();
        if (adventure == null) {
            return;
        }
        if (photoInfo == null) {
            return;
        }
        final Intent intent = new Intent(this, ActivityImageViewer.class);
        intent.putExtra("image_filename", Adventure.getAdventurePhoto(photoInfo, false).getAbsolutePath());
        intent.putExtra("image_title", photoInfo.getTitle());
        intent.putExtra("image_description", photoInfo.getDescription());
        super.startActivity(intent);
    }

    private void moveMapTo(double latitude, double longitude, boolean animate) {
        if (animate) {
            adventureItemLayer.clearPois();
            MapPosition position = map.getMapPosition();
            position.setPosition(latitude, longitude);
            if (map.getMapPosition().getZoomLevel() < 14) {
                position.setZoomLevel(14);
            }
            animateToCoordinates(500L, position);
            // reload the POIs once the animation has finished
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.moveMapTo(latitude, longitude, false);
                }
            }, 550L);
        } else {
            Shared.MapType type = mapSettings.getMapType();
            boolean isSolleRix = false;
            PoiLayer3 layer;
            Pois pois;
            // Both map types fill the same layer. Only SolleRix maps query the POI database, and
            // the flag passed to setPois tells the two cases apart.
            if (type == Shared.MapType.SolleRix) {
                layer = adventureItemLayer;
                pois = PoiDatabase.getPoisInBounds(this, map.getBoundingBox(0));
                isSolleRix = true;
            } else {
                layer = adventureItemLayer;
                pois = Pois.filterWithinBounds(map.getBoundingBox(0));
            }
            layer.setPois(pois, isSolleRix);
        }
    }

    private void showAdventure(Adventure adventure) {
        updateAdventureView(adventure, true);
    }

    /**
     * Explains measuring until the user unticks show again; recording starts right away, alongside
     * the message.
     */
    private boolean checkMeasureInfo() {
        if (TrackRecorder.isRecording()) {
            return true;
        }

        final Preferences prefs = Preferences.getInstance();

        if (!prefs.getBoolean("supressInformForMeasurement", false)) {
            MessageDialog md = new MessageDialog();
            md.setMessage(super.getString(R.string.msg_measure_info), R.string.label_ok);
            md.setShowAgain(true, true);
            md.setListener(new MessageDialog.MessageListener() {
                @Override
                public void onPositive() {
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                }

                @Override
                public void onShowAgainChanged(boolean showAgain) {
                    prefs.putBoolean("supressInformForMeasurement", !showAgain);
                }
            });

            md.show(super.getFragmentManager(), "MsgMeasurement");
        }

        trackRecorder.start();
        return true;
    }

    private void createSignAt(int markType, TrackPoint point) {
        WorkItem item = (SignMarkPoint) WorkItem.create(1, point);
        item.setSubType(markType);
        // The sign is saved, its marker is replaced, and only then is the alert distance reset.
        replaceWorkItem(item.saveNow());
        SignAlertTracker.resetDistance();
    }

    /**
     * Clears the selected adventure from the map. Without force it leaves a running or played
     * adventure alone. The time receiver registers again 1 second later.
     */
    private void resetMapState(boolean force) {
        if (!force && (adventureRunning || adventureActive)) {
            return;
        }
        BalloonOverlay.hideAll();

        AdventureLayer layer = adventureLayer;
        if (layer != null) {
            layer.clear();
            adventureLayer.setVisible(false);
        }

        AdventureLayer2 overlay = adventureOverlay2;
        if (overlay != null) {
            overlay.setEnabled(false);
        }
        locationOverlay.setEnabled(true);

        clearRoute();
        map.updateMap(true);
        adventureId = 0L;

        updateMenuItems(false, false);

        adventuresOverlay.setEnabled(true);
        setPoiLayerState(true);
        setAppLayerState(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.registerTimeReceiver();
            }
        }, 1000L);
    }

    /**
     * Shows and prepares the tapped adventure; only while recording is it also attached to the
     * running track.
     */
    private void startAdventureTrack(Adventure adventure) {
        if (adventureActive) {
            return;
        }

        showAdventure(adventure);

        resetMapState(true);
        prepareAdventure(adventure);

        if (!tracker.isRecording()) {
            return;
        }

        adventure.loadInfo(false);

        // -1 and false pass through to the tracker unchanged.
        tracker.startAdventureOptional(adventure, -1, false);
        onAdventureSelected(adventure);

        applyMode(MapMode.AdventureTrack);
        adventureGraphSmall.setAdventure(adventure);

        followButton.setImageResource(R.drawable.ic_stop);
        followButton.setChecked(true);
        adventureRunning = true;

        refreshTrackingUi();
        adventuresOverlay.setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.setTrackOverlayVisible(false);
                        ActivityMap.this.setFollowMode(true, false);
                    }
                });
            }
        }, 1500L);
    }

    /**
     * Selects the adventure on the map: other markers off, following off, its path and photo
     * markers on. The graph hint shows once ever.
     */
    private void prepareAdventure(Adventure adventure) {
        if (!AppBase.getInstance().getAppVariant().isAdventureValid(this, adventure)) {
            return;
        }

        disableNavigation();
        setPoiLayerState(false);
        setAppLayerState(false);
        setFollowMode(false, false);
        adventureId = adventure.getId();
        // altitudeView is made visible and then invisible here and again after 250 ms, so
        // it ends up hidden.
        altitudeView.setVisibility(View.VISIBLE);

        adventuresOverlay.setEnabled(false);
        adventureLayer.setAdventure(adventure);
        adventureLayer.setVisible(true);

        adventureOverlay2.loadAdventure(adventure);
        adventureOverlay2.setEnabled(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500L);

        map.updateMap(true);
        updateMenuItems(false, false);

        altitudeView.setVisibility(View.INVISIBLE);
        setPanelCollapsed(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.altitudeView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }, 250L);

        if (Preferences.getInstance().isShowMessageEmulator()) {
            return;
        }
        Preferences.getInstance().setShowMessageEmulator(true);
        showMessageById(R.string.msg_gragh_touch_events);
    }

    /**
     * Fills the simulation panel with the adventure's data and, when zoomTo is set, animates to
     * it. A null adventure only resets the mode.
     */
    @SuppressLint("SetTextI18n")
    private void updateAdventureView(Adventure adventure, boolean zoomTo) {
        if (adventure == null) {
            applyMode(MapMode.None);
        } else {
            applyMode(MapMode.AdventureSimulation);

            adventureName.setText(adventure.getName());
            adventureGraphBig.setAdventure(adventure);

            if (progressLine != null) {
                progressLine.setPosition(0.0, adventure.getLength());
            }

            adventureDirectionImage.setImageResource(adventure.getLoop().getIcon());
            adventureLengthText.setText(TrackingData.formatAltitude(adventure.getLength()));
            adventureTimeText.setText(formatAscentTime(adventure.getAscentTime()));
            // Difficulty shows out of 5, for example 3/5.
            adventureDifficultyText.setText(adventure.getDifficulty() + "/5");
            // Reversed swaps the start and end names.
            if (reversed) {
                emulationStartText.setText(adventure.getHeader().getEnd());
                emulationStopText.setText(adventure.getHeader().getStart());
            } else {
                emulationStartText.setText(adventure.getHeader().getStart());
                emulationStopText.setText(adventure.getHeader().getEnd());
            }

            adventureIcon.setImageBitmap(SvgBitmap.markerBitmap(adventure, SvgBitmap.ViewType.Small));

            iconView.setImageDrawable(TrailSignLoader.getSign(adventure.getMarker()));

            if (!zoomTo) {
                return;
            }
            centered = true;

            if (adventure.getBoundingBox() != null) {
                // animation length grows with the distance to the adventure, kept between 1 and 3 seconds
                double duration = map.getMapPosition().getGeoPoint().sphericalDistance(adventure.getBoundingBox().getCenterPoint()) / 35.0;

                // Example: 70000 m away gives 2000 ms; 21000 gives 600, raised to 1000; 210000
                // gives 6000, capped at 3000.
                if (Double.isNaN(duration) || duration < 1000.0) {
                    duration = 1000.0;
                } else if (duration > 3000.0) {
                    duration = 3000.0;
                }

                animateTo((long) duration, expandBoundingBox(adventure.getBoundingBox()));
            }

            if (altitudeView != null) {
                altitudeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Skipped once the static initialized flag is set or while registered; a failure leaves it
     * unregistered.
     */
    private void registerTimeReceiver() {
        if (initialized) return;
        if (this.receiverRegistered) return;

        try {
            super.registerReceiver(timeReceiver, TimeReceiver.createFilter());
            receiverRegistered = true;
        } catch (Exception e) {
        }
    }

    /**
     * Places a sign mark at the GPS position, or at the resolved map point when only a network
     * position exists. A default mark type of 0 asks; any other value v is used as v - 1, so 2
     * gives subtype 1.
     */
    private boolean selectSignPoint() {
        int error;

        if (Project.getCurrent() == null) {
            error = R.string.msg_select_project;
        } else if (Project.getCurrent().isReadOnly()) {
            error = R.string.msg_project_readonly;
        } else {
            TrackPoint lastPoint = null;

            if (tracker != null) {
                lastPoint = tracker.getLastPoint();

                // only a real GPS fix is good enough for a sign
                if (lastPoint != null && !lastPoint.getProvider().equals("gps")) {
                    lastPoint = null;
                }
            }

            if (lastPoint == null) {
                lastPoint = locateTrackPoint(null, false).getPoint();
            }

            if (lastPoint == null) {
                return true;
            }

            final TrackPoint selected = lastPoint;
            final int markType = Preferences.getInstance().getDefaultMarkType();

            if (markType == 0) {
                MarkLocationDialog d = new MarkLocationDialog();
                d.setOnMarkSelectedListener(new MarkLocationDialog.OnMarkSelectedListener() {
                    @Override
                    public void onSelected(int id) {
                        ActivityMap.this.createSignAt(id, selected);
                    }
                });
                d.show(super.getSupportFragmentManager(), "SelectPoint");
            } else {
                createSignAt(markType - 1, selected);
            }

            return true;
        }

        showMessageDialog(super.getString(error));
        return true;
    }

    private void openDrawerFor(int position, long id) {
        if (handleMenuAction((int) id) && Shared.AppConfig.isSupportsMapNavigationMenu()) {
            drawerLayout.closeDrawer(drawerContent);
        }
    }

    /**
     * The sun and moon screen gets the last position, or else the saved map position.
     */
    private boolean openAstro() {
        Intent intent = new Intent(this, ActivityAstro.class);

        TrackPoint p = tracker.getLastPoint();
        GeoPoint gp = null;

        if (p != null) {
            gp = p.toGeoPoint();
        }

        if (gp == null) {
            MapPosition pos = Preferences.getCurrentMapPosition();
            if (pos != null) {
                gp = pos.getGeoPoint();
            }
        }

        if (gp == null) {
            showMessageById(R.string.msg_wait_for_gps_fix_alone);
            return true;
        }

        intent.putExtra("request_location_latitude", gp.getLatitude());
        intent.putExtra("request_location_longitude", gp.getLongitude());
        super.startActivity(intent);

        return true;
    }

    /**
     * Picking an adventure starts tracking on it through startAdventureSimulation.
     */
    public void loadAdventures(ArrayList<Adventure> adventures) {
        if (adventures == null) {
            return;
        }

        SelectAdventureDialog dialog = new SelectAdventureDialog();

        dialog.setData(adventures, tracker.getLastPoint());
        dialog.setListener(new SelectAdventureDialog.AdventureSelectListener() {
            @Override
            public void onAdventureSelected(Adventure adventure) {
                ActivityMap.this.startAdventureSimulation(adventure);
            }
        });

        dialog.show(super.getFragmentManager(), "SelectAdventure");
    }

    private void postAdventureUpdate(final AdventurePlayer.PlaybackPoint data, final Arc currentArc) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.updateTrackInfo(data, currentArc);
            }
        });
    }

    /**
     * Starts tracking the selected adventure, or with none selected runs a nearby search on a new
     * thread. A current project is needed with signs and a GPS position always; running recording
     * stops first.
     */
    private boolean startTracking() {
        if (Shared.AppConfig.isSupportsSigns() && Project.getCurrent() == null) {
            showMessageDialog(super.getString(R.string.msg_select_project));
            return true;
        }
        if (!hasGpsFix()) return true;
        if (tracker.isRecording()) stopRecording();

        AdventureList adventures = new AdventureList(false);

        if (adventureId == 0L) {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.checkAdventures(false);
                }
            });
            workerThread.start();
        } else {
            Adventure a = adventures.findById(adventureId);
            if (a == null) return true;
            startAdventureSimulation(a);
        }

        actionMenu.setMenuItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop_adventure);
        refreshAdventureInfo();
        return true;
    }

    /**
     * Makes the waypoint the target: marked on the target layer, selected among waypoints,
     * distance refreshed, info bar shown and the map moved there.
     */
    private void onTrackLoaded(Waypoint waypoint) {
        if (waypoint == null) {
            return;
        }

        searchResultLayer.setTrack(waypoint.toTrackPoint());
        poiLayer.setSelected(waypoint);

        if (tracker != null) {
            updateInfoDisplay(tracker.getLastPoint(), tracker.getTrack(), false);
        }

        showStatusCountdown();
        hideArrow();
        animateToPoint(500L, waypoint.getLatLong());
    }

    /**
     * Needs network use allowed in preferences. An old cache file is deleted, or its folder
     * created, before the download dialog starts; orientation stays locked until it finishes or
     * fails.
     */
    private void downloadAdventures() {
        if (!Preferences.getInstance().canUseNetwork()) {
            return;
        }

        File f = StoragePaths.getCacheFile("adventures");

        if (f.exists()) {
            f.delete();
        } else if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }

        DownloadType type = new DownloadType(DownloadType.Type.Adventures,
                super.getString(R.string.label_downloading_adventures), f.getAbsolutePath(), 0L,
                LocaleSupport.getDefaultLocale().getLanguage());
        Shared.lockOrientation(this);

        DownloadDialog dd = new DownloadDialog();
        dd.setDownloadType(type, null);
        dd.show(super.getSupportFragmentManager(), "DownloadAdventures");
    }

    /**
     * Restores a compass mode 1 second later, unless locked or the mode is OFF.
     */
    private void setCompassMode(final Compass.Mode mode) {
        if (compassLocked) {
            return;
        }

        if (mode == Compass.Mode.OFF) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.compass.setMode(mode);
            }
        }, 1000L);
    }

    /**
     * State 0 does nothing, 1 switches to the app, and other states reload the app markers and
     * fetch it.
     */
    private void handleAppVariant(AppListing listing) {
        if (listing.getState() == 0) {
            return;
        }

        if (listing.getState() == 1) {
            onVariantChosen(listing);
        } else {
            loadApp(listing.getKey());
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateTrackInfo(AdventurePlayer.PlaybackPoint data, Arc currentArc) {
        if (!adventureFlag && Calendar.getInstance().getTimeInMillis() / 1000L - lastUpdateTime > 10L) {
            adventureFlag = true;
        }

        if (progressLine != null) {
            progressLine.setPosition(data.progress, data.totalDistance);
        }

        String unit = " " + super.getString(R.string.meters);
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setMinimumFractionDigits(0);
        distanceCoveredText.setText(numberFormat.format(data.progress) + unit);

        // distanceLeftText shows the distance left, which is the total minus progress.
        if (distanceLeftText != null) distanceLeftText.setText(numberFormat.format(data.totalDistance - data.progress) + unit);

        altitudeText.setText(numberFormat.format(data.altitude) + unit);

        if (data.trackType != TrackType.TrackTypeEnum.None) {
            adventureName.setText(data.trackType.getTitleRes());

            int trackTypeIcon = data.trackType.getIconRes();
            if (trackTypeIcon == 0) trackTypeIcon = R.drawable.ic_tracktype_hike;
            adventureIcon.setImageResource(trackTypeIcon);
        }

        showArcDescription(currentArc);

        if (adventureFlag) {
            if (this.map == null) {
                return;
            }

            BalloonOverlay.hideAll();
            BoundingBox bounds = this.map.getBoundingBox(0);
            GeoPoint center = bounds.getCenterPoint();

            // follow the position once it leaves the inner part of the visible area
            int west = bounds.minLongitudeE6;
            int centerLongitude = center.longitudeE6;
            int innerWest = west + (centerLongitude - west) / 5;
            int east = bounds.maxLongitudeE6;
            int innerEast = east + (centerLongitude - east) / 5;
            int south = bounds.minLatitudeE6;
            int centerLatitude = center.latitudeE6;
            int innerSouth = south - (south - centerLatitude) / 3;
            int north = bounds.maxLatitudeE6;
            int innerNorth = north - (north - centerLatitude) / 5;

            // Example: with west edge 10 and centre 20, the inner west edge is 12. South moves in
            // by a third, the other edges by a fifth.
            if (!new BoundingBox(innerSouth / 1E06, innerWest / 1E06, innerNorth / 1E06, innerEast / 1E06).contains(data.location)) {
                MapPosition p = this.map.getMapPosition();
                p.setPosition(data.location);

                if (p.getZoomLevel() < this.minZoom) {
                    p.setZoomLevel(this.minZoom);
                }

                animateToCoordinates(1000L, p);
            }
        }
    }

    /**
     * Free tracking passes null to startAdventureSimulation, so no adventure is followed; the stop
     * icon becomes the plain one.
     */
    private boolean startFreeTracking() {
        if (Shared.AppConfig.isSupportsSigns()) {
            if (Project.getCurrent() == null) {
                showMessageDialog(super.getString(R.string.msg_select_project));
                return true;
            } else if (Project.getCurrent().isReadOnly()) {
                showMessageDialog(super.getString(R.string.msg_project_readonly));
                return true;
            }
        }

        if (!hasGpsFix()) {
            return true;
        }

        if (tracker.isRecording()) stopRecording();
        startAdventureSimulation(null);

        actionMenu.setMenuItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop);
        refreshAdventureInfo();

        setPoiLayerState(false);
        setAppLayerState(false);
        return true;
    }

    private void startTileDownload() {
        AppBase.toggleService(AppBase.getInstance().createServiceIntent(true), true);
    }

    /**
     * Refreshes the simulation panel and POIs on the live activity; exceptions are ignored.
     */
    public static void refreshActivity() {
        final ActivityMap a = ActivityMap.instance;

        if (a == null) {
            return;
        }

        try {
            a.refreshSimulation();
            a.setPoiLayerState(true);
        } catch (Exception e) {
        }
    }

    /**
     * The app markers reload first. A key missing from the saved list but equal to this app's tag
     * falls back to App.local().
     */
    private void loadApp(String key) {
        AppMarkerLayer overlay = appLayer;

        if (overlay == null) {
            return;
        }

        overlay.reload();
        App app = AppList.loadSavedApps(true).findByKey(key);
        downloadApp(app == null && key.equalsIgnoreCase(Shared.AppConfig.getApplicationTag()) ? App.local() : app);
    }

    private void startAdventureSimulation(Adventure adventure) {
        startAdventure(adventure, -1);
    }

    /**
     * GPS positions off the selected adventure warn and schedule the time receiver 30 seconds
     * later. Until centered is set, the first position centres the map at zoom 10 without
     * animation.
     */
    @Override
    public void onLocationUpdate(final TrackPoint location) {
        if (location == null) {
            return;
        }

        if (location.getProvider().equals("gps")) {
            if (!isPointInCurrentAdventure(location)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.registerTimeReceiver();
                    }
                }, 30000L);

                warnOffTrack();
            }

            if (!centered) {
                handleFirstFix(location);
            }
        }

        if (centered) {
            return;
        }

        MapPosition pos = new MapPosition();
        map.viewport().getMapPosition(pos);
        pos.setPosition(location.getLatitude(), location.getLongitude());
        pos.setZoomLevel(10);
        map.setMapPosition(pos);
        centered = true;
    }

    /**
     * Raster only. 250 ms later the quota is disabled and the default service starts for the
     * visible area, as a foreground service from Android O.
     */
    public void startBoundaryDownload() {
        if (mapSettings.getMapType() != Shared.MapType.Raster) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadQuota.setEnabled(false, 0);
                Intent intent = AppBase.getInstance().createDefaultServiceIntent();
                // The service receives the bounds of map.getBoundingBox(1) as a string together with start
                // command 3.
                intent.putExtra("args_boundary", new GeoBounds(ActivityMap.this.map.getBoundingBox(1)).toString());
                intent.putExtra("start_command", 3);

                Application a = AppBase.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    a.startForegroundService(intent);
                } else {
                    a.startService(intent);
                }
            }
        }, 250L);
    }

    /**
     * Orientation is restored first. type.description holds the downloaded file's path; a missing
     * file ends here.
     */
    @Override
    public void onDownloadFinished(DownloadType type) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Shared.applyAutoOrientation(this);
        }

        final File downloadFile = new File(type.description);
        if (!downloadFile.exists())
            return;

        if (type.forceRefresh) {

            // A refreshed adventures file is parsed, the map service started, the activity spinner
            // limited to its types, and 1 second later the map animates to its extent.
            if ( type.type == DownloadType.Type.Adventures ) {

                final AdventureFileParser.ParseResult result = AdventureFileParser.parseFile(downloadFile);
                if (result == null)
                    return;

                final Intent intent = AppBase.getInstance().createMapIntent(type.showProgress);
                AppBase.toggleService(intent, true);

                Adventure.ActivityType[] adventureTypes = result.getAdventures().getActivityTypes();
                TrackingActivity.ActivityType[] activityTypes = new TrackingActivity.ActivityType[adventureTypes.length];
                for (int i = 0; i < adventureTypes.length; i++) {
                    activityTypes[i] = TrackingActivity.ActivityType.fromAdventureType(adventureTypes[i]);
                }
                requestActivityUpdates(activityTypes);

                final GeoBounds bounds = result.getExtent();

                if (bounds != null && bounds.isValid())
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    centered = true;
                                    map.animator().animateTo(1000L, bounds);
                                }
                            });
                        }
                    }, 1000L);
            }
        }
        else{

            Intent intent;

            // Otherwise photos are fetched when the data manager holds entries; with none, the
            // default service starts only when progress is shown.
            if ( AppBase.getInstance().getDataManager().size() > 0 ) {

                intent = AppBase.getInstance().createMapIntent(type.showProgress);
                intent.putExtra("photos", true);
            }
            else {

                if (!type.showProgress)
                    return;

                intent = AppBase.getInstance().createDefaultServiceIntent();
            }

            AppBase.toggleService(intent, true);
        }
    }



    public void showMessageById(int messageId) {

        showMessageDialog(super.getString(messageId));
    }

    public void onOrientationCheck() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Shared.applyAutoOrientation(this);
        }
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    /**
     * A wait dialog covers the switch while AdventureDownloadTask runs activateApp in the
     * background.
     */
    public void downloadApp(App app) {
        if (app == null) return;

        WaitDialogFragment waitDialog = new WaitDialogFragment();
        waitDialog.setMessageRes(R.string.app_name);
        waitDialog.show(super.getFragmentManager(), "ChangeTag");

        new AdventureDownloadTask(this, waitDialog).execute(app);
    }

    public void showMessageDialog(String text) {

        LayoutInflater inflater = super.getLayoutInflater();
        View view = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, super.getString(R.string.app_name));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage("\n" + text + "\n")
                .setPositiveButton(R.string.label_ok, null)
                .setCustomTitle(view)
                .show();
    }

    @Override
    public void onTrackCancelled(Track track) {
    }

    /**
     * The tracker resets before the save starts, so the screen leaves tracking mode at once.
     */
    @Override
    public void onTrackSaved(Track track, boolean isKml) {
        tracker.stopAndReset();
        applyMode(MapMode.None);
        saveTrack(track, isKml);
    }

    /**
     * Shows the dialog only for outbound, isInbound false. Asking for the other kind dismisses the
     * current dialog and calls again, so an inbound call on an open outbound dialog just closes
     * it.
     */
    public void showPdopDialog(boolean isInbound) {
        try {
            if (pdopDialog == null) {


                if (isInbound) return;
                pdopDialog = new PdopDialog();
                pdopDialog.configure(isInbound, new PdopDialog.DismissCallback() {
                    @Override
                    public void onDismissed() {
                        pdopDialog = null;
                    }
                });
                pdopDialog.show(super.getFragmentManager(), "Pdop");
            } else if ( isInbound != pdopDialog.isInbound() ) {
                pdopDialog.dismiss();
                pdopDialog = null;
                showPdopDialog(isInbound);
            }
        } catch (Exception ignored) {

        }
    }

    public void resetControls() {

        actionMenu.hide();
        popupMenu.collapse();
    }

    @Override
    public void onShareFinished() {
        exchangeSession = null;
    }

    public Map getMap() {
        return map;
    }

    /**
     * A waypoint without a database id becomes the target; a saved one updates its marker and,
     * when local, is shared as KML.
     */
    @Override
    public void onPointSaved(Waypoint point, boolean local) {

        if ( point.getDbId() == 0 ) {
            this.onTrackLoaded(point);
        }
        else {

            final TrackPointMarker marker = new TrackPointMarker(point, this);
            poiLayer.updateItem(marker);
            map.render();
            if (local) {

                WaypointList waypoints = WaypointList.empty();
                waypoints.add(point);

                shareKml(point.getName(), null, waypoints);
            }
        }
    }

    @Override
    public void onPointDeleted(Waypoint point) {

        final TrackPointMarker marker = new TrackPointMarker(point, this);
        poiLayer.removeTrackPoint(marker);
        map.render();
    }

    /**
     * Uses the GPS position, or the resolved map point without one, and opens the work item
     * picker; the choice starts the editor.
     */
    public void showPointSelector(final boolean record) {

        TrackPoint point = null;
        if ( tracker != null ) {
            point = tracker.getLastPoint();
            if ( !point.getProvider().equals("gps") )
                point = null;
        }

        if (point == null) {

            point = locateTrackPoint(null, false).getPoint();
        }
        if (point == null)
            return;


        WorkItemDialog dialog = new WorkItemDialog();

        dialog.setFlags(false, record);

        final TrackPoint target = point;
        dialog.setOnWorkItemSelectedListener(new WorkItemDialog.OnWorkItemSelectedListener() {
            @Override
            public void onSelected(int selectedItem) {
                startWorkItem(selectedItem, target);
            }
        });
        dialog.show(super.getSupportFragmentManager(), "SelectPoint");
    }

    public void openAppById(final AppListing selectedApp) {

        final App theApp = AppList.loadSavedApps(true).findByKey(selectedApp.getKey());

        if (theApp == null)
            return;

        this.openApp(theApp);
    }

    public void openApp(App app)
    {
        AppBase.getInstance().getAppVariant().onAppSelected(this, app);
    }



    /**
     * Falls back to AppInfoHelper when no intent exists; otherwise opens it under request code
     * 1002.
     */
    public boolean openHelp() {

        Intent intent = AppBase.getInstance().getNotificationHelper().createAppInfoIntent(this, Shared.AppConfig.getActiveTag());

        if (intent == null)
            AppInfoHelper.openAppInfo(this);
        else
            super.startActivityForResult(intent, 1002);

        return true;
    }

    @Override
    public void onSourceDisabled(GpsEvent provider, String status) {

    }

    @Override
    public void onAdventureLoaded(Adventure adventure) {

        addAdventureMarker(adventure);

        // When the updated adventure's id equals awaitedAdventureId it is selected again so its
        // shown data follows the update.
        if (awaitedAdventureId == adventure.getId())
            onAdventureSelected(adventure);

        updateMapLayers();
    }

    @Override
    public boolean onLongPress(double lat, double lon, MotionEvent e) {

        BalloonOverlay.hideAll();

        showContextMenu(lat, lon);
        return false;
    }

    @Override
    public FragmentActivity getHostActivity() {
        return this;
    }

    /**
     * Vibrates and sounds according to preferences, then shows a dialog that closes itself after
     * 10 seconds.
     */
    @Override
    public void onAdventureEntered(String name) {

        Preferences preferences = Preferences.getInstance();
        if (preferences.isGpsNavigationVibrate()) {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

            if ((v != null)) {
                v.vibrate(new long[]{0, 100, 85, 100, 85, 350}, -1);
            }
        }
        if (preferences.isGpsNavigationSound()) {
            SoundPlayer.playSound(this, SoundPlayer.RawType.Arpeggio);
        }

        AppDialog dialog = new AppDialog(this);
        dialog.setTitle(name);
        dialog.setPositiveRes(R.string.label_ok);
        dialog.setMessageRes(R.string.msg_adventure_started);
        dialog.setAutoDismissSeconds(10);
        dialog.show();
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        playbackButton.setImageResource(isPlaying ? R.drawable.ic_run : R.drawable.ic_btn_pause_white);
    }

    public void onWaypointOpened(Waypoint point) {

        this.onTrackLoaded(point);
    }

    /**
     * Offers the adventures, redraws the overlay and 500 ms later opens the adventure list for the
     * visible area.
     */
    public void onAdventuresLoaded(ArrayList<Adventure> list) {

        setAdventures(list);
        updateAdventureLayer();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdventureList(true);
            }
        }, 500L);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onDirectionsUpdated(TrackingDirections directions) {

        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Wait)
            return;

        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Stopped) {

            stopNavigation();
            activePanel.setVisibility(View.GONE);
            VerticalLine line = progressLine;
            if (line != null)
                line.setPosition(0.0, 1.0);
            applyMode(MapMode.None);
            applyMode(MapMode.None);
        }
        else {

            metersText.setText(distancePrefix + directions.getTotalDistance() + distanceUnit);
            DirectionArrow heading = directionArrow(directions.getHeading(), false);
            directionImage.setImageResId(heading.iconRes);

            Bitmap bitmap;
            String text;
            if (directions.getType() == TrackingDirections.TrackingTypeEnum.Initializing) {

                // arrow rotated towards the track
                Bitmap arrowBitmap = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
                bitmap = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.rotate(directions.getDirection(), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
                canvas.drawBitmap(arrowBitmap, 0.0F, 0.0F, null);
                text = super.getString(R.string.nav_go_to, directionLabel(directions.getDirection()),
                        Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                showDirection(directions.getTimestamp(), -1L);
                updateTrackingType(directions.getDistance(), directions.getType());
            }
            else if (directions.getType() != TrackingDirections.TrackingTypeEnum.TrackingOut) {

                navigationTypeCurrent = directions.getType();
                long distance = directions.getDistance();
                // Near means within Tracker.nearDistance, inclusive.
                boolean near = distance < Tracker.nearDistance + 1;
                DirectionArrow arrow = directionArrow(directions.getDirection(), near);
                bitmap = BitmapFactory.decodeResource(super.getResources(), arrow.iconRes);
                Arc arc = directions.getCurrentArc();
                Arc nextArc = directions.getNextArc();
                if (nextArc != null) {

                    TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromCode(nextArc.getCategory());
                    // The last arc shows the end text, near shows only the direction label, and
                    // otherwise the distance, direction and next track type.
                    text = nextArc.isLast() ? super.getString(R.string.label_direction_string_end, Long.toString(distance))
                            : near ? super.getString(arrow.labelRes)
                            : super.getString(R.string.label_direction_string, Long.toString(distance),
                            super.getString(arrow.labelRes), super.getString(trackType.getTitleNavRes()));

                    if (arc != null && directions.isOnArc()) {
                        text = arc.getDescription();
                        showDirection(directions.getTimestamp(), 0L, true);
                    }
                    else if (distance < Tracker.nearDistance + 1) {
                        showDirection(directions.getTimestamp(), Tracker.nearDistance);
                    }
                    else if (distance < Tracker.farDistance + 1 && distance > Tracker.farDistance / 2) {
                        showDirection(directions.getTimestamp(), Tracker.farDistance);
                    }
                }
                else {
                    text = "";
                }
            }
            else {

                navigationTypeCurrent = directions.getType();
                // arrow rotated back towards the track
                Bitmap arrowBitmap = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
                bitmap = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.rotate(directions.getDirection(), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
                canvas.drawBitmap(arrowBitmap, 0.0F, 0.0F, null);
                text = super.getString(R.string.nav_go_to, directionLabel(directions.getDirection()),
                        Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                showDirection(directions.getTimestamp(), -1L);
                updateTrackingType(directions.getDistance(), directions.getType());
            }

            directionArrow.setImageBitmap(bitmap);
            // A forced direction keeps its text unless the walker is still on the arc.
            if ((!forcedDirection || directions.isOnArc()) && !TextUtils.isEmpty(text))
                directionText.setText(text);

            // Example: length 5000 and covered 1200 gives 3800 left.
            long remaining = directions.getTotalLength() - directions.getCoveredDistance();
            VerticalLine line = progressLine;
            // progressLine and distanceCoveredText may be null, so both are checked before use.
            if (line != null)
                line.setPosition(remaining, directions.getTotalLength());
            if (distanceLeftText != null)
                distanceLeftText.setText(numberFormat.format(remaining) + distanceUnit);
            TextView coveredView = distanceCoveredText;
            if (coveredView != null)
                coveredView.setText(numberFormat.format(directions.getCoveredDistance()) + distanceUnit);
            altitudeView.setText(numberFormat.format(directions.getLastPoint().getAltitude()) + distanceUnit);

            Arc arc = directions.getCurrentArc();
            if (arc != null) {
                TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromCode(arc.getCategory());
                if (trackType != TrackType.TrackTypeEnum.None) {
                    adventureName.setText(trackType.getTitleRes());
                    int iconRes = trackType.getIconRes();
                    adventureIcon.setImageResource(iconRes == 0 ? R.drawable.ic_tracktype_hike : iconRes);
                }
            }
            activePanel.setVisibility(View.VISIBLE);

            if ((currentPhoto = directions.getPhoto()) == null) {

                photoButton.setVisibility(View.GONE);
                photoButton.setTag("");
            }
            else {

                String tag = (String) photoButton.getTag();
                // A new photo shows only while the button's tag is empty; its address becomes the
                // tag, and the tag is cleared when directions carry no photo.
                if ((tag == null || tag.length() == 0) && !currentPhoto.getAddress().equals(tag)) {
                    playAlerts(Tracker.nearDistance, false, true, false);
                    photoButton.setTag(currentPhoto.getAddress());
                    BitmapDrawable photo = tracker.getAdventure().getPhoto(currentPhoto, true);
                    photoButton.setImageDrawable(photo);
                    photoButton.setVisibility(View.VISIBLE);
                }
            }

            if ((selectedPoi = directions.getPoi()) == null) {

                poiButton.setVisibility(View.GONE);
                poiButton.setTag(Integer.valueOf(0));
                poiImageView.setVisibility(View.GONE);
            }
            else if (selectedPoi.getId() != ((Number) poiButton.getTag()).longValue()) {

                playAlerts(Tracker.nearDistance, true, false, false);
                poiButton.setTag(Long.valueOf(selectedPoi.getId()));
                BitmapDrawable photoBitmap = selectedPoi.getPhotoBitmap();
                ImageView hiddenView;
                if (photoBitmap == null) {
                    Drawable drawable = super.getResources().getDrawable(selectedPoi.getImage());
                    poiButton.setImageDrawable(drawable);
                    poiButton.setVisibility(View.VISIBLE);
                    hiddenView = poiImageView;
                }
                else {
                    poiImageView.setImageDrawable(photoBitmap);
                    poiImageView.setVisibility(View.VISIBLE);
                    hiddenView = poiButton;
                }
                hiddenView.setVisibility(View.GONE);
            }
        }

        // The goto pointer follows the position only while initializing or off-track; otherwise it
        // is disabled.
        if (directions.getType() != TrackingDirections.TrackingTypeEnum.Initializing
                && directions.getType() != TrackingDirections.TrackingTypeEnum.TrackingOut) {
            controlLayer.setEnabled(false);
        }
        else {
            controlLayer.updatePosition(directions.getPosition());
        }
    }

    public void refreshViewport() {
        map.getEventLayer().setFixOnCenter(true);
    }

    @Override
    public void onProjectCreated(Project project) {
        setCurrentProject(project);
    }

    public boolean openFavorites() {
        super.startActivityForResult(new Intent(this, ActivityFavorites.class), 1005);
        return true;
    }

    @Override
    public boolean isHostActive() {
        return AppBase.getInstance().hasFullAppMask();
    }

    /**
     * Unpins the screen if pinning was on, shows the final point and restores browsing controls
     * and auto orientation.
     */
    @SuppressLint("NewApi")
    public void onTrackingFinished(TrackPoint point) {

        if (Preferences.getInstance().isGpsScreenPin() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                super.stopLockTask();
            } catch (Exception ignored) {
            }
        }

        onFinishPoint(point);
        adventurePanel.setVisibility(View.GONE);
        controlPanel2.setVisibility(View.GONE);
        panelRight.setVisibility(View.INVISIBLE);
        photoButton.setVisibility(View.GONE);
        poiButton.setVisibility(View.GONE);
        poiImageView.setVisibility(View.GONE);
        followButton.setEnabled(true);
        followButton.setVisibility(View.VISIBLE);
        adventureRunning = false;
        refreshTrackingUi();
        trackingEnded = true;
        trackingActive = false;
        Shared.applyAutoOrientationForced(this, true);
        setNavigationActive(false);
        updatePopupMenuItems();
    }

    @Override
    public void onAddRequested() {

        ProjectDialog dialog = new ProjectDialog();
        dialog.setListener(this);
        dialog.show(super.getSupportFragmentManager(), "SelectProject");
    }

    @Override
    public void onProjectSelected(Project project) {
        setCurrentProject(project);
    }

    @SuppressLint("NewApi")
    public Rect getSystemBarInsets() {

        Rect rect = new Rect();

        final boolean force = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        final Resources resources = getResources();
        if ( force) {

            int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                rect.top = resources.getDimensionPixelSize(resId);
                setStatusBarHeight(rect.top);
            }
        }

        TypedArray actionbarSizeTypedArray = super.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        float height = actionbarSizeTypedArray.getDimension(0, 0);
        rect.top += (int)height;
        actionbarSizeTypedArray.recycle();

        if ( force) {

            int resId = resources.getIdentifier(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                            "navigation_bar_height_landscape", "dimen", "android");
            if (resId > 0)
                rect.bottom = resources.getDimensionPixelSize(resId);
        }
        return rect;
    }

	@Override
	public void onSourceStatus(GpsEvent event, String extra, int status, Bundle bundle) {}

	public void onWaypointAdded(Waypoint point) {}

	/**
	 * A short vibration, and the map stops keeping its fixed centre.
	 */
	public void onTrackingAlert() {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(new long[]{0L, 100L}, -1);
		}
		map.getEventLayer().setFixOnCenter(false);
	}

	public void refreshHighlightLayer() {
		HighlightLayer layer = highlightLayer;
		if (layer == null) {
			return;
		}
		layer.update();
	}

	/**
	 * Loads the POI row by id; no row gives null and showPoi then does nothing.
	 */
	public void showPoiById(long id) {
		DatabaseWrapper database = Databases.getMainReadable();
		Cursor cursor = database.query("select * from pois where _id = " + id, null);
		Poi poi = cursor.moveToFirst() ? new Poi(cursor) : null;
		cursor.close();
		database.close();
		showPoi(poi);
	}

	public void showPoi(Poi poi) {
		moveToPoi(poi, 1000, true);
	}

	/**
	 * Shows a message that closes on OK or after 10 seconds, then plays alerts with distance 0.
	 */
	@Override
	public void showAlert(int titleResId, boolean sound, boolean beep, boolean withVibration) {
		if(titleResId != 0) {
			try {
				View dialogTitle = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
				dialog = new AlertDialog.Builder(this)
						.setMessage("\n" + getString(titleResId) + "\n")
						.setPositiveButton(R.string.label_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										ActivityMap.this.dismissDialog();
									}
								})
						.setCustomTitle(dialogTitle)
						.show();
				// close the dialog automatically after ten seconds
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ActivityMap.this.dismissDialog();
							}
						});
					}
				}, 10000L);
			} catch (Exception e) {}
		}
		playAlerts(0L, sound, withVibration, beep);
	}

	@Override
	public void onFirstPoint(AdventurePlayer.PlaybackPoint point) {
		// disable button
		availableAdventuresButton.setState(false);
		BalloonOverlay.hideAll();
		emulationMarkerLayer.setPoint(point.location);
		onAdventureClusterClicked(point);
	}

	/**
	 * Before the app is ready the short app text, or the map name when empty, becomes the
	 * subtitle; once ready the map name does and the drawer title becomes the short app text.
	 */
	public void updateSubtitle() {
		String subtitle;
		if(!AppBase.getInstance().isReady()) {
			// get name
			subtitle = Shared.AppConfig.getApplicationTextShort();
			if(subtitle.length() == 0 && mapSettings != null) {
				subtitle = mapSettings.getName();
			}
			if(navDrawer == null) {
				if(super.getActionBar() != null) {
					getActionBar().setSubtitle(subtitle);
				}
				return;
			}
		} else {
			String appName = Shared.AppConfig.getApplicationTextShort();
			if(navDrawer != null) {
				navDrawer.setTitle(appName);
			}
			// get map name
			subtitle = mapSettings.getName();
			if(subtitle == null) {
				return;
			}
			ActionBar actionBar = super.getActionBar();
			if (actionBar != null) {
				actionBar.setSubtitle(subtitle);
			}
			if(navDrawer == null) {
				return;
			}
		}
		navDrawer.setSubtitle(subtitle);
	}

	/**
	 * Leaves a selected adventure when not recording. A POI with a parsed area is highlighted and
	 * fitted; otherwise the map moves to its point, marked when it has a name and showMarker is
	 * set, taking 500 ms up to duration depending on distance.
	 */
	public void moveToPoi(Poi poi, int duration, boolean showMarker) {
		if (map == null) {
			return;
		}
		if (poi == null) {
			return;
		}
		if (adventureId != 0L && !tracker.isRecording()) {
			clearAdventure();
		}
		if (poi.getArea().isParsed()) {
			BoundaryParser area = poi.getArea();
			areaLayer.setTarget(area);
			animateTo(1000L, area.getPath());
		} else {
			double latitude = poi.getLatitude();
			double longitude = poi.getLongitude();
			// zero coordinates mean the poi has no location
			if (latitude != 0.0 && longitude != 0.0) {
				if (poi.getName() != null && poi.getName().length() > 0 && showMarker) {
					PoiLayer3 layer = adventureItemLayer;
					if (layer != null) {
						Pois pois = new Pois();
						pois.add(poi);
						layer.setPois(pois, true);
					}
				}
				MapPosition position = map.getMapPosition();
				long animationDuration = computeZoomDuration(position, new GeoPoint(latitude, longitude), duration);
				position.setPosition(latitude, longitude);
				animateToCoordinates(animationDuration, position);
			}
		}
	}

	@Override
	public void onGpsStatus(GpsTracker.GpsFix status) {
		gpsInfo.setStatusNmea(status);
	}

	public boolean openPois() {
		Intent intent = new Intent(this, ActivityPois.class);
		super.startActivity(intent);
		return true;
	}

	@Override
	public void close() {}

	@Override
	public void onSatellitesUpdated(SatelliteList satellites) {
		gpsInfo.setStatusSatellites(satellites);
	}

	@Override
	public MapView getMapView() {
		return mapView;
	}

	public void onTrackerStateChanged() {
		refreshTrackingUi();
	}

	/**
	 * Playback finished: the UI is reset on the UI thread and the adventures button enabled again.
	 */
	@Override
	public void onLastPoint(AdventurePlayer.PlaybackPoint point) {
		availableAdventuresButton.setState(false);
		BalloonOverlay.hideAll();
		resetAdventureUiLater();
		super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAdventurePhoto();
				availableAdventuresButton.setState(true);
			}
		});
	}

	@Override
	public boolean keepAlive() {
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onTrackStarted(TrackPoint point, TrackingData data) {
		if(point == null) {
			return;
		}
		// pin the screen while recording if enabled
		boolean lockScreen = Preferences.getInstance().isGpsScreenPin();
		// startLockTask exists only from API 21, the first level after KITKAT_WATCH.
		if (lockScreen && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			super.startLockTask();
		}
		MapMode simulationMode = MapMode.AdventureTrack;
		if(adventureId == 0L) {
			simulationMode = MapMode.Track;
		}
		// apply UI mode
		applyMode(simulationMode);
		adventureFlag = true;
		followMode = true;
		trackDistanceText.setText("");
		if (distanceLeftText != null) {
			distanceLeftText.setText("");
		}
		trackAltitudeText.setText("");
		adventurePanel.setVisibility(View.VISIBLE);
		updateCenter(point);
		updateInfoDisplay(point, data, true);
		// The follow button appears only when the track follows an adventure.
		boolean hasTrack = tracker.getAdventure() != null;
		followButton.setEnabled(hasTrack);
		followButton.setVisibility(hasTrack ? View.VISIBLE : View.GONE);
		if (hasTrack) {
			currentAdventure = tracker.getAdventure();
			adventureRunning = true;
		}
		if(Preferences.getInstance().isScreenAlwaysOn()) {
			acquireScreenLock();
		}
	}

	@Override
	public Tracker getTracker() {
		return tracker;
	}

	/**
	 * A finished measurement becomes a track with statistics and opens in the track dialog as new.
	 */
	@Override
	public void onTrackReady(TrackPointList list) {
		Track track = new Track();
		track.setPoints(list);
		track.computeStatistics(Tracker.speedLimit);
		TrackDialog trackDialog = new TrackDialog();
		trackDialog.setTrack(track, true);
		trackDialog.setOptions(false, false);
		trackDialog.setListener(this);
		trackDialog.show(super.getSupportFragmentManager(), "NewTrack");
	}

	@Override
	public void onTrackChanged(Track track) {
		adventureOverlay.reload();
	}

	@Override
	public void onSourceEnabled(GpsEvent event, String extra) {}

	/**
	 * 250 ms later the edit control gives way to the normal controls.
	 */
	@Override
	public void onTrackCleared() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setControlsEditing(false);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					// auto orientation back
					Shared.applyAutoOrientation(ActivityMap.this);
				}
			}
		}, 250L);
	}

	public boolean openSigns() {
		Intent intent = new Intent(this, ActivitySigns.class);
		super.startActivity(intent);
		return true;
	}

	/**
	 * Drags draw the measurement while recording; otherwise they stop following and refresh the
	 * readout for the new centre, at most once per 100 ms. Touch up ends a drawn segment.
	 */
	@Override
	public void onInputEvent(Event event, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (TrackRecorder.isRecording()) {
				GeoPoint point = map.viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());
				trackRecorder.addGeoPoint(point);
				return;
			}
			followMode = false;
			if (drawing) {
				adventureFlag = false;
				drawing = false;
				refreshAdventureInfo();
			}
			if (updating) {
				return;
			}
			long now = Calendar.getInstance().getTimeInMillis();
			// lastUpdateTime is stored in seconds, while lastRefreshTime is in milliseconds.
			lastUpdateTime = now / 1000L;
			long lastTime = lastRefreshTime;
			// lastRefreshTime is written only in onMapEvent, so moves within 100 ms of the last map
			// refresh are skipped here.
			if (lastTime > 0L && now - lastTime < 100L) {
				return;
			}
			updating = true;
			locateTrackPoint(null, false);
			showStatusCountdown();
			updating = false;
		} else {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				touchDown = true;
			} else {
				if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
					return;
				}
				if (TrackRecorder.isRecording()) {
					trackRecorder.onTouchUp();
					return;
				}
				touchDown = false;
			}
			popupMenu.collapse();
		}
	}

	/**
	 * Stops the splash service 3 seconds later unless that already happened.
	 */
	public void stopSplashServiceLater() {
		if (splashDone) {
			return;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				stopSplashService();
			}
		}, 3000L);
	}

	public boolean openSites() {
		Intent intent = new Intent(this, ActivitySites.class);
		super.startActivity(intent);
		return true;
	}

	@Override
	public void onDownloadError(String message) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Shared.applyAutoOrientation(this);
		}
		showMessageDialog(message);
	}

	/**
	 * Between recordings and playback, each position closes the message dialog and may start the
	 * nearby-adventure loader.
	 */
	public void onTrackingUpdate() {
		if(tracker != null && tracker.isRecording()) {
			return;
		}
		if(adventureActive) {
			return;
		}
		dismissMessageDialog();
		startLoadingThread();
	}

	/**
	 * UPDATE_EVENT is ignored. SCALE_EVENT and POSITION_EVENT skip the info refresh and only hide
	 * balloons and pass the zoom level to the adventure layers. Every other event refreshes the
	 * info display, at most once per 100 ms.
	 */
	@Override
	public void onMapEvent(Event event, MapPosition position) {
		if(event == Map.UPDATE_EVENT) {
			return;
		}
		if(event != Map.SCALE_EVENT && event != Map.POSITION_EVENT) {
			if(touchDown) {
				return;
			}
			if(updating) {
				return;
			}
			long now = 0L;
			try {
				if(tracker == null) {
					return;
				}
				now = Calendar.getInstance().getTimeInMillis();
				long lastTime = lastRefreshTime;
				if(lastTime > 0L && now - lastTime < 100L) {
					return;
				}
				updating = true;
				updateInfoDisplay(tracker.getLastPoint(), tracker.getTrack(), false);
				resolvePosition(null, false, position);
			} catch (Exception e) {
				AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
			}
			// After an exception both fields are still reset, so the next event is not blocked.
			lastRefreshTime = now;
			updating = false;
			return;
		}
		BalloonOverlay.hideAll();
		adventuresOverlay.setZoom(position.zoomLevel);
		adventureOverlay2.onZoomChanged(position.zoomLevel);
	}

	/**
	 * Deletes the track and its points by id, then resets tracking and the mode.
	 */
	@Override
	public void onTrackDeleted(Track track) {
		// delete the track and its points
		DatabaseWrapper database = Databases.getMainWritable();
		database.execSql("delete from tracks where _id = " + track.getTrackId());
		database.execSql("delete from trackpoints where track_id = " + track.getTrackId());
		database.close();
		adventureOverlay.reload();
		routeLayer.clearPoints();
		tracker.stopAndReset();
		applyMode(MapMode.None);
	}

	/**
	 * Needs a position; the share session is kept for its photo results.
	 */
	public boolean shareTrack() {
		if (tracker == null) {
			return true;
		}
		TrackPoint point = tracker.getLastPoint();
		if (point == null) {
			showMessageById(R.string.msg_wait_for_gps_fix_share);
			return true;
		}
		// start share dialog
		exchangeSession = new LocationShareHelper(this);
		exchangeSession.shareLocation(point, coordinatesType);
		return true;
	}

	/**
	 * Each request code is checked independently; the map selection returns early and skips the
	 * superclass call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean resultOk = resultCode == RESULT_OK;
		if(resultOk && requestCode == 11002) {
			String fileName = AppBase.getInstance().getAppVariant().parseIntentKey(intent, false);
			loadApp(fileName);
		}
		// 1006, the work item editor: a returned id replaces that marker, a deleted id removes it,
		// and neither reloads the layer.
		if (requestCode == 1006 && resultOk) {
			long itemId = intent.getLongExtra("id", 0L);
			if(itemId == 0L) {
				long deletedId = intent.getLongExtra("deleted_id", 0L);
				if(deletedId == 0L) {
					scheduleWorkItemReload();
				} else {
					setSignLayerId(deletedId);
				}
			} else {
				replaceWorkItem(itemId);
			}
		}
		// 1008, the LQT point screen: the same scheme on the work sign layer.
		if (requestCode == 1008 && resultOk) {
			long signId = intent.getLongExtra("id", 0L);
			if(signId == 0L) {
				long deletedId = intent.getLongExtra("deleted_id", 0L);
				if(deletedId == 0L) {
					refreshWorkList();
				} else {
					setWorkItemLayerId(deletedId);
				}
			} else {
				selectWorkItem(signId);
			}
		}
		if (requestCode == 1007 && resultOk) {
			refreshViews();
		}
		if(requestCode == SELECT_MAP_REQUEST && resultOk) {
			String mapSource = intent.getStringExtra("MAP_SOURCE");
			loadMap(mapSource);
			return;
		}
		// 1002, the adventure screens: filters reload markers, show-all reopens the list, and a
		// source id opens that adventure with its optional POI key.
		if(requestCode == 1002 && resultOk && intent != null) {
			Bundle extra = intent.getExtras();
			if(extra == null) {
				return;
			}
			boolean filters = extra.getBoolean("ADVENTURES_FILTER", false);
			if(filters) {
				reloadAdventures();
			}
			boolean showAll = extra.getBoolean("ADVENTURES_SHOW", false);
			if(showAll) {
				openAdventures();
			} else {
				long sourceId = extra.getLong("ADVENTURES_SOURCE", 0L);
				if(sourceId != 0L) {
					openAdventureById(sourceId, extra.getString("ADVENTURES_POI", ""));
				}
			}
		}
		if(requestCode == 1003 || requestCode == 1005) {
			refreshAll();
		}
		// 1004, the data screen: changed tracks or points reload, and a track, point or boundary
		// may be focused.
		if(requestCode == 1004) {
			Bundle extra = null;
			try {
				extra = intent.getExtras();
			} catch (Exception e) {}
			if(extra == null) {
				return;
			}
			boolean requiresTracks = extra.getBoolean("TRACK_CHANGE", false);
			if(requiresTracks) {
				if(adventureOverlay != null) {
					adventureOverlay.reload();
				}
			}
			boolean requiresPoints = extra.getBoolean("POINT_CHANGE", false);
			if(requiresPoints) {
				if(poiLayer != null) {
					poiLayer.reloadItems();
				}
			}
			long trackFocus = extra.getLong("TRACK_FOCUS");
			if(trackFocus > 0L) {
				focusTrack(trackFocus);
			}
			long pointFocus = extra.getLong("POINT_FOCUS");
			if(pointFocus > 0L) {
				centerOnPoint(pointFocus);
			}
			handleBoundaryCommand(extra);
		}
		if (requestCode == 3002 && resultOk && exchangeSession != null) {
			Uri uri = intent.getData();
			exchangeSession.onPictureSelected(uri);
		}
		if(requestCode == 3001) {
			if(exchangeSession != null) {
				exchangeSession.onPhotoCaptured(resultOk);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Back closes one thing per press, in order: POI results, the search layer, search,
	 * measurement, drawer, popup, balloons and action panel. It never leaves while recording or
	 * playing; a shown adventure is cleared unless running; otherwise the screen finishes, asking
	 * first for the main brand in the background.
	 */
	@Override
	public void onBackPressed() {
		if(adventureItemLayer.clearPois()) {
			return;
		}
		if(searchLayer.size() > 0) {
			searchLayer.reload();
			return;
		}
		if (searchController != null) {
			closeSearch();
			return;
		}
		if (TrackRecorder.isRecording()) {
			showMeasureCloseDialog();
			return;
		}
		if(Shared.AppConfig.isSupportsMapNavigationMenu() && drawerLayout.isDrawerOpen(drawerContent)) {
			drawerLayout.closeDrawer(drawerContent);
			return;
		}
		if(popupMenu.collapse()) {
			return;
		}
		if(BalloonOverlay.hideAll()) {
			return;
		}
		if(actionMenu.hide()) {
			return;
		}
		if(tracker != null && tracker.isRecording()) {
			return;
		}
		if(adventureActive) {
			return;
		}
		if(adventureLayer != null && adventureLayer.isVisible()) {
			if(adventureRunning) {
				return;
			}
			clearAdventure();
		} else if(AppBase.isMainBrand() && !AppBase.isInForeground()) {
			View dialogTitle = DialogTitles.createTitleView(super.getLayoutInflater(), R.drawable.ic_launcher, super.getString(R.string.app_name));
			new AlertDialog.Builder(this)
					.setMessage("\n" + super.getString(R.string.msg_close_app) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							ActivityMap.this.finishActivity();
						}
					})
					.setNegativeButton(R.string.label_no, null)
					.setCustomTitle(dialogTitle)
					.show();
		} else {
			finishActivity();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (navDrawer != null) {
			navDrawer.onConfigChanged(newConfig);
		}
		if(compass != null) {
			compass.updateLayout();
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return onActionSelected(item.getItemId());
    }

    /**
     * Handles the coordinates, statistics and compass choices of the context menus.
     */
    private boolean onActionSelected(int itemId) {

        if (itemId == R.id.action_coordinates_type_dd) {
            return applyCoordinatesType(Shared.CoordinatesType.DD);
        }
        if (itemId == R.id.action_coordinates_type_dmm) {
            return applyCoordinatesType(Shared.CoordinatesType.DMM);
        }
        if (itemId == R.id.action_coordinates_type_dms) {
            return applyCoordinatesType(Shared.CoordinatesType.DMS);
        }
        if (itemId == R.id.action_coordinates_type_egsa) {
            return applyCoordinatesType(Shared.CoordinatesType.EGSA);
        }
        if (itemId == R.id.action_coordinates_type_utm) {
            return applyCoordinatesType(Shared.CoordinatesType.UTM);
        }
        if (itemId == R.id.action_statistics_type_a) {
            return setStatisticsType(Shared.StatisticsType.TypeA);
        }
        if (itemId == R.id.action_statistics_type_b) {
            return setStatisticsType(Shared.StatisticsType.TypeB);
        }
        if (itemId == R.id.action_statistics_type_c) {
            return setStatisticsType(Shared.StatisticsType.TypeC);
        }
        Compass.Mode mode;

        // Compass off resets rotation and tilt, 2D resets tilt only, 3D keeps both and centres on
        // the position. Unknown ids turn the compass off.
        if (itemId == R.id.action_compass_disable) {
            map.viewport().setRotation(0.0);
            map.viewport().setTilt(0.0f);
            mode = Compass.Mode.OFF;
        } else if (itemId == R.id.action_compass_enable_2d) {
            map.viewport().setTilt(0.0f);
            mode = Compass.Mode.C2D;
        } else if (itemId == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        } else {
            mode = Compass.Mode.OFF;
        }
        compass.setMode(mode);
        Preferences.getInstance().setCompassMode(mode);
        if (mode == Compass.Mode.C3D) {
            centerOnTracker();
        } else if (mode == Compass.Mode.OFF) {
            compass.setOrientation(0.0f, 0.0f);
        }
        updateMapLayers();
        return true;
    }

    /**
     * Order matters: instance is set before scheduleRefresh, views and the drawer are bound before
     * initMapLayers loads the map, and the intent extras and start-up panel wait 750 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Shared.AppConfig.isProductMaps())
            userLocations = new UserLocationList();

        TileAccess.updateAccess(Preferences.getInstance().getAdventureBoundary());

        // The same strings fill two field pairs: distanceUnit with metersSuffix, and
        // distancePrefix with atMetersPrefix.
        distanceUnit = metersSuffix = " " + super.getString(R.string.meters);
        distancePrefix = atMetersPrefix = super.getString(R.string.at_meters) + " ";
        instance = this;
        TrackingListeners.add(poiNearListener);
        scheduleRefresh();
        timeReceiver = new TimeReceiver(this);
        super.setContentView(R.layout.activity_map);
        appVariant = AppBase.getInstance().getAppVariant();
        appVariant.setMap(this);
        updateActionBar(super.getActionBar());
        Databases.openDatabases();
        numberFormat = NumberFormat.getInstance();
        updateVisibleRect();
        setupFloatMenu();
        setupDrawer(super.getActionBar());
        crossImage = (ImageView) super.findViewById(R.id.imgCross);
        altitudeView = (TextView) super.findViewById(R.id.txtCrossAltitude);
        controlPanel3 = (RelativeLayout) super.findViewById(R.id.frameBottomStatus);
        bottomPanel2 = (RelativeLayout) super.findViewById(R.id.frameStatus1);
        gpsInfo = (StatusGpsInfo) super.findViewById(R.id.frameStatus2);
        statistics = (StatusStatistics) super.findViewById(R.id.frameStatus3);
        statusText1 = (TextView) super.findViewById(R.id.txtStatus1);
        statusText2 = (TextView) super.findViewById(R.id.txtStatus2);
        statusText3 = (TextView) super.findViewById(R.id.txtStatus3);
        statusText4 = utmText = (TextView) super.findViewById(R.id.txtStatus4);
        distanceText = (TextView) super.findViewById(R.id.txtDistance);
        panelTop2 = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureSimulation);
        panelTop2.setVisibility(View.GONE);
        adventureTrackGraphFrame = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureTrack);
        adventureTrackGraphFrame.setVisibility(View.GONE);
        panelRight = (RelativeLayout) super.findViewById(R.id.frameGraphTrack);
        panelRight.setVisibility(View.GONE);
        // The track graph frame is the active one until another graph is shown
        controlPanel2 = panelRight;
        adventureGraphBig = (AdventureGraph) super.findViewById(R.id.adventureGraphBig);
        adventureGraphBig.setOnTouchListener(this);
        adventureGraphSmall = (AdventureGraph) super.findViewById(R.id.adventureGraphSmall);
        adventureGraphSmall.setSimple(true);
        adventureName = (TextView) super.findViewById(R.id.txtAdventureNameBig);
        adventureIcon = (ImageView) super.findViewById(R.id.imgAdventureTypeBig);
        iconView = (ImageView) super.findViewById(R.id.imgAdventureSign);
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsBig)).setOnClickListener(view -> openAdventureDetails());
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsSmall)).setOnClickListener(view -> openAdventureDetails());
        followButton = (StateButton) super.findViewById(R.id.imgAdventureRunBig);
        followButton.setOnClickListener(view -> runAdventure());
        ((StateButton) super.findViewById(R.id.imgAdventureLock)).setOnClickListener(view -> toggleFollowMode());
        reverseButton = (StateButton) super.findViewById(R.id.imgAdventureReverse);
        reverseButton.setOnClickListener(view -> toggleAdventureDirection());
        pauseButton = (StateButton) super.findViewById(R.id.imgAdventurePause);
        pauseButton.setOnClickListener(view -> togglePlayback());
        playbackButton = (StateButton) super.findViewById(R.id.imgAdventurePlayback);
        playbackButton.setOnClickListener(view -> togglePlayback());
        graphBigLayout = (LinearLayout) super.findViewById(R.id.layoutGraphBig);
        detailsPanel = (RelativeLayout) super.findViewById(R.id.frameGraphDetails);
        mainButton = (StateButton) super.findViewById(R.id.imgGraphExpand);
        mainButton.setOnClickListener(view -> togglePanelCollapsed());
        hideButton = (StateButton) super.findViewById(R.id.imgAdventureHide);
        hideButton.setOnClickListener(view -> clearAdventureIfSelected());
        photoButton = (StateButton) super.findViewById(R.id.imgPhotoLarge);
        photoButton.setTag("");
        photoButton.setVisibility(View.GONE);
        photoButton.setOnClickListener(view -> openCurrentPhoto());
        availableAdventuresButton = (AvailableAdventuresButton) super.findViewById(R.id.imgAvailableAdventures);
        poiButton = (StateButton) super.findViewById(R.id.imgPoiLarge);
        poiButton.setTag(0);
        poiButton.setVisibility(View.GONE);
        poiButton.setOnClickListener(view -> openSelectedPoi());
        poiImageView = (StateButton) super.findViewById(R.id.imgPoiSmall);
        poiImageView.setTag(0);
        poiImageView.setVisibility(View.GONE);
        poiImageView.setOnClickListener(view -> openSelectedPoi());
        setStatisticsType(Preferences.getInstance().getStatisticsType());
        setupLeftPopupMenu();
        progressMap = (VerticalLine) super.findViewById(R.id.lineGraphVerticalBig);
        progressTasks = (VerticalLine) super.findViewById(R.id.lineGraphVerticalSmall);
        adventurePanel = (RelativeLayout) super.findViewById(R.id.frameAdventureEmulationBig);
        adventurePanel.setVisibility(View.INVISIBLE);
        distanceLeftBigText = (TextView) super.findViewById(R.id.txtDistanceLeftBig);
        distanceRightBigText = (TextView) super.findViewById(R.id.txtDistanceRightBig);
        altitudeBigText = (TextView) super.findViewById(R.id.txtAltitudeBig);
        distanceLeftSmallText = (TextView) super.findViewById(R.id.txtDistanceLeftSmall);
        distanceRightSmallText = (TextView) super.findViewById(R.id.txtDistanceRightSmall);
        altitudeSmallText = (TextView) super.findViewById(R.id.txtAltitudeSmall);
        trackDistanceText = (TextView) super.findViewById(R.id.txtDistanceLeftTrack);
        trackAltitudeText = (TextView) super.findViewById(R.id.txtAltitudeTrack);
        altitudeMaxText = (TextView) super.findViewById(R.id.txtAltitudeMax);
        altitudeMinText = (TextView) super.findViewById(R.id.txtAltitudeMin);
        speedText = (TextView) super.findViewById(R.id.txtSpeed);
        speedAvgText = (TextView) super.findViewById(R.id.txtSpeedAvg);
        adventureInfoLayout = (LinearLayout) super.findViewById(R.id.frameAdventureInfo);
        adventureInfoLayout.setVisibility(View.INVISIBLE);
        activePanel = (RelativeLayout) super.findViewById(R.id.frameNavigation);
        activePanel.setVisibility(View.GONE);
        ((RelativeLayout) super.findViewById(R.id.frameControlsTop)).setPadding(0, bounds.top, 0, 0);
        adventureDirectionText = (TextView) super.findViewById(R.id.txtAdventureDirection);
        directionText = (TextView) super.findViewById(R.id.txtNavigation);
        metersText = (TextView) super.findViewById(R.id.txtMeters);
        directionArrow = (ImageDirection) super.findViewById(R.id.imgNavigation);
        directionImage = (ImageDirection) super.findViewById(R.id.imgDirection);
        if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
            pathWorksControl = (PathWorksControl) super.findViewById(R.id.pathWorksControl);
            lqtWorksControl = (LqtWorksControl) super.findViewById(R.id.lqtWorksControl);
        }
        adventureDirectionImage = (ImageView) super.findViewById(R.id.imgAdventureDirectionBig);
        adventureLengthText = (TextView) super.findViewById(R.id.txtAdvLength);
        adventureTimeText = (TextView) super.findViewById(R.id.txtAdvTime);
        adventureDifficultyText = (TextView) super.findViewById(R.id.txtAdvDifficult);
        emulationStartText = (TextView) super.findViewById(R.id.txtEmulationStart);
        emulationStopText = (TextView) super.findViewById(R.id.txtEmulationStop);
        editTrackControl = (EditTrackControl) super.findViewById(R.id.editControl);
        editTrackControl.setOnStopListener(new EditTrackControl.OnStopListener() {
            @Override
            public void onConvert() {
                trackRecorder.stop();
            }

            @Override
            public void onStop() {
                trackRecorder.clear();
            }
        });
        if (drawerContent != null) {
            drawerContent.setPadding(0, bounds.top, 0, 0);
        }
        disablePermanentMenuKey();
        AdventureDownloader.getInstance().addListener(this);
        initMapLayers();
        if (!AppBase.isInForeground() || (!AppBase.isMainBrand()))
            super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        ResourceStack.push(this);
        AppBase.getInstance().onActivityAttached(this);
        appVariant.onActivityStart(this);
        VectorMapSource.checkForUpdates(this);
        final Intent intent = super.getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null)
                new Handler().postDelayed(() -> handleIntentExtras(extras), 750);
            new Handler().postDelayed(() -> runOnUiThread(() -> showStartupPanel()), 750);
        }
        onResumeHook();
        // The launcher's splash overlay goes three seconds after the map is set up.
        stopSplashServiceLater();
    }

    /**
     * The app info item shows only for the main brand with an active tag and when the sign type is
     * not Simple.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.main, menu);
        boolean sites_ = ((!(Shared.AppConfig.isSupportsSigns()) || (Shared.AppConfig.getSignType()) != Sign.Type.Simple ? false : true));
        boolean appBase_ = AppBase.isMainBrand() && Shared.AppConfig.getActiveTag().length() > 0;
        MenuItem actionAppInfo = menu.findItem(R.id.action_app_info);
        if (actionAppInfo != null) {
            if (appBase_) {
                actionAppInfo.setVisible(!sites_);
            } else {
                actionAppInfo.setVisible(false);
            }
        }
        setMenuItemVisible(menu, R.id.action_pois, Shared.AppConfig.isSupportsPois());
        setMenuItemVisible(menu, R.id.action_search, Shared.AppConfig.isSupportsFind());
        if (Shared.AppConfig.getAppType() == Shared.AppType.Sites) {
            setMenuItemVisible(menu, R.id.action_pois, false);
            setMenuItemVisible(menu, R.id.action_sites, true);
        }
        if ((DebugFlags.isFakeGps()) && (DebugFlags.isDevelopmentEnabled(this))) {
            setMenuItemVisible(menu, R.id.action_fake_track, true);
            setMenuItemVisible(menu, R.id.action_fake_point, true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware menu key
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        flushPending();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item == null) return true;
        if (navDrawer != null && navDrawer.onMenuItemSelected(item)) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * A new intent's extras are handled at once, unlike onCreate's delay.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            super.onNewIntent(null);
            return;
        }
        super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        handleIntentExtras(intent.getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the target, pauses map and compass, saves the position and suspends tracking.
     */
    @Override
    protected void onPause() {
        setTrackOverlayVisible(false);
        AppBase.setCurrentActivity(null);
        paused = true;
        if (mapView != null) {
            mapView.onPause();
        }
        if (compass != null) {
            compass.pause();
        }
        saveMapPosition();
        if (tracker != null) {
            tracker.suspendTracking();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (navDrawer != null) {
            navDrawer.refreshIndicator();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the pending start only when the required permissions were granted; the pending
     * request is dropped either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            PermissionList permissionList = new PermissionList(this);
            permissionList.onPermissionsResult(permissions, grantResults, false);
            if (permissionList.isRequiredGranted()) {
                PendingAdventure pendingAdventure = this.pendingAdventure;
                beginAdventure(pendingAdventure.adventure, pendingAdventure.index, pendingAdventure.pathType, true);
            }
            pendingAdventure = null;
        }
    }

    /**
     * Re-registers with the app, reapplies the saved coordinates type and overlay preferences,
     * resumes map and compass, and refreshes tracking after 500 ms. Exceptions are logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppBase.setCurrentActivity(this);
        TrackingService.resumeInstance();
        ResourceStack.init();
        AppBase.setActivityType(Shared.AppActivityType.Map);
        adventuresOverlay.applyPreferences();
        locationOverlay.refreshEnabled();
        try {
            applyCoordinatesType(Shared.CoordinatesType.fromCode(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput())));
            if (mapView != null) {
                mapView.onResume();
            }
            if ((mapOverlay != null))
                mapOverlay.reload();
            if (compass != null) {
                compass.resume();
            }
            new Handler().postDelayed(this::updateTracking, 500);
        } catch (Exception e) {
            AppBase.getInstance().getLogger().logException(e);
        }
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
        if (mapView != null) {
            mapView.onPause();
        }
        saveMapPosition();
        saveMapPosition();
        scheduleScreenRelease(true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Every level other than TRIM_MEMORY_MODERATE, lower or higher, flushes pending
        // data.
        if (level != ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            flushPending();
        }
    }

    @Override
    public void onVersionChanged(AppList oldAppList, AppList newAppList) {}

    /**
     * Exports the single track as KML and offers it for sharing.
     */
    public void showTrack(Track track) {

    	TrackList tracks = TrackList.emptyList();
    	tracks.add(track);

    	shareKml(track.getName(), tracks, null);
    	
    }

	/**
	 * Opens the track dialog for an existing track and zooms to it.
	 */
	public void openTrackDialog(Track track) {
		TrackDialog trackDialog = new TrackDialog();
		trackDialog.setTrack(track, false);
		trackDialog.setListener(this);        
        trackDialog.show(super.getSupportFragmentManager(), "Track");
        
        zoomToTrack(track);
    }

	@Override
	public void onRefresh() {
		Shared.applyAutoOrientation(this);
		redrawMap(true);
	}

	public boolean showAbout() {
		super.startActivity(new Intent(this, ActivityAbout.class));
		return true;
	}

	@Override
	public void onDistanceUpdated(double distance) {
		editTrackControl.setDistance(distance);
	}

	@Override
	public void onPointMarked(Waypoint waypoint) {
	}

	/**
	 * Graph touches seek the playback to that percentage.
	 */
	@Override
	public void onProgress(int index) {
		AdventurePlayer player = adventurePlayer;
		if (player == null) {
			return;
		}
		player.seekToPercent(index);
	}

	@Override
	public boolean onTap(double lat, double lon, MotionEvent event) {
		BalloonOverlay.hideAll();
		return false;
	}

	@Override
	public void onTrackSelected(Track track) {
		focusTrack(track.getTrackId());
	}

	@Override
	public boolean onDoubleTap(double lat, double lon, MotionEvent event) {
		resetControls(); 
		
		if (!BalloonOverlay.hideAll()) {
			
			if (TrackRecorder.isRecording()) {
				trackRecorder.addCoordinate(lat, lon);
			}
		}    		
		
		// Shown POI results take the double tap without a nearest-POI search.
		if (adventureItemLayer.size() > 0) {
			return true;				
		}
		
		// The search takes the map's current zoom level together with the tap
		// position.
		Poi poi = PoiDatabase.findNearestPoi(this, lat, lon, map.getMapPosition().getZoomLevel());

		if (poi != null) {
			String title = poi.getName();
			Bitmap bmi = SvgBitmap.smallBitmapFromAsset("pois/" + poi.getType());					
			
			// Fall back to the generic POI icon
			if (bmi == null) {
				if (title.length() > 0) {
					bmi = SvgBitmap.smallBitmapFromAsset("pois/0");
				}
			}
			
			PoiMarker poiMarker = new PoiMarker(poi, new BitmapDrawable(bmi));
			poiMarker.setTitle(title);

			poiMarker.addToLayer(new PoiBubbleOverlay(mapView), mapView);
		}
		
		return true;
	}

	@Override
	public void onAdventureDirectionChanged(Adventure adventure, Tracker.DirectionEnum direction) {
		updateAdventureView(tracker.getAdventure(), false);
	}

    /**
     * The marker moves at once; the panel update and the preview run on the UI thread.
     */
    @Override
    public void onPointChanged(final AdventurePlayer.PlaybackPoint point, Arc arc) {
    	
        emulationMarkerLayer.setPoint(point.location);

        postAdventureUpdate(point, arc);
        
        super.runOnUiThread(new Runnable() {
			
            @Override
            public void run() {
                showPreview(currentAdventure, point.photo, point.poi);
            }
        });
        	
    }

	/**
	 * Opens the sign editor for the given GPS point, passing the current tracking state.
	 */
	public void createSign(TrackPoint point) {
		if (point == null) {
			return;
		}
		long adventureId = 0L;
		Tracker currentTracker = tracker;
		boolean tracking;
		if (currentTracker != null) {
			if (currentTracker.getAdventure() != null) {
				adventureId = tracker.getAdventure().getId();
			}
			tracking = tracker.isRecording();
		} else {
			tracking = false;
		}
		signActivityOpened = true;
		Intent intent = new Intent(this, ActivitySign.class);
		intent.putExtra("args_tracking", tracking);
		intent.putExtra("args_adventure_id", adventureId);
		intent.putExtra("args_sign_id", 0);
		intent.putExtra("args_sign_point_gps", point);
		intent.putExtra("args_sign_point_cross", currentTrackPoint());
		super.startActivity(intent);
	}

	@Override
	public void onRelease() {
		// Same local copy as onProgress: the check and the call use one reference.
		AdventurePlayer player = adventurePlayer;
		if (player == null) {
			return;
		}
		player.togglePause();
	}

	@Override
	public boolean onPress(double lat, double lon, MotionEvent event) {
		// Balloons close only for a move event. The action menu closes on every fling, and the
		// event is never consumed.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			BalloonOverlay.hideAll();
		}
		
		actionMenu.hide();
		
		return false;
	}

	@Override
	public void onPointUpdated(GpsEvent event, TrackPoint point) {
	}

	@Override
	public void onTrackingUpdate(TrackPoint point, TrackingData data) {
		if (point == null) {
			return;
		}
		try {
			String provider = point.getProvider();
			// Network fixes only update the status views
			if (provider != null && !provider.equals("network")) {
				updateLocationMarker(point);
				if (!firstFixDone && Preferences.getInstance().isCenterLocation()) {
					setFollowMode(true, false);
				}
				updateCenter(point);
				firstFixDone = true;
				onTrackingUpdate();
			}
			updateStatusViews();
			gpsInfo.setStatus(point);
			// While recording data.getMaxAltitude() is passed; otherwise the speed times 3.6,
			// metres per second to kilometres per hour.
			statistics.updateSpeed(point, (float) (tracker.isRecording() ? data.getMaxAltitude() : point.getSpeed() * 3.6f));
		} catch (Exception e) {
			AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
		}
	}

	/**
	 * The waypoint starts at the resolved point, and the dialog also gets the raw GPS position.
	 */
	public void addWaypoint() {
		TrackPoint point = locateTrackPoint(null, false).getPoint();
		if (point == null) {
			return;
		}
		Waypoint waypoint = new Waypoint(point);
		PointEditDialog dialog = new PointEditDialog();
		dialog.setPointAndFixes(waypoint, true, tracker.getLastPoint(), point);
		dialog.show(super.getSupportFragmentManager(), "Point");
	}

	/**
	 * Opens the adventure list restricted to the visible map area.
	 */
	public boolean openAdventures() {
		BoundingBox bounds = map.getBoundingBox(0);
		if (bounds == null) {
			return true;
		}
		Intent intent = new Intent(this, ActivityAdventures.class);
		intent.putExtra("lat_min", bounds.getMinLatitude());
		intent.putExtra("lat_max", bounds.getMaxLatitude());
		intent.putExtra("lon_min", bounds.getMinLongitude());
		intent.putExtra("lon_max", bounds.getMaxLongitude());
		super.startActivityForResult(intent, 1002);
		return true;
	}

    /**
     * Stores the download area and registers it as a map region, as activateApp does for an app.
     */
    public static void setDownloadArea(GeoBounds area) {
        Preferences.getInstance().setMapBounds(area);
        TileAccess.updateAccess(area);
    }

    /**
     * Another screen opened: the map refreshes its overlay while it is in the background.
     */
    public static void refreshOverlayOnUiThread() {
        final ActivityMap activityMap = instance;
        if (activityMap == null) {
            return;
        }
        activityMap.runOnUiThread(activityMap::refreshOverlay);
    }

    /**
     * Drops the selected adventure together with its layers and controls.
     */
    private void clearAdventure() {
        resetMapState(true);
        setCurrentAdventure(null);
        adventureActive = false;
        refreshAdventureInfo();
    }

    private void setCurrentAdventure(Adventure adventure) {
        currentAdventure = adventure;
        adventureId = adventure == null ? 0L : adventure.getId();
    }

    /**
     * The adventure info panel shows while an adventure is selected; the menu items follow.
     */
    private void refreshAdventureInfo() {
        if (adventureInfoLayout != null) {
            adventureInfoLayout.setVisibility(adventureId != 0L ? View.VISIBLE : View.INVISIBLE);
        }
        updatePopupMenuItems();
    }

    private void refreshControls() {
        refreshTrackingUi();
        refreshAdventureInfo();
    }

    /**
     * The status bar shows and hides itself again after 5 seconds.
     */
    private void showStatusCountdown() {
        if (adventureInfoLayout != null) {
            adventureInfoLayout.setVisibility(View.VISIBLE);
        }
        restartHideTimer();
    }

    private void setTrackOverlayVisible(boolean visible) {
        if (searchResultLayer != null) {
            searchResultLayer.setEnabled(visible);
        }
    }

    private void setSimulationControlsVisible(boolean visible) {
        if (adventurePanel != null) {
            adventurePanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setSimulationActive(boolean active) {
        simulationActive = active;
        setSimulationControlsVisible(active);
    }

    private void stopSimulation() {
        AdventurePlayer player = adventurePlayer;
        if (player != null) {
            player.stop();
        }
        setSimulationActive(false);
    }

    /**
     * Ends a running playback together with the adventure it shows.
     */
    private void finishSession() {
        stopSimulation();
        stopAdventure();
    }

    /**
     * The pause button pauses or resumes the adventure playback.
     */
    private void togglePlayback() {
        AdventurePlayer player = adventurePlayer;
        if (player != null) {
            player.togglePause();
        }
    }

    /**
     * The lock button switches following the location on or off.
     */
    private void toggleFollowMode() {
        setFollowMode(!followMode, true);
    }

    private void resetMapOverlay() {
        BalloonOverlay.hideAll();
        if (map != null) {
            map.render();
        }
    }

    private void clearRoute() {
        if (routeLayer != null) {
            routeLayer.clearPoints();
        }
    }

    private void showPath(boolean visible, Adventure adventure) {
        if (routeLayer != null) {
            routeLayer.setEnabled(visible);
        }
        if (visible && adventure != null) {
            showAdventure(adventure);
        }
    }

    private void setSignsVisible(boolean visible) {
        if (infoLayer2 != null) {
            infoLayer2.setEnabled(visible);
        }
    }

    private void setSitesVisible(boolean visible) {
        if (siteLayer != null) {
            siteLayer.setEnabled(visible);
        }
    }

    private void setNavigationActive(boolean active) {
        if (mapOverlay != null) {
            mapOverlay.setEnabled(active);
        }
    }

    private void stopNavigation() {
        setNavigationActive(false);
        hideArrow();
    }

    /**
     * The distance to the next direction target, e.g. "at 150 m".
     */
    private void updateDirectionTarget(long target) {
        if (metersText != null) {
            metersText.setText(atMetersPrefix + target + metersSuffix);
        }
    }

    private void updateLocationMarker(TrackPoint point) {
        if (controlLayer != null) {
            controlLayer.updatePosition(point);
        }
    }

    private void updateStatusViews() {
        Tracker currentTracker = tracker;
        if (currentTracker != null && statistics != null && currentTracker.getLastPoint() != null) {
            statistics.updateSpeed(currentTracker.getLastPoint(), currentTracker.getLastPoint().getSpeed() * 3.6f);
        }
    }

    private void updateMapControls() {
        updateCompassImage();
        updatePopupMenuItems();
    }

    private void onMapLoaded() {
        updateTheme();
        refreshViews();
        // the drawer's legend and download entries depend on the map just loaded
        buildDrawerMenu();
    }

    private void onFinishPoint(TrackPoint point) {
        if (point != null) {
            updateInfoDisplay(point, tracker.getTrack(), false);
        }
    }

    /**
     * Near means within Tracker.nearDistance of the adventure, as isNear measures.
     */
    private boolean isPointInAdventure(Adventure adventure, TrackPoint point) {
        return adventure.isNear(point, Tracker.nearDistance);
    }

    /**
     * A GPS fix off the selected adventure vibrates and sounds the alert.
     */
    private void warnOffTrack() {
        if (adventureId == 0L) {
            return;
        }
        playAlert();
    }

    private void clearAvailableAdventures() {
        if (availableAdventuresButton != null) {
            availableAdventuresButton.setState(false);
        }
    }

    private void showAdventureList(boolean nearby) {
        if (nearby) {
            openAdventures();
        }
    }

    /**
     * An installed region app is switched to like a downloaded one.
     */
    private void onVariantChosen(AppListing listing) {
        downloadApp(AppList.loadSavedApps(true).findByKey(listing.getKey()));
    }

    private void refreshSimulation() {
        if (currentAdventure != null) {
            updateAdventureView(currentAdventure, false);
        }
    }

    private void startGps() {
        if (tracker != null) {
            tracker.start();
        }
    }

    private void startUpdates() {
        registerTimeReceiver();
    }

    /**
     * A weak signal shows the wait message.
     */
    @Override
    public void onSignalStateChanged(boolean good) {
        if (!good) {
            showMessageById(R.string.msg_wait_for_gps_fix);
        }
    }

    @Override
    public void onPointRefresh(TrackPoint lastPoint) {
        updateInfoDisplay(lastPoint, tracker.getTrack(), false);
    }

    @Override
    public void onCancel() {}

    @Override
    public void onTargetSet(Waypoint point) {
        onTrackLoaded(point);
    }

    @Override
    public void onPointCancelled(Waypoint point) {}

    /**
     * Any flagged update starts the adventure download.
     */
    @Override
    public void onUpdatesSelected(DataVersionChecker selection) {
        if (selection.getFlags().hasAny()) {
            downloadAdventures();
        }
    }

    @Override
    public void onRecordingStarted() {
        setControlsEditing(true);
    }

    @Override
    public void onSelectionChanged() {
        map.render();
    }

    @Override
    public void onSelectionCleared() {
        map.render();
    }

    @Override
    public void onTrackResumed(Track track) {
        tracker.onTrackResumed(track);
    }

    /**
     * Each minute tick: with nothing recorded or played, the time receiver and the screen lock are
     * released.
     */
    @Override
    public void stopIfIdle() {
        Tracker currentTracker = tracker;
        if (currentTracker != null && currentTracker.isRecording()) {
            return;
        }
        if (adventureRunning || adventureActive) {
            return;
        }
        unregisterTimeReceiver(false);
        releaseScreenLock();
    }

    /**
     * Redraws the adventure overlay after its adventures changed.
     */
    private void updateAdventureLayer() {
        AdventureOverlay overlay = adventuresOverlay;
        if (overlay != null) {
            overlay.update();
        }
    }
}
