package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppList;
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
import sollerix.lib.database.Databases;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.location.UserLocationList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.layers.AdventureTouchLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.RoutePathLayer;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.layers.TrackPointLocation;
import sollerix.lib.maps.map.VectorMapSource;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.StoredTileSource;
import sollerix.lib.maps.providers.TileAccess;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.permissions.PermissionList;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.SignLayer;
import sollerix.lib.signs.work.SignMarkerItem;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.utils.TimeReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.text.NumberFormat;

import org.oscim.android.MapView;

/**
 * The main map screen. It registers itself as the listener for tracking, playback, downloads,
 * dialogs, gestures and the adventure graph, and keeps a static reference to itself.
 */
public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener, AdventurePlayer.PlaybackListener, org.oscim.map.c.d, AdventureDownloader.AdventureListener, Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.TimeListener, ResourceStack.Resource, org.oscim.map.c.e,
        ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host,
        TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

    /**
     * Assigned in onCreate, so it points to the most recently created map activity.
     */
    public static ActivityMap instance;
    private MapInfo mapSettings;
    private TextView speedAvgText;
    private org.oscim.map.c map;
    private Compass compass;
    private MapView mapView;
    private ImageView crossImage;
    private AdventureTouchLayer overlayLayer;
    private StoredTileSource mapProvider;
    private LinearLayout adventureInfoLayout;
    private RelativeLayout simulationGraphFrame;
    private RelativeLayout navigationFrame;
    private RelativeLayout adventureTrackGraphFrame;
    private TextView adventureDirectionText;
    private FrameLayout drawerContent;
    private RelativeLayout trackGraphFrame;
    private TextView navigationText;
    private NavDrawer actionBarHelper;
    private RelativeLayout activeGraphFrame;
    private TextView metersText;
    private RelativeLayout emulationFrame;
    private ImageDirection navigationImage;
    private AdventureGraph adventureGraphBig;
    private ImageDirection directionImage;
    private NumberFormat numberFormat;
    private AdventureGraph adventureGraphSmall;
    private VerticalLine verticalLineBig;
    private boolean adventureFlag;
    private VerticalLine verticalLineSmall;
    private String metersSuffix;
    private TextView adventureNameText;
    private String atMetersPrefix;
    private ImageView adventureTypeImage;
    public ImageView adventureDirectionImage;
    private ImageView adventureSignImage;
    public TextView adventureLengthText;
    private StateButton runButton;
    public TextView adventureTimeText;
    private StateButton reverseButton;
    public TextView adventureDifficultyText;
    private StateButton pauseButton;
    public TextView emulationStartText;
    private StateButton hideButton;
    private Rect bounds;
    public TextView emulationStopText;
    private StateButton photoButton;
    private boolean paused;
    private StateButton poiButtonLarge;
    private PathWorksControl pathWorksControl;
    private StateButton poiButtonSmall;
    private LqtWorksControl lqtWorksControl;
    private AvailableAdventuresButton availableAdventuresButton;
    private Tracker tracker;
    private RelativeLayout graphBigLayout;
    private RoutePathLayer mapOverlay;
    private UserLocationList locationProvider;
    private RelativeLayout bottomStatusFrame;
    private TrackRecorder trackRecorder;
    private RelativeLayout statusFrame;
    private EditTrackControl editTrackControl;
    private StatusGpsInfo gpsInfo;
    private TimeReceiver timeReceiver;
    private StatusStatistics statistics;
    private TextView statusText1;
    private Thread workerThread;
    private TextView statusText2;
    private TextView statusText3;
    private TextView statusText4;
    private TextView distanceText;
    private AdventureMarkerLayer2 locationOverlay;
    private TextView distanceLeftBigText;
    private TextView distanceRightBigText;
    private AdventureOverlay adventureOverlay;
    private TextView altitudeBigText;
    private TextView distanceLeftSmallText;
    private TextView distanceRightSmallText;
    private TextView altitudeSmallText;
    private AppVariant appVariant;
    private TextView distanceLeftTrackText;
    private TextView altitudeTrackText;
    private TextView altitudeMaxText;
    private TextView altitudeMinText;
    private PendingAdventure pendingAdventure;
    private TextView speedText;
    private final int layoutId;
    private MapMode mode;

    /**
     * Holds the startTracking arguments while the permission request is pending;
     * onRequestPermissionsResult reads them back.
     */
    private static class PendingAdventure
    {
        Adventure adventure;
        int index;
        PathWorks.PathType pathType;

        PendingAdventure(Adventure adventure, int index, PathWorks.PathType pathType) {
            this.adventure = adventure;
            this.index = index;
            this.pathType = pathType;
        }
    }

    private class AdventureClickListener implements TrackLayer3.TrackCallback<PoiItem>    {

        @Override
        public boolean onTap(int i, TrackPointLocation TrackPointLocation)    {
            return false;
        }

        @Override
        public boolean onLongPress(int i, TrackPointLocation TrackPointLocation)    {
            showTargetMenu();
            return false;
        }
    }

    private class SignWorkListener implements SignLayer.SignListener<SignMarkerItem> {

        @Override
        public boolean onTap(int i, SignMarkerItem SignMarkerItem)    {
            return false;
        }

        /**
         * Returns true so the long tap is consumed after starting the point for the sign.
         */
        @Override
        public boolean onLongTap(int i, SignMarkerItem SignMarkerItem)    {
            startLqtPoint(SignMarkerItem.getSign());
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_coordinates_type_dd) {
            return setCoordinatesType(Shared.CoordinatesType.DD);
        }
        if (itemId == R.id.action_coordinates_type_dmm) {
            return setCoordinatesType(Shared.CoordinatesType.DMM);
        }
        if (itemId == R.id.action_coordinates_type_dms) {
            return setCoordinatesType(Shared.CoordinatesType.DMS);
        }
        if (itemId == R.id.action_coordinates_type_egsa) {
            return setCoordinatesType(Shared.CoordinatesType.EGSA);
        }
        if (itemId == R.id.action_coordinates_type_utm) {
            return setCoordinatesType(Shared.CoordinatesType.UTM);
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

        // Any id not matched above also reaches this chain and ends in the last branch. It is
        // treated as Compass OFF, stored in preferences, and reported as handled.
        if (itemId == R.id.action_compass_disable) {
            map.z().B(0.0);
            map.z().C(0.0f);
            mode = Compass.Mode.OFF;
        } else if (itemId == R.id.action_compass_enable_2d) {
            map.z().C(0.0f);
            mode = Compass.Mode.C2D;
        } else if (itemId == R.id.action_compass_enable_3d) {
            mode = Compass.Mode.C3D;
        } else {
            mode = Compass.Mode.OFF;
        }
        compass.setMode(mode);
        Preferences.getInstance().setCompassMode(mode);
        // 3D mode re-centres the map on the tracker. OFF clears the compass orientation so no
        // stale heading is left drawn.
        if (mode == Compass.Mode.C3D) {
            centerOnTracker();
        } else if (mode == Compass.Mode.OFF) {
            compass.setOrientation(0.0f, 0.0f);
        }
        // Runs after every compass change so the map layers match the new mode.
        updateMapLayers();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The location list is created only for the maps product; otherwise the field stays null.
        if (Shared.AppConfig.isProductMaps())
            locationProvider = new UserLocationList();

        // Tile access is updated from the stored adventure boundary before the layout and map
        // layers are built.
        TileAccess.updateAccess(Preferences.getInstance().getAdventureBoundary());

        metersSuffix = " " + super.getString(R.string.meters);
        atMetersPrefix = super.getString(R.string.at_meters) + " ";
        // Set before the content view and the app variant exist, so code reached through the
        // static reference during the rest of onCreate may find unset fields.
        instance = this;
        scheduleRefresh2();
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
        bottomStatusFrame = (RelativeLayout) super.findViewById(R.id.frameBottomStatus);
        statusFrame = (RelativeLayout) super.findViewById(R.id.frameStatus1);
        gpsInfo = (StatusGpsInfo) super.findViewById(R.id.frameStatus2);
        statistics = (StatusStatistics) super.findViewById(R.id.frameStatus3);
        statusText1 = (TextView) super.findViewById(R.id.txtStatus1);
        statusText2 = (TextView) super.findViewById(R.id.txtStatus2);
        statusText3 = (TextView) super.findViewById(R.id.txtStatus3);
        statusText4 = (TextView) super.findViewById(R.id.txtStatus4);
        distanceText = (TextView) super.findViewById(R.id.txtDistance);
        simulationGraphFrame = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureSimulation);
        simulationGraphFrame.setVisibility(View.GONE);
        adventureTrackGraphFrame = (RelativeLayout) super.findViewById(R.id.frameGraphAdventureTrack);
        adventureTrackGraphFrame.setVisibility(View.GONE);
        trackGraphFrame = (RelativeLayout) super.findViewById(R.id.frameGraphTrack);
        trackGraphFrame.setVisibility(View.GONE);
        // The track graph frame is the active one until another graph is shown
        activeGraphFrame = trackGraphFrame;
        adventureGraphBig = (AdventureGraph) super.findViewById(R.id.adventureGraphBig);
        // Only the big graph receives touches; the small one is drawn in simple mode.
        adventureGraphBig.setOnTouchListener(this);
        adventureGraphSmall = (AdventureGraph) super.findViewById(R.id.adventureGraphSmall);
        adventureGraphSmall.setSimple(true);
        adventureNameText = (TextView) super.findViewById(R.id.txtAdventureNameBig);
        adventureTypeImage = (ImageView) super.findViewById(R.id.imgAdventureTypeBig);
        adventureSignImage = (ImageView) super.findViewById(R.id.imgAdventureSign);
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsBig)).setOnClickListener(view -> openAdventureDetails());
        ((StateButton) super.findViewById(R.id.imgAdventureDetailsSmall)).setOnClickListener(view -> openAdventureDetails());
        runButton = (StateButton) super.findViewById(R.id.imgAdventureRunBig);
        runButton.setOnClickListener(view -> runAdventure());
        ((StateButton) super.findViewById(R.id.imgAdventureLock)).setOnClickListener(view -> onAdventureTick());
        reverseButton = (StateButton) super.findViewById(R.id.imgAdventureReverse);
        reverseButton.setOnClickListener(view -> reverseAdventure());
        pauseButton = (StateButton) super.findViewById(R.id.imgAdventurePause);
        pauseButton.setOnClickListener(view -> onRelease());
        graphBigLayout = (RelativeLayout) super.findViewById(R.id.layoutGraphBig);
        hideButton = (StateButton) super.findViewById(R.id.imgAdventureHide);
        hideButton.setOnClickListener(view -> hideAdventure());
        photoButton = (StateButton) super.findViewById(R.id.imgPhotoLarge);
        // The photo button starts with an empty tag and the POI buttons with tag 0. All three stay
        // hidden until something selects a photo or POI.
        photoButton.setTag("");
        photoButton.setVisibility(View.GONE);
        photoButton.setOnClickListener(view -> refreshSelectedAdventure());
        availableAdventuresButton = (AvailableAdventuresButton) super.findViewById(R.id.imgAvailableAdventures);
        poiButtonLarge = (StateButton) super.findViewById(R.id.imgPoiLarge);
        poiButtonLarge.setTag(0);
        poiButtonLarge.setVisibility(View.GONE);
        poiButtonLarge.setOnClickListener(view -> openSelectedPoi());
        poiButtonSmall = (StateButton) super.findViewById(R.id.imgPoiSmall);
        poiButtonSmall.setTag(0);
        poiButtonSmall.setVisibility(View.GONE);
        poiButtonSmall.setOnClickListener(view -> openSelectedPoi());
        setStatisticsType(Preferences.getInstance().getStatisticsType());
        setupLeftPopupMenu();
        verticalLineBig = (VerticalLine) super.findViewById(R.id.lineGraphVerticalBig);
        verticalLineSmall = (VerticalLine) super.findViewById(R.id.lineGraphVerticalSmall);
        emulationFrame = (RelativeLayout) super.findViewById(R.id.frameAdventureEmulationBig);
        emulationFrame.setVisibility(View.INVISIBLE);
        distanceLeftBigText = (TextView) super.findViewById(R.id.txtDistanceLeftBig);
        distanceRightBigText = (TextView) super.findViewById(R.id.txtDistanceRightBig);
        altitudeBigText = (TextView) super.findViewById(R.id.txtAltitudeBig);
        distanceLeftSmallText = (TextView) super.findViewById(R.id.txtDistanceLeftSmall);
        distanceRightSmallText = (TextView) super.findViewById(R.id.txtDistanceRightSmall);
        altitudeSmallText = (TextView) super.findViewById(R.id.txtAltitudeSmall);
        distanceLeftTrackText = (TextView) super.findViewById(R.id.txtDistanceLeftTrack);
        altitudeTrackText = (TextView) super.findViewById(R.id.txtAltitudeTrack);
        altitudeMaxText = (TextView) super.findViewById(R.id.txtAltitudeMax);
        altitudeMinText = (TextView) super.findViewById(R.id.txtAltitudeMin);
        speedText = (TextView) super.findViewById(R.id.txtSpeed);
        speedAvgText = (TextView) super.findViewById(R.id.txtSpeedAvg);
        adventureInfoLayout = (LinearLayout) super.findViewById(R.id.frameAdventureInfo);
        adventureInfoLayout.setVisibility(View.INVISIBLE);
        navigationFrame = (RelativeLayout) super.findViewById(R.id.frameNavigation);
        navigationFrame.setVisibility(View.GONE);
        ((RelativeLayout) super.findViewById(R.id.frameControlsTop)).setPadding(0, bounds.top, 0, 0);
        adventureDirectionText = (TextView) super.findViewById(R.id.txtAdventureDirection);
        navigationText = (TextView) super.findViewById(R.id.txtNavigation);
        metersText = (TextView) super.findViewById(R.id.txtMeters);
        navigationImage = (ImageDirection) super.findViewById(R.id.imgNavigation);
        directionImage = (ImageDirection) super.findViewById(R.id.imgDirection);
        // These controls are looked up only for the Simple sign type; otherwise both fields stay
        // null.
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
        editTrackControl.setOnStopListener(new EditTrackControl.StopListener() {
            @Override
            public void onFinish() {
                trackRecorder.finish();
            }

            @Override
            public void onCancel() {
                trackRecorder.cancel();
            }
        });
        // The drawer padding is applied only when a drawer content frame exists; it uses the same
        // top inset as the top controls.
        if (drawerContent != null) {
            drawerContent.setPadding(0, bounds.top, 0, 0);
        }
        disablePermanentMenuKey();
        AdventureDownloader.getInstance().addListener(this);
        initMapLayers();
        // The custom transition is used only when the app was in the background or is not the main
        // brand.
        if (!AppBase.isInForeground() || (!AppBase.isMainBrand()))
            super.overridePendingTransition(R.anim.fore_right, R.anim.fore_left);
        // The activity is pushed as a resource after its layers and listeners are set up.
        ResourceStack.push(this);
        AppBase.getInstance().onActivityAttached(this);
        appVariant.onActivityStart(this);
        VectorMapSource.checkForUpdates(this);
        final Intent intent = super.getIntent();
        if (intent != null) {
            final Bundle extras = intent.getExtras();
            if (extras != null)
                new Handler().postDelayed(() -> handleIntentExtras(extras), 750);
            // Startup runs 750 ms later, whether or not there are extras, and only when an intent
            // exists. The Handler is created on the main thread, so runOnUiThread runs its action
            // at once.
            new Handler().postDelayed(() -> runOnUiThread(() -> initStartup()), 750);
        }
        onResumeHook();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getMenuInflater().inflate(R.menu.main, menu);
        // True only when signs are supported and the sign type is Simple.
        boolean sites_ = ((!(Shared.AppConfig.isSupportsSigns()) || (Shared.AppConfig.getSignType()) != Sign.Type.Simple ? false : true));
        // True only for the main brand with a non-empty active tag.
        boolean appBase_ = AppBase.isMainBrand() && Shared.AppConfig.getActiveTag().length() > 0;
        MenuItem actionAppInfo = menu.findItem(R.id.action_app_info);
        if (actionAppInfo != null) {
            // App info shows only for that brand case, and only when the Simple sign mode is off.
            if (appBase_) {
                actionAppInfo.setVisible(!sites_);
            } else {
                actionAppInfo.setVisible(false);
            }
        }
        setMenuItemVisible(menu, R.id.action_pois, Shared.AppConfig.isSupportsPois());
        setMenuItemVisible(menu, R.id.action_search, Shared.AppConfig.isSupportsFind());
        // For the Sites app type, POIs stay hidden even when isSupportsPois() returned true above.
        if (Shared.AppConfig.getAppType() == Shared.AppType.Sites) {
            setMenuItemVisible(menu, R.id.action_pois, false);
            setMenuItemState(menu, R.id.action_sites, true, AppBase.getInstance().getMaxZoom(), AppBase.getInstance().getMinZoom());
        }
        // The fake track and fake point items appear only when fake GPS and development mode are
        // both enabled; otherwise they keep their menu default.
        if ((DebugFlags.isFakeGps()) && (DebugFlags.isDevelopmentEnabled(this))) {
            setMenuItemVisible(menu, R.id.action_fake_track, true);
            setMenuItemVisible(menu, R.id.action_fake_point, true);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Resources are released before the superclass tears the activity down.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware menu key
        if (keyCode == 82) {
            // The key is consumed, so the default menu handling never runs.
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
        // A null item is consumed here and never reaches the drawer or the superclass.
        if (item == null) return true;
        // The drawer helper gets the first chance at the item; the superclass sees it only if the
        // helper declines.
        if (actionBarHelper != null && actionBarHelper.onMenuItemSelected(item)) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A null intent goes to the superclass unchanged. Otherwise the superclass is not called
        // and only the extras are handled.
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

    @Override
    protected void onPause() {
        // The track overlay is hidden and the current activity cleared before the map view pauses.
        // The map position is saved after that.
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
            // Tracking is suspended, not stopped, while the screen is paused.
            tracker.suspendTracking();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (actionBarHelper != null) {
            actionBarHelper.refreshIndicator();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 10001 is the permission request made for tracking. Tracking starts with the
        // stored adventure, index and path type only when every required permission was granted;
        // otherwise nothing starts.
        if (requestCode == 10001) {
            PermissionList permissionList = new PermissionList(this);
            permissionList.onPermissionsResult(permissions, grantResults, false);
            if (permissionList.isRequiredGranted()) {
                // This local copy shadows the field of the same name, so the null assignment below
                // clears only the local.
                PendingAdventure pendingAdventure = this.pendingAdventure;
                startTracking(pendingAdventure.adventure, pendingAdventure.index, pendingAdventure.pathType, true);
            }
            pendingAdventure = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppBase.setCurrentActivity(this);
        TrackingService.flushInstance();
        ResourceStack.init();
        AppBase.setActivityType(Shared.AppActivityType.Map);
        // Both overlays are used outside the try, so they must exist before the first resume.
        adventureOverlay.applyPreferences();
        locationOverlay.refreshEnabled();
        try {
            // The stored coordinates output is parsed as an integer code. A non-numeric value
            // throws here; the exception is logged and the rest of this block is skipped, so the
            // map view, overlay and compass are not resumed.
            setCoordinatesType(Shared.CoordinatesType.fromCode(Integer.parseInt(Preferences.getInstance().getCoordinatesOutput())));
            if (mapView != null) {
                mapView.onResume();
            }
            if ((mapOverlay != null))
                mapOverlay.reload();
            if (compass != null) {
                compass.resume();
            }
            // Tracking is refreshed 500 ms after resume rather than inline.
            new Handler().postDelayed(this::updateTracking, 500);
        } catch (Exception e) {
            AppBase.getInstance().getLogger().logException(e);
        }
        // Cleared even when the block above failed.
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
        // Screen release is scheduled after the map position is saved.
        scheduleScreenRelease(true);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Level 60 is TRIM_MEMORY_MODERATE. Every other level, lower or higher, flushes pending
        // data.
        if (level != 60) {
            flushPending();
        }
    }

    /**
     * Intentionally does nothing when the app list changes.
     */
    @Override
    public void onVersionChanged(AppList oldAppList, AppList newAppList) {}

}
