package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.SplashScreen;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.controls.floatmenu.InfoPanel;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.gps.UtmFormatter;
import sollerix.lib.location.UserLocationList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureLayer2;
import sollerix.lib.maps.layers.AdventureLayer3;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureMarkerLayer3;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.HighlightLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.PathEditLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiLayer2;
import sollerix.lib.maps.layers.PoiLayer3;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.RoutePathLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignLayer2;
import sollerix.lib.maps.layers.SignMarkerItem;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.layers.overlay.InfoLayer;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.search.FavoriteLayer;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.WaypointSymbols;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.oscim.android.MapView;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.layers.marker.MarkerSymbol;

public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener,
        AdventurePlayer.PlaybackListener, org.oscim.map.c.d, AdventureDownloader.AdventureListener,
        Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener,
        TimeReceiver.TimeListener, ResourceStack.Resource, org.oscim.map.c.e,
        ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener,
        AvailableUpdatesButton.Host, TrackRecorder.RecorderListener, LocationShareHelper.ShareHost,
        TrackDialog.TrackDialogListener {
    public static ActivityMap instance;
    private TextView headerText;
    private boolean adventureActive;
    private org.oscim.map.c map;
    private Compass compass;
    private MapView mapView;
    private ImageView arrowImage;
    private InfoLayer infoLayer;
    private LocationLayer controlLayer;
    private TileDiskCache mapProvider2;
    private DrawerLayout drawerLayout;
    private RelativeLayout adventurePanel;
    private AdventureGraph adventureGraph;
    private NumberFormat numberFormat;
    private int minZoom;
    private boolean compassActive;
    private InfoPanel actionMenu;
    private boolean adventureFlag;
    private PopupMenu popupMenu;
    private VerticalLine verticalLine;
    private boolean mapMovedByUser;
    private StateButton followButton;
    private StateButton pauseButton;
    private boolean adventureLoaded;
    private AdventureLayer adventureLayer;
    private TrackLayer routeLayer;
    private TrackLayer2 adventureOverlay;
    private Tracker tracker;
    private RouteLayer mapOverlay;
    private UserLocationList locationProvider;
    private RelativeLayout mainPanel;
    private HighlightLayer areaLayer;
    private TrackRecorder clickRouter;
    private WaypointLayer poiLayer;
    private PoiLayer2 layerOverlay;
    private StatusStatistics statistics;
    private PoiLayer3 adventureItemLayer;
    private TextView gpsText;
    private AppMarkerLayer appLayer;
    private TextView accuracyText;
    private TrackLayer3 searchResultLayer;
    private TextView distanceText;
    private PoiLayer poiItemLayer;
    private TextView speedView;
    private SignLayer2 infoLayer2;
    private TextView altitudeView;
    private SignLayer adventureHelper;
    private boolean followEnabled;
    private sollerix.lib.signs.work.SignLayer workItemLayer;
    private TextView distanceText2;
    private AdventureMarkerLayer2 locationOverlay;
    private TextView altitudeText3;
    private SearchMarkerLayer searchLayer;
    private TextView altitudeText2;
    private SiteLayer trackLayer;
    private TextView detailView;
    private AdventureMarkerLayer3 adventureLayer2;
    private AdventureOverlay adventureLayer3;
    private FavoriteLayer searchAdapter;
    private AdventureLayer3 adventureSwitch;
    private AdventureLayer2 adventureOverlay2;
    private AppVariant appVariant;
    private ItemMarkerLayer downloadLayer;
    private AdventurePlayer adventureCache;
    private long adventureId;
    private TextView coordinateLabel;
    private boolean reversed;
    private TextView maxText;
    private PowerManager.WakeLock wakeLock;
    private TextView altitudeLabel;
    private boolean adventureRunning2;
    private final int layoutId;
    private MapMode mode;
    private Shared.StatisticsType statisticsType;
    private final SignListener poiListener;
    private final SignEntryListener signListener;
    private final SignWorkListener workSignListener;
    private final AdventureLayerListener adventureListener;
    private final AdventureUnitTapListener markerListener;
    private final EmptyLayerListener lineListener;
    private final AdventureClickListener searchListener;
    private final AdventureNoOpListener symbolListener;
    private final TrackingPointListener gpsListener;
    private final AdventureClickListener2 adventureClickListener;
    private final AdventureTapListener adventureTapListener;
    private final TrackItemListener trackListener;
    private final AdventureItemListener simulationListener;
    private final PlaceListener downloadListener;
    private final SiteClickListener overlayListener;
    private final AdventurePhotoListener listener;
    private Shared.CoordinatesType coordinatesType;
    private boolean egsaFallback;
    private boolean finishing;

    private static class AdventureDownloadTask extends AsyncTask<App, Void, GeoBounds> {
        /**
         * The task keeps a strong reference to the activity and dialog until it completes.
         */
        @SuppressLint("StaticFieldLeak")
        private final ActivityMap activity;
        @SuppressLint("StaticFieldLeak")
        private final WaitDialogFragment dialog;

        AdventureDownloadTask(ActivityMap activity, WaitDialogFragment dialog) {
            this.activity = activity;
            this.dialog = dialog;
        }

        /**
         * Runs off the UI thread and uses only the first App passed in.
         */
        @Override
        protected GeoBounds doInBackground(App... apps) {
            return this.activity.switchToApp(apps[0]);
        }

        /**
         * Runs on the UI thread. The activity handles the bounds before the wait dialog is
         * dismissed.
         */
        @Override
        protected void onPostExecute(GeoBounds bounds) {
            this.activity.onDownloadComplete(bounds);
            this.dialog.dismiss();
        }
    }

    private static class AdventureGroup {
        AdventureList adventure;
        ArrayList<AdventureMarker> adventureList;

        AdventureGroup(AdventureList adventure, ArrayList<AdventureMarker> adventureList) {
            this.adventure = adventure;
            this.adventureList = adventureList;
        }
    }

    /**
     * Pairs the shown point with whether the tracker's point was used over the map point.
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

    private static class DirectionArrow {
        int iconRes = R.drawable.ic_navigation_arrow_0;
        int labelRes = R.string.label_direction_string_315;
    }

    /**
     * Both handlers return false, so taps and long presses on these items are not consumed.
     */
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

    private class SignListener implements SignLayer2.SignCallback<SignMarkerItem> {
        @Override
        public boolean onLongPress(int index, SignMarkerItem item) {
            return false;
        }

        /**
         * A tap opens the sign and is consumed. A long press is left for other handlers.
         */
        @Override
        public boolean onTap(int index, SignMarkerItem item) {
            ActivityMap.this.openSign(item.getSign());
            return true;
        }
    }

    private enum PanelType {
        Compass,
        Coordinates,
        Statistics
    }

    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    /**
     * Shows the given or last tracked point without refreshing statistics unless asked, and passes
     * no map position.
     */
    private PointFlag locateTrackPoint(TrackPoint point, boolean updateStatistics) {
        return resolvePosition(point, updateStatistics, null);
    }

    /**
     * A failure to stop the service is ignored, so finishing is set in every case.
     */
    private void stopSplashService() {
        try {
            super.stopService(new Intent(this, SplashScreen.class));
        } catch (Exception ignored) {
        }
        this.finishing = true;
    }

    private void clearAdventureIfSelected() {
        // An adventureId of 0 means nothing is selected, so there is nothing to clear.
        if (this.adventureId == 0L) {
            return;
        }
        clearAdventure();
    }

    /**
     * Resuming the tracking view always happens. The info display is refreshed only while
     * recording, and any failure is logged rather than thrown.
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

    /**
     * Returns null while an adventure is loaded. Otherwise the shown point comes from, in order,
     * the given point, the tracker's last point, or the map point at position. The returned flag
     * tells whether the tracker's point was kept over the map point.
     */
    private PointFlag resolvePosition(TrackPoint point, boolean updateStatistics, org.oscim.core.e position) {
        if (this.adventureLoaded) {
            return null;
        }
        boolean tilted = this.map.l().g() != 0.0f;
        Tracker currentTracker;
        TrackPoint candidate;
        if (point == null && (currentTracker = this.tracker) != null) {
            candidate = currentTracker.getLastPoint();
        } else {
            candidate = point;
        }
        boolean useTrackerPoint;
        if (candidate == null) {
            candidate = getPointAt(position);
            useTrackerPoint = false;
        } else if (this.compass.getMode() != Compass.Mode.C3D) {
            TrackPoint mapPoint = getPointAt(position);
            useTrackerPoint = updateDistance(candidate, mapPoint);
            if (!useTrackerPoint) {
                candidate = mapPoint;
            }
        } else {
            useTrackerPoint = false;
        }
        // A null candidate leaves point as it was. If the map point lost the comparison and is
        // itself null, the explicitly given point is still shown.
        if (candidate != null) {
            point = candidate;
        }
        if (point == null) {
            return null;
        }
        // Follow is allowed only when map.l().g() is exactly 0, the map point won over the tracker
        // point, and the compass is not in C3D mode. Any one of these turns the arrow off.
        this.followEnabled = !tilted && !useTrackerPoint && this.compass.getMode() != Compass.Mode.C3D;
        if (this.searchResultLayer.getTrack() == null) {
            // The arrow and altitude views are touched only while searchResultLayer holds no
            // track. 0 is View.VISIBLE and 8 is View.GONE.
            this.arrowImage.setVisibility(this.followEnabled ? 0 : 8);
        }
        if (!this.followEnabled && this.searchResultLayer.getTrack() == null) {
            this.altitudeView.setVisibility(8);
        }
        Tracker trackerNow = this.tracker;
        updateInfoDisplay(point, trackerNow != null ? trackerNow.getTrack() : null, updateStatistics);
        return new PointFlag(point, useTrackerPoint);
    }

    /**
     * Each entry's check state mirrors the current statisticsType. A selection is handed to
     * onStatisticsTypeSelected.
     */
    private void showStatisticsMenu2() {
        resetControls();
        ContextMenu menu = new ContextMenu();
        menu.setContext(this);
        menu.addItem(R.id.action_statistics_type_a, 0, R.string.action_statistics_type_a,
                this.statisticsType == Shared.StatisticsType.TypeA ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
        menu.addItem(R.id.action_statistics_type_b, 0, R.string.action_statistics_type_b,
                this.statisticsType == Shared.StatisticsType.TypeB ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
        menu.setItemListener(new ContextMenu.ItemListener() {
            @Override
            public void onItemChecked(int itemId, ContextMenu.CheckState checkState) {
                ActivityMap.this.onStatisticsTypeSelected(itemId);
            }
        });
        menu.show(super.getFragmentManager(), "Statistics");
    }

    /**
     * Simple signs show the work-item sign and add-point actions. Otherwise add-point and measure
     * are shown. The adventure start item is added with false and shown through
     * setAdventureStartEnabled.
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
                if (Shared.AppConfig.isSupportsMapNavigationMenu()) {
                    ActivityMap.this.drawerLayout.h();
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
        // This runs once: every path past this check sets adventureRunning2, including the case
        // with no stored boundary.
        if (this.adventureRunning2) {
            return;
        }
        org.oscim.core.a_2 boundary = Preferences.getInstance().getAdventureBoundary();
        if (boundary == null) {
            this.adventureRunning2 = true;
            return;
        }
        // Follow mode is enabled only when the point passes the check on the stored boundary made
        // with b(250). It is not saved to preferences.
        if (boundary.b(250).a(point.toGeoPoint())) {
            setFollowMode(true, false);
        }
        this.adventureRunning2 = true;
    }

    private void toggleAdventureDirection() {
        if (this.adventureId == 0L) {
            return;
        }
        AdventurePlayer player = this.adventureCache;
        // A running playback is reset before navigation is disabled and the mode returns to None.
        // The adventure is then prepared and shown again in the new direction.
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
        // The adventure is rebuilt from its id each time, so reverse() is applied at most once,
        // driven only by the flipped reversed flag.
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
     * Hiding the adventure start item also dismisses the dialog tied to it.
     */
    private void setAdventureStartEnabled(boolean enabled) {
        this.actionMenu.setItemVisible(R.id.action_tracking_start_adventure, enabled);
        this.actionMenu.refresh();
        if (!enabled) {
            dismissDialog2();
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateInfoDisplay(TrackPoint point, TrackingData data, boolean updateStatistics) {
        if (this.adventureLoaded) {
            return;
        }
        try {
            TrackPoint current = currentTrackPoint();
            // The given point is kept only when updateDistance accepts it against the current
            // track point. Otherwise the current point is shown, and nothing is shown if both are
            // null.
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
                // The bounds are inclusive: longitude 19.0 to 30.0 and latitude 34.0 to 43.0. For
                // example, longitude 18.5 switches to UTM and sets egsaFallback. The views are
                // rebuilt only on the transition into or out of the fallback, not on every fix.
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
                if (this.distanceText != null) {
                    this.distanceText.setText(UtmFormatter.formatUtm(latitude, longitude));
                }
            } else {
                // For EGSA the projected y replaces latitude and x replaces longitude before
                // formatting. If the transform returns null, the raw degrees are formatted
                // instead.
                if (type == Shared.CoordinatesType.EGSA) {
                    CoordinateConverter.Cartesian cartesian = new CoordinateConverter().transform(latitude, longitude);
                    if (cartesian != null) {
                        latitude = cartesian.y;
                        longitude = cartesian.x;
                    }
                }
                if (this.gpsText != null) {
                    this.gpsText.setText(CoordinateFormatter.format(this.coordinatesType, latitude, true));
                }
                if (this.accuracyText != null) {
                    this.accuracyText.setText(CoordinateFormatter.format(this.coordinatesType, longitude, false));
                }
            }
            if (this.speedView != null) {
                int altitude = (int) point.getAltitude();
                // An altitude of exactly 0 counts as missing only when the point reports no
                // altitude. A real 0 still prints as "0" plus the unit. The cast truncates, so
                // 12.9 shows as 12.
                if (altitude == 0 && !point.hasAltitude()) {
                    this.speedView.setText("");
                } else {
                    this.speedView.setText(altitude + " " + TrackingData.getDistanceUnit());
                }
            }
            // Coordinates and altitude are refreshed on every call. The statistics below change
            // only when asked for and in Track mode, where data must be non-null.
            if (!updateStatistics) {
                return;
            }
            if (this.mode != MapMode.Track) {
                return;
            }
            // numberFormat is shared, so each group sets its fraction digits before formatting.
            // For example, 3.456 becomes "3.46" in the first group, and 12.6 becomes "13" in the
            // second.
            this.numberFormat.setMaximumFractionDigits(2);
            this.numberFormat.setMinimumFractionDigits(2);
            this.altitudeLabel.setText(this.numberFormat.format(data.getAccuracy()) + TrackingData.getSpeedUnit());
            this.headerText.setText(this.numberFormat.format(data.getBearingAccuracy()) + TrackingData.getSpeedUnit());
            this.numberFormat.setMaximumFractionDigits(0);
            this.numberFormat.setMinimumFractionDigits(0);
            this.distanceText2.setText(this.numberFormat.format(data.getStatus()) + TrackingData.getDistanceUnit());
            this.altitudeText2.setText(this.numberFormat.format(data.getCurrentAltitude()) + TrackingData.getDistanceUnit());
            this.coordinateLabel.setText(this.numberFormat.format(data.getDistance()) + TrackingData.getDistanceUnit());
            this.maxText.setText(this.numberFormat.format(data.getHeading()) + TrackingData.getDistanceUnit());
        } catch (Exception exception) {
            AppBase.getInstance().getLogger().logExceptionFor(exception, ActivityMap.class);
        }
    }

    private void initMapLayers() {
        this.mapView = (MapView) super.findViewById(R.id.mapView);
        // The map is set up and its tile source chosen before any layer is created.
        setupMap(this.mapView);
        switchMap(Preferences.getCurrentTileSource());
        // One adventure symbol is shared by three marker layers. The flag symbols may be null when
        // their asset bitmap is missing and are passed on as they are.
        MarkerSymbol adventureSymbol = SvgBitmap.markerSymbol((Adventure) null, SvgBitmap.ViewType.Map);
        MarkerSymbol startSymbol = loadMarkerSymbol("adventures/flag_start");
        MarkerSymbol stopSymbol = loadMarkerSymbol("adventures/flag_stop");
        this.adventureLayer3 = new AdventureOverlay(this.map, this.adventureTapListener);
        this.map.s().add(this.adventureLayer3);
        this.searchAdapter = new FavoriteLayer(this.map);
        this.map.s().add(this.searchAdapter);
        this.adventureSwitch = new AdventureLayer3(this.map);
        this.map.s().add(this.adventureSwitch);
        this.adventureOverlay = new TrackLayer2(this.mapView, this.trackListener);
        this.map.s().add(this.adventureOverlay);
        this.mapOverlay = new RouteLayer(this.map);
        this.map.s().add(this.mapOverlay);
        this.areaLayer = new HighlightLayer(this.map);
        this.map.s().add(this.areaLayer);
        this.adventureLayer = new AdventureLayer(this.map);
        this.map.s().add(this.adventureLayer);
        this.routeLayer = new TrackLayer(this.map);
        this.map.s().add(this.routeLayer);
        RoutePathLayer routePathLayer = new RoutePathLayer(this.map);
        this.map.s().add(routePathLayer);
        this.poiLayer = new WaypointLayer(this.mapView, new WaypointSymbols(this, false), this.gpsListener);
        this.map.s().add(this.poiLayer);
        this.layerOverlay = new PoiLayer2(this.mapView, this.adventureListener);
        this.map.s().add(this.layerOverlay);
        this.adventureItemLayer = new PoiLayer3(this.mapView, this.markerListener);
        this.map.s().add(this.adventureItemLayer);
        this.appLayer = new AppMarkerLayer(this.mapView, this.lineListener);
        this.map.s().add(this.appLayer);
        this.adventureOverlay2 = new AdventureLayer2(this.mapView, startSymbol, stopSymbol, this.listener);
        this.map.s().add(this.adventureOverlay2);
        this.poiItemLayer = new PoiLayer(this.mapView, this.symbolListener);
        this.map.s().add(this.poiItemLayer);
        this.adventureLayer2 = new AdventureMarkerLayer3(this.map, adventureSymbol, this.simulationListener);
        this.map.s().add(this.adventureLayer2);
        this.locationOverlay = new AdventureMarkerLayer2(this.map, adventureSymbol, this.adventureClickListener);
        this.map.s().add(this.locationOverlay);
        this.searchLayer = new SearchMarkerLayer(this.map, adventureSymbol);
        this.map.s().add(this.searchLayer);
        this.trackLayer = new SiteLayer(this.mapView, this.overlayListener);
        this.map.s().add(this.trackLayer);
        this.searchResultLayer = new TrackLayer3(this.mapView, this.searchListener);
        this.map.s().add(this.searchResultLayer);
        // Sign layers exist only when signs are supported. Simple signs add two more layers, and
        // otherwise adventureHelper and workItemLayer stay null.
        if (Shared.AppConfig.isSupportsSigns()) {
            if (Shared.AppConfig.getSignType() == Sign.Type.Simple) {
                this.adventureHelper = new SignLayer(this.mapView, this.signListener);
                this.map.s().add(this.adventureHelper);
                this.workItemLayer = new sollerix.lib.signs.work.SignLayer(this.mapView, this.workSignListener);
                this.map.s().add(this.workItemLayer);
            }
            this.infoLayer2 = new SignLayer2(this.mapView, this.poiListener);
            this.map.s().add(this.infoLayer2);
        }
        // downloadLayer is created only with FCM location and is null otherwise.
        if (Shared.AppConfig.isFcmLocation()) {
            this.downloadLayer = new ItemMarkerLayer(this.mapView, this.downloadListener);
            this.downloadLayer.setItems(this.locationProvider);
            this.map.s().add(this.downloadLayer);
        }
        this.appVariant.setupMapView(this.mapView);
        PathEditLayer pathEditLayer = new PathEditLayer(this.mapView);
        this.map.s().add(pathEditLayer);
        this.controlLayer = new LocationLayer(this, AndroidGraphics.v(getResources(), R.drawable.ic_pointer_goto));
        // The pointer layer is added but starts disabled.
        this.controlLayer.setEnabled(false);
        this.map.s().add(this.controlLayer);
        this.compass = new Compass(this, this.map);
        this.compass.setMode(Preferences.getInstance().getCompassMode());
        View compassView = this.compass.getView();
        compassView.setTag(PanelType.Compass);
        compassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMap.this.showCompassMenu();
            }
        });
        this.infoLayer = new InfoLayer(this.map, this.compass);
        this.map.s().add(this.infoLayer);
        this.map.s().add(this.compass);
        // Listeners are registered only after every layer has been added.
        this.map.k.a(this);
        this.map.l.a(this);
        startTracker();
        this.poiLayer.reloadItems();
        scheduleHelperStart();
        // The first display uses whatever point is available and skips statistics.
        locateTrackPoint(null, false);
        stopTrackingLayers();
        // The path layers are kept only through this recorder, so it is built after both were
        // added.
        this.clickRouter = new TrackRecorder(routePathLayer, pathEditLayer, this);
    }

    /**
     * Always returns true. Preferences are written only when save is set. Clearing mapMovedByUser
     * lets centring apply again, and the map is centred only when enabling.
     */
    private boolean setFollowMode(boolean enabled, boolean save) {
        if (save) {
            Preferences.getInstance().setCenterLocation(enabled);
        }
        this.mapMovedByUser = false;
        this.compassActive = enabled;
        this.adventureFlag = enabled;
        if (enabled) {
            centerOnTracker();
        }
        refreshAdventureInfo();
        return true;
    }

    private void startAdventure() {
        resetControls();
        // An adventureId of 0 means no adventure is selected. resetControls still runs first in
        // that case.
        if (this.adventureId == 0L) {
            return;
        }
        // 4 is View.INVISIBLE and 0 is View.VISIBLE, so the pause buttons swap while the panel
        // keeps its space.
        this.altitudeView.setVisibility(4);
        this.adventureActive = true;
        Adventure adventure = new Adventure(this.adventureId);
        if (this.reversed) {
            adventure = adventure.reverse();
        }
        this.currentAdventure = adventure;
        Shared.lockOrientation(this);
        // The minimum zoom is 16. Type codes strictly between 30 and 70 use 17, so code 30 gives
        // 16, 31 and 69 give 17, and 70 gives 16.
        this.minZoom = 16;
        int typeCode = adventure.getType().getCode();
        if (typeCode > 30 && typeCode < 70) {
            this.minZoom = 17;
        }
        this.adventureFlag = true;
        setSimulationControlsVisible(false);
        setLabelLayerState(true);
        setRouteLayerState(true);
        this.adventureLayer4 = new AdventureMarkerLayer(this.map, SvgBitmap.markerSymbol(adventure, SvgBitmap.ViewType.Emulation));
        this.map.s().add(this.adventureLayer4);
        updateMapLayers();
        this.pauseButton2.setVisibility(0);
        this.pauseButton.setVisibility(4);
        this.adventurePanel.setVisibility(0);
        showArcDescription(adventure.getArc(0));
        this.adventureCache = new AdventurePlayer(this, adventure);
        this.adventureCache.start();
        this.followButton.setImageResource(R.drawable.ic_stop);
        this.followButton.setChecked(true);
        acquireScreenLock();
        refreshAdventureInfo();
        this.availableAdventuresButton.setState(false);
    }

    /**
     * Posts to the UI thread so it can be called from background work. Any exception in the update
     * is swallowed there.
     */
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

    private void focusTrack(long trackId) {
        Track track = new Track();
        // The writable database is closed before zooming, so zoomToTrack works only on the loaded
        // Track.
        DatabaseWrapper database = Databases.getMainWritable();
        track.loadFromDb(database, trackId);
        database.close();
        zoomToTrack(track);
    }

    /**
     * Returns null when no bitmap exists for the asset path. The symbol is anchored at its
     * lower-left corner.
     */
    private MarkerSymbol loadMarkerSymbol(String assetPath) {
        org.oscim.android.canvas.a_2 bitmap = SvgBitmap.tileBitmapForType(assetPath, SvgBitmap.ViewType.Medium);
        if (bitmap == null) {
            return null;
        }
        return new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.LOWER_LEFT_CORNER);
    }
}
