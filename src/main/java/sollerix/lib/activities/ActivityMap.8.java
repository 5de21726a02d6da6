package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.SearchControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.contextmenu.AdventureContextMenu;
import sollerix.lib.controls.panels.InfoPanel;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.events.EventSource;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.location.UserLocation;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureDistance;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureTrackLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.NearbyAdventures;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.map.PoiDatabase;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.navigation.NavDrawerToggle;
import sollerix.lib.search.FavoriteLayer;
import sollerix.lib.search.SearchMarkerLayer;
import sollerix.lib.search.SearchStub;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.PoiTypeDialog;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.work.ActivityWorkItem;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemLayer;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackSaveTask;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.TimeReceiver;
import android.app.ActionBar;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.text.NumberFormat;
import java.util.Iterator;

import map.core.layers.MapLayer;
import org.oscim.android.MapView;
import org.oscim.map.Layers;

/**
 * Main map screen. It owns the map view, its layers, the tracker and the navigation drawer, and it
 * receives callbacks from all the listener interfaces it implements.
 */
public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener, AdventurePlayer.PlaybackListener, org.oscim.map.c.d, AdventureDownloader.AdventureListener, Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.TimeListener, EventSource.Listener, org.oscim.map.c.e, ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host, TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {
    /**
     * Static, so it keeps its value across instances of this activity within the same process.
     * When set, startLoadingThread does nothing.
     */
    private static boolean initialized;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private FrameLayout drawerContent;
    private NavDrawer navDrawer;
    private PopupMenu popupMenu;
    private AdventureMarkerLayer locationOverlay;
    private SignLayer adventureHelper;
    private AdventureTrackLayer adventureOverlay;
    private PoiLayer adventureItemLayer;
    private NumberFormat numberFormat;
    private ItemMarkerLayer downloadLayer;
    private Adventure currentAdventure;
    private org.oscim.layers.tile.i.a_2 tileLayer;
    private MapView mapView;
    private org.oscim.map.c map;
    private SearchStub searchController;
    private SearchMarkerLayer searchLayer;
    private FavoriteLayer searchAdapter;
    private LinearLayout adventureInfoLayout;
    private TextView adventureDescription;
    private WorkItemLayer workItemLayer;
    private long adventureId;
    private boolean adventureActive;
    private boolean receiverRegistered;
    private Thread workerThread;
    private TextView distanceText;
    private TextView accuracyText;
    private TextView altitudeText;
    private TextView elevationText;
    private Tracker tracker;
    private StatusStatistics statistics;
    private boolean adventureRunning;
    private long lastLocTime;
    private long lastAdventureTime;
    private boolean reversed;
    private InfoPanel actionMenu;
    private int minZoom;
    private AppVariant appVariant;

    /**
     * Returns true when the action is consumed. With no map yet, every action is swallowed so that
     * no handler runs against a null map.
     */
    private boolean handleMenuAction(final int a) {
        if (this.map == null) {
            return true;
        }
        // The drawer and popup are closed before dispatching, so a screen opened by the action is
        // not covered by a leftover menu.
        if (Shared.AppConfig.isSupportsMapNavigationMenu() && this.drawerLayout.isDrawerOpen(this.drawerContent)) {
            this.drawerLayout.closeDrawer(this.drawerContent);
        }
        this.popupMenu.close();
        if (a == R.id.action_maps) {
            return this.openSelectMapActivity();
        }
        if (a == R.id.action_adventures) {
            return this.openAdventures();
        }
        if (a == R.id.action_sites) {
            return this.openSites();
        }
        if (a == R.id.action_add_point) {
            return this.addPointAction();
        }
        if (a == R.id.action_add_workitem_sign) {
            return this.selectSignPoint();
        }
        if (a == R.id.action_app_info) {
            return this.openHelp();
        }
        if (a == R.id.action_legend) {
            return this.openMapHelp();
        }
        if (a == R.id.action_map_download) {
            // There is no return here, so after restartApp this id also reaches the app variant's
            // onOptionSelected below.
            this.restartApp();
        }
        else {
            if (a == R.id.action_data) {
                return this.openDataActivity();
            }
            if (a == R.id.action_settings) {
                return this.openPreferences();
            }
            if (a == R.id.action_tracking_start) {
                return this.startFreeTracking();
            }
            if (a == R.id.action_tracking_start_adventure) {
                return this.startTracking();
            }
            if (a == R.id.action_tracking_stop) {
                return this.stopTracker();
            }
            // The compass is reset before centering, so the map is not left rotated when it snaps
            // to the tracker.
            if (a == R.id.action_location_center) {
                this.resetCompass();
                return this.centerOnTracker();
            }
            if (a == R.id.action_about) {
                return this.openAbout();
            }
            if (a == R.id.action_help) {
                return this.openHelpPage();
            }
            if (a == R.id.action_profile) {
                return this.openProfiles();
            }
            if (a == R.id.action_pois) {
                return this.openPois();
            }
            if (a == R.id.action_sollerix) {
                return this.openWebsite();
            }
            if (a == R.id.action_location_lock_on) {
                return this.setFollowMode(true, true);
            }
            if (a == R.id.action_location_lock_off) {
                return this.setFollowMode(false, true);
            }
            if (a == R.id.action_navigation_show_status_on) {
                return this.setSearchEnabled(true);
            }
            if (a == R.id.action_navigation_show_status_off) {
                return this.setSearchEnabled(false);
            }
            if (a == R.id.action_share_location) {
                return this.shareTrack();
            }
            if (a == R.id.action_favorites) {
                return this.openFavorites();
            }
            if (a == R.id.action_nearme) {
                return this.openNearFavorites();
            }
            if (a == R.id.action_signs) {
                return this.openSigns();
            }
            if (a == R.id.action_select_project) {
                return this.openSelectProject();
            }
            if (a == R.id.action_projects) {
                return this.openAppVariantIntent();
            }
            if (a == R.id.action_tracking_pause) {
                return this.toggleTracking(true);
            }
            if (a == R.id.action_tracking_resume) {
                return this.toggleTracking(false);
            }
            if (a == R.id.action_measure_start) {
                return this.checkMeasureInfo();
            }
            if (a == R.id.action_trip_computer) {
                return this.openTripComputer();
            }
            if (a == R.id.action_trip_service) {
                return this.startTripService();
            }
            if (a == R.id.action_gps_info) {
                return this.openGpsInfo();
            }
            if (a == R.id.action_search) {
                return this.openSearch();
            }
            if (a == R.id.action_select_region) {
                return this.openTagSelector();
            }
            if (a == R.id.action_sun_moon) {
                return this.openAstro();
            }
        }
        // Ids not handled here are passed on to the app variant.
        return AppBase.getInstance().getAppVariant().onOptionSelected(this, a);
    }

    /**
     * Does nothing until the map exists. Otherwise it copies the current map state into a fresh
     * object and stores it in preferences.
     */
    private void saveMapPosition() {
        if (this.map == null) {
            return;
        }
        final org.oscim.core.e mapPosition = new org.oscim.core.e();
        this.map.z().f(mapPosition);
        Preferences.saveMapPosition(mapPosition);
    }

    /**
     * A track with no points has no bounds to show, so the method returns before touching the
     * overlay or the map.
     */
    private void zoomToTrack(final Track track) {
        if (track.getPoints().size() == 0) {
            return;
        }
        if (this.adventureOverlay != null) {
            this.adventureOverlay.reload();
        }
        final org.oscim.core.a_2 bounds = track.getBounds();
        // The first argument of animateToBounds, which gets 500 elsewhere, is derived from the
        // track bounds and never falls below 1000. A value of 70000 gives 70000 / 35 = 2000; 21000
        // gives 600, which is raised to 1000.
        double n = this.map.l().c().c(bounds.c()) / 35.0;
        if (n < 1000.0) {
            n = 1000.0;
        }
        this.animateToBounds((long) n, this.expandBoundingBox(bounds));
    }

    private void startWorkItemActivity(final WorkItem workItem) {
        final Intent intent = new Intent(this, ActivityWorkItem.class);
        intent.putExtra("id", workItem.getId());
        this.putLocationExtras(intent, this.tracker.getLastPoint());
        // Request code 1006 identifies the result that comes back from the work item screen.
        super.startActivityForResult(intent, 1006);
    }

    /**
     * Without an action bar, no drawer is set up at all.
     */
    private void setupDrawer(final ActionBar supportActionBar) {
        if (supportActionBar == null) {
            return;
        }
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        this.drawerLayout.setScrimColor(ColorUtils.getColor(this, R.color.nav_dim));
        this.drawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (!Shared.AppConfig.isSupportsMapNavigationMenu()) {
            // 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED. The drawer stays shut and cannot be
            // swiped open when the map navigation menu is not supported.
            this.drawerLayout.setDrawerLockMode(1);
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
        // The toggle is registered as the drawer listener only after its callback is set, so the
        // first slide already reaches setEditMode.
        this.drawerLayout.setDrawerListener((DrawerLayout.DrawerListener) this.navDrawer);
    }

    /**
     * Open balloons are hidden first so none stays pinned over the previous position while the map
     * animates to the user.
     */
    private void showUserLocation(final UserLocation userLocation) {
        BalloonOverlay.hideAll();
        this.animateToPoint(500L, userLocation.getTrackPoint().toGeoPoint());
        this.downloadLayer.replaceItem(userLocation);
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this, this.getString(R.string.msg_user_location, userLocation.getDisplayName()), 0).show();
    }

    /**
     * The progress dialog is shown before the task starts, so the task can report into it from the
     * beginning. The flag b is passed straight through to TrackSaveTask.
     */
    private void saveTrack(final Track track, final boolean b) {
        final ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
        progressDialogFragment.setTitle(this.getString(R.string.progress_track_title));
        progressDialogFragment.show(this.getFragmentManager(), "TrackSaving");
        progressDialogFragment.setProgressInfo(this.getString(R.string.progress_init_database), 0);
        new TrackSaveTask(this, new TrackSaveTask.SaveCallback() {
            @Override
            public void onDone() {
                // Once saving finishes, the track goes through the same path as any other track
                // change.
                ActivityMap.this.onTrackChanged(track);
            }

            @Override
            public void onSave(final DatabaseWrapper databaseWrapper) {
                // The tracker is handed the open database so it can write its own state during the
                // save.
                ActivityMap.this.tracker.onSave(databaseWrapper);
            }
        }, progressDialogFragment, b).execute(new Track[] { track });
    }

    private void initSliderMenu(final ActionBar actionBar) {
        this.drawerList = (ListView) this.findViewById(R.id.list_slidermenu);
        this.drawerContent = (FrameLayout) this.findViewById(R.id.main_frame);
        this.buildMenu();
        this.drawerList.setOnItemClickListener(new ItemClickListener());
    }

    private boolean openSearch() {
        if (this.searchController == null) {
            AppBase.getInstance().getNotificationHelper().createSearch(this.mapView, this.searchLayer, this.searchAdapter);
        }
        if (this.searchController != null) {
            final SearchControl searchControl = (SearchControl) super.findViewById(R.id.stopSearch);
            new Object() {};
            throw null;
        }
        this.onSearchCancelled();
        return true;
    }

    private boolean openTripComputer() {
        super.startActivity(new Intent(this, ActivityTripComputer.class));
        return true;
    }

    /**
     * Each pair of extras is added independently. A null track point omits lat/lng/alt, and a null
     * currentTrackPoint() omits lat_cross/lng_cross. Receivers must cope with either pair being
     * absent.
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
     * Each item's tag records which PanelType it belongs to.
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
                ActivityMap.this.showStatisticsMenu();
            }
        });
        final View item2 = this.popupMenu.addItemView(R.id.action_statistics_type, R.drawable.ic_popup_btn_statistics_type, R.string.action_statistics_type, true);
        item2.setTag(PanelType.Statistics);
        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ActivityMap.this.showStatisticsTypeMenu();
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
                // Opening the popup hides the action menu, so the two never show at the same time.
                ActivityMap.this.actionMenu.hide();
            }
        });
        this.refreshAdventureInfo();
    }

    /**
     * The id arrives as a long and is compared against int resource ids. Ids other than these
     * three are ignored.
     */
    private void handlePopupAction(final long n, final double n2, final double n3) {
        if (n == R.id.action_measure_start) {
            this.checkMeasureInfo();
        }
        else if (n == R.id.action_search_near) {
            this.moveMapTo(n2, n3, true);
        }
        else if (n == R.id.action_search_map) {
            this.searchAt(n2, n3);
        }
    }

    /**
     * Runs updateNearbyAdventures on its own thread, off the UI thread. It is skipped when the
     * static flag is set or a receiver is already registered.
     */
    private void startLoadingThread() {
        if (ActivityMap.initialized || this.receiverRegistered) {
            return;
        }
        (this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.updateNearbyAdventures(true);
            }
        })).start();
    }

    /**
     * The guards run in this order: no map, an adventure running or active, id 0, a key that
     * openPoiByKey handles, and the adventure already shown. Only after all of them is the mode
     * switched and the adventure loaded.
     */
    final void openAdventureById(final long adventureId, final String s) {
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
        if (this.openPoiByKey(adventure, s)) {
            return;
        }
        if (this.adventureId == adventureId) {
            return;
        }
        // The mode is applied before showAdventure and prepareAdventure so both run under the
        // simulation mode.
        this.applyMode(MapMode.AdventureSimulation);
        this.showAdventure(adventure);
        this.prepareAdventure(adventure);
        // The proximity check needs a tracker and is skipped without one.
        if (this.tracker != null) {
            this.checkAdventureNear(adventure, this.tracker.getLastPoint());
        }
    }

    /**
     * The database connection is closed before getLat and getLon are called. A waypoint with a
     * latitude or longitude of exactly 0.0 is treated as having no position, and the map does not
     * move.
     */
    private void centerOnPoint(final long n) {
        final DatabaseWrapper mainWritable = Databases.getMainWritable();
        final Waypoint waypoint = new Waypoint(mainWritable, n);
        mainWritable.close();
        if (waypoint.getLat() == 0.0 || waypoint.getLon() == 0.0) {
            return;
        }
        this.animateToPoint(500L, waypoint.getLatLong());
    }

    /**
     * Inserts at index n of map.s(). addLayer below appends after all existing layers instead.
     */
    private void addLayerAt(final int n, final MapLayer d) {
        this.map.s().add(n, d);
    }

    private void onResumeHook() {
    }

    /**
     * Adventures without a marker point get no marker. After adding one, the map layers are
     * refreshed so it appears.
     */
    private void addAdventureMarker(final Adventure adventure) {
        if (this.locationOverlay == null) {
            return;
        }
        if (adventure.getMarkerPoint() == null) {
            return;
        }
        final AdventureMarker adventureMarker = new AdventureMarker(adventure);
        adventureMarker.setMarker(SvgBitmap.g(adventure, SvgBitmap.ViewType.Map));
        this.locationOverlay.addMarker(adventureMarker);
        this.updateMapLayers();
    }

    private void onSearchCancelled() {
    }

    /**
     * Nothing is shown without a current adventure or for a null or empty description. Each '%' in
     * the text becomes a line break, and each shown description restarts the hide timer.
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
                this.adventureInfoLayout.setVisibility(0);
                this.adventureDescription.setText(description.replaceAll("%", "\n"));
                this.restartHideTimer();
            }
        }
    }

    private void showPointDialog(final Waypoint waypoint) {
        final PointEditDialog pointEditDialog = new PointEditDialog();
        pointEditDialog.setPointAndFixes(waypoint, false, this.tracker.getLastPoint(), this.locateTrackPoint(null, false).getPoint());
        pointEditDialog.I1(super.m1(), "Point");
    }

    private void addLayer(final MapLayer d) {
        final Layers s = this.map.s();
        s.add(s.size(), d);
    }

    /**
     * Removes the item with this id. Does nothing while the layer is null.
     */
    private void setWorkItemLayerId(final long id) {
        if (this.workItemLayer == null) {
            return;
        }
        this.workItemLayer.removeItem(id);
    }

    private void onAdventureSelected(final Adventure adventure) {
        this.selectAdventure(adventure, 0);
    }

    /**
     * The position from map.l() is moved to the given coordinates, and its i() value is raised to
     * at least 10 before animating. After that, a name search dialog opens.
     */
    private void searchAt(final double n, final double n2) {
        final org.oscim.core.e l = this.map.l();
        l.m(n, n2);
        if (this.map.l().i() < 10) {
            l.p(10);
        }
        this.animateToCoordinates(500L, l);
        final SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
        searchDialogFragment.setListener(new SearchDialogFragment.SearchListener() {
            @Override
            public void onSubmitted(final String s) {
                ActivityMap.this.showSearchResult(s);
            }
        });
        searchDialogFragment.I1(this.m1(), "SearchName");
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

    /**
     * The callback may arrive off the UI thread, so zoomToCluster is posted to the UI thread.
     */
    private void onAdventureClusterClicked(final AdventurePlayer.PlaybackPoint playbackPoint) {
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.zoomToCluster(playbackPoint);
            }
        });
    }

    /**
     * When the variant supports search, the action is consumed and nothing else happens. With
     * signs supported, a current, writable project is required first.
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
        // The type dialog is offered only when a last fix exists and signs are supported.
        // Otherwise the plain point dialog opens.
        if (lastPoint != null && Shared.AppConfig.isSupportsSigns()) {
            final PoiTypeDialog poiTypeDialog = new PoiTypeDialog();
            poiTypeDialog.setOnPoiTypeSelectedListener(new PoiTypeDialog.OnPoiTypeSelectedListener() {
                @Override
                public void onSelected(final int n) {
                    // Selections 0 to 3 map to point, sign, selector, and selector with true. Any
                    // other value does nothing.
                    switch (n) {
                        case 0: {
                            ActivityMap.this.openPointDialog();
                            break;
                        }
                        case 1: {
                            // Uses the fix captured when the dialog was created, not the fix
                            // current at the moment of selection.
                            ActivityMap.this.openSign(lastPoint);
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
            poiTypeDialog.I1(super.m1(), "SelectPoint");
            return true;
        }
        this.openPointDialog();
        return true;
    }

    /**
     * Removes the sign with this id. Does nothing while the layer is null.
     */
    private void setSignLayerId(final long id) {
        if (this.adventureHelper == null) {
            return;
        }
        this.adventureHelper.removeSign(id);
    }

    /**
     * n is the number of adventures involved in the selection. The variant can veto any adventure
     * before anything happens.
     */
    private void selectAdventure(final Adventure currentAdventure, final int n) {
        if (!AppBase.getInstance().getAppVariant().isAdventureValid(this, currentAdventure)) {
            return;
        }
        if (n > 1) {
            // The last argument is true when map.l().i() is 17 or more.
            final NearbyAdventures nearbyAdventures = new NearbyAdventures(currentAdventure, this.locationOverlay.getOtherAdventures(currentAdventure), n, this.map.l().i() >= 17);
            // When the adventures are close enough to list, a chooser is shown and the map centers
            // on the tapped marker. Otherwise the map animates to bounds that cover all of them.
            if (nearbyAdventures.isWithinRange()) {
                this.showAdventureContextMenu(nearbyAdventures);
                final org.oscim.core.e l = this.map.l();
                l.n(currentAdventure.getMarkerPoint());
                this.animateToCoordinates(this.getAnimationDuration(l, currentAdventure.getMarkerPoint()), l);
                return;
            }
            this.animateToBounds(500L, nearbyAdventures.getBounds());
        }
        else {
            // Without details, the adventure's id is kept in lastAdventureTime and nothing opens.
            // A selection with details resets it to 0.
            if (!currentAdventure.hasDetails()) {
                this.lastAdventureTime = currentAdventure.getId();
                return;
            }
            this.lastAdventureTime = 0L;
            // Selecting the adventure that is already shown does not reload it.
            if (this.adventureId == currentAdventure.getId()) {
                return;
            }
            this.adventureId = currentAdventure.getId();
            currentAdventure.refresh();
            // reversed is reset before loading, so a new adventure never inherits the previous
            // direction.
            this.reversed = false;
            this.applyMode(MapMode.None);
            this.showAdventure(currentAdventure);
            this.prepareAdventure(currentAdventure);
        }
    }

    /**
     * Earlier results are cleared before the new matches are set, so the two never mix.
     */
    private void showSearchResult(final String s) {
        this.adventureItemLayer.clearPois();
        this.adventureItemLayer.setPois(PoiDatabase.searchPoisByName(this, s, this.map.i(0)), true);
    }

    /**
     * Controls are reset even when there is no adventure to open. adventureId 0 means none is
     * selected.
     */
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
     * The cluster location becomes the target. An i() value below minZoom is raised to minZoom, so
     * 12 with minZoom 14 animates to 14.
     */
    private void zoomToCluster(final AdventurePlayer.PlaybackPoint playbackPoint) {
        final org.oscim.core.e l = this.map.l();
        l.n(playbackPoint.location);
        final int i = l.i();
        final int minZoom = this.minZoom;
        if (i < minZoom) {
            l.p(minZoom);
        }
        this.animateToCoordinates(1000L, l);
    }

    private void disableNavigation() {
        this.resetMapState(false);
    }

    /**
     * Controls are reset first, even when the adventure or photo is null and nothing opens.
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

    private class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
            ActivityMap.this.openDrawerFor(n, n2);
        }
    }

    /**
     * Groups an adventure with an index and a path type so the three can be passed around
     * together.
     */
    private static class PendingAdventure
    {
        Adventure adventure;
        int index;
        PathWorks.PathType pathType;

        PendingAdventure(final Adventure adventure, final int index, final PathWorks.PathType pathType) {
            this.adventure = adventure;
            this.index = index;
            this.pathType = pathType;
        }
    }

    /**
     * Returns false for both tap and long press, so site events are never consumed here.
     */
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
     * A tap opens the work item and consumes the event. A long press is not consumed.
     */
    private class SignEntryListener implements SignLayer.SignListener<WorkItemMarker>
    {
        @Override
        public boolean onSignLongPress(final int n, final WorkItemMarker workItemMarker) {
            return false;
        }

        @Override
        public boolean onSignTap(final int n, final WorkItemMarker workItemMarker) {
            ActivityMap.this.startWorkItemActivity(workItemMarker.getWorkItem());
            return true;
        }
    }

    private enum PanelType
    {
        Compass,
        Coordinates,
        Statistics;
    }

    private enum MapMode
    {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack;
    }
}
