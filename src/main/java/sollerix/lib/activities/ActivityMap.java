package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppCatalog;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.appvariant.AppVariantInfo;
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
import sollerix.lib.db.Database;
import sollerix.lib.db.DatabaseConnection;
import sollerix.lib.download.DownloadArea;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.GpsListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureManager;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.AdventureTask;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureMarkerLayer3;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.layers.AppMarkerItem;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.ClusterLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.HighlightLayer;
import sollerix.lib.maps.layers.LineOverlayLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.OverlayTileLayer;
import sollerix.lib.maps.layers.PhotoLayer;
import sollerix.lib.maps.layers.PoiLayer2;
import sollerix.lib.maps.layers.PoiLayer3;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.ProjectLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.ScaleBarLayer;
import sollerix.lib.maps.layers.SelectionLayer;
import sollerix.lib.maps.layers.SignLayer2;
import sollerix.lib.maps.layers.SignMarkerItem;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackPointMarker;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.layers.WorkItemLayer;
import sollerix.lib.maps.layers.compass.CompassOverlay;
import sollerix.lib.maps.map.info.MapInfo;
import sollerix.lib.maps.providers.MapProvider;
import sollerix.lib.maps.providers.MapRegions;
import sollerix.lib.maps.providers.MapSource;
import sollerix.lib.maps.providers.ProviderListener;
import sollerix.lib.navigation.NavigationAdapter;
import sollerix.lib.navigation.NavigationHandler;
import sollerix.lib.navigation.NavigationMenu;
import sollerix.lib.projects.ProjectManager;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.search.SearchEngine;
import sollerix.lib.search.SearchHistory;
import sollerix.lib.search.SearchResults;
import sollerix.lib.settings.ActivityTypeDialog;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.PathTypeDialog;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.ActivityLqtPoint;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.LqtLayer;
import sollerix.lib.signs.work.LqtMarker;
import sollerix.lib.signs.work.LqtPoint;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackWaypoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.utils.ActivityRegistry;
import sollerix.lib.utils.TimeReceiver;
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

import org.oscim.android.MapView;

/**
 * Map screen. It receives GPS, map provider, adventure, tracking, download, dialog, project, time
 * and sharing callbacks through the interfaces below.
 */
