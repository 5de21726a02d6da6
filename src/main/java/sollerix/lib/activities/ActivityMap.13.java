package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.about.ActivityAbout;
import sollerix.lib.appvariant.App;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.EditTrackControl;
import sollerix.lib.controls.StatusGpsInfo;
import sollerix.lib.controls.StatusStatistics;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.panel.InfoPanel;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.UpdateInfo;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.gps.GpsEvent;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureItem;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureMarker;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.AdventurePhotoMarker;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.PoiBubbleOverlay;
import sollerix.lib.maps.data.adventures.PoiMarker;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureItemLayer;
import sollerix.lib.maps.layers.AdventureLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureMarkerLayer2;
import sollerix.lib.maps.layers.AdventurePointsLayer;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.LabelItem;
import sollerix.lib.maps.layers.LabelLayer;
import sollerix.lib.maps.layers.MarkItem;
import sollerix.lib.maps.layers.MarkLayer;
import sollerix.lib.maps.layers.PhotoLayer;
import sollerix.lib.maps.layers.PlaceLayer;
import sollerix.lib.maps.layers.PoiMarkerLayer;
import sollerix.lib.maps.layers.RouteLayer;
import sollerix.lib.maps.layers.SignLayer;
import sollerix.lib.maps.layers.SignMarkerItem;
import sollerix.lib.maps.layers.SiteLayer;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.layers.WaypointMarker;
import sollerix.lib.maps.map.PoiDatabase;
import sollerix.lib.maps.providers.BalloonOverlay;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.places.Place;
import sollerix.lib.search.SearchStub;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivitySign;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.work.SignPointLayer;
import sollerix.lib.signs.work.SignPointMarker;
import sollerix.lib.signs.work.WorkItemMarker;
import sollerix.lib.sites.SiteMarker;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.utils.TimeReceiver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.oscim.android.MapView;

/**
 * Main map screen. It receives map gestures, GPS and tracking updates, adventure playback and
 * dialog results through the interfaces it implements.
 */
