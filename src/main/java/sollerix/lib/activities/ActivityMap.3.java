package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventuresOverlay;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.InfoOverlay;
import sollerix.lib.maps.layers.MarkersLayer;
import sollerix.lib.maps.layers.NavigationLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.layers.TrackPointLocation;
import sollerix.lib.maps.map.sources.MapSource;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.navigation.ActivityEntry;
import sollerix.lib.navigation.MenuItemList;
import sollerix.lib.navigation.NavItem;
import sollerix.lib.navigation.NavItemAdapter;
import sollerix.lib.navigation.NavMenuItem;
import sollerix.lib.navigation.NavSeparator;
import sollerix.lib.navigation.NavSpinnerAdapter;
import sollerix.lib.navigation.SpinnerItem;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.Sign;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Calendar;
import org.oscim.map.Layers;

public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener, AdventurePlayer.PlaybackListener,
        org.oscim.map.c.d, AdventureDownloader.AdventureListener, Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener,
        TimeReceiver.TimeListener, ResourceStack.Resource, org.oscim.map.c.e, ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener,
        AdventureGraph.TouchListener, AvailableUpdatesButton.Host, TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    public static ActivityMap instance;
    private static boolean timeReceiverStopped;
    private MapSource mapSource;
    private boolean menuItemsHidden;
    private org.oscim.map.c map;
    private Compass compass;
    private ImageView compassImage;
    private NavigationLayer navigationLayer;
    private NavItemAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private RelativeLayout panelTop2;
    private RelativeLayout targetPanel;
    private ListView drawerList;
    private RelativeLayout adventurePanel;
    private FrameLayout drawerContent;
    private RelativeLayout panelRight;
    private TextView directionText;
    private RelativeLayout controlPanel2;
    private TextView altDirectionText;
    private SpinnerItem activityRecognizer;
    private RelativeLayout statusPanel;
    private ImageDirection directionImage;
    private ImageDirection altDirectionImage;
    private VerticalLine progressLine;
    private boolean locationLocked;
    private VerticalLine progressMap;
    private boolean infoVisible;
    private PopupMenu popupMenu;
    private VerticalLine progressTasks;
    private boolean forcedDirection;
    private long lastDirectionSource;
    private long lastDirectionTarget;
    private StateButton mainButton;
    private Rect visibleRect;
    private AvailableAdventuresButton availableAdventuresButton;
    private MarkersLayer markersLayer;
    private Tracker tracker;
    private RelativeLayout detailsPanel;
    private RelativeLayout controlPanel3;
    private TrackRecorder clickRouter;
    private boolean timeReceiverRegistered;
    private InfoOverlay infoOverlay;
    private TimeReceiver timeReceiver;
    private StatusStatistics statusStatistics;
    private TextView latitudeText;
    private TextView longitudeText;
    private TrackLayer3 adventurePointsLayer;
    private TextView utmText;
    private TextView accuracyText;
    private TextView locationHint;
    private boolean locationHintEnabled;
    private TextView distanceText2;
    private AdventuresOverlay adventuresOverlay;
    private TextView altitudeText3_2;
    private TextView altitudeText3;
    private TextView durationText;
    private TextView arrowText;
    private PoiLayer poiLayer;
    private TextView simulationText3;
    private TextView adventureText;
    private TextView simulationText2;
    private TextView speedText2;
    private AppVariant appVariant;
    private TextView trackDistanceText;
    private AdventurePlayer adventurePlayer;
    private TextView trackSpeedText;
    private long adventureId;
    private long throttleDuration;
    private long throttleStart;
    private boolean suppressActivityChange;
    private boolean adventureRunning;
    private MapMode mode2;
    private boolean lockedToTrack;
    private Shared.CoordinatesType coordinatesType;
    private final Handler directionHandler;
    private final Runnable hideDirection;
    private final Handler locationHintHandler;
    private final Runnable hideLocationHint;

    public static MessageControl getMessageControl() {
        // These static helpers do nothing when no activity instance exists.
        if (instance == null) return null;
        return instance.findViewById(R.id.messageControl);
    }
    public static void refreshStatusInstance() {
        if (instance == null) return;
        instance.updateInfoPanels();
    }
    public static void refreshActiveInstance() {
        if (instance == null) return;
        instance.stopTrackingLayers();
    }
    public static void refreshOverlayInstance() {
        if (instance == null) return;
        instance.refreshOverlay();
    }
    private void setViewVisible(int vertical, boolean b) {
        View t = findViewById(vertical);
        // Hidden views stay INVISIBLE, not GONE, so the layout keeps their space.
        t.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }
    private synchronized TrackPoint currentTrackPoint() {
        return currentTrackPoint(null);
    }
    private synchronized TrackPoint currentTrackPoint(org.oscim.core.e position) {
        try {
            // Without a position, the current map position is used.
            org.oscim.core.c point = (position == null ? map.l() : position).c();
            return new TrackPoint(point.d(), point.f());
        } catch (Exception e) {
            // Any failure is logged and gives null, so callers must handle a missing point.
            AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
            return null;
        }
    }
    private void applyMode(MapMode mode) {
        // The mode-specific fields below are rebound to the views of the chosen mode, so later
        // updates write to whichever panel is current.
        mode2 = mode;
        panelTop2.setVisibility(View.GONE);
        adventurePanel.setVisibility(View.GONE);
        // controlPanel2 still points at the panel bound by the previous mode here, so this hides
        // that panel before it is rebound.
        controlPanel2.setVisibility(View.GONE);
        controlPanel3.setVisibility(View.VISIBLE);

        // For None nothing is rebound, and the bindings of the previous mode stay in place.
        if (mode == MapMode.AdventureTrack) {
            if (lockedToTrack) adventurePanel.setVisibility(View.VISIBLE);
            controlPanel2 = adventurePanel;
            progressLine = progressTasks;
            distanceText2 = adventureText;
            altitudeText3_2 = simulationText2;
            altitudeText3 = speedText2;
        }
        else if (mode == MapMode.AdventureSimulation) {
            controlPanel3.setVisibility(View.GONE);
            panelTop2.setVisibility(View.VISIBLE);
            controlPanel2 = panelTop2;
            progressLine = progressMap;
            distanceText2 = durationText;
            altitudeText3_2 = arrowText;
            altitudeText3 = simulationText3;
        }
        else if (mode == MapMode.Track) {
            if (lockedToTrack) panelRight.setVisibility(View.VISIBLE);
            controlPanel2 = panelRight;
            // Track mode has no progress line and no second altitude text, so code using
            // progressLine or altitudeText3_2 must allow null.
            progressLine = null;
            distanceText2 = trackDistanceText;
            altitudeText3_2 = null;
            altitudeText3 = trackSpeedText;
        }
        // The listeners are set again on every call; setting them replaces the earlier ones.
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
    private void updateCompassImage() {
        if (compassImage == null) return;
        // While an adventure point is selected, the compass image keeps its current visibility.
        if (adventurePointsLayer.getSelectedItem() != null) return;
        // In 3D compass mode the image is hidden.
        compassImage.setVisibility(compass.getMode() == Compass.Mode.C3D ? View.GONE : View.VISIBLE);
    }
    private void unregisterTimeReceiver(boolean permanently) {
        // The flag is static and outlives this activity; it is set even when unregistering fails.
        if (permanently) timeReceiverStopped = true;
        try {
            unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            // the receiver may not be registered
        }
        // The receiver counts as unregistered afterwards whether or not it was registered.
        timeReceiverRegistered = false;
    }
    private boolean isPointInCurrentAdventure(TrackPoint point) {
        long id = adventureId;
        // An id of 0 means no adventure is selected.
        if (id == 0L) return false;
        return isPointInAdventure(new Adventure(id), point);
    }
    private String formatAscentTime(long value) {
        if (value == 0L) return "-";
        // Whole units of 60 and the remainder: 135 gives 2 and 15. A value of 0 is shown as "-"
        // instead.
        long major = (value - value % 60L) / 60L;
        return String.format(getString(R.string.label_ascent_time), Long.toString(major),
                Long.toString(value - 60L * major));
    }
    private void refreshMap(boolean b) {
        if (b) map.f();
        map.y(true);
    }
    private void setPanelCollapsed(boolean collapsed) {
        if (collapsed) {
            // The button shows "up" while collapsed and "down" while expanded.
            mainButton.setImageResource(R.drawable.ic_popup_btn_up);
            detailsPanel.setVisibility(View.GONE);
            // Collapsed, the top panel wraps its content; expanded, it takes the fixed
            // adventure_info_big height.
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
        // Request code 1004 identifies this result in onActivityResult.
        startActivityForResult(new Intent(this, ActivityData.class), 1004);
        return true;
    }
    private boolean stopRecording() {
        tracker.setRecording(false);
        return true;
    }
    @SuppressLint("BatteryLife")
    private void requestIgnoreBatteryOptimizations() {
        try {
            // isIgnoringBatteryOptimizations exists from API 23 on, so older systems skip the
            // request.
            if (Build.VERSION.SDK_INT < 23) return;
            String packageName = getPackageName();
            // "power" is the name of the power manager system service.
            PowerManager powerManager = (PowerManager) getSystemService("power");
            if (powerManager == null) return;
            // The settings screen is opened only when the app is not yet exempt.
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) return;
            Intent intent = new Intent();
            intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (Exception e) {
            // the settings screen is optional
        }
    }
    // Grows the box around its center by a factor of 2.8 on each side.
    private org.oscim.core.a_2 expandBoundingBox(org.oscim.core.a_2 box) {
        org.oscim.core.c center = box.c();
        // Each edge is moved past the center: for an edge value 11 around a center 10, this gives
        // 11 - (11 - 10) * 2.8 = 8.2, which is 1.8 units beyond the center on the other side.
        double minLatitude = box.f() - (box.f() - center.d()) * 2.8;
        double maxLatitude = box.d() + (center.d() - box.d()) * 2.8;
        double minLongitude = box.g() - (box.g() - center.f()) * 2.8;
        double maxLongitude = box.e() + (center.f() - box.e()) * 2.8;
        return new org.oscim.core.a_2(minLatitude, minLongitude, maxLatitude, maxLongitude);
    }
    private void setAdventuresOverlayVisible(boolean visible) {
        org.oscim.map.c currentMap = map;
        if (currentMap == null) return;
        Layers layers = currentMap.s();
        if (visible) {
            if (layers.indexOf(adventuresOverlay) < 0) {
                // The overlay goes in below the top two layers, which requires at least two layers
                // to be present; the indexOf check keeps it from being added twice.
                layers.add(layers.size() - 2, adventuresOverlay);
                adventuresOverlay.refresh();
            }
        } else {
            layers.remove(adventuresOverlay);
        }
        // updateLayers runs after both adding and removing, so the layer state is refreshed either
        // way.
        updateLayers();
    }
    private void showDirection(long source, long target) {
        showDirection(source, target, false);
    }
    private void showDirection(long source, long target, boolean forced) {
        showDirection(source, target, true, forced);
    }
    private void showDirection(long source, long target, boolean updateTarget, boolean forced) {
        // A repeat of the last source and target is ignored, but only while the target is zero or
        // more; a negative target is shown again on every call.
        if (lastDirectionSource == source && lastDirectionTarget == target && lastDirectionTarget >= 0L) return;
        // The pair is recorded before the forced check, so an ordinary call suppressed by a forced
        // direction still counts as the last one and is skipped if repeated.
        lastDirectionSource = source;
        lastDirectionTarget = target;
        // a forced direction is not replaced by an ordinary one until it is hidden
        if (forced) {
            forcedDirection = true;
        } else if (forcedDirection) {
            return;
        }
        if (updateTarget && target > 0L) updateDirectionTarget(target);
        directionImage.setVisibility(View.VISIBLE);
        altDirectionImage.setVisibility(View.INVISIBLE);
        directionText.setVisibility(View.VISIBLE);
        altDirectionText.setVisibility(View.INVISIBLE);
        // A forced direction stays on screen for 7 seconds, an ordinary one for 5.
        int delay = forced ? 7000 : 5000;
        // Any pending hide is cancelled first, so only one hide is queued and each call restarts
        // the timer.
        directionHandler.removeCallbacks(hideDirection);
        directionHandler.postDelayed(hideDirection, delay);
    }
    private void stopAdventure() {
        setSimulationActive(false);
        showPath(false, null);
        adventureRunning = false;
        applyMode(MapMode.None);
        targetPanel.setVisibility(View.GONE);
        // With no adventure selected, the overlay of all adventures is turned back on; otherwise
        // the selected adventure is shown again.
        if (adventureId == 0L) {
            adventuresOverlay.setEnabled(true);
        } else {
            showAdventure();
        }
        MarkersLayer layer = markersLayer;
        if (layer != null) layer.setMarkersVisible(true);
        setSignsVisible(true);
        setSitesVisible(true);
        updatePopupMenuItems();
        poiLayer.setPoisVisible(true);
        navigationLayer.setEnabled(false);
        // Playback layers are turned off and markers, signs, sites and POIs are shown again, so
        // the map returns to its normal state.
        availableAdventuresButton.setState(true);
    }
    private void showMeasureCloseDialog() {
        View layout = DialogTitles.createTitleView(getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
        AlertDialog.Builder yesAndNoDialog = new AlertDialog.Builder(this)
                .setMessage("\n" + getString(R.string.msg_measure_close) + "\n")
                .setPositiveButton(R.string.label_yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a "yes" clears the measurement; "no" just closes the
                                // dialog.
                                clickRouter.clear();
                            }
                        })
                .setNegativeButton(R.string.label_no, null)
                .setCustomTitle(layout);

        yesAndNoDialog.show();
    }
    private void buildDrawerMenu() {
        if (!Shared.AppConfig.isSupportsMapNavigationMenu()) return;
        boolean showHelp = Shared.AppConfig.getAppType() != Shared.AppType.Ubicarta;
        boolean showSigns = Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() != Sign.Type.Simple;
        // The order of this list is the drawer order, and a click is resolved by its position in
        // openDrawerFor.
        ArrayList<NavItem> items = new ArrayList<>();
        items.add(new NavMenuItem(R.id.action_data, R.drawable.ic_menu_data, R.string.menu_data));
        items.add(new NavMenuItem(R.id.action_favorites, R.drawable.ic_action_favorites, R.string.action_favorites));
        items.add(new NavMenuItem(R.id.action_nearme, R.drawable.ic_menu_nearme, R.string.action_nearme));
        if (showSigns) {
            items.add(new NavMenuItem(R.id.action_signs, R.drawable.ic_menu_sign, R.string.action_signs));
        }
        items.add(new NavSeparator(R.string.prefs_map));
        items.add(new NavMenuItem(R.id.action_maps, R.drawable.ic_menu_map, R.string.menu_map_source));
        MapSource source = mapSource;
        // The legend and download entries need a map source; download is offered only for a
        // downloadable raster source.
        if (source != null) {
            if (source.hasLegend()) {
                items.add(new NavMenuItem(R.id.action_legend, R.drawable.ic_menu_legend, R.string.action_legend));
            }
            if (mapSource.isDownloadable() && mapSource.getMapType() == Shared.MapType.Raster) {
                items.add(new NavMenuItem(R.id.action_map_download, R.drawable.ic_download, R.string.label_download));
            }
        }
        if (appVariant.isTrackingEnabled()) {
            items.add(new NavSeparator(R.string.menu_tracking_header));
            MenuItemList activities = TrackingActivity.createMenuItems(Preferences.getInstance().getTrackingActivity());
            activityRecognizer = new SpinnerItem(new NavSpinnerAdapter(this, activities), activities.getSelectedIndex());
            activityRecognizer.setOnItemSelectedListener(new SpinnerItem.OnItemSelectedListener() {
                @Override
                public void onItemSelected(NavSpinnerAdapter adapter, int position) {
                    // Selections made while suppressActivityChange is set are not stored as the
                    // tracking activity.
                    if (suppressActivityChange) return;
                    ActivityEntry item = (ActivityEntry) adapter.getItem(position);
                    // An unknown position gives no item and leaves the preference unchanged.
                    if (item == null) return;
                    int id = item.getId();
                    Preferences.getInstance().setTrackingActivity(TrackingActivity.ActivityType.fromId(id));
                }
            });
            items.add(activityRecognizer);
        }
        items.add(new NavSeparator(R.string.label_actions));
        if (Shared.AppConfig.isHasRegions()) {
            items.add(new NavMenuItem(R.id.action_select_region, R.drawable.ic_menu_select_app,
                    R.string.action_select_region));
        }
        items.add(new NavMenuItem(R.id.action_share_location, R.drawable.ic_share, R.string.action_share_location));
        items.add(new NavSeparator(R.string.menu_utils_header));
        items.add(new NavMenuItem(R.id.action_settings, R.drawable.ic_menu_settings, R.string.menu_settings));
        // The trip service entry requires API level above 17 as well as the config flag.
        if (Build.VERSION.SDK_INT > 17 && Shared.AppConfig.isTripService()) {
            items.add(new NavMenuItem(R.id.action_trip_service, R.drawable.ic_menu_trip_service,
                    R.string.action_trip_service));
        }
        items.add(new NavMenuItem(R.id.action_trip_computer, R.drawable.ic_menu_trip_computer,
                R.string.action_trip_computer));
        if (Shared.AppConfig.isHasTools()) {
            items.add(new NavMenuItem(R.id.action_gps_info, R.drawable.ic_menu_satellites, R.string.menu_gps_info));
            items.add(new NavMenuItem(R.id.action_sun_moon, R.drawable.ic_action_sun_moon, R.string.action_sun_moon));
        }
        // Help is offered neither for Ubicarta apps nor for API providers.
        if (showHelp && Shared.AppConfig.getProvider() != Shared.ProviderType.Api) {
            items.add(new NavMenuItem(R.id.action_help, R.drawable.ic_float_menu_help, R.string.action_help));
            if (Shared.AppConfig.getProvider() != Shared.ProviderType.Ubicarta) {
                items.add(new NavMenuItem(R.id.action_sollerix, R.drawable.ic_menu_sollerix, R.string.sollerix));
            }
        }
        drawerAdapter = new NavItemAdapter(getApplicationContext(), items, true);
        drawerList.setAdapter(drawerAdapter);
    }
    private void handleRecordAction() {
        // While recording, the session is stopped and finished. Otherwise a running adventure
        // playback ends the session instead of starting a recording.
        if (tracker.isRecording()) {
            stopRecording();
            finishSession();
        } else {
            AdventurePlayer player = adventurePlayer;
            if (player == null || !player.isRunning()) {
                startRecording();
            } else {
                finishSession();
            }
        }
        // The record button is refreshed after every branch.
        updateRecordButton();
    }
    private boolean applyCoordinatesType(Shared.CoordinatesType type) {
        // The new type is applied to the views and to the last location before it is saved.
        coordinatesType = type;
        updateCoordinateViews(type);
        updateLocationInfo(tracker.getLastLocation(), tracker.getTrackingData(), false);
        // The type is stored as the string form of its id.
        Preferences.getInstance().setCoordinatesType(Integer.toString(type.getId()));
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
        InfoOverlay overlay = infoOverlay;
        if (overlay == null) return;
        overlay.update();
    }
    private void updateCoordinateViews(Shared.CoordinatesType type) {
        boolean utm = type == Shared.CoordinatesType.UTM;
        // The views may be absent from the layout, so each is checked for null.
        if (latitudeText != null) latitudeText.setVisibility(utm ? View.INVISIBLE : View.VISIBLE);
        if (longitudeText != null) longitudeText.setVisibility(utm ? View.INVISIBLE : View.VISIBLE);
        if (utmText != null) utmText.setVisibility(utm ? View.VISIBLE : View.INVISIBLE);
    }
    private void showLocationHint() {
        AdventurePlayer player = adventurePlayer;
        // A running playback hides the hint even when hints are disabled.
        if (player != null && player.isRunning()) {
            locationHint.setVisibility(View.INVISIBLE);
            return;
        }
        if (!locationHintEnabled) return;
        // With an adventure selected, the hint is shown only while recording.
        if (adventureId != 0L && !tracker.isRecording()) return;
        Tracker currentTracker = tracker;
        if (currentTracker != null && currentTracker.getLastLocation() != null) {
            locationHint.setVisibility(View.VISIBLE);
            // The hint hides itself after 5 seconds only when no adventure point is selected;
            // otherwise it stays visible.
            if (adventurePointsLayer.getSelectedItem() == null) {
                locationHintHandler.removeCallbacks(hideLocationHint);
                locationHintHandler.postDelayed(hideLocationHint, 5000L);
            }
        }
    }
    private void togglePanelCollapsed() {
        // A visible details panel means the panel is expanded, so the toggle collapses it.
        setPanelCollapsed(detailsPanel.getVisibility() == View.VISIBLE);
    }
    // Allows a new animation only when the previous one has had its time.
    private boolean tryBeginAnimation(long duration) {
        long now = Calendar.getInstance().getTimeInMillis();
        // The first call always passes because throttleStart is still 0. Later calls fail until
        // the previous duration plus 100 ms has passed.
        if (throttleStart > 0L && throttleDuration > 0L && now - throttleStart < throttleDuration) return false;
        throttleStart = now;
        // The extra 100 ms keeps a new animation from starting just as the previous one ends: a
        // 300 ms animation blocks the next one for 400 ms.
        throttleDuration = duration + 100L;
        return true;
    }
    private void startServices() {
        requestIgnoreBatteryOptimizations();
        startGps();
        startUpdates();
    }
    private void updatePopupMenuItems() {
        Tracker currentTracker = tracker;
        boolean recording = currentTracker != null && currentTracker.isRecording();
        // Each on/off pair shows exactly one item. The lock items appear only while not recording
        // and the status items only while recording. menuItemsHidden hides all four.
        popupMenu.setItemVisible(R.id.action_location_lock_on, !locationLocked && !recording && !menuItemsHidden);
        popupMenu.setItemVisible(R.id.action_location_lock_off, locationLocked && !recording && !menuItemsHidden);
        popupMenu.setItemVisible(R.id.action_navigation_show_status_on, !lockedToTrack && recording && !menuItemsHidden);
        popupMenu.setItemVisible(R.id.action_navigation_show_status_off, lockedToTrack && recording && !menuItemsHidden);
    }
    private boolean hasGpsFix() {
        Tracker currentTracker = tracker;
        // Without a tracker the check fails silently, without a message.
        if (currentTracker == null) return false;
        Location location = currentTracker.getLastLocation();
        // Only a location from the "gps" provider counts as a fix; any other provider shows the
        // wait message.
        if (location != null && location.getProvider().equals("gps")) return true;
        showMessage(getString(R.string.msg_wait_for_gps_fix));
        return false;
    }


    private static class PointFlag {
        private TrackPoint point;
        private boolean flag;
        PointFlag(TrackPoint point, boolean flag) {
            this.point = point;
            this.flag = flag;
        }
        public TrackPoint getPoint() {
            return point;
        }
        public boolean getFlag() { return flag; }
    }


    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            openDrawerFor(position, id);
        }
    }
    private static class SiteClickListener implements SiteLayer.SiteCallback<SiteMarker> {
        @Override
        public boolean onTap(int index, SiteMarker item) {
            return false;
        }
        @Override
        public boolean onLongPress(int index, SiteMarker item) {
            return false;
        }
    }
    private class AdventureClickListener implements TrackLayer3.TrackCallback<PoiItem> {
        @Override
        public boolean onTap(int index, TrackPointLocation item) {
            return false;
        }
        @Override
        public boolean onLongPress(int index, TrackPointLocation item) {
            // A long press opens the target menu, yet the callback still returns false.
            showTargetMenu();
            return false;
        }
    }
}