public class ActivityMap extends FragmentActivity implements GpsListener, ProviderListener,
        AdventureManager.Listener, org.oscim.map.c.d, AdventureTask.Callback,
        Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.TimeListener,
        ResourceStack.Resource, org.oscim.map.c.e, ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener,
        AdventureGraph.TouchListener, AvailableUpdatesButton.Host, TrackRecorder.RecorderListener,
        LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

    /**
     * Holds the arguments of one adventure start together: the adventure, its index and the path
     * type. These match the first three parameters of beginAdventure.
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
     * A single tap starts the marker's adventure track and is reported as handled. A long press
     * returns false and is left unhandled.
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
     * Every single tap selects the tapped adventure and is reported as handled.
     */
    private class AdventureTapListener implements AdventureOverlay.AdventureTapHandler<Adventure> {
        @Override
        public boolean onItemSingleTapUp(int i, Adventure adventure) {
            ActivityMap.this.onAdventureSelected(adventure);
            return true;
        }
    }

    /**
     * A tap selects the marker's adventure together with the selected value passed in. A long
     * press is left unhandled.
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
     * Every accepted point opens the point dialog and returns true.
     */
    private class TrackingPointListener implements TrackLayer.TrackPointFilter<TrackPointMarker> {
        @Override
        public boolean accept(TrackWaypoint point) {
            ActivityMap.this.showPointDialog(point);
            return true;
        }
    }

    /**
     * Handles neither tap nor long press.
     */
    private static class PlaceListener implements PoiLayer3.PoiListener<PoiItem> {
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
     * A tap runs onSiteTapped yet still returns false, so it is reported as unhandled.
     */
    private class AdventureClickListener implements PoiLayer2.PoiListener<PoiItem> {
        @Override
        public boolean onLongPress(int i, AdventureSite site) {
            return false;
        }

        @Override
        public boolean onTap(int i, AdventureSite site) {
            ActivityMap.this.onSiteTapped();
            return false;
        }
    }

    /**
     * Handles neither tap nor long press.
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
     * Only the long press acts, binding the marker to an adventure. A tap is left unhandled.
     */
    private class AdventureUnitTapListener implements PoiMarkerLayer.PoiCallback<PoiMarker> {
        @Override
        public boolean onTap(int i, PoiMarker poiMarker) {
            return false;
        }

        @Override
        public boolean onLongPress(int i, PoiMarker poiMarker) {
            ActivityMap.this.bindAdventure(poiMarker);
            return true;
        }
    }

    /**
     * Handles neither tap nor long press.
     */
    private static class AdventureLayerListener implements AdventureItemLayer.ItemListener<PoiItem> {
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
     * A tap opens the marker's LQT point. A long press is left unhandled.
     */
    private class SignWorkListener implements LqtLayer.ItemListener<LqtMarker> {
        @Override
        public boolean onLongPress(int i, LqtMarker marker) {
            return false;
        }

        @Override
        public boolean onTap(int i, LqtMarker marker) {
            ActivityMap.this.startLqtPoint(marker.getPoint());
            return true;
        }
    }

    /**
     * A tap opens the marker's work item. A long press is left unhandled.
     */
    private class SignEntryListener implements WorkItemLayer.ItemListener<WorkItemMarker> {
        @Override
        public boolean onLongPress(int i, WorkItemMarker signEntry) {
            return false;
        }

        @Override
        public boolean onTap(int i, WorkItemMarker signEntry) {
            ActivityMap.this.startWorkItemActivity(signEntry.getWorkItem());
            return true;
        }
    }

    /**
     * A tap opens the marker's sign. A long press is left unhandled.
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
     * The map starts in None, as set on mapMode below.
     */
    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    /**
     * Public and static so updateAdventureLayer can reach the map screen. It may be null, and the
     * static entry point checks for that.
     */
    public static ActivityMap instance;
    private static boolean initialized;
    private MapInfo mapInfo;
    private TextView trackNameText;
    private boolean layersReady;
    private org.oscim.map.c map;
    private Compass compass;
    private org.oscim.layers.tile.vector.labeling.b_2 labelLayer;
    private MapView mapView;
    private ImageView compassImage;
    private org.oscim.layers.tile.vector.labeling.b_2 overlayLabelLayer;
    private AlertDialog alertDialog;
    private LocationLayer locationLayer;
    private CompassOverlay compassOverlay;
    private org.oscim.layers.tile.vector.labeling.b_2 extraLabelLayer;
    private MapDialogs mapDialogs;
    private MapProvider mapProvider;
    private ScaleBarLayer scaleBarLayer;
    private org.oscim.layers.tile.buildings.a_2 buildingLayer;
    private NavigationAdapter navigationAdapter;
    private MapSource mapSource;
    private LinearLayout infoBar;
    private OverlayTileLayer overlayLayer;
    private DrawerLayout drawerLayout;
    private RelativeLayout mapContainer;
    private RelativeLayout statusPanel;
    private OverlayTileLayer baseOverlayLayer;
    private ListView drawerList;
    private RelativeLayout topPanel;
    private TextView statusText;
    private OverlayTileLayer topOverlayLayer;
    private FrameLayout drawerContent;
    private RelativeLayout bottomPanel;
    private TextView directionText;
    private org.oscim.layers.tile.i.a_2 tileLayer;
    private NavigationMenu navigationMenu;
    private RelativeLayout adventurePanel;
    private TextView idleText;
    private LineOverlayLayer lineLayer;
    private NavigationHandler navigationHandler;
    private RelativeLayout activePanel;
    private ImageDirection directionArrow;
    private LineOverlayLayer routeLineLayer;
    private AdventureGraph adventureGraph;
    private ImageDirection idleDirection;
    private NumberFormat numberFormat;
    private AdventureGraph simulationGraph;
    private int layoutMode;
    private boolean mapPaused;
    private VerticalLine graphLine;
    private boolean firstFix;
    private InfoPanel infoPanel;
    private VerticalLine simulationLine;
    private boolean following;
    private PopupMenu popupMenu;
    private VerticalLine progressLine;
    private boolean compassActive;
    private String lastCoordinates;
    private boolean directionHintShown;
    private TextView headerText;
    private boolean resumed;
    private String lastStatus;
    private long lastDirectionTime;
    private ImageView menuIcon;
    public ImageView loopIcon;
    private long lastInfoTime;
    private ImageView lockIcon;
    private long lastUpdateTime;
    public TextView countdownTitle;
    private long lastSaveTime;
    private StateButton followButton;
    private long lastTrackTime;
    public TextView textDays;
    private StateButton layersButton;
    public TextView textHours;
    private StateButton menuButton;
    private long lastLocationTime;
    public TextView textMinutes;
    private StateButton trackButton;
    private Rect mapInsets;
    public TextView textSeconds;
    private StateButton photoButton;
    private b.b.a.g cache;
    private boolean drawerOpen;
    private StateButton poiButton;
    private AdventureLayer adventureLayer;
    private PathWorksControl pathWorksControl;
    private StateButton poiNavigateButton;
    private HighlightLayer highlightLayer;
    private LqtWorksControl lqtWorksControl;
    private Poi selectedPoi;
    private AvailableAdventuresButton availableAdventuresButton;
    private TrackLayer2 trackListLayer;
    private Tracker tracker;
    private AdventurePhoto selectedPhoto;
    private RelativeLayout graphPanel;
    private RouteLayer routeLayer;
    private ProjectManager projectManager;
    private RelativeLayout simulationPanel;
    private WaypointLayer waypointLayer;
    private TrackRecorder trackRecorder;
    private RelativeLayout trackPanel;
    private TrackLayer trackLayer;
    private EditTrackControl editTrackControl;
    private boolean permissionsAsked;
    private StatusGpsInfo gpsInfo;
    private AdventureItemLayer adventureItemLayer;
    private TimeReceiver timeReceiver;
    private StatusStatistics statistics;
    private PoiMarkerLayer poiMarkerLayer;
    private MapState mapState;
    private TextView distanceText;
    private AppMarkerLayer appMarkerLayer;
    private Thread workerThread;
    private TextView speedText;
    private PoiLayer2 siteItemLayer;
    private boolean finishing;
    private TextView altitudeText;
    private PoiLayer3 poiLayer;
    private boolean stopped;
    private TextView durationText;
    private SignLayer2 signLayer;
    private TextView messageText;
    private WorkItemLayer workItemLayer;
    private LocationShareHelper locationShareHelper;
    private boolean statisticsVisible;
    private LqtLayer lqtLayer;
    private SearchEngine searchEngine;
    private TextView adventureDistanceText;
    private AdventureMarkerLayer2 adventureMarkerLayer;
    private TextView adventureDurationText;
    private SearchResults searchResults;
    private TextView adventureSpeedText;
    private SiteLayer siteLayer;
    private TextView adventureAltitudeText;
    private AdventureMarkerLayer3 adventurePinLayer;
    private TextView adventureAscentText;
    private AdventureOverlay adventureOverlay;
    private TextView adventureDescentText;
    private SearchHistory searchHistory;
    private TextView simulationDistanceText;
    private SelectionLayer selectionLayer;
    private TextView simulationDurationText;
    private PhotoLayer photoLayer;
    private TextView simulationSpeedText;
    private ClusterLayer clusterLayer;
    private AppVariant appVariant;
    private TextView simulationAltitudeText;
    private ProjectLayer projectLayer;
    private AdventureManager adventureManager;
    private TextView trackDistanceText;
    private long lastTapTime;
    private long lastBackPressTime;
    private TextView trackDurationText;
    private boolean adventureStarted;
    private long lastSyncTime;
    private boolean simulationRunning;
    private TextView trackSpeedText;
    private Adventure currentAdventure;
    private PendingAdventure pendingAdventure;
    private PowerManager.WakeLock wakeLock;
    private TextView trackAltitudeText;
    private boolean trackLoaded;
    private boolean updatePending;
    private final int requestCode = 10001;
    private MapMode mapMode = MapMode.None;
    private Shared.StatisticsType statisticsType = Shared.StatisticsType.TypeA;
    private boolean firstStart = true;
    private final long minUpdateInterval = 10L;
    private boolean workLayersLoaded = false;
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
    private final ProjectTapListener projectTapListener = new ProjectTapListener();
    private final SiteClickListener siteClickListener = new SiteClickListener();
    private final AdventurePhotoListener adventurePhotoListener = new AdventurePhotoListener();
    private Shared.CoordinatesType coordinatesType = Shared.CoordinatesType.DMM;
    private boolean coordinatesExpanded = false;
    /**
     * Each hide and reset runnable below goes through runOnUiThread, so views are only touched on
     * the UI thread whichever thread runs the handler.
     */
    private final Handler infoBarHandler = new Handler();
    private final Runnable hideInfoBar = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Visibility 4 hides the bar but keeps its space in the layout.
                    ActivityMap.this.infoBar.setVisibility(4);
                }
            });
        }
    };
    private final Handler directionHandler = new Handler();
    private final Runnable resetDirection = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Returns to the idle state: the hint flag is cleared, the direction arrow and
                    // text are hidden, and the idle arrow and text are shown.
                    ActivityMap.this.directionHintShown = false;
                    ActivityMap.this.directionArrow.setVisibility(4);
                    ActivityMap.this.idleDirection.setVisibility(0);
                    ActivityMap.this.directionText.setVisibility(4);
                    ActivityMap.this.idleText.setVisibility(0);
                }
            });
        }
    };
    private TrackingDirections.TrackingTypeEnum trackingType = TrackingDirections.TrackingTypeEnum.Stopped;
    private final Handler messageHandler = new Handler();
    private final Runnable hideMessage = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Visibility 8 removes the message from the layout, not just from view.
                    ActivityMap.this.messageText.setVisibility(8);
                }
            });
        }
    };
    private final Handler photoHandler = new Handler();
    private final Runnable hidePhoto = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.photoButton.setVisibility(8);
                    // The selected photo is cleared together with hiding its button, so the button
                    // never outlives its selection.
                    ActivityMap.this.selectedPhoto = null;
                }
            });
        }
    };
    private final Handler poiHandler = new Handler();
    private final Runnable hidePoi = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.poiButton.setVisibility(8);
                    ActivityMap.this.poiNavigateButton.setVisibility(8);
                    // Both poi buttons hide and the selected poi is cleared in the same step.
                    ActivityMap.this.selectedPoi = null;
                }
            });
        }
    };
    /**
     * Runs refreshStatus on the UI thread whichever thread posts it.
     */
    private final Runnable refreshStatusTask = new Runnable() {
        @Override
        public void run() {
            ActivityMap.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.refreshStatus();
                }
            });
        }
    };
    private boolean statusRefreshScheduled = false;
    private final long clickDelay = 100L;

    /**
     * Registration happens at construction, before any lifecycle callback of the activity.
     */
    public ActivityMap() {
        ActivityRegistry.register(this);
    }

    /**
     * The result returns with request code 1006. The intent carries the work item type and the
     * location of the given point.
     */
    private void startWorkItem(int type, TrackPoint point) {
        Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("type", type);
        putLocationExtras(intent, point);
        super.startActivityForResult(intent, 1006);
    }

    /**
     * Static entry point. It does nothing while no instance is set, and refreshPathLayer also
     * skips while the adventure overlay is null.
     */
    public static void updateAdventureLayer(long id, boolean enabled, boolean a) {
        ActivityMap map = instance;
        if (map == null) {
            return;
        }
        map.refreshPathLayer(id, enabled, a);
    }

    /**
     * Switches the active app variant and returns the area that covers the switched app's
     * adventures. Returns null when app is null, when its key equals the current app key ignoring
     * case, or when no adventure yields an area. In that last case the variant, key and name are
     * already switched and the filter cleared, but no download area is stored or registered.
     */
    private DownloadArea activateApp(App app) {
        if (app == null) {
            return null;
        }
        if (app.getKey().equalsIgnoreCase(AppBase.getInstance().getAppKey())) {
            return null;
        }
        AppVariantInfo variant = AppBase.getInstance().getVariantStore().load(this, true).find(app.getKey());
        Shared.AppConfig.setVariant(variant);
        AppBase.getInstance().setAppKey(variant.getKey());
        AppBase.getInstance().setAppName(variant.getName());
        Preferences preferences = Preferences.getInstance();
        preferences.reload();
        if (preferences.getAdventureFilter().length() > 0) {
            // Makes the adventures of the current app (and its base app) visible again
            DatabaseConnection connection = Database.getWritable();
            // With app id 7 and a base app id 3 this runs "update adventures set visible = 1
            // where (app_id = 7 or app_id = 3)". With no base app, or a base app id equal to the
            // app id, it is only "(app_id = 7)", so the same id is never listed twice.
            String sql = "update adventures set visible = 1  where (app_id = " + Shared.AppConfig.getAppId();
            connection.execSql((Shared.AppConfig.hasBaseApp() && Shared.AppConfig.getBaseAppId() != Shared.AppConfig.getAppId() ? sql + " or app_id = " + Shared.AppConfig.getBaseAppId() : sql) + ")");
            connection.close();
        }
        // The filter is cleared whether or not the update above ran.
        preferences.setAdventureFilter("");
        Iterator<Adventure> iterator = new AdventureList(false, false, true).iterator();
        // Starts from null so the first adventure defines the area and each later one extends it.
        // An empty list leaves it null.
        DownloadArea area = null;
        while (iterator.hasNext()) {
            area = DownloadArea.extend(area, iterator.next());
        }
        if (area == null) {
            return null;
        }
        preferences.setDownloadArea(area);
        MapRegions.register(area);
        return area;
    }

    /**
     * Does nothing when the catalog has no app with this key. 268435456 is
     * Intent.FLAG_ACTIVITY_NEW_TASK, so the page opens in a task of its own.
     */
    private void openAppPage(AppVariantInfo variant) {
        App app = AppCatalog.get(true).find(variant.getKey());
        if (app == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(268435456);
        intent.setData(Uri.parse(app.getUrl()));
        super.startActivity(intent);
    }

    /**
     * Any running adventure is stopped before the path type is known, so it stays stopped even if
     * the path type dialog is dismissed without a choice.
     */
    private void startAdventure(Adventure a, int b) {
        stopAdventure();
        PathWorks.PathType type;
        if (Shared.AppConfig.isPathWorksEnabled()) {
            type = PathWorks.b();
            // With path works enabled, an Ask type hands the start to the dialog's callback and
            // returns; any other type starts right away. With path works disabled the type passed
            // on is null.
            if (type == PathWorks.PathType.Ask) {
                PathTypeDialog dialog = new PathTypeDialog();
                dialog.setListener(new PathTypeDialog.Listener() {
                    @Override
                    public void onSelected(PathWorks.PathType type1) {
                        ActivityMap.this.beginAdventure(a, b, type1, false);
                    }
                });
                dialog.show(super.getSupportFragmentManager(), "SelectWorkType");
                return;
            }
        } else {
            type = null;
        }
        beginAdventure(a, b, type, false);
    }

    /**
     * The result returns with request code 1008. The location extras come from the tracker's last
     * point, not from the tapped marker.
     */
    private void startLqtPoint(LqtPoint point) {
        Intent intent = new Intent(this, ActivityLqtPoint.class);
        intent.putExtra("id", point.getId());
        putLocationExtras(intent, tracker.getLastPoint());
        super.startActivityForResult(intent, 1008);
    }

    private void refreshPathLayer(long id, boolean enabled, boolean a) {
        AdventureOverlay overlay = adventureOverlay;
        if (overlay != null) {
            overlay.updateAdventureState(id, enabled, a);
        }
    }

    /**
     * The adventure refresh is delayed by 500 ms. It therefore runs after the layers are rebuilt,
     * the app markers reloaded and the 1000 ms camera move started below.
     */
    private void onAppSwitched(DownloadArea area) {
        resetLayers();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.refreshAdventures();
            }
        }, 500L);
        updateLayers();
        appMarkerLayer.reload();
        animateTo(1000L, area);
    }

    /**
     * Gates run in order: tracking must be possible, then the user confirms unless confirmed is
     * true, then the activity type comes from the remembered preference or from a dialog.
     */
    private void beginAdventure(Adventure a, int b, PathWorks.PathType c, boolean confirmed) {
        if (!canStartTracking()) {
            return;
        }
        if (!confirmed && !confirmAdventureStart(a, b, c)) {
            return;
        }
        Preferences d = Preferences.getInstance();
        if (d.isActivityTypeRemembered()) {
            startTracking(a, b, c, d.getActivityType());
        } else {
            ActivityTypeDialog dialog = new ActivityTypeDialog();
            // With a null adventure the dialog keeps its own default type.
            if (a != null) {
                dialog.setDefault(TrackingActivity.ActivityType.fromAdventureType(a.getType()));
            }
            dialog.setListener(new ActivityTypeDialog.Listener() {
                @Override
                public void onSelected(TrackingActivity.ActivityType type, boolean remember) {
                    // Tracking starts before the chosen type and the remember flag are saved.
                    ActivityMap.this.startTracking(a, b, c, type);
                    d.setRememberActivityType(remember);
                    d.setActivityType(type);
                }
            }, false);
            dialog.show(getFragmentManager(), "ActivityType");
        }
    }

    /**
     * Durations under 250 ms are raised to 250, so 100 becomes 250 while 1000 stays 1000.
     * canAnimate is checked with the raised value. Any exception from the animation is reported
     * and not rethrown.
     */
    private void animateTo(long duration, org.oscim.core.a_2 box) {
        if (duration < 250L) {
            duration = 250L;
        }
        if (!canAnimate(duration)) {
            return;
        }
        try {
            map.d().c(duration, box);
        } catch (Exception e) {
            AppBase.getInstance().getErrorReporter().report(e, ActivityMap.class);
        }
    }

    /**
     * A null sign is ignored. The sign screen receives the sign id, the last GPS point and the
     * cross point, and it is started without a result request.
     */
    private void openSign(Sign sign) {
        if (sign == null) {
            return;
        }
        Intent intent = new Intent(this, ActivitySign.class);
        intent.putExtra("args_sign_id", sign.getId());
        intent.putExtra("args_sign_point_gps", tracker.getLastPoint());
        intent.putExtra("args_sign_point_cross", getCrossPoint());
        super.startActivity(intent);
    }
}
