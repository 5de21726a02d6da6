package sollerix.lib.activities;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.controls.panels.InfoPanel;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.help.AppInfoHelper;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SignLayer2;
import sollerix.lib.maps.layers.TrackLayer3;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.utils.TimeReceiver;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.Calendar;

public class ActivityMap extends FragmentActivity implements TrackerListener, GestureListener, AdventurePlayer.AdventureTracker, org.oscim.map.c.d, AdventureDownloader.AdventureListener, Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.Listener, ResourceStack.Resource, org.oscim.map.c.e, ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host, TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {
    public static ActivityMap instance;
    private MapInfo mapSettings;
    private Tracker tracker;
    private boolean compassActive;
    private boolean adventureFlag;
    private boolean adventureActive;
    private long lastUpdateTime;

    private org.oscim.map.c map;
    private RouteLayer mapOverlay;
    private TrackLayer3 searchResultLayer;
    private SignLayer2 infoLayer2;

    private TextView altitudeView;
    private RelativeLayout adventurePanel;
    private ImageView arrowImage;

    private Compass compass;

    private InfoPanel xInfoPanel;
    private PopupMenu popupButton;

    private AdventurePlayer xAdventureTrack;
    private boolean adventureRunning;
    private boolean adventureLoaded;
    private final AdventurePhotoListener listener;
    private AlertDialog dialog;

    /**
     * Pairs a track point with the boolean result of locating it.
     */
    private static class PointFlag {
        private TrackPoint point;
        private boolean flag;
        PointFlag(final TrackPoint point, final boolean flag) {
            this.point = point;
            this.flag = flag;
        }
        public TrackPoint getPoint() { return point; }
        public boolean getFlag() { return flag; }
    }

    /**
     * Defaults are used only until directionArrow assigns both fields.
     */
    private static class DirectionArrow {
        int iconRes = R.drawable.ic_navigation_arrow_0;
        int labelRes = R.string.label_direction_string_315;
    }