public class ActivityMap extends FragmentActivity
        implements TrackerListener,
                GestureListener, AdventurePlayer.PlaybackListener,
                org.oscim.map.c.d, AdventureDownloader.AdventureListener, Tracker.TrackingListener,
                DownloadDialog.Callback, PointEditDialog.PointEditListener,
                TimeReceiver.TimeListener, ResourceStack.Resource, org.oscim.map.c.e,
                ProjectPickerDialog.PickerListener,
                ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener, AvailableUpdatesButton.Host,
                TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener {

	public static ActivityMap instance;
	private boolean adventureActive;
	private org.oscim.map.c map;
	private Compass compass;
	private MapView mapView;
	private InfoPanel actionMenu;
	private boolean layersReady;
	private VerticalLine verticalLine;
	private boolean firstFixDone;
	private boolean signActivityOpened;
	private AvailableAdventuresButton availableAdventuresButton;
	private Tracker tracker;
	private AdventurePhoto currentPhoto;
	private TrackRecorder clickRouter;
	private EditTrackControl editTrackControl;
	private boolean adventureLoaded;
	private StatusGpsInfo gpsInfo;
	private TimeReceiver timeReceiver;
	private StatusStatistics statistics;
	private PoiMarkerLayer poiMarkerLayer;
	private TextView gpsText;
	private Thread workerThread;
	private boolean receiverRegistered;
	private TextView speedView;
	private boolean adventureFlag;
	private TextView maxText;
	private TextView altitudeView;
	private LocationShareHelper exchangeSession;
	private SearchStub searchController;
	private TextView detailView;
	private TextView durationLabel;
	private TextView altitudeText2;
	private TextView distanceText2;
	private TextView altitudeText3;
	private TextView distanceText;
	private TextView textStatDistance;
	private TextView adventureSecondaryView;
	private AdventureMarkerLayer2 adventureLayer4;
	private AppVariant appVariant;
	private TextView adventurePrimaryView;
	private AdventurePlayer adventureCache;
	private TextView coordinateLabel;
	private long lastLocTime;
	private TextView textSpeed;
	private Adventure currentAdventure;
	private PendingAdventure pendingAdventure;
	private PowerManager.WakeLock wakeLock;
	private boolean activityPaused;
	private final int layoutId;
	private MapMode mode;
	private Shared.StatisticsType statisticsType;
	private final WaypointTapListener waypointTapListener;
	private final AdventurePointListener adventurePointListener;
	private final AdventureTapListener adventureTapListener;
	private final TrackTapListener trackTapListener;
	private final PlaceTapListener placeTapListener;
	private final SiteClickListener siteClickListener;
	private final PhotoTapListener photoTapListener;
	private final Runnable updateRunnable;
	private boolean exitRequested;
	private final long refreshIntervalMs;

    public void showTrack(Track track) {

    	// Wraps the single track in a list so it can share the same KML export as multi-track
    	// sharing. No third argument is given.
    	TrackList tracks = TrackList.emptyList();
    	tracks.add(track);

    	shareKml(track.getName(), tracks, null);
    	
    }

	public void openTrackDialog(Track track) {
		TrackDialog trackDialog = new TrackDialog();
		trackDialog.setTrack(track, false);
		trackDialog.setListener(this);        
        trackDialog.show(super.getSupportFragmentManager(), "Track");
        
        // show() only schedules the dialog, so the map zooms to the track whether or not the
        // dialog ends up shown.
        zoomToTrack(track);
    }

	@Override
	public void onRefresh() {
		// Screen settings are applied before the map is redrawn.
		Shared.applyScreenSettings(this);
		refreshMap(true);
	}

	@Override
	public void onTrackUpdated(Track track) {
		tracker.updateTrack(track);
	}

	/**
	 * Handles action-menu choices. Coordinate and statistics items are matched first. Every other
	 * id falls through to the compass code, and the method always returns true, so even unknown
	 * ids count as handled.
	 */
	public boolean onActionSelected(long itemId) {
		if (itemId == R.id.action_coordinates_type_dd) {
			return selectCoordinatesType(Shared.CoordinatesType.DD);
		}
		if (itemId == R.id.action_coordinates_type_dmm) {
			return selectCoordinatesType(Shared.CoordinatesType.DMM);
		}
		if (itemId == R.id.action_coordinates_type_dms) {
			return selectCoordinatesType(Shared.CoordinatesType.DMS);
		}
		if (itemId == R.id.action_coordinates_type_egsa) {
			return selectCoordinatesType(Shared.CoordinatesType.EGSA);
		}
		if (itemId == R.id.action_coordinates_type_utm) {
			return selectCoordinatesType(Shared.CoordinatesType.UTM);
		}
		if (itemId == R.id.action_statistics_type_a) {
			return selectStatisticsType(Shared.StatisticsType.TypeA);
		}
		if (itemId == R.id.action_statistics_type_b) {
			return selectStatisticsType(Shared.StatisticsType.TypeB);
		}
		if (itemId == R.id.action_statistics_type_c) {
			return selectStatisticsType(Shared.StatisticsType.TypeC);
		}

		// Any other item turns the compass off
		Compass.Mode off = Compass.Mode.OFF;
		Compass.Mode selected;
		if (itemId == R.id.action_compass_disable) {
			map.z().B(0.0);
			map.z().C(0.0F);
			selected = off;
		} else if (itemId == R.id.action_compass_enable_2d) {
			map.z().C(0.0F);
			selected = Compass.Mode.C2D;
		} else if (itemId == R.id.action_compass_enable_3d) {
			selected = Compass.Mode.C3D;
		} else {
			selected = off;
		}
		// The mode is applied to the compass before it is saved, so the view and the stored
		// preference always end up with the same value.
		compass.setMode(selected);
		Preferences.getInstance().setCompassMode(selected);
		// Only 3D mode starts the sensors. OFF zeroes the compass angles. 2D keeps whatever angles
		// it already had.
		if (selected == Compass.Mode.C3D) {
			startCompassSensors();
		} else if (selected == off) {
			compass.setAngles(0.0F, 0.0F);
		}
		updateCompassButtons();
		return true;
	}

	public boolean showAbout() {
		super.startActivity(new Intent(this, ActivityAbout.class));
		return true;
	}

	@Override
	public void onDistanceUpdated(double distance) {
		editTrackControl.setDistance(distance);
	}

	@Override
	public void onPointMarked(Waypoint waypoint) {
	}

	@Override
	public void onGraphTouch(int index) {
		// Copies the field into a local, so the null check and the call see the same player.
		AdventurePlayer player = adventureCache;
		if (player == null) {
			return;
		}
		player.showPosition(index);
	}

	@Override
	public boolean onTap(double lat, double lon, org.oscim.event.e event) {
		// Returns false, so the tap still reaches the other map listeners after the balloons
		// close.
		BalloonOverlay.hideAll();
		return false;
	}

	@Override
	public void onTrackSelected(Track track) {
		focusTrack(track.getId());
	}

	@Override
	public boolean onDoubleTap(double lat, double lon, org.oscim.event.e event) {
		resetControls(); 
		
		// hideAll reports whether a balloon was open. A double tap that only closes a balloon
		// therefore never adds a coordinate to the recording.
		if (!BalloonOverlay.hideAll()) {
			
			if (TrackRecorder.isRecording()) {
				clickRouter.addCoordinate(lat, lon);
			}
		}    		
		
		// While POI markers are on the map, the nearest-POI lookup is skipped. The tap is still
		// reported as consumed.
		if (poiMarkerLayer.size() > 0) {
			return true;				
		}
		
		// The search takes the map's current value from map.l().i() together with the tap
		// position.
		Poi poi = PoiDatabase.findNearestPoi(this, lat, lon, map.l().i());

		if (poi != null) {
			String title = poi.getName();
			Bitmap bmi = SvgBitmap.smallBitmapFromAsset("pois/" + poi.getType());					
			
			// Fall back to the generic POI icon
			if (bmi == null) {
				// The generic icon is used only when the POI has a non-empty name. With an empty
				// name, the marker keeps whatever the type lookup returned.
				if (title.length() > 0) {
					bmi = SvgBitmap.smallBitmapFromAsset("pois/0");
				}
			}
			
			PoiMarker poiMarker = new PoiMarker(poi, new BitmapDrawable(bmi));
			poiMarker.setTitle(title);

			poiMarker.addToLayer(new PoiBubbleOverlay(mapView), mapView);
		}
		
		return true;
	}

	@Override
	public void onDirectionChanged(Adventure adventure, Tracker.DirectionEnum direction) {
		showAdventure(tracker.getAdventure(), false);
	}

    @Override
    public void onPointChanged(final AdventurePlayer.PlaybackPoint point, Arc arc) {
    	
        adventureLayer4.setPoint(point.location);

        postAdventureUpdate(point, arc);
        
        // The preview touches views, so it is posted to the UI thread. currentAdventure is read
        // when the runnable runs, not when the point changed.
        super.runOnUiThread(new Runnable() {
			
            @Override
            public void run() {
                showPreview(currentAdventure, point.photo, point.poi);
            }
        });
        	
    }

	/**
	 * Opens the sign editor for the given GPS point, passing the current tracking state.
	 */
	public void createSign(TrackPoint point) {
		// Without a point, no sign editor opens.
		if (point == null) {
			return;
		}
		// 0 is sent when there is no tracker or no active adventure. Tracking is sent as false
		// when there is no tracker.
		long adventureId = 0L;
		Tracker currentTracker = tracker;
		boolean tracking;
		if (currentTracker != null) {
			if (currentTracker.getAdventure() != null) {
				adventureId = tracker.getAdventure().getId();
			}
			tracking = tracker.isTracking();
		} else {
			tracking = false;
		}
		// The flag is set before the sign activity starts.
		signActivityOpened = true;
		Intent intent = new Intent(this, ActivitySign.class);
		intent.putExtra("args_tracking", tracking);
		intent.putExtra("args_adventure_id", adventureId);
		intent.putExtra("args_sign_id", 0);
		intent.putExtra("args_sign_point_gps", point);
		intent.putExtra("args_sign_point_cross", getCrossPoint());
		super.startActivity(intent);
	}

	@Override
	public void onGraphRelease() {
		// Same local copy as onGraphTouch: the check and the call use one reference.
		AdventurePlayer player = adventureCache;
		if (player == null) {
			return;
		}
		player.hidePosition();
	}

	@Override
	public boolean onFling(double lat, double lon, org.oscim.event.e event) {
		// Balloons close only for this event kind. The action menu closes on every fling, and the
		// event is never consumed.
		if (event.b() == 2) {
			BalloonOverlay.hideAll();
		}
		
		actionMenu.hide();
		
		return false;
	}

	@Override
	public void onGpsEvent(GpsEvent event, TrackPoint point) {
	}

	@Override
	public void onLocationChanged(TrackPoint point, TrackingData data) {
		if (point == null) {
			return;
		}
		// Any exception from a location update is logged rather than rethrown, so one bad fix does
		// not stop the updates that follow.
		try {
			String provider = point.getProvider();
			// Network fixes only update the status views
			if (provider != null && !provider.equals("network")) {
				updateLocationMarker(point);
				// firstFixDone is set only after this check, so only the first non-network fix can
				// center the map. A point with a null provider is treated like a network fix.
				if (!firstFixDone && Preferences.getInstance().isCenterLocation()) {
					centerMap(true, false);
				}
				followLocation(point);
				firstFixDone = true;
			}
			updateStatusViews();
			gpsInfo.setStatus(point);
			// While tracking, the speed comes from the tracking data. Otherwise it is the speed of
			// the raw point.
			statistics.update(point, tracker.isTracking() ? data.getSpeed() : point.getSpeed());
		} catch (Exception e) {
			AppBase.getInstance().getLogger().logExceptionFor(e, ActivityMap.class);
		}
	}

	public void addWaypoint() {
		// Without a located point, no waypoint dialog opens.
		TrackPoint point = locateTrackPoint(null, false).getPoint();
		if (point == null) {
			return;
		}
		Waypoint waypoint = new Waypoint(point);
		PointEditDialog dialog = new PointEditDialog();
		dialog.setWaypoint(waypoint, true, tracker.getCurrentTrack(), point);
		dialog.show(super.getSupportFragmentManager(), "Point");
	}

	/**
	 * Opens the adventure list restricted to the visible map area.
	 */
	public boolean openAdventures() {
		// If the map has no bounds yet, nothing opens, but the action still counts as handled.
		org.oscim.core.a_2 bounds = map.i(0);
		if (bounds == null) {
			return true;
		}
		Intent intent = new Intent(this, ActivityAdventures.class);
		intent.putExtra("lat_min", bounds.f());
		intent.putExtra("lat_max", bounds.d());
		intent.putExtra("lon_min", bounds.g());
		intent.putExtra("lon_max", bounds.e());
		// The result comes back under request code 1002.
		super.startActivityForResult(intent, 1002);
		return true;
	}

	/**
	 * Static nested class, so the task holds only the references given to it, not an implicit
	 * outer instance.
	 */
	private static class UpdateCheckTask extends AsyncTask<App, Void, UpdateInfo> {
		@SuppressLint("StaticFieldLeak")
		private final ActivityMap activity;
		@SuppressLint("StaticFieldLeak")
		private final WaitDialogFragment dialog;

		UpdateCheckTask(ActivityMap activity, WaitDialogFragment dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		protected UpdateInfo doInBackground(App... apps) {
			// Requires at least one App argument. Only the first one is checked.
			return activity.checkUpdates(apps[0]);
		}

		@Override
		protected void onPostExecute(UpdateInfo info) {
			// The result is handed to the activity before the wait dialog is dismissed.
			activity.onUpdatesChecked(info);
			dialog.dismiss();
		}
	}

	private static class AdventuresResult {
		AdventureList adventures;
		ArrayList<AdventureMarker> markers;

		AdventuresResult(AdventureList adventures, ArrayList<AdventureMarker> markers) {
			this.adventures = adventures;
			this.markers = markers;
		}
	}

	/**
	 * Loads the adventures and their markers on a worker thread and hands them to the activity on the main thread.
	 */
	private static class AdventuresLoader implements Runnable {
		/**
		 * Static field, so the most recently constructed loader decides which activity receives
		 * the result.
		 */
		private static ActivityMap activity;
		@SuppressLint("HandlerLeak")
		private static Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				AdventuresLoader.activity.onAdventuresLoaded((AdventuresResult) message.obj);
			}
		};
		private ExecutorService executor;

		AdventuresLoader(ActivityMap activity) {
			AdventuresLoader.activity = activity;
		}

		private void start() {
			// A new single-thread executor is created for each start. It shuts itself down from
			// inside its own task once the result is posted.
			executor = Executors.newFixedThreadPool(1);
			executor.execute(this);
		}

		@Override
		public void run() {
			AdventureList adventures = new AdventureList().load(Preferences.getInstance().getAdventuresPath());
			ArrayList<AdventureMarker> list = new ArrayList<>();
			for (Adventure adventure : adventures) {
				AdventureMarker item = new AdventureMarker(adventure);
				// Marker symbols are built on the worker thread along with the list, so the main
				// thread gets finished markers.
				item.setMarker(SvgBitmap.markerSymbol(adventure, SvgBitmap.ViewType.Map));
				list.add(item);
			}
			// The what value -1 is not inspected. Every message is treated as an AdventuresResult.
			Message message = handler.obtainMessage(-1, new AdventuresResult(adventures, list));
			handler.sendMessage(message);
			executor.shutdown();
			executor = null;
		}
	}

	/**
	 * Pairs a located point with a flag for whether it is the current one. The point may be null.
	 */
	private static class LocatedPoint {
		private TrackPoint point;
		private boolean current;

		LocatedPoint(TrackPoint point, boolean current) {
			this.point = point;
			this.current = current;
		}

		public TrackPoint getPoint() {
			return point;
		}

		public boolean isCurrent() {
			return current;
		}
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ActivityMap.this.onDrawerItemClick(position, id);
		}
	}

	/**
	 * Defaults used until a direction is computed.
	 */
	private static class DirectionArrow
	{
		int iconRes = R.drawable.ic_navigation_arrow_0;
		int labelRes = R.string.label_direction_string_315;
	}

	/**
	 * Holds an adventure, a point index and a path type together so they can be applied later as
	 * one unit.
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

	private class PhotoTapListener implements PhotoLayer.Listener<AdventurePhotoMarker> {
		@Override
		public boolean onItemLongPress(int index, AdventureItem item) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, AdventureItem item) {
			return false;
		}

		/**
		 * Returning false lets the tap pass to the layers below when no photo is opened.
		 */
		@Override
		public boolean onPhotoTap(int index, AdventurePhotoMarker marker) {
			// Photos only open while tracking or during an adventure
			if (!ActivityMap.this.tracker.isTracking() && !ActivityMap.this.adventureActive) {
				return false;
			}
			ActivityMap.this.openAdventurePhoto(marker.getAdventure(), marker.getPhoto());
			return true;
		}

		@Override
		public boolean onPhotoLongPress(int index, AdventurePhotoMarker marker) {
			return false;
		}
	}

	private static class SiteClickListener implements SiteLayer.Listener<SiteMarker> {
		@Override
		public boolean onItemLongPress(int index, SiteMarker marker) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, SiteMarker marker) {
			return false;
		}
	}

	private static class PlaceTapListener implements PlaceLayer.Listener<Place> {
		@Override
		public boolean onItemLongPress(int index, Place place) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, Place place) {
			return false;
		}
	}

	private class AdventureMarkerTapListener implements AdventureMarkerLayer.Listener<AdventureMarker> {
		@Override
		public boolean onItemLongPress(int index, AdventureMarker marker) {
			return false;
		}

		/**
		 * A single tap on an adventure marker shows its info and consumes the tap.
		 */
		@Override
		public boolean onItemSingleTapUp(int index, AdventureMarker marker) {
			ActivityMap.this.showAdventureInfo(marker.getAdventure());
			return true;
		}
	}

	private class TrackTapListener implements TrackLayer.Listener<Track> {}

	private class AdventureTapListener implements AdventureLayer.Listener<Adventure> {
		@Override
		public boolean onItemSingleTapUp(int index, Adventure adventure) {
			ActivityMap.this.selectAdventure(adventure);
			return true;
		}
	}

	private class AdventurePointListener implements AdventurePointsLayer.Listener<AdventureMarker> {
		@Override
		public boolean onItemLongPress(int index, int pointIndex, AdventureMarker marker) {
			return false;
		}

		/**
		 * Opens the adventure at the tapped point's index within it.
		 */
		@Override
		public boolean onItemTap(int index, int pointIndex, AdventureMarker marker) {
			ActivityMap.this.openAdventureAt(marker.getAdventure(), pointIndex);
			return true;
		}
	}

	private class WaypointTapListener implements WaypointLayer.Listener<WaypointMarker> {
		@Override
		public boolean onWaypointTap(Waypoint waypoint) {
			ActivityMap.this.openWaypoint(waypoint);
			return true;
		}
	}

	private static class AdventureItemTapListener implements AdventureItemLayer.Listener<AdventureItem> {
		@Override
		public boolean onItemLongPress(int index, AdventureItem item) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, AdventureItem item) {
			return false;
		}
	}

	private class MarkTapListener implements MarkLayer.Listener<AdventureItem> {
		@Override
		public boolean onItemLongPress(int index, MarkItem item) {
			return false;
		}

		/**
		 * Reacts to the tap but returns false, so the tap still continues to other layers.
		 */
		@Override
		public boolean onItemTap(int index, MarkItem item) {
			ActivityMap.this.onMarkClicked();
			return false;
		}
	}

	private static class LabelTapListener implements LabelLayer.Listener<LabelItem> {
		@Override
		public boolean onItemLongPress(int index, LabelItem item) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, LabelItem item) {
			return false;
		}
	}

	private class PoiMarkerTapListener implements PoiMarkerLayer.Listener<PoiMarker> {
		@Override
		public boolean onItemLongPress(int index, PoiMarker marker) {
			return false;
		}

		/**
		 * Opening a POI consumes the tap.
		 */
		@Override
		public boolean onItemTap(int index, PoiMarker marker) {
			ActivityMap.this.showPoi(marker);
			return true;
		}
	}

	private static class RouteTapListener implements RouteLayer.Listener<AdventureItem> {
		@Override
		public boolean onItemLongPress(int index, AdventureItem item) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, AdventureItem item) {
			return false;
		}
	}

	private class SignPointTapListener implements SignPointLayer.Listener<SignPointMarker> {
		@Override
		public boolean onItemLongPress(int index, SignPointMarker marker) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, SignPointMarker marker) {
			ActivityMap.this.openSignPoint(marker.getSignPoint());
			return true;
		}
	}

	private class WorkItemTapListener implements WorkItemLayer.Listener<WorkItemMarker> {
		@Override
		public boolean onItemLongPress(int index, WorkItemMarker marker) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, WorkItemMarker marker) {
			ActivityMap.this.openWorkItem(marker.getWorkItem());
			return true;
		}
	}

	private class SignTapListener implements SignLayer.Listener<SignMarkerItem> {
		@Override
		public boolean onItemLongPress(int index, SignMarkerItem item) {
			return false;
		}

		@Override
		public boolean onItemTap(int index, SignMarkerItem item) {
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
}
