package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.MapDefaults;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.controls.panel.InfoPanel;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiActivity;
import sollerix.lib.maps.data.adventures.PoiBubbleOverlay;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.MapEventsLayer;
import sollerix.lib.maps.layers.OverlayLayer;
import sollerix.lib.maps.layers.PoiLayer;
import sollerix.lib.maps.layers.PoiLayer2;
import sollerix.lib.maps.layers.RoutePathLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignLayer2;
import sollerix.lib.maps.layers.TileGeometryLayer;
import sollerix.lib.maps.layers.TileOverlayLayer;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.layers.markers.MarkerLayer;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.navigation.NavItemAdapter;
import sollerix.lib.search.SearchStub;
import sollerix.lib.settings.ActivityPreference;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemLayer;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.theme.Themes;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.ScreenWaker;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.oscim.android.MapView;

/**
 * Activity that shows the map and handles tracking
 */
public class ActivityMap extends FragmentActivity
    implements TrackerListener, GestureListener, AdventurePlayer.PlaybackListener,
               org.oscim.map.c.d, AdventureDownloader.AdventureListener,
               Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener,
               TimeReceiver.TimeListener, ResourceStack.Resource, org.oscim.map.c.e,
               ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener,
               AdventureGraph.TouchListener,
               AvailableUpdatesButton.Host, TrackRecorder.RecorderListener, LocationShareHelper.ShareHost,
               TrackDialog.TrackDialogListener {

    /**
     * Cleared by finishActivity when the app is in the background, and by clearRunningFlag.
     */
    private static boolean running;
    /**
     * Static handle for requestFlush and triggerAlert; releaseResources sets it back to null.
     */
    public static ActivityMap instance;

    private SignLayer adventureHelper;
    private SearchStub searchHandler;

    private MarkerLayer markerHandler;
    private FrameLayout drawerContent;
    private RoutePathLayer appMarkerHandler;

    private TrackLayer2 tracker2;
    private NavDrawer actionBar;
    private InfoPanel infoPanel;

    private WaypointLayer waypointLayer;
    private PoiLayer kLayer;

    private StateButton stateButton;
    private boolean drawing;
    private AdventureMarkerLayer2 layer;
    private AdventureOverlay searchHandler2;

    private AlertDialog dialog;

    private long adventureId;
    private Thread workerThread;

    private boolean compassActive;
    private boolean finishing;

    private org.oscim.layers.tile.vector.labeling.b_2 labelLayerA;
    private org.oscim.layers.tile.vector.labeling.b_2 labelLayerB;
    private org.oscim.layers.tile.vector.labeling.b_2 labelLayerC;
    private org.oscim.layers.tile.buildings.a_2 buildingLayer;
    private org.oscim.layers.tile.i.a_2 tileLayer;
    private MapEventsLayer mapEventsLayer;
    private TileOverlayLayer tileOverlayA;
    private TileOverlayLayer tileOverlayB;
    private TileOverlayLayer tileOverlayC;
    private OverlayLayer overlayLayerA;
    private OverlayLayer overlayLayerB;
    private PoiLayer2 labelLayer;
    private TextView elevationView;
    private TextView elevationView2;

    private SignLayer2 mLayer;
    private boolean adventureLoaded;
    private TextView detailView;
    private NumberFormat format;

    private boolean adventureFlag;
    private boolean mapPositioned;
    private TextView distanceText;
    private Tracker tracker;
    private org.oscim.map.c map;
    private MapView mapView;
    private TileGeometryLayer geomLayerA;

    private MapInfo config;

    private PowerManager.WakeLock wakeLock;

    private b.b.a.g mTrackDrawer;

    private TrackLayer3 currentLayer;
    private NavItemAdapter navAdapter;

    private DrawerLayout drawerLayout;
    private boolean startupShown;
    private Compass compass;
    private WorkItemLayer workItemHelper;
    private MessageDialog locationSource;

    private final int layoutId;


    private final AdventureTapListener adventureTapListener;
    private MapMode mode;
    private AppVariant appVariant;

    /**
     * Holds an adventure, an index and a path type as one value.
     */
    private static class PendingAdventure {
        Adventure adventure;
        int index;
        PathWorks.PathType type;
        PendingAdventure(Adventure a, int i, PathWorks.PathType t) {
            adventure =a;
            index =i;
            type=t;
        }
    }

    private static class AdventureGroup {
        AdventureList adventure;
        ArrayList<AdventureMarker> adventureList;

        AdventureGroup(AdventureList adventure2, ArrayList<AdventureMarker> arrayList) {
            adventure=adventure2;
            adventureList=arrayList;

        }
    }

    /**
     * A tap opens the work item and consumes the event. A long press returns false so it is not
     * consumed.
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
     * Returns false for a null adventure, a null or empty key, or when no POI key matches.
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

    private boolean requestBackgroundLocation(final Adventure adventure, final int index, final PathWorks.PathType type) {
        // Below API 29 background location is not a separate permission, so the caller may start
        // at once. A return of false means a dialog is showing and its buttons start tracking
        // instead.
        if (Build.VERSION.SDK_INT < 29) {
            return true;
        }
        if (androidx.core.content.a_2.a(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
                // Declining still starts tracking; the last argument is passed as true on this
                // path.
                startTracking(adventure, index, type, true);
            }
        };
        dialog = new AlertDialog.Builder(this).setMessage("\n" + getString(R.string.permission_location_background_ask) + "\n")
            .setPositiveButton(R.string.label_yes, yesListener).setNegativeButton(R.string.label_no, noListener)
            .setCustomTitle(titleView).show();
        return false;
    }

    private void playAlerts(long ms, boolean sound, boolean vibrate, boolean staleFix) {

        Preferences prefs = Preferences.getInstance();

        // The first alert, when ms equals Tracker.minimumFixCount, also wakes the screen and uses
        // the longer vibration.
        boolean first = ms == Tracker.minimumFixCount;
        if (first) {
            ScreenWaker.wakeUp(this);
        }

        if (vibrate && prefs.isGpsNavigationVibrate()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Patterns alternate delay and vibration in ms, starting with a delay. The first
                // alert gives pulses of 100, 100 and 350 ms with 85 ms gaps, later alerts a single
                // 250 ms pulse. A repeat index of -1 plays the pattern once.
                long[] pattern = first ? new long[]{0, 100, 85, 100, 85, 350} : new long[]{0, 250};
                vibrator.vibrate(pattern, -1);
            }
        }

        if (sound && prefs.isGpsNavigationSound()) {
            SoundPlayer.playSound(this, SoundPlayer.RawType.Arpeggio);
        }
    }

    /**
     * Does nothing until adventureHelper exists.
     */
    private void setElapsedTime(long elapsed) {
        if (adventureHelper == null) {
            return;
        }
        adventureHelper.replaceSign(elapsed);
    }

    /**
     * Layers are removed through map, so clearLayers must run before map is released. Each field
     * is nulled, so a second call does nothing.
     */
    private void releaseResources() {


        clearLayers();

        if (tracker != null) {
            tracker.dispose();
            tracker = null;
        }

        if (tracker2 != null) {
            tracker2.clearTracks();
            tracker2 = null;
        }

        if (waypointLayer != null) {
            waypointLayer.removeAllItems();
            waypointLayer = null;

        }
        if (labelLayer != null) {
            labelLayer.removeAllItems();
            labelLayer = null;
        }
        if (kLayer != null) {
            kLayer.clearItems();
            kLayer = null;
        }
        if (map != null) {
            // Listeners are detached before flushPending and teardown, so no callback reaches a
            // half-released map.
            map.k.d(this);
            map.l.d(this);

            flushPending();
            map.f();
            map.g();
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

        if (config != null) {
            config = null;
        }



        setTrackOverlayVisible(false);

        stopThread();

        // After this, the static helpers requestFlush and triggerAlert do nothing.
        ResourceStack.removeByClass(this);
        instance = null;
    }

    private void startTracker() {
        tracker = new Tracker(this, markerHandler, geomLayerA);
        tracker.resumeTrackingView();
    }

    private void refreshViews() {
        final ActivityMap activity = this;
        // The 250 ms delay runs the reload after the current work, and runOnUiThread keeps it on
        // the UI thread. Each layer is checked again because releaseResources may have nulled it
        // in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mLayer != null) {
                            mLayer.reloadSigns();
                        }
                        if (adventureHelper != null) {
                            adventureHelper.reload();
                        }
                        if (workItemHelper != null) {
                            workItemHelper.reload();
                        }
                        if (waypointLayer != null) {
                            waypointLayer.reloadItems();
                        }
                        if (tracker2 != null) {
                            tracker2.reload();
                        }
                        // A failing app-variant refresh is swallowed so it cannot escape into the
                        // Handler.
                        try {
                            appVariant.onRefresh();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        }, 250);
    }

    private void focusPoint(long pointId) {
        DatabaseWrapper db = Databases.getMainWritable();
        Waypoint point = new Waypoint(db, pointId);
        db.close();
        // Only a point with non-zero latitude and longitude is handed to onTrackLoaded.
        if (point.getLat() == 0 || point.getLon() == 0) {
        }
        else {
            onTrackLoaded(point);
        }
    }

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
        map = mapView.d();


        org.oscim.core.e position = Preferences.getCurrentMapPosition();
        // A stored position is used only when both d() and e() are non-zero. Otherwise the map is
        // moved after 2000 ms to the saved adventure bounds if valid, or else to the default
        // centre.
        if (position.d() != 0 && position.e() != 0) {
            map.w(position);
            mapPositioned = true;
        }
        else {
            GeoBounds bounds = Preferences.getInstance().getAdventureBoundary();
            if (bounds != null && bounds.isValid()) {
                // mapPositioned is set for the bounds case but not for the default centre.
                mapPositioned = true;
                final GeoBounds b = bounds;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                map.d().c(1000L, b);
                            }
                        });
                    }
                }, 2000);
            }
            else {
                final org.oscim.core.e p = MapDefaults.defaultCenter();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                map.d().i(1000L, p);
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

        if (config.getMapType() == Shared.MapType.Raster) {
            return;
        }

        Preferences prefs = Preferences.getInstance();
        Themes theme = prefs.getVectorMapTheme();
        if (config.isVectorMap() && !theme.isDefault()) {
            theme = Themes.SOLLERIX;
            prefs.setThemes(theme);
        }
        else if (!config.isVectorMap() && theme.isDefault()) {
            theme = Themes.DEFAULT;
            prefs.setThemes(theme);
        }

        org.oscim.theme.b_2 themeData = org.oscim.theme.g.a(theme);
        // The font size is applied to the theme before it is handed to the map.
        themeData.e(Preferences.getInstance().getVectorMapFontSize());
        map.x(themeData, true);
    }

    private boolean openProfiles() {
        Intent intent = new Intent(this, ActivityProfiles.class);
        super.startActivity(intent);
        return true;
    }

    /**
     * Each layer is removed and its field nulled, so repeated calls are harmless. The events layer
     * loses its listener before detaching so no event reaches this activity afterwards.
     */
    private void clearLayers() {
        if (mapEventsLayer != null) {
            map.s().remove(mapEventsLayer);
            mapEventsLayer.setListener(null);
            mapEventsLayer.onDetach();
            mapEventsLayer = null;
            System.gc();
        }
        if (mTrackDrawer != null) {
            removeOverlay(mTrackDrawer);
            mTrackDrawer = null;
        }
        if (tileLayer != null) {
            removeOverlay(tileLayer);
            tileLayer = null;
        }
        if (tileOverlayC != null) {
            removeOverlay(tileOverlayC);
            tileOverlayC = null;
        }
        if (labelLayerC != null) {
            removeOverlay(labelLayerC);
            labelLayerC = null;
        }
        if (tileOverlayA != null) {
            removeOverlay(tileOverlayA);
            tileOverlayA = null;
        }
        if (overlayLayerA != null) {
            removeOverlay(overlayLayerA);
            overlayLayerA = null;
        }

        if (buildingLayer != null) {
            removeOverlay(buildingLayer);
            buildingLayer = null;
        }
        if (labelLayerA != null) {
            removeOverlay(labelLayerA);
            labelLayerA = null;
        }
        if (tileOverlayB != null) {
            removeOverlay(tileOverlayB);
            tileOverlayB = null;
        }
        if (overlayLayerB != null) {
            removeOverlay(overlayLayerB);
            overlayLayerB = null;
        }
        if (labelLayerB != null) {
            removeOverlay(labelLayerB);
            labelLayerB = null;
        }
    }

    @SuppressLint("SetTextI18n")
    private boolean updateDistance(TrackPoint here, TrackPoint lastPoint) {

        // No distance is shown or reported while an adventure is loaded.
        if (adventureLoaded) {
            return false;
        }

        // A track held by currentLayer takes precedence over the lastPoint passed in.
        TrackPoint target = currentLayer.getTrack();
        if (target != null) {
            lastPoint = target;
        }

        if (here == null || lastPoint == null) {
            return false;
        }

        float distance = here.distanceTo(lastPoint);
        // The waypoint threshold shrinks as map.l().i() rises: if i() is 15, the limit is -(15 -
        // 21) * 5 = 30, and at 21 or more it is 0 or below. It is taken before distance is
        // rescaled for display.
        boolean waypoint = distance <= -(map.l().i() - 21) * 5;
        if (distance > 0) {
            format.setMaximumFractionDigits(0);
            format.setMinimumFractionDigits(0);

            String altUnits = TrackingData.getAltitudeUnit();
            // Metric distances switch to the long unit above 1000; other units switch above 8 *
            // 660 = 5280, the number of feet in a mile. For example, 1500 metric shows as "1.50"
            // plus the long-distance unit, and 800 shows as "800" plus the altitude unit.
            float divisor = TrackingData.getUnitType() == TrackingData.UnitType.Metric ? 1000 : (8 * 660);

            if (distance > divisor) {
                distance /= divisor;
                format.setMaximumFractionDigits(2);
                format.setMinimumFractionDigits(2);
                altUnits = TrackingData.getLongDistanceUnit();
            }
            if (distanceText != null) {
                distanceText.setText(format.format(distance) + altUnits);
            }
        }
        return waypoint;
    }

    /**
     * Does nothing without a live instance. Unlike playAlerts, the alert ignores the vibration and
     * sound preferences.
     */
    public static void triggerAlert() {
        if (instance == null) {
            return;
        }
        instance.playAlert();
    }

    /**
     * A failing setIcon is ignored. The subtitle is the app name once AppBase is ready; otherwise
     * updateSubtitle fills it.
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
            if (actionBar != null) {
                actionBar.setSubtitle(info);
            }
        }
        else {
            updateSubtitle();
        }
    }

    private boolean openAppVariantIntent() {
        Intent intent = appVariant.createLaunchIntent();
        if (intent == null) {
            return true;
        }
        // Results come back to onActivityResult with request code 1007. True is returned even when
        // no intent exists.
        super.startActivityForResult(intent, 1007);
        return true;
    }

    synchronized private void flushPending() {
    }

    /**
     * Above API 16 the keep-screen-on window flag is used; older versions hold a wake lock.
     * Releasing nulls the lock, so a second release does nothing.
     */
    private void releaseScreenLock() {
        if (Build.VERSION.SDK_INT > 16) {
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
     * Always vibrates, when a vibrator exists, and plays the sound, whatever the preferences say.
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
     * tracker must be non-null here.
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

    /**
     * Dismiss failures are ignored and the field is cleared either way.
     */
    private void dismissMessageDialog() {
        if (locationSource == null) {
            return;
        }
        try {
            locationSource.dismiss();
        } catch (Exception ex) {
        }
        locationSource = null;
    }

    /**
     * The delayed path fires on a Timer thread, so it goes through releaseScreenLockUi to change
     * window flags on the UI thread. Each call creates its own Timer.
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
     * Disables the overlay before removing it. Failures are ignored so one bad overlay does not
     * stop the rest of clearLayers.
     */
    private void removeOverlay(b.b.a.d overlay) {
        if (overlay == null) {
            return;
        }
        try {
            overlay.setEnabled(false);
            map.s().remove(overlay);
        } catch (Exception ex) {
        }
    }

    /**
     * Start for an adventure is offered only when adventureId is non-zero. Pause and resume are
     * never shown together.
     */
    private void updateMenuItems(boolean tracking, boolean recording) {
        infoPanel.setItemVisible(R.id.action_tracking_start, !tracking);
        infoPanel.setItemVisible(R.id.action_tracking_start_adventure, !tracking && adventureId != 0);

        infoPanel.setItemVisible(R.id.action_tracking_stop, tracking);
        infoPanel.setItemVisible(R.id.action_tracking_pause, tracking && !recording);
        infoPanel.setItemVisible(R.id.action_tracking_resume, tracking && recording);
        infoPanel.refresh();
    }

    /**
     * Shown at most once per instance, and only while the start-up preference is unset. Setting it
     * keeps the panel from showing on later starts.
     */
    private void showStartupPanel() {
        if (startupShown) {
            return;
        }
        startupShown = true;
        Preferences prefs = Preferences.getInstance();
        if (prefs.isShowStartUpMenu()) {
            return;
        }
        prefs.setShowStartUpMenu(true);

        if (Shared.AppConfig.isSupportsMapNavigationMenu()) {
            drawerLayout.M(drawerContent);
        }
        setEditMode(0, true);
    }

    /**
     * interrupt only asks the thread to stop; this does not wait for it.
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
        menu.attach(this);
        menu.addItem(1, 0, R.string.label_target_delete);
        menu.setItemListener(new ContextMenu.ItemListener() {
            @Override
            public void onItemSelected(int id, ContextMenu.CheckState state) {
                resetTracking();
            }
        });
        menu.show(super.getFragmentManager(), "TargetContextMenu");
    }

    /**
     * Without a tracker, nothing changes but true is still returned. On hides the track, off shows
     * the tracking layer.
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

    private void bindAdventure(PoiMarker adventure) {
        PoiBubbleOverlay bubble = new PoiBubbleOverlay(mapView);
        adventure.addToLayer(bubble, mapView);
    }

    /**
     * finishing is set first and the screen lock is dropped at once. The map position is saved
     * before the activity goes. List positions for adventures and POIs reset to 0, and recording
     * is paused rather than stopped.
     */
    private void finishActivity() {
        finishing = true;
        scheduleScreenRelease(true);
        saveMapPosition();
        super.onBackPressed();
        Preferences prefs = Preferences.getInstance();
        prefs.setListItemIndex(ActivityAdventures.class.getSimpleName(), 0);
        prefs.setListItemIndex(ActivityPois.class.getSimpleName(), 0);
        setCurrentSign(null);
        if (tracker != null) {
            tracker.pauseRecording();
        }
        super.finish();
        if (AppBase.isInForeground() || !AppBase.isMainBrand()) {
            super.overridePendingTransition(R.anim.back_left, R.anim.back_right);
        }
        // The running flag and preferences are cleared only when the app has left the foreground.
        if (!AppBase.isInForeground()) {
            running = false;
            AppBase.getInstance().clearPreferencesDelayed();
        }
    }

    /**
     * The older-version wake lock has no timeout and stays held until releaseScreenLock.
     */
    @SuppressLint("WakelockTimeout")
    private void acquireScreenLock() {
        if (Build.VERSION.SDK_INT > 16) {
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

    private void resetTracking() {
        waypointLayer.restoreSelected();
        currentLayer.clearTrack();
        if (tracker != null) {
            updateInfoDisplay(tracker.getLastPoint(), tracker.getTrack(), false);
        }
        showStatusCountdown();
        resetMapOverlay();
    }

    /**
     * Enabling reloads the route items, disabling clears them; without the layer it does nothing.
     */
    private void setRouteLayerState(boolean enabled) {
        if (appMarkerHandler == null) {
            return;
        }
        if (enabled) {
            appMarkerHandler.reload();
        }
        else {
            appMarkerHandler.clearItems();
        }
    }

    private boolean openPreferences() {
        Intent intent = new Intent(this, ActivityPreference.class);
        // Results come back to onActivityResult with request code 1003.
        super.startActivityForResult(intent, 1003);
        return true;
    }

    private void clearPendingState() {
        if (searchHandler != null) {
            throw null;
        }
        setSearchMode(false);
    }

    /**
     * Markers are cleared here, then a MarkerLoader starts on its own thread.
     */
    private void stopTrackingLayers() {
        if (layer != null) {
            layer.clearItems();
        }
        if (searchHandler2 != null) {
            searchHandler2.setEnabled(false);
            searchHandler2.clearAll();
        }

        MarkerLoader loader = new MarkerLoader(this);
        loader.startThread();
    }

    /**
     * Turns the compass off in both the view and the saved preference, and zeroes map.z() B and C
     * and the compass offset.
     */
    private void resetCompass() {
        compass.setMode(Compass.Mode.OFF);
        Preferences.getInstance().setCompassMode(Compass.Mode.OFF);

        map.z().B(0);
        map.z().C(0);
        compass.setOffset(0, 0);
        if (compassActive) {
            return;
        }
        compassActive = false;
        adventureFlag = false;
        drawing = false;
        refreshAdventureInfo();
    }

    /**
     * Enabling loads POIs, disabling clears them; without the layer it does nothing.
     */
    private void setLabelLayerState(boolean enabled) {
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
     * data.adventure is used without a null check; markers are replaced one at a time.
     */
    private void applyAdventureData(AdventureGroup data) {
        if (layer != null) {
            for (AdventureMarker marker : data.adventureList) {
                layer.replaceItem(marker);
            }
        }
        if (searchHandler2 != null) {
            searchHandler2.setEnabled(true);
            searchHandler2.setAdventures(data.adventure);
        }
        updateMapLayers();
        requestActivityUpdates(data.adventure.getTrackingActivityTypes());
    }

    public static void clearRunningFlag() {
        running = false;
    }
}
