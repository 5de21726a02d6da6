package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.panels.InfoPanel;
import sollerix.lib.controls.popupmenu.PopupMenu;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.NmeaParser;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.location.UserMarker;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiArea;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AreaLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.GridLayer;
import sollerix.lib.maps.layers.HighlightLayer;
import sollerix.lib.maps.layers.ItemMarkerLayer;
import sollerix.lib.maps.layers.LabelLayer;
import sollerix.lib.maps.layers.MapTouchLayer;
import sollerix.lib.maps.layers.MarkerOverlay;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.PoiSelectionLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerItem;
import sollerix.lib.maps.layers.SignMarkerLayer;
import sollerix.lib.maps.layers.SymbolLayer;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.TrackPointMarker;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.search.SearchController;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySigns;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import java.util.Calendar;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

public class ActivityMap extends FragmentActivity implements TrackerListener,
		GestureListener, AdventurePlayer.PlaybackListener,
		Map.UpdateListener, AdventureDownloader.AdventureListener,
		Tracker.TrackingListener, DownloadDialog.Callback,
		PointEditDialog.PointEditListener, TimeReceiver.TimeListener,
		ResourceStack.Resource, Map.InputListener,
		ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener,
		AdventureGraph.TouchListener, AvailableUpdatesButton.Host,
		TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

	private MapInfo mapSettings;
	private boolean adventureActive;
	private Map map;
	private Compass compass;
	private MapView mapView;
	private AlertDialog dialog;
	private MapTouchLayer touchLayer;
	private TileDiskCache tileCache;
	private DrawerLayout drawerLayout;
	private FrameLayout drawerContent;
	private NavDrawer actionBarHelper;
	private RelativeLayout adventurePanel;
	private boolean adventureFlag;
	private InfoPanel actionMenu;
	private boolean compassActive;
	private PopupMenu popupMenu;
	private VerticalLine verticalLine;
	private boolean drawing;
	private TextView adventureName;
	private ImageView iconView;
	private long lastUpdateTime;
	private StateButton followButton;
	private long lastSignTime;
	private Rect bounds;
	private b.b.a.g extension;
	private AdventureLayer adventureLayer;
	private RouteLayer routeLayer;
	private AvailableAdventuresButton availableAdventuresButton;
	private TrackLayer trackLayer;
	private Tracker tracker;
	private MarkerOverlay markerOverlay;
	private AreaLayer areaLayer;
	private TrackRecorder clickRouter;
	private RelativeLayout bottomPanel;
	private WaypointLayer waypointLayer;
	private StatusGpsInfo gpsInfo;
	private PoiMarkerLayer poiMarkerLayer;
	private StatusStatistics statistics;
	private PoiSelectionLayer selectionLayer;
	private GridLayer gridLayer;
	private TextView distanceText;
	private boolean touchDown;
	private TextView speedView;
	private HighlightLayer highlightLayer;
	private boolean updating;
	private TextView altitudeView;
	private TextView accuracyText;
	private LocationShareHelper exchangeSession;
	private SearchController searchController;
	private TextView trackDistanceText;
	private TextView detailView;
	private TextView trackAltitudeText;
	private LabelLayer labelLayer;
	private SymbolLayer symbolLayer;
	private AdventureMarkerLayer adventureMarkerLayer;
	private long adventureId;
	private Adventure currentAdventure;
	private boolean adventureRunning;
	private Shared.CoordinatesType coordinatesType;
	private boolean splashDone;

	/**
	 * Both handlers return false, so taps and long presses on user markers are left unhandled.
	 */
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

	private class TrackItemListener implements TrackLayer.TrackListener<Track> {}

	/**
	 * Every point offered is accepted and opens its edit dialog.
	 */
	private class TrackingPointListener implements WaypointLayer.TrackPointFilter<TrackPointMarker> {
		@Override
		public boolean accept(Waypoint point) {
			showPointDialog(point);
			return true;
		}
	}

	private class SignEntryListener implements SignLayer.SignListener<WorkItemMarker> {
		@Override
		public boolean onSignLongPress(int index, WorkItemMarker item) {
			return false;
		}

		@Override
		public boolean onSignTap(int index, WorkItemMarker item) {
			startWorkItemActivity(item.getWorkItem());
			return true;
		}
	}

	private class SignListener implements SignMarkerLayer.SignCallback<SignMarkerItem> {
		@Override
		public boolean onLongPress(int index, SignMarkerItem item) {
			return false;
		}

		@Override
		public boolean onTap(int index, SignMarkerItem item) {
			openSign(item.getSign());
			return true;
		}
	}

	/**
	 * AdventureTrack is used when tracking with a loaded adventure, Track when tracking without
	 * one.
	 */
	private enum MapMode {
		None,
		Track,
		AdventureSimulation,
		AdventureTrack
	}

	@Override
	public void onSourceStatus(GpsEvent event, String extra, int status, Bundle bundle) {}

	@Override
	public void onWaypointAdded(Waypoint point) {}

	@Override
	public void onTrackingAlert() {
		Vibrator vibrator = (Vibrator) getSystemService("vibrator");
		if (vibrator != null) {
			// Pattern {0, 100} with repeat -1 starts at once, vibrates 100 ms and does not repeat.
			vibrator.vibrate(new long[]{0L, 100L}, -1);
		}
		map.j().h(false);
	}

	public void refreshHighlightLayer() {
		HighlightLayer layer = highlightLayer;
		if (layer == null) {
			return;
		}
		layer.refresh();
	}

	public void showPoiById(long id) {
		DatabaseWrapper database = Databases.getReadable();
		// The id is a long, so concatenating it cannot change the shape of the query.
		Cursor cursor = database.rawQuery("select * from pois where _id = " + id, null);
		// A missing row yields null, which moveToPoi ignores.
		Poi poi = cursor.moveToFirst() ? new Poi(cursor) : null;
		cursor.close();
		database.close();
		showPoi(poi);
	}

	public void showPoi(Poi poi) {
		moveToPoi(poi, 1000, true);
	}

	@Override
	public void showAlert(int titleResId, boolean sound, boolean beep, boolean withVibration) {
		// A zero title skips the dialog, but the alerts below still play.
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
				// Runs ten seconds later; the dismiss goes through runOnUiThread, so it always
				// runs on the UI thread.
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
		long startTimeMs = 0L;
		playAlerts(startTimeMs, sound, beep, withVibration);
	}

	@Override
	public void onFirstPoint(AdventurePlayer.PlaybackPoint point) {
		// disable button
		availableAdventuresButton.setState(false);
		BalloonOverlay.hideAll();
		adventureMarkerLayer.setPoint(point.location);
		onAdventureClusterClicked(point);
	}

	public void updateSubtitle() {
		String subtitle;
		// Before the app is ready, the subtitle is the short app text, or the map name when that
		// text is empty.
		if(!AppBase.getInstance().isReady()) {
			// get name
			subtitle = Shared.AppConfig.getApplicationTextShort();
			if(subtitle.length() == 0 && mapSettings != null) {
				subtitle = mapSettings.getName();
			}
			// Without the drawer helper only the action bar gets the subtitle; with it, only the
			// helper does.
			if(actionBarHelper == null) {
				if(super.getActionBar() != null) {
					getActionBar().setSubtitle(subtitle);
				}
				return;
			}
		} else {
			String appName = Shared.AppConfig.getApplicationTextShort();
			if(actionBarHelper != null) {
				actionBarHelper.setTitle(appName);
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
			if(actionBarHelper == null) {
				return;
			}
		}
		actionBarHelper.setSubtitle(subtitle);
	}

	public void moveToPoi(Poi poi, int duration, boolean showMarker) {
		if (map == null) {
			return;
		}
		if (poi == null) {
			return;
		}
		// A loaded adventure is cleared before jumping to a poi, but not while tracking is
		// running.
		if (adventureId != 0L && !tracker.isTracking()) {
			clearAdventure();
		}
		// A valid area takes precedence over the point and is always animated over 1000 ms,
		// whatever duration was passed.
		if (poi.getArea().isValid()) {
			PoiArea area = poi.getArea();
			areaLayer.showArea(area);
			animateToBounds(1000L, area.getBounds());
		} else {
			double latitude = poi.getLatitude();
			double longitude = poi.getLongitude();
			// zero coordinates mean the poi has no location
			if (latitude != 0.0 && longitude != 0.0) {
				// The marker is placed only for a named poi and only when the caller asks for it.
				if (poi.getName() != null && poi.getName().length() > 0 && showMarker) {
					PoiMarkerLayer layer = poiMarkerLayer;
					if (layer != null) {
						layer.setPoi(poi);
					}
				}
				MapPosition position = map.l();
				position.setPosition(latitude, longitude);
				animateToCoordinates(computeZoomDuration(position, position.getGeoPoint(), duration), position);
			}
		}
	}

	@Override
	public void onNmeaStatus(NmeaParser.NmeaStatus status) {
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
	public void onSatelliteStatus(SatelliteList satellites) {
		gpsInfo.setStatusSatellites(satellites);
	}

	@Override
	public MapView getMapView() {
		return mapView;
	}

	@Override
	public void onTrackerStateChanged() {
		refreshTrackingUi();
	}

	@Override
	public void onLastPoint(AdventurePlayer.PlaybackPoint point) {
		availableAdventuresButton.setState(false);
		BalloonOverlay.hideAll();
		resetAdventureUiLater();
		// When called on the UI thread this runs at once; otherwise the button stays disabled
		// until the UI thread runs it.
		super.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideAdventurePhoto();
				availableAdventuresButton.setState(true);
			}
		});
	}

	@Override
	public boolean isAvailable() {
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
		// startLockTask exists only from API 21, which is what SDK_INT > 20 checks.
		if (lockScreen && Build.VERSION.SDK_INT > 20) {
			super.startLockTask();
		}
		MapMode simulationMode = MapMode.AdventureTrack;
		// Without a loaded adventure the plain track mode is used.
		if(adventureId == 0L) {
			simulationMode = MapMode.Track;
		}
		// apply UI mode
		applyMode(simulationMode);
		adventureFlag = true;
		compassActive = true;
		trackDistanceText.setText("");
		if (detailView != null) {
			detailView.setText("");
		}
		trackAltitudeText.setText("");
		adventurePanel.setVisibility(View.VISIBLE);
		updateCenter(point);
		updateInfoDisplay(point, data, true);
		// The follow button is shown only when the tracker carries an adventure, which then
		// becomes the running one.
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

	@Override
	public void onTrackReady(TrackPointList list) {
		Track track = new Track();
		track.setPoints(list);
		// Statistics are computed with the tracker's accuracy threshold before the dialog opens as
		// "NewTrack".
		track.computeStatistics(Tracker.accuracyThreshold);
		TrackDialog trackDialog = new TrackDialog();
		trackDialog.setTrack(track, true);
		trackDialog.setOptions(false, false);
		trackDialog.setListener(this);
		trackDialog.I1(super.getSupportFragmentManager(), "NewTrack");
	}

	@Override
	public void onTrackChanged(Track track) {
		trackLayer.reload();
	}

	@Override
	public void onSourceEnabled(GpsEvent event, String extra) {}

	@Override
	public void onTrackCleared() {
		// The 250 ms delay runs the UI reset after the track has been cleared. Auto orientation
		// needs API 18.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setControlsEditing(false);
				if(Build.VERSION.SDK_INT >= 18) {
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

	@Override
	public void onInputEvent(Event event, MotionEvent motionEvent) {
		// action 2 is a move, 0 a press and 1 a release
		if (motionEvent.b() == 2) {
			if (TrackRecorder.isPointMode()) {
				GeoPoint point = map.z().b(motionEvent.e(), motionEvent.g());
				clickRouter.addPoint(point);
				return;
			}
			// Any manual move stops the compass-follow state and, if drawing, leaves drawing mode.
			compassActive = false;
			if (drawing) {
				adventureFlag = false;
				drawing = false;
				refreshAdventureInfo();
			}
			if (updating) {
				return;
			}
			long now = Calendar.getInstance().getTimeInMillis();
			// lastUpdateTime is stored in seconds, while lastSignTime is in milliseconds.
			lastUpdateTime = now / 1000L;
			long lastTime = lastSignTime;
			// lastSignTime is written only in onMapEvent, so moves within 100 ms of the last map
			// refresh are skipped here.
			if (lastTime > 0L && now - lastTime < 100L) {
				return;
			}
			updating = true;
			locateTrackPoint(null, false);
			showStatusCountdown();
			updating = false;
		} else {
			if (motionEvent.b() == 0) {
				touchDown = true;
			} else {
				if (motionEvent.b() != 1) {
					return;
				}
				if (TrackRecorder.isPointMode()) {
					clickRouter.onTouchUp();
					return;
				}
				touchDown = false;
			}
			// Press and release collapse the popup menu, but a point-mode release returns before
			// reaching it.
			popupMenu.collapse();
		}
	}

	public void stopSplashServiceLater() {
		// After the splash is done nothing is scheduled; otherwise the service stops three seconds
		// later.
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
		// Auto orientation needs API 18; older versions keep the current orientation.
		if(Build.VERSION.SDK_INT >= 18) {
			Shared.applyAutoOrientation(this);
		}
		showMessageDialog(message);
	}

	@Override
	public void onTrackingUpdate() {
		// Updates are ignored while tracking or while an adventure is active.
		if(tracker != null && tracker.isTracking()) {
			return;
		}
		if(adventureActive) {
			return;
		}
		dismissDialog2();
		startLoadingThread();
	}

	/**
	 * Events equal to Map.g are ignored. Map.d and Map.b skip the info refresh and only hide
	 * balloons and pass position.g to the label and symbol layers. Every other event refreshes the
	 * info display, at most once per 100 ms.
	 */
	@Override
	public void onMapEvent(Event event, MapPosition position) {
		if(event == Map.g) {
			return;
		}
		if(event != Map.d && event != Map.b) {
			// No refresh while a finger is down; onInputEvent clears touchDown on release.
			if(touchDown) {
				return;
			}
			// The updating flag stops a refresh from starting while another one in this class is
			// still running.
			if(updating) {
				return;
			}
			long now = 0L;
			try {
				// Without a tracker this returns before updating is set, so neither flag nor
				// timestamp changes.
				if(tracker == null) {
					return;
				}
				now = Calendar.getInstance().getTimeInMillis();
				long lastTime = lastSignTime;
				if(lastTime > 0L && now - lastTime < 100L) {
					return;
				}
				updating = true;
				updateInfoDisplay(tracker.getLastPoint(), tracker.getTrack(), false);
				resolvePosition(null, false, position);
			} catch (Exception e) {
				AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
			}
			// This runs after the catch, so a failed refresh still records its time and releases
			// the updating flag.
			lastSignTime = now;
			updating = false;
			return;
		}
		BalloonOverlay.hideAll();
		labelLayer.setZoom(position.g);
		symbolLayer.onZoomChanged(position.g);
	}

	@Override
	public void onTrackDeleted(Track track) {
		// delete the track and its points
		DatabaseWrapper database = Databases.getWritable();
		database.execSql("delete from tracks where _id = " + track.getTrackId());
		database.execSql("delete from trackpoints where track_id = " + track.getTrackId());
		database.close();
		trackLayer.reload();
		routeLayer.clearPoints();
		tracker.stopAndReset();
		resetMode();
	}

	/**
	 * Always returns true, so the menu action counts as handled even without a tracker.
	 */
	public boolean shareTrack() {
		if (tracker == null) {
			return true;
		}
		TrackPoint point = tracker.getLastPoint();
		// Sharing needs at least one fix; before that a message is shown instead.
		if (point == null) {
			showMessageById(R.string.msg_wait_for_gps_fix_share);
			return true;
		}
		// start share dialog
		exchangeSession = new LocationShareHelper(this);
		exchangeSession.shareLocation(point, coordinatesType);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		boolean resultOk = resultCode == RESULT_OK;
		// The request codes are independent checks, so one result can reach several branches.
		if(resultOk && requestCode == 11002) {
			String fileName = AppBase.getInstance().getAppVariant().getFileName(intent, false);
			loadApp(fileName);
		}
		if (requestCode == 1006 && resultOk) {
			long itemId = intent.getLongExtra("id", 0L);
			// An id selects the item. With no id, a deleted_id is handed on instead. With neither,
			// the fallback runs.
			if(itemId == 0L) {
				long deletedId = intent.getLongExtra("deleted_id", 0L);
				if(deletedId == 0L) {
					scheduleHelperStart();
				} else {
					setSignLayerId(deletedId);
				}
			} else {
				setElapsedTime(itemId);
			}
		}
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
		if(requestCode == 1001 && resultOk) {
			String mapSource = intent.getStringExtra("MAP_SOURCE");
			// This return skips super.onActivityResult, and so do the early returns for 1002 and
			// 1004.
			switchMap(mapSource);
			return;
		}
		if(requestCode == 1002 && resultOk && intent != null) {
			Bundle extra = intent.getExtras();
			if(extra == null) {
				return;
			}
			boolean filters = extra.getBoolean("ADVENTURES_FILTER", false);
			if(filters) {
				stopTrackingLayers();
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
		// These codes refresh whatever the result code was.
		if(requestCode == 1003 || requestCode == 1005) {
			refreshAfterResult();
		}
		// 1004 does not check the result code. A null intent makes getExtras throw, the catch
		// leaves extra null, and the branch returns.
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
				if(trackLayer != null) {
					trackLayer.reload();
				}
			}
			boolean requiresPoints = extra.getBoolean("POINT_CHANGE", false);
			if(requiresPoints) {
				if(waypointLayer != null) {
					waypointLayer.reloadItems();
				}
			}
			// Focus ids of zero or below, including a missing key, are ignored.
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
		// The share helper is told about every capture result, including a cancelled one.
		if(requestCode == 3001) {
			if(exchangeSession != null) {
				exchangeSession.onPhotoCaptured(resultOk);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// Back is consumed by the first step that applies: selection, pending search, recording,
		// drawer, popup, balloons, action menu.
		if(selectionLayer.clearSelection()) {
			return;
		}
		if (searchController != null) {
			clearPendingState();
			return;
		}
		if (TrackRecorder.isRecording()) {
			showMeasureCloseDialog();
			return;
		}
		if(Shared.AppConfig.isSupportsMapNavigationMenu() && drawerLayout.D(drawerContent)) {
			drawerLayout.f(drawerContent);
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
		// While tracking or while an adventure is active, back does nothing.
		if(tracker != null && tracker.isTracking()) {
			return;
		}
		if(adventureActive) {
			return;
		}
		if(adventureLayer != null && adventureLayer.isShowing()) {
			// A running adventure keeps back from clearing its layer.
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
		if (actionBarHelper != null) {
			actionBarHelper.onConfigurationChanged(newConfig);
		}
		// The compass may not exist yet when the configuration changes.
		if(compass != null) {
			compass.updateLayout();
		}
	}
}
