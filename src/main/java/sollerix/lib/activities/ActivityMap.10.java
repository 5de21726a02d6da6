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
import sollerix.lib.controls.ImageDirection;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.panels.InfoPanel;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.AdventureFileParser;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.DownloadJob;
import sollerix.lib.download.DownloadType;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.GpsProvider;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.help.AppInfoHelper;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureMarkerLayer3;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.LocationLayer;
import sollerix.lib.maps.layers.TileGeometryLayer;
import sollerix.lib.maps.layers.TrackPointMarker;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.SelectPointDialog;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingDirections;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.AppDialog;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.SoundPlayer;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.oscim.android.MapView;

/**
 * Map screen that reacts to tracking, adventure playback, downloads and map gestures, and switches
 * its panels between the MapMode states.
 */
public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener,
                                                             AdventurePlayer.PlaybackListener, org.oscim.map.c.d,
                                                            AdventureDownloader.AdventureListener, Tracker.TrackingListener,
                                                            DownloadDialog.Callback, PointEditDialog.PointEditListener,
                                                            TimeReceiver.TimeListener, ResourceStack.Resource, org.oscim.map.c.e, ProjectPickerDialog.PickerListener,
                                                            ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host,
                                                            TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener

{

    private final long startDelay;
    private final int layoutId;

    /**
     * Icon and label for one heading; the defaults apply when no other arrow is chosen.
     */
    private static class DirectionArrow
    {
        int iconRes = R.drawable.ic_navigation_arrow_0;
        int labelRes = R.string.label_direction_string_315;
    }

    private MapInfo mapSettings;
    private org.oscim.map.c map;
    private Compass compass;
    private MapView mapView;
    private ImageView adventureIcon;
    private PdopDialog pdopDialog;
    private LocationLayer controlLayer;
    private LinearLayout adventureInfoLayout;
    private RelativeLayout activePanel;
    private RelativeLayout controlPanel;
    private TextView adventureName;
    private RelativeLayout adventurePanel;
    private TextView directionText;
    private org.oscim.layers.tile.i.a_2 tileLayer;
    private RelativeLayout bottomPanel;
    private TextView adventureDistanceView;
    private RelativeLayout panelRight;
    private ImageDirection directionArrow;
    private ImageDirection arrowIdle;
    private NumberFormat numberFormat;
    private boolean centered;
    private VerticalLine progressLine;
    private boolean trackingEnded;
    private InfoPanel actionMenu;
    private VerticalLine centerLine;
    private boolean trackingActive;
    private PopupMenu popupMenu;
    private VerticalLine verticalLine;
    private String distanceUnit;
    private boolean descriptionLocked;
    private TextView trackTypeLabel;
    private String distancePrefix;
    private ImageView trackTypeIcon;
    private long lastSignTime;
    private StateButton followButton;
    private long lastUpdateTime;
    private StateButton pauseButton2;
    private long lastAdventureTime;
    private StateButton photoButton;
    private StateButton poiButton;
    private StateButton poiImageView;
    private Poi selectedPoi;
    private Tracker tracker;
    private AdventurePhoto currentPhoto;
    private RelativeLayout adventureTrackPanel;
    private WaypointLayer poiLayer;
    private LocationShareHelper exchangeSession;
    private TextView distanceView;
    private TileGeometryLayer mapLayer;
    private TextView coveredDistanceView;
    private TextView altitudeView;
    private AppVariant appVariant;
    private boolean adventureRunning;
    private boolean restored;
    private final PlaceListener downloadListener;
    private final AdventureClickListener2 adventureClickListener;
    private TrackingDirections.TrackingTypeEnum navigationTypeCurrent;

    @Override
    public void onDownloadFinished(DownloadType type) {

        if (Build.VERSION.SDK_INT >= 18) {
            Shared.applyAutoOrientation(this);
        }

        // The download's description is used as a file path; a missing file ends handling here.
        final File downloadFile = new File(type.description);
        if (!downloadFile.exists())
            return;

        // A forced refresh only acts for adventure downloads; other types fall through to nothing.
        if (type.forceRefresh) {

            if ( type.type == DownloadType.Type.Adventures ) {

                final AdventureFileParser.ParseResult result = AdventureFileParser.parseFile(downloadFile);
                // An unparsable file starts no service and moves the map nowhere.
                if (result == null)
                    return;

                final Intent intent = AppBase.getInstance().createMapIntent(type.showProgress);
                AppBase.toggleService(intent, true);

                requestActivityUpdates(result.getAdventures().getActivityTypes());

                final GeoBounds bounds = result.getExtent();

                // The map is centred on the extent only when it is present and valid, one second
                // later and on the UI thread, with centered set first.
                if (bounds != null && bounds.isValid())
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    centered = true;
                                    map.d().c(1000L, bounds);
                                }
                            });
                        }
                    }, 1000L);
            }
        }
        else{

            Intent intent;

            // With data present the map service is started with photos; with none it is started
            // only when progress is to be shown.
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

    @Override
    public void onOrientationCheck() {

        if (Build.VERSION.SDK_INT >= 18) {
            Shared.applyAutoOrientation(this);
        }
    }

    @Override
    public FragmentActivity getActivity() {
        return this;
    }

    public void downloadApp(App app) {
        if (app == null) return;

        WaitDialogFragment waitDialog = new WaitDialogFragment();
        waitDialog.setMessageRes(R.string.app_name);
        waitDialog.show(super.getFragmentManager(), "ChangeTag");

        new AdventureDownloadTask(this, waitDialog).execute(app);
    }

    /**
     * Switching app runs off the UI thread; the result is passed to onDownloadComplete on the UI
     * thread before the wait dialog is dismissed.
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
            return activity.switchToApp(apps[0]);
        }

        @Override
        protected void onPostExecute(GeoBounds geoBounds) {
            activity.onDownloadComplete(geoBounds);
            dialog.dismiss();
        }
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

    private enum MapMode
    {
        None,
        Track,
        AdventureSimulation,
        AdventureTrack
    }

    @Override
    public void onTrackCancelled(Track track) {
    }

    @Override
    public void onTrackSaved(Track track, boolean isKml) {
        // The tracker and mode are reset before the track is saved.
        tracker.stopAndReset();
        resetMode();
        saveTrack(track, isKml);
    }

    @Override
    public void showPdopDialog(boolean isInbound) {
        try {
            // No dialog is created for an inbound state; only an outbound state opens one.
            if (pdopDialog == null) {


                if (isInbound) return;
                pdopDialog = new PdopDialog();
                pdopDialog.configure(isInbound, new PdopDialog.DismissCallback() {
                    @Override
                    public void onDismissed() {
                        // Clearing the field lets the next call build a new dialog.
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
    public void onExchangeEnded() {
        exchangeSession = null;
    }

    public org.oscim.map.c getMap() {
        return map;
    }

    @Override
    public void onPointSaved(Waypoint point, boolean local) {

        // A point with database id 0 is handled as a loaded track point instead of a marker
        // update.
        if ( point.getDbId() == 0 ) {
            this.onTrackLoaded(point);
        }
        else {

            final TrackPointMarker marker = new TrackPointMarker(point, this);
            poiLayer.updateItem(marker);
            map.v();
            // A local save is also shared as KML holding just this one waypoint.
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
        map.v();
    }

    public void showPointSelector(final boolean record) {

        // The tracker's last point is used only when it came from the "gps" provider; otherwise a
        // located point is tried, and with neither no dialog opens.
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


        SelectPointDialog dialog = new SelectPointDialog();

        dialog.setFlags(false, record);

        final TrackPoint target = point;
        dialog.setOnWorkItemSelectedListener(new SelectPointDialog.OnWorkItemSelectedListener() {
            @Override
            public void onSelected(int selectedItem) {
                startWorkItem(selectedItem, target);
            }
        });
        dialog.show(super.getSupportFragmentManager(), "SelectPoint");
    }

    public void openAppById(final AppListing selectedApp) {

        // The app is looked up by key among freshly loaded saved apps; an unknown key does
        // nothing.
        final App theApp = AppList.loadSavedApps(true).findByKey(selectedApp.getKey());

        if (theApp == null)
            return;

        this.openApp(theApp);
    }

    public void openApp(App app)
    {
        AppBase.getInstance().getAppVariant().onAppSelected(this, app);
    }



    public boolean openHelp() {

        Intent intent = AppBase.getInstance().getNotificationHelper().createHelpIntent(this, Shared.AppConfig.getActiveTag());

        // Without a help intent the app info screen opens instead; either way the call reports
        // handled.
        if (intent == null)
            AppInfoHelper.openAppInfo(this);
        else
            super.startActivity(intent);

        return true;
    }

    @Override
    public void onProviderStatus(GpsProvider provider, String status) {

    }

    @Override
    public void onAdventureUpdated(Adventure adventure) {

        addAdventureMarker(adventure);

        // When the updated adventure's id equals lastAdventureTime it is selected again so its
        // shown data follows the update.
        if (lastAdventureTime == adventure.getId())
            onAdventureSelected(adventure);

        updateMapLayers();
    }

    @Override
    public boolean H(double lat, double lon, org.oscim.event.e e) {

        // Open balloons are closed before the context menu for the pressed position is shown.
        BalloonOverlay.hideAll();

        showContextMenu(lat, lon);
        return false;
    }

    @Override
    public FragmentActivity getHostActivity() {
        return this;
    }

    @Override
    public void onAdventureStarted(String name) {

        Preferences preferences = Preferences.getInstance();
        if (preferences.isGpsNavigationVibrate()) {
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

            if ((v != null)) {
                // Pattern is 0 ms wait, then 100 on, 85 off, 100 on, 85 off, 350 on; -1 plays it
                // once without repeating.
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
        // The start notice closes by itself after 10 seconds.
        dialog.setAutoDismissSeconds(10);
        dialog.show();
    }

    @Override
    public void onPlayingChanged(boolean isPlaying) {
        pauseButton2.setImageResource(isPlaying ? R.drawable.ic_run : R.drawable.ic_btn_pause_white);
    }

    @Override
    public void onWaypointOpened(Waypoint point) {

        this.onTrackLoaded(point);
    }

    @Override
    public void onDownloadStatus(DownloadJob job) {

        DownloadJob.State state = job.getState();
        if (!state.isFinished())
            return;

        // A reload takes precedence over a service restart; unfinished jobs are ignored.
        if (state.needsReload())
            reloadData();
        else if (state.needsRestart())
            AppBase.toggleService(AppBase.getInstance().createDefaultServiceIntent(), true);
    }

    public void onAdventuresLoaded(ArrayList<Adventure> list) {

        showAdventures(list);
        updateAdventureLayer();
        // The adventure list opens half a second after the markers and layer are updated.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAdventureList(true);
            }
        }, 500L);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onDirectionsChanged(TrackingDirections directions) {

        // Wait updates nothing at all, not even the control layer below.
        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Wait)
            return;

        if (directions.getType() == TrackingDirections.TrackingTypeEnum.Stopped) {

            stopNavigation();
            activePanel.setVisibility(View.GONE);
            VerticalLine line = progressLine;
            // Resets the progress line to 0 of 1 so no stale progress remains.
            if (line != null)
                line.setValues(0.0, 1.0);
            setMapMode(MapMode.None);
            resetMode();
        }
        else {

            adventureDistanceView.setText(distancePrefix + directions.getTotalDistance() + distanceUnit);
            // The idle arrow always uses the non-near variant of the heading.
            DirectionArrow heading = getDirectionArrow(directions.getHeading(), false);
            arrowIdle.setImageResId(heading.iconRes);

            Bitmap bitmap;
            String text;
            if (directions.getType() == TrackingDirections.TrackingTypeEnum.Initializing) {

                // arrow rotated towards the track
                Bitmap arrowBitmap = BitmapFactory.decodeResource(super.getResources(), R.drawable.ic_direction_arrow);
                // The arrow is drawn onto a fresh bitmap of the same size, rotated about its
                // centre by the direction.
                bitmap = Bitmap.createBitmap(arrowBitmap.getWidth(), arrowBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.rotate(directions.getDirection(), arrowBitmap.getWidth() / 2, arrowBitmap.getHeight() / 2);
                canvas.drawBitmap(arrowBitmap, 0.0F, 0.0F, null);
                text = super.getString(R.string.nav_go_to, getDirectionName(directions.getDirection()),
                        Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                notifyDirection(directions.getTimestamp(), -1L);
                scheduleNavigationAlert(tracker.getAlertDelay(Tracker.ALERT_INITIALIZING, null), directions.getType());
            }
            else if (directions.getType() != TrackingDirections.TrackingTypeEnum.TrackingOut) {

                // Only the tracking states record navigationTypeCurrent; Initializing leaves it
                // unchanged.
                navigationTypeCurrent = directions.getType();
                long distance = directions.getDistance();
                // Distances are whole numbers, so "< NEAR_DISTANCE + 1" means "at most
                // NEAR_DISTANCE".
                boolean near = distance < Tracker.NEAR_DISTANCE + 1;
                DirectionArrow arrow = getDirectionArrow(directions.getDirection(), near);
                bitmap = BitmapFactory.decodeResource(super.getResources(), arrow.iconRes);
                Arc arc = directions.getCurrentArc();
                Arc nextArc = directions.getNextArc();
                if (nextArc != null) {

                    TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromCategory(nextArc.getCategory());
                    // Last arc gives the end message, near gives only the arrow label, otherwise
                    // the full sentence with distance, turn label and track type.
                    text = nextArc.isLast() ? super.getString(R.string.label_direction_string_end, Long.toString(distance))
                            : near ? super.getString(arrow.labelRes)
                            : super.getString(R.string.label_direction_string, Long.toString(distance),
                            super.getString(arrow.labelRes), super.getString(trackType.getDirectionRes()));

                    // Being on an arc overrides the computed text with the arc's own description.
                    if (arc != null && directions.isOnArc()) {
                        text = arc.getDescription();
                        notifyArc(directions.getTimestamp(), 0L, true);
                    }
                    else if (distance < Tracker.NEAR_DISTANCE + 1) {
                        notifyDirection(directions.getTimestamp(), Tracker.NEAR_DISTANCE);
                    }
                    else if (distance < Tracker.FAR_DISTANCE + 1 && distance > Tracker.FAR_DISTANCE / 2) {
                        notifyDirection(directions.getTimestamp(), Tracker.FAR_DISTANCE);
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
                text = super.getString(R.string.nav_go_to, getDirectionName(directions.getDirection()),
                        Float.valueOf(directions.getDistance()), super.getString(R.string.meters));
                notifyDirection(directions.getTimestamp(), -1L);
                scheduleNavigationAlert(tracker.getAlertDelay(Tracker.ALERT_TRACKING_OUT, null), directions.getType());
            }

            directionArrow.setImageBitmap(bitmap);
            // A locked description is only replaced while on an arc, and an empty text (for
            // example when there is no next arc) never overwrites the current one.
            if ((!descriptionLocked || directions.isOnArc()) && !TextUtils.isEmpty(text))
                directionText.setText(text);

            // E.g. total length 5000 and covered 1200 leave 3800, and the progress line shows 3800
            // of 5000.
            long remaining = directions.getTotalLength() - directions.getCoveredDistance();
            VerticalLine line = progressLine;
            // progressLine and coveredDistanceView may be null, so both are checked before use.
            if (line != null)
                line.setValues(remaining, directions.getTotalLength());
            distanceView.setText(numberFormat.format(remaining) + distanceUnit);
            TextView coveredView = coveredDistanceView;
            if (coveredView != null)
                coveredView.setText(numberFormat.format(directions.getCoveredDistance()) + distanceUnit);
            altitudeView.setText(numberFormat.format(directions.getLastPoint().getAltitude()) + distanceUnit);

            Arc arc = directions.getCurrentArc();
            if (arc != null) {
                TrackType.TrackTypeEnum trackType = TrackType.TrackTypeEnum.fromCategory(arc.getCategory());
                if (trackType != TrackType.TrackTypeEnum.None) {
                    trackTypeLabel.setText(trackType.getNameRes());
                    int iconRes = trackType.getIconRes();
                    // A track type with no icon (0) falls back to the hike icon; a None type
                    // leaves the previous label and icon in place.
                    trackTypeIcon.setImageResource(iconRes == 0 ? R.drawable.ic_tracktype_hike : iconRes);
                }
            }
            activePanel.setVisibility(View.VISIBLE);

            if ((currentPhoto = directions.getPhoto()) == null) {

                photoButton.setVisibility(View.GONE);
                photoButton.setTag("");
            }
            else {

                String tag = (String) photoButton.getTag();
                // The photo alert, tag and image are set only while the tag is null or empty; the
                // tag then holds the photo address, so later updates for the same photo skip this
                // block until a null photo resets the tag to "".
                if ((tag == null || tag.length() == 0) && !currentPhoto.getAddress().equals(tag)) {
                    playAlerts(Tracker.NEAR_DISTANCE, false, true, false);
                    photoButton.setTag(currentPhoto.getAddress());
                    BitmapDrawable photo = tracker.getCurrentAdventure().getPhoto(currentPhoto, true);
                    photoButton.setImageDrawable(photo);
                    photoButton.setVisibility(View.VISIBLE);
                }
            }

            if ((selectedPoi = directions.getPoi()) == null) {

                poiButton.setVisibility(View.GONE);
                poiButton.setTag(Integer.valueOf(0));
                poiImageView.setVisibility(View.GONE);
            }
            else if (poiButton.getId() != ((Integer) poiButton.getTag()).intValue()) {

                playAlerts(Tracker.NEAR_DISTANCE, true, false, false);
                poiButton.setTag(Integer.valueOf(poiButton.getId()));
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

        // Stopped also ends up here and disables the control layer; only Initializing and
        // TrackingOut move it to the reported position.
        if (directions.getType() != TrackingDirections.TrackingTypeEnum.Initializing
                && directions.getType() != TrackingDirections.TrackingTypeEnum.TrackingOut) {
            controlLayer.setEnabled(false);
        }
        else {
            controlLayer.updatePosition(directions.getPosition());
        }
    }

    @Override
    public void refreshViewport() {
        map.j().h(true);
    }

    @Override
    public void onProjectCreated(Project project) {
        openProject(project);
    }

    public boolean openFavorites() {
        super.startActivityForResult(new Intent(this, ActivityFavorites.class), 1005);
        return true;
    }

    @Override
    public boolean canShowUpdates() {
        return AppBase.getInstance().hasFullAppMask();
    }

    @Override
    @SuppressLint("NewApi")
    public void onTrackingFinished(TrackPoint point) {

        // Lock task is left only when the preference is on and the API level is above 20; a
        // failure is ignored so the rest of the teardown still runs.
        if (Preferences.getInstance().isLockTaskMode() && Build.VERSION.SDK_INT > 20) {
            try {
                super.stopLockTask();
            } catch (Exception ignored) {
            }
        }

        onFinishPoint(point);
        adventurePanel.setVisibility(View.GONE);
        controlPanel.setVisibility(View.GONE);
        panelRight.setVisibility(View.INVISIBLE);
        photoButton.setVisibility(View.GONE);
        poiButton.setVisibility(View.GONE);
        poiImageView.setVisibility(View.GONE);
        followButton.setEnabled(true);
        followButton.setVisibility(View.VISIBLE);
        adventureRunning = false;
        refreshMenu();
        trackingEnded = true;
        trackingActive = false;
        Shared.updateScreenMode(this, true);
        setNavigationActive(false);
        updateControls();
    }

    @Override
    public void onSelectProject() {

        ProjectDialog dialog = new ProjectDialog();
        dialog.setListener(this);
        dialog.show(super.getSupportFragmentManager(), "SelectProject");
    }

    @Override
    public void onProjectPicked(Project project) {
        openProject(project);
    }

    @SuppressLint("NewApi")
    public Rect getSystemBarInsets() {

        // top becomes status bar height plus action bar height, e.g. 63 + 147 = 210 px; bottom is
        // the navigation bar height for the current orientation.
        Rect rect = new Rect();

        final boolean force = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        final Resources resources = getResources();
        if ( force) {

            int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform has no such dimension, so the height is
            // then left at 0.
            if (resId > 0) {
                rect.top = resources.getDimensionPixelSize(resId);
                setStatusBarHeight(rect.top);
            }
        }

        TypedArray actionbarSizeTypedArray = super.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        float height = actionbarSizeTypedArray.getDimension(0, 0);
        rect.top += (int)height;
        // The styled attributes are read before recycle, which must come last.
        actionbarSizeTypedArray.recycle();

        if ( force) {

            int resId = resources.getIdentifier(resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                            "navigation_bar_height_landscape", "dimen", "android");
            if (resId > 0)
                rect.bottom = resources.getDimensionPixelSize(resId);
        }
        return rect;
    }

    private class AdventureItemListener implements AdventureMarkerLayer3.AdventureItemListener<AdventureMarker> {

        @Override
        public boolean onItemLongPress(int index, AdventureMarker item) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(int index, AdventureMarker item) {

            // A tap on an adventure marker starts its track and consumes the tap; long presses are
            // not consumed.
            startAdventureTrack(item.getAdventure());
            return true;
        }
    }

    private class TrackingPointListener implements WaypointLayer.TrackPointFilter<TrackPointMarker> {

        @Override
        public boolean accept(Waypoint waypoint) {

            // Accepting a waypoint opens its dialog and always reports it handled.
            showPointDialog(waypoint);
            return true;
        }
    }
}
