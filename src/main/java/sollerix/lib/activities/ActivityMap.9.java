package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.appvariant.AppListing;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.menu.InfoPanel;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadQuota;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.PoiItem;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureLayer2;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.layers.AppMarkerLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.MarkerLayer;
import sollerix.lib.maps.layers.PoiLayer3;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.layers.TrackPointLocation;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.map.PoiDatabase;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.MarkLocationDialog;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.work.SignAlertTracker;
import sollerix.lib.signs.work.SignMarkPoint;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener,
        AdventurePlayer.PlaybackListener, org.oscim.map.c.d, AdventureDownloader.AdventureListener,
        Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.TimeListener,
        ResourceStack.Listener, org.oscim.map.c.e, ProjectPickerDialog.PickerListener,
        ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host,
        TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

    /**
     * This is set to the map activity for static callers and is checked for null before use.
     */
    public static ActivityMap instance;
    private static boolean initialized;
    private MapInfo mapSettings;
    private TextView titleLabel;
    private boolean adventureActive;
    private org.oscim.map.c map;
    private Compass compass;
    private DrawerLayout drawerLayout;
    private RelativeLayout trackPanel;
    private FrameLayout drawerContent;
    private org.oscim.layers.tile.i.a_2 rasterLayer;
    private MarkerLayer markerLayer;
    private AdventureGraph adventureGraph;
    private NumberFormat numberFormat;
    private AdventureGraph adventureGraph2;
    private int minZoom;
    private boolean centered;
    private VerticalLine progressLine;
    private InfoPanel actionMenu;
    private boolean adventureFlag;
    private VerticalLine verticalLine;
    private TextView adventureName;
    private ImageView adventureIcon;
    public ImageView loopIcon;
    private ImageView iconView;
    private long lastUpdateTime;
    public TextView distanceLabel;
    private StateButton followButton;
    public TextView ascentTimeText;
    public TextView altitudeText;
    public TextView speedLabel;
    public TextView bearingLabel;
    private boolean compassLocked;
    private AdventureLayer adventureLayer;
    private Tracker tracker;
    private TrackRecorder measureRecorder;
    private WaypointLayer poiLayer;
    private boolean receiverRegistered;
    private TimeReceiver timeReceiver;
    private PoiLayer3 adventureItemLayer;
    private AppMarkerLayer appLayer;
    private Thread workerThread;
    private TrackLayer3 searchResultLayer;
    private TextView infoLabel;
    private TextView altitudeView;
    private boolean detailsShown;
    private TextView distanceText2;
    private AdventureMarkerLayer2 locationOverlay;
    private TextView detailView;
    private TextView altitudeText2;
    private AdventureOverlay adventureLayer3;
    private AdventureLayer2 adventureOverlay2;
    private AppVariant appVariant;
    private TextView noteLabel;
    private long adventureId;
    private boolean reversed;
    private PowerManager.WakeLock wakeLock;
    private boolean adventureRunning;
    private MapMode mode;
    private Shared.StatisticsType statisticsType;

    /**
     * This holds an adventure together with its index and path type.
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

    private static class SiteClickListener implements SiteLayer.SiteCallback<SiteMarker> {
        @Override
        public boolean onTap(int index, SiteMarker site) {
            // Both callbacks return false, so site taps are never consumed.
            return false;
        }

        @Override
        public boolean onLongPress(int index, SiteMarker site) {
            return false;
        }
    }

    private class AdventureClickListener implements TrackLayer3.TrackCallback<PoiItem> {
        @Override
        public boolean onTap(int index, TrackPointLocation location) {
            return false;
        }

        @Override
        public boolean onLongPress(int index, TrackPointLocation location) {
            // A long press opens the target menu but still returns false.
            ActivityMap.this.showTargetMenu();
            return false;
        }
    }

    /**
     * These are the display modes applied through applyMode.
     */
    private enum MapMode {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    private void moveMapTo(double latitude, double longitude, boolean animate) {
        if (animate) {
            // Old POIs are dropped before the move. The delayed non-animated call loads them again
            // for the new bounds.
            adventureItemLayer.clearPois();
            org.oscim.core.e position = map.l();
            position.m(latitude, longitude);
            // An animated move always zooms in to at least level 14.
            if (map.l().i() < 14) {
                position.p(14);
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
                pois = PoiDatabase.queryPois(this, map.i(0));
                isSolleRix = true;
            } else {
                layer = adventureItemLayer;
                pois = Pois.filterWithinBounds(map.i(0));
            }
            layer.setPois(pois, isSolleRix);
        }
    }

    private void showAdventure(Adventure adventure) {
        updateAdventureView(adventure, true);
    }

    private boolean checkMeasureInfo() {
        // An active recording is left running and no second one is started.
        if (TrackRecorder.isRecording()) {
            return true;
        }

        final Preferences prefs = Preferences.getInstance();

        // The hint is shown unless it was suppressed. Unchecking "show again" stores the suppress
        // flag as true.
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

        // Recording starts at once and does not wait for the hint dialog to close.
        measureRecorder.start();
        return true;
    }

    private void createSignAt(int markType, TrackPoint point) {
        WorkItem item = (SignMarkPoint) WorkItem.create(1, point);
        item.setSubType(markType);
        // The sign is saved, its time is shown, and only then is the alert distance reset.
        setElapsedTime(item.saveNow());
        SignAlertTracker.resetDistance();
    }

    private void resetMapState(boolean force) {
        // Without force, the map state is left alone during a running or active adventure.
        if (!force && (adventureRunning || adventureActive)) {
            return;
        }
        BalloonOverlay.hideAll();

        AdventureLayer layer = adventureLayer;
        if (layer != null) {
            layer.clear();
            adventureLayer.setVisible2(false);
        }

        AdventureLayer2 overlay = adventureOverlay2;
        if (overlay != null) {
            overlay.setEnabled(false);
        }
        locationOverlay.setEnabled(true);

        clearRoute();
        map.y(true);
        adventureId = 0L;

        updateMenuItems(false, false);

        adventureLayer3.setEnabled(true);
        setLabelLayerState(true);
        setRouteLayerState(true);

        // The time receiver is registered one second after the reset.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.registerTimeReceiver();
            }
        }, 1000L);
    }

    private void startAdventureTrack(Adventure adventure) {
        // This guard stops a second adventure track from starting while one is active.
        if (adventureActive) {
            return;
        }

        showAdventure(adventure);

        // The reset is forced because the normal reset is skipped while an adventure is running or
        // active.
        resetMapState(true);
        prepareAdventure(adventure);

        // If the tracker is not recording, the adventure stays prepared on the map but tracking is
        // not started and adventureRunning stays false.
        if (!tracker.isRecording()) {
            return;
        }

        adventure.loadInfo(false);

        tracker.startAdventureOptional(adventure, -1, false);
        onAdventureSelected(adventure);

        applyMode(MapMode.AdventureTrack);
        adventureGraph2.setAdventure(adventure);

        followButton.setImageResource(R.drawable.ic_stop);
        followButton.setChecked(true);
        adventureRunning = true;

        refreshTrackingUi();
        adventureLayer3.setEnabled(false);

        // After 1.5 s the track overlay is hidden and follow mode is switched on from the UI
        // thread.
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

    private void prepareAdventure(Adventure adventure) {
        // If the app variant rejects the adventure, nothing on the map is changed.
        if (!AppBase.getInstance().getAppVariant().isAdventureValid(this, adventure)) {
            return;
        }

        disableNavigation();
        setLabelLayerState(false);
        setRouteLayerState(false);
        setFollowMode(false, false);
        adventureId = adventure.getId();
        // altitudeView is made visible (0) and then invisible (4) here and again after 250 ms, so
        // it ends up hidden.
        altitudeView.setVisibility(0);

        adventureLayer3.setEnabled(false);
        adventureLayer.setAdventure(adventure);
        adventureLayer.setVisible2(true);

        adventureOverlay2.loadAdventure(adventure);
        adventureOverlay2.setEnabled(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500L);

        map.y(true);
        updateMenuItems(false, false);

        altitudeView.setVisibility(4);
        setInfoPanelExpanded(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityMap.this.altitudeView.setVisibility(4);
                    }
                });
            }
        }, 250L);

        // The graph-touch hint appears only once, because the flag is stored before the message is
        // shown.
        if (Preferences.getInstance().isShowMessageEmulator()) {
            return;
        }
        Preferences.getInstance().setShowMessageEmulator(true);
        showMessageById(R.string.msg_gragh_touch_events);
    }

    @SuppressLint("SetTextI18n")
    private void updateAdventureView(Adventure adventure, boolean zoomTo) {
        // A null adventure switches the view to MapMode.None and changes nothing else.
        if (adventure == null) {
            applyMode(MapMode.None);
        } else {
            applyMode(MapMode.AdventureSimulation);

            adventureName.setText(adventure.getName());
            adventureGraph.setAdventure(adventure);

            if (progressLine != null) {
                progressLine.setPosition(0.0, adventure.getLength());
            }

            loopIcon.setImageResource(adventure.getLoop().getIconRes());
            distanceLabel.setText(TrackingData.formatAltitude(adventure.getLength()));
            ascentTimeText.setText(formatAscentTime(adventure.getAscentTime()));
            // Difficulty is shown out of 5.
            altitudeText.setText(adventure.getDifficulty() + "/5");
            // In reverse direction the start and end labels are swapped.
            if (reversed) {
                speedLabel.setText(adventure.getHeader().getEnd());
                bearingLabel.setText(adventure.getHeader().getStart());
            } else {
                speedLabel.setText(adventure.getHeader().getStart());
                bearingLabel.setText(adventure.getHeader().getEnd());
            }

            adventureIcon.setImageBitmap(SvgBitmap.markerBitmap(adventure, SvgBitmap.ViewType.Small));

            iconView.setImageDrawable(TrailSignLoader.getSign(adventure.getMarker()));

            if (!zoomTo) {
                return;
            }
            // Setting centered here stops onLocationUpdate from re-centering on the first
            // location.
            centered = true;

            if (adventure.getBoundingBox() != null) {
                // animation length grows with the distance to the adventure, kept between 1 and 3 seconds
                double duration = map.l().c().c(adventure.getBoundingBox().c()) / 35.0;

                if (Double.isNaN(duration) || duration < 1000.0) {
                    duration = 1000.0;
                } else if (duration > 3000.0) {
                    duration = 3000.0;
                }

                animateToBounds((long) duration, expandBoundingBox(adventure.getBoundingBox()));
            }

            if (altitudeView != null) {
                altitudeView.setVisibility(0);
            }
        }
    }

    private void registerTimeReceiver() {
        // Nothing is registered when the static initialized flag is set or the receiver is already
        // registered.
        if (initialized) return;
        if (this.receiverRegistered) return;

        try {
            super.registerReceiver(timeReceiver, TimeReceiver.createFilter());
            // The flag is set only after a successful registration. A failed attempt is swallowed
            // and can be tried again on a later call.
            receiverRegistered = true;
        } catch (Exception e) {
        }
    }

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

            // When no point can be found, the method returns without any message.
            if (lastPoint == null) {
                return true;
            }

            final TrackPoint selected = lastPoint;
            final int markType = Preferences.getInstance().getDefaultMarkType();

            // A stored mark type of 0 means the user picks one in a dialog. Other values are
            // stored one higher than the subtype, so a stored 3 creates subtype 2.
            if (markType == 0) {
                MarkLocationDialog d = new MarkLocationDialog();
                d.setOnMarkSelectedListener(new MarkLocationDialog.OnMarkSelectedListener() {
                    @Override
                    public void onSelected(int id) {
                        ActivityMap.this.createSignAt(id, selected);
                    }
                });
                d.I1(super.m1(), "SelectPoint");
            } else {
                createSignAt(markType - 1, selected);
            }

            return true;
        }

        showMessageDialog(super.getString(error));
        return true;
    }

    private void openDrawerFor(int position, long id) {
        // The drawer call runs only when the action is handled and the map navigation menu is
        // supported.
        if (handleMenuAction((int) id) && Shared.AppConfig.isSupportsMapNavigationMenu()) {
            drawerLayout.f(drawerContent);
        }
    }

    private boolean openAstro() {
        Intent intent = new Intent(this, ActivityAstro.class);

        // The location comes from the last tracker point, then the saved map position. If neither
        // exists, the user is asked to wait for a GPS fix.
        TrackPoint p = tracker.getLastPoint();
        org.oscim.core.c gp = null;

        if (p != null) {
            gp = p.toGeoPoint();
        }

        if (gp == null) {
            org.oscim.core.e pos = Preferences.getCurrentMapPosition();
            if (pos != null) {
                gp = pos.c();
            }
        }

        if (gp == null) {
            showMessageById(R.string.msg_wait_for_gps_fix_alone);
            return true;
        }

        intent.putExtra("request_location_latitude", gp.d());
        intent.putExtra("request_location_longitude", gp.f());
        super.startActivity(intent);

        return true;
    }

    private void selectAdventureFromList(ArrayList<Adventure> adventures) {
        if (adventures == null) {
            return;
        }

        SelectAdventureDialog dialog = new SelectAdventureDialog();

        dialog.setData(adventures, tracker.getLastPoint());
        dialog.setListener(new SelectAdventureDialog.AdventureSelectListener() {
            @Override
            public void onAdventureChosen(Adventure adventure) {
                ActivityMap.this.startAdventureSimulation(adventure);
            }
        });

        dialog.show(super.getFragmentManager(), "SelectAdventure");
    }

    private void postAdventureUpdate(final AdventurePlayer.PlaybackPoint data, final Arc currentArc) {
        // The views are updated on the UI thread, so this method can be called from any thread.
        super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActivityMap.this.updateTrackInfo(data, currentArc);
            }
        });
    }

    private boolean startTracking() {
        // When signs are supported, tracking needs a current project.
        if (Shared.AppConfig.isSupportsSigns() && Project.getCurrent() == null) {
            showMessageDialog(super.getString(R.string.msg_select_project));
            return true;
        }
        if (!hasGpsFix()) return true;
        // Any running recording is stopped before a new one starts.
        if (tracker.isRecording()) stopTracker();

        AdventureList adventures = new AdventureList(false);

        // With no adventure selected, nearby adventures are searched on a background thread.
        // Otherwise the stored id must still be in the list. If it is missing, the method returns
        // before the menu is updated.
        if (adventureId == 0L) {
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityMap.this.updateNearbyAdventures(false);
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

    private void onTrackLoaded(Waypoint waypoint) {
        // A null waypoint is ignored.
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

    private void downloadAdventures() {
        // Nothing is downloaded when network use is not allowed.
        if (!Preferences.getInstance().canUseNetwork()) {
            return;
        }

        File f = StoragePaths.getCacheFile("adventures");

        // Any cached adventures file is deleted before the download. If there is none, its parent
        // folders are created when missing.
        if (f.exists()) {
            f.delete();
        } else if (f.getParentFile() != null && !f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }

        DownloadType type = new DownloadType(DownloadType.Type.Adventures,
                super.getString(R.string.label_downloading_adventures), f.getAbsolutePath(), 0L,
                LocaleSupport.getDefaultLocale().getLanguage());
        // The orientation is locked before the download dialog is shown.
        Shared.lockOrientation(this);

        DownloadDialog dd = new DownloadDialog();
        dd.startDownload(type, null);
        dd.I1(super.m1(), "DownloadAdventures");
    }

    private void setCompassMode(final Compass.Mode mode) {
        // A locked compass or the OFF mode leaves the compass unchanged. Any other mode is applied
        // after one second.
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

    private void handleAppVariant(AppListing listing) {
        // State 0 is ignored, state 1 counts as a chosen variant, and any other state loads the
        // app by its key.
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
        // The time is compared in seconds. Once more than 10 seconds have passed since
        // lastUpdateTime, adventureFlag is set and map following begins. Nothing in this method
        // clears it again.
        if (!adventureFlag && Calendar.getInstance().getTimeInMillis() / 1000L - lastUpdateTime > 10L) {
            adventureFlag = true;
        }

        if (progressLine != null) {
            progressLine.setPosition(data.progress, data.totalDistance);
        }

        String unit = " " + super.getString(R.string.meters);
        // All three distances are shown as whole meters, so 12.6 is displayed as 13.
        numberFormat.setMaximumFractionDigits(0);
        numberFormat.setMinimumFractionDigits(0);
        distanceText2.setText(numberFormat.format(data.progress) + unit);

        // detailView shows the distance left, which is the total minus progress.
        if (detailView != null) detailView.setText(numberFormat.format(data.totalDistance - data.progress) + unit);

        altitudeText2.setText(numberFormat.format(data.altitude) + unit);

        if (data.trackType != TrackType.TrackTypeEnum.None) {
            adventureName.setText(data.trackType.getTitleRes());

            int trackTypeIcon = data.trackType.getIconRes();
            // A track type without its own icon falls back to the hike icon.
            if (trackTypeIcon == 0) trackTypeIcon = R.drawable.ic_tracktype_hike;
            adventureIcon.setImageResource(trackTypeIcon);
        }

        showArcDescription(currentArc);

        if (adventureFlag) {
            if (this.map == null) {
                return;
            }

            BalloonOverlay.hideAll();
            org.oscim.core.a_2 bounds = this.map.i(0);
            org.oscim.core.c center = bounds.c();

            // follow the position once it leaves the inner part of the visible area
            int west = bounds.d;
            int centerLongitude = center.d_3;
            int innerWest = west + (centerLongitude - west) / 5;
            int east = bounds.b;
            int innerEast = east + (centerLongitude - east) / 5;
            int south = bounds.c_3;
            int centerLatitude = center.c;
            int innerSouth = south - (south - centerLatitude) / 3;
            int north = bounds.a;
            int innerNorth = north - (north - centerLatitude) / 5;

            if (!new org.oscim.core.a_2(innerSouth / 1E06, innerWest / 1E06, innerNorth / 1E06, innerEast / 1E06).a(data.location)) {
                org.oscim.core.e p = this.map.l();
                p.n(data.location);

                // The map is never animated to a zoom below minZoom while following the position.
                if (p.i() < this.minZoom) {
                    p.p(this.minZoom);
                }

                animateToCoordinates(1000L, p);
            }
        }
    }

    private boolean startFreeTracking() {
        // With signs supported, free tracking needs a current project that is not read-only.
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

        if (tracker.isRecording()) stopTracker();
        // Free tracking is started as a simulation with no adventure.
        startAdventureSimulation(null);

        actionMenu.setMenuItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop);
        refreshAdventureInfo();

        setLabelLayerState(false);
        setRouteLayerState(false);
        return true;
    }

    private void restartApp() {
        AppBase.toggleService(AppBase.getInstance().createServiceIntent(true), true);
    }

    public static void refreshActivity() {
        final ActivityMap a = ActivityMap.instance;

        if (a == null) {
            return;
        }

        // This is a no-op when no map activity exists, and any failure while refreshing is
        // swallowed.
        try {
            a.refreshSimulation();
        } catch (Exception e) {
        }
    }

    private void loadApp(String key) {
        AppMarkerLayer overlay = appLayer;

        // Nothing is loaded until the app marker layer exists.
        if (overlay == null) {
            return;
        }

        overlay.reload();
        App app = AppList.loadSavedApps(true).findByKey(key);
        // If no saved app matches and the key equals this application's tag, the local app is
        // used. In every other case the lookup result, which may be null, is passed on.
        downloadApp(app == null && key.equalsIgnoreCase(Shared.AppConfig.getApplicationTag()) ? App.local() : app);
    }

    private void startAdventureSimulation(Adventure adventure) {
        // An index of -1 starts the adventure without a chosen position.
        startAdventure(adventure, -1);
    }

    @Override
    public void onLocationUpdate(final TrackPoint location) {
        if (location == null) {
            return;
        }

        // Only GPS fixes are checked against the adventure. An off-track fix warns the user and
        // re-registers the time receiver after 30 s.
        if (location.getProvider().equals("gps")) {
            if (!isPointOnAdventure(location)) {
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

        // The first location from any provider centres the map at zoom 10, and this happens once
        // only.
        if (centered) {
            return;
        }

        org.oscim.core.e pos = new org.oscim.core.e();
        map.z().f(pos);
        pos.m(location.getLatitude(), location.getLongitude());
        pos.p(10);
        map.w(pos);
        centered = true;
    }

    public void startBoundaryDownload() {
        // Boundary downloads run only for raster maps.
        if (mapSettings.getMapType() != Shared.MapType.Raster) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadQuota.setEnabled(false, 0);
                Intent intent = AppBase.getInstance().createDefaultServiceIntent();
                // The service receives the bounds of map.i(1) as a string together with start
                // command 3.
                intent.putExtra("args_boundary", new GeoBounds(ActivityMap.this.map.i(1)).toString());
                intent.putExtra("start_command", 3);

                Application a = AppBase.getInstance();
                // From API level 26 a background start of the service must go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= 26) {
                    a.startForegroundService(intent);
                } else {
                    a.startService(intent);
                }
            }
        }, 250L);
    }
}