    /**
     * Maps a bearing in degrees to an arrow icon and a label. Icons come in 15-degree steps, and
     * each icon covers the range centred on its angle. Labels are grouped more coarsely, and
     * hasTarget picks the "_now" variant. A negative input gets 360 added once, so -30 becomes 330
     * and falls in the 322.5 to 337.5 range, giving arrow_330.
     */
    private DirectionArrow directionArrow(final float value, final boolean hasTarget) {
        float normalized = value;
        DirectionArrow arrow = new DirectionArrow();
        if (normalized < 0.0f) {
            normalized += 360f;
        }
        // North wraps around zero. Values above 352.5 and below 7.5 share arrow_0, and so does any
        // value still negative after the single +360 shift.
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
        } else if (normalized < 179.5) {
            arrow.iconRes = R.drawable.ic_navigation_arrow_150;
            arrow.labelRes = hasTarget ? R.string.label_direction_string_135_now : R.string.label_direction_string_135;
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

    /**
     * Does nothing until the route overlay exists.
     */
    private void updateInfoPanels() {
        if (mapOverlay == null) {
            return;
        }
        mapOverlay.reload();
    }

    /**
     * While active, the info panel is hidden and the popup dismissed. Leaving the mode only shows
     * the panel again.
     */
    private void setEditMode(final int mode, final boolean active) {
        final InfoPanel panel = xInfoPanel;
        if (active) {
            panel.hide();
            popupButton.dismiss();
        } else {
            panel.show();
        }
    }

    /**
     * The help is shown at most once. The preference is stored before the dialog appears, so it
     * will not return even if the dialog is closed without acknowledging it.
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
     * Returns the same array if activityType is already present. Otherwise it returns a new array
     * one longer with activityType appended. The input array is never modified.
     */
    private TrackingActivity.ActivityType[] addActivityType(final TrackingActivity.ActivityType[] types, final TrackingActivity.ActivityType activityType) {
        for (TrackingActivity.ActivityType type : types) {
            if (type == activityType) {
                return types;
            }
        }
        final int activityTypeCount = types.length;
        final TrackingActivity.ActivityType[] unchecked = new TrackingActivity.ActivityType[activityTypeCount + 1];
        System.arraycopy(types, 0, unchecked, 0, types.length);
        unchecked[activityTypeCount] = activityType;
        return unchecked;
    }

    /**
     * Any exception from dismiss is ignored. The field is cleared either way, so a second call
     * does nothing.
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
     * Picks one of 16 compass-point labels, each 22.5 degrees wide and centred on a multiple of
     * 22.5. For example, 100 lies in 78.75 to 101.25, so it gets label_direction_5. 350 wraps back
     * to label_direction_1. A negative input gets 360 added once.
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
        // An id of 0 gives an empty string and is never passed to getString.
        if (labelId == 0) {
            return "";
        }
        return super.getString(labelId);
    }

    private void reserved() {
        // empty
    }

    /**
     * Static entry points like this do nothing while no instance is set.
     */
    public static void refreshMap2() {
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
     * Nothing is centred while an adventure is loaded or active, or while one is running without
     * recording.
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
        PointFlag locateFlag = locateTrackPoint(point, true);
        if (point == null) {
            return;
        }
        final Compass.Mode mode = compass.getMode();
        // In C3D mode the pan takes 500 ms instead of 1000 ms, and adventureFlag is set at once.
        int duration = 1000;
        if (mode == Compass.Mode.C3D) {
            adventureFlag = true;
            duration = 500;
        } else {
            // Outside C3D, the flag is set only when more than 10 seconds have passed since
            // lastUpdateTime, compared in whole seconds. With now at 1000 s and lastUpdateTime at
            // 985, the gap is 15, so the flag is set. Nothing here clears it again.
            if (!adventureFlag && (Calendar.getInstance().getTimeInMillis() / 1000L) - lastUpdateTime > 10) {
                adventureFlag = true;
            }
        }
        // Both compassActive and adventureFlag must be true, and the locate result must not be
        // flagged, before the map moves.
        if (compassActive && adventureFlag) {
            if (locateFlag.getFlag()) {
                return;
            }
            map.l().n(point.toGeoPoint());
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
     * Editing swaps the top and bottom control frames for the edit control.
     */
    private void setControlsEditing(final boolean value) {
        setViewVisible(R.id.frameControlsBottom, !value);
        setViewVisible(R.id.frameControlsTop, !value);
        setViewVisible(R.id.editControl, value);
    }

    private boolean openHelp2() {
        AppInfoHelper.openAppHelp(this);
        return true;
    }

    private boolean centerOnTracker() {
        return centerOnCurrentPoint(0);
    }

    /**
     * Safe to call before the arrow view is set.
     */
    private void hideArrow() {
        final ImageView image = arrowImage;
        if (image == null) {
            return;
        }
        image.setVisibility(View.GONE);
    }

    /**
     * The refresh runs 250 ms later through a Handler bound to the calling thread's Looper, and is
     * then forced onto the UI thread. infoLayer2 is checked only when scheduling, not when the
     * task runs.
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
     * Always returns true, even with no tracker or no last point, so the caller treats the action
     * as handled.
     */
    private boolean centerOnCurrentPoint(final int hint) {
        final TrackPoint point = tracker != null ? tracker.getLastPoint() : null;
        if (point == null) {
            return true;
        }
        hideArrow();
        // The current compass mode is saved and switched off before moving, then restored by
        // setCompassMode after the animation starts.
        final Compass.Mode mode = compass.getMode();
        if (mode != Compass.Mode.OFF) {
            compass.setMode(Compass.Mode.OFF);
        }
        org.oscim.core.e position = map.l();
        position.n(point.toGeoPoint());
        // A hint of 0 or less leaves that part of the position unchanged.
        if (hint > 0) {
            position.p(hint);
        }
        animateToCoordinates(1000, position);
        setCompassMode(mode);
        // The altitude view is hidden only when the search result layer holds no track.
        if (searchResultLayer.getTrack() == null) {
            altitudeView.setVisibility(View.GONE);
        }
        return true;
    }

    public static void triggerTrackUpdate() {
        final ActivityMap activity = ActivityMap.instance;
        if (activity == null) {
            return;
        }
        activity.clearTrack();
    }

    /**
     * A missing item is skipped. A stringId or iconId of 0 keeps the current title or icon.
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
        menu.setOwner(this);
        if (mapSettings.supportsSearch()) {
            menu.addItem(R.id.action_search_near, R.drawable.ic_menu_search_black, R.string.label_search_near);
            if (mapSettings.getMapType() == Shared.MapType.SolleRix) {
                menu.addItem(R.id.action_search_map, R.drawable.ic_menu_search_black, R.string.label_search_map);
            }
        }
        menu.addItem(R.id.action_measure_start, R.drawable.ic_measure_start_black, R.string.label_measure_start);
        menu.setListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(final int result, final ContextMenu.CheckState checkState) {
                handlePopupAction(result, latitude, longitude);
            }
        });
        menu.show(ActivityMap.super.getFragmentManager(), "MapContextMenu");
    }
}
