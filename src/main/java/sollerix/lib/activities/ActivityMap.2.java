package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppListing;
import sollerix.lib.appvariant.AppListingGroup;
import sollerix.lib.appvariant.AppVariant;
import sollerix.lib.appvariant.RegionPickerDialog;
import sollerix.lib.controls.AdventureGraph;
import sollerix.lib.controls.AvailableAdventuresButton;
import sollerix.lib.controls.AvailableUpdatesButton;
import sollerix.lib.controls.StateButton;
import sollerix.lib.controls.VerticalLine;
import sollerix.lib.controls.contextmenu.ContextMenu;
import sollerix.lib.download.DownloadDialog;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.Exporter;
import sollerix.lib.exchange.share.LocationShareHelper;
import sollerix.lib.database.Databases;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.gps.TrackerListener;
import sollerix.lib.navigation.MenuItemList;
import sollerix.lib.navigation.NavDrawer;
import sollerix.lib.navigation.NavSpinnerAdapter;
import sollerix.lib.navigation.SpinnerItem;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePlayer;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.tasks.AdventureDownloader;
import sollerix.lib.maps.layers.AdventureMarkerLayer;
import sollerix.lib.maps.layers.AdventureOverlay;
import sollerix.lib.maps.layers.Compass;
import sollerix.lib.maps.layers.LocationOverlay;
import sollerix.lib.maps.layers.TrackLayer2;
import sollerix.lib.maps.layers.WaypointLayer;
import sollerix.lib.maps.map.MapRegion;
import sollerix.lib.maps.map.settings.MapSettings;
import sollerix.lib.maps.providers.GestureListener;
import sollerix.lib.maps.providers.StoredTileSource;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.routing.Route;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.ProjectDialog;
import sollerix.lib.signs.ProjectPickerDialog;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.work.SignLayer;
import sollerix.lib.signs.work.SignMarkerItem;
import sollerix.lib.state.TrackRecorder;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.events.ResourceStack;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.tracking.TrackingActivity;
import sollerix.lib.tracking.TripService;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.TimeReceiver;
import sollerix.lib.statusbar.StatusBarHelper;
import sollerix.lib.permissions.PermissionList;
import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;

import org.oscim.android.MapView;

public class ActivityMap extends FragmentActivity implements
		TrackerListener, GestureListener,
		AdventurePlayer.PlaybackListener, org.oscim.map.c.d, AdventureDownloader.AdventureListener,
		Tracker.TrackingListener, DownloadDialog.Callback, PointEditDialog.PointEditListener, TimeReceiver.TimeListener,
		ResourceStack.Resource, org.oscim.map.c.e,
		ProjectPickerDialog.PickerListener, ProjectDialog.ProjectCreatedListener, AdventureGraph.TouchListener,
		AvailableUpdatesButton.Host,
		TrackRecorder.RecorderListener, LocationShareHelper.ShareHost, TrackDialog.TrackDialogListener
{
	public static ActivityMap instance = null;

	/**
	 * Holds the arguments of an adventure start across an asynchronous permission request.
	 */
	static private class PendingAdventure
	{
		Adventure adventure;
		int step;
		PathWorks.PathType pathType;

		PendingAdventure(Adventure adventure, int step, PathWorks.PathType pathType)
		{
			this.adventure = adventure;
			this.step = step;
			this.pathType = pathType;
		}
	}

	private Adventure currentAdventure;
	private StoredTileSource mapProvider;
	private TileDiskCache mapProvider2;
	private Tracker tracker;

	private LocationOverlay locationOverlay;
	private Thread workerThread;
	private TextView adventureName;
	private ImageView adventureIcon;
	private StateButton followButton;
	private StateButton pauseButton;
	private StateButton pauseButton2;
	private StateButton expandButton;
	private org.oscim.map.c map;
	private MapView mapView;
	private MapSettings mapSettings;
	private org.oscim.layers.tile.buildings.a_2 buildingLayer;
	private Compass compass;
	private TrackLayer2 adventureOverlay;
	private WaypointLayer poiLayer;
	private AdventureOverlay adventureLayer3;
	private LinearLayout adventureInfoLayout;
	private RelativeLayout adventureTrackPanel;
	private RelativeLayout adventurePanel;
	private AvailableAdventuresButton availableAdventuresButton;
	private AdventureGraph adventureGraph2;
	private VerticalLine verticalLine;
	private VerticalLine progressLine;
	private SignLayer workItemLayer;

	private enum MapMode
	{
		None,
		Track,
		AdventureSimulation,
		AdventureTrack
	}

	private static class PointFlag
	{
		private TrackPoint point;
		private boolean flag; // generic flag.

		PointFlag(TrackPoint point, boolean flag)
		{
			this.point = point;
			this.flag = flag;
		}

		public TrackPoint getPoint()
		{
			return this.point;
		}

		public boolean getFlag()
		{
			return this.flag;
		}
	}

	private AdventurePlayer adventureCache;
	private PendingAdventure pendingAdventure;
	private TextView distanceText2;
	private boolean adventureActive;
	private PowerManager.WakeLock wakeLock;
	private Shared.StatisticsType statisticsType;
	private Shared.CoordinatesType coordinatesType;
	private AppVariant appVariant;
	private SpinnerItem activityRecognizer;
	private TextView detailView;
	private TextView altitudeText2;
	private AdventureMarkerLayer adventureLayer4;
	private boolean adventureRunning;

	private TextView adventureDescription;
	private TextView adventurePrimaryView;
	private TextView adventureSecondaryView;
	private TextView adventureTertiaryView;

	private NavDrawer actionBarHelper;

	/**
	 * Does nothing when no activity instance is set.
	 */
	public static void refreshMap()
	{
		ActivityMap activityMap = instance;

		if (activityMap == null)
		{
			return;
		}

		activityMap.refreshAll();
	}

	/**
	 * Below API 29 this returns without storing a pending adventure or requesting anything. From
	 * API 29 the arguments are kept in pendingAdventure until the result for request code 10001
	 * arrives.
	 */
	private void requestPermissionsThenStart(final Adventure adventure, final int step, final PathWorks.PathType pathType)
	{
		if (Build.VERSION.SDK_INT < 29)
		{
			return;
		}

		pendingAdventure = new PendingAdventure(adventure, step, pathType);

		PermissionList permissions = new PermissionList(this);

		super.requestPermissions(permissions.getPermissions(), 10001);
	}

	private void startAdventureTrack(final Adventure adventure, final int step, final PathWorks.PathType pathType, final TrackingActivity.ActivityType activityType)
	{
		Shared.lockOrientation(this);

		if (adventureOverlay != null)
		{
			adventureOverlay.setTracksVisible(false);
		}

		setLabelLayerState(false);
		setRouteLayerState(false);
		setPathType(true, pathType);
		Track.decrementTempIdCounter();
		availableAdventuresButton.setState(false);

		// A null adventure means plain tracking: the current adventure is cleared and tracking
		// restarts. Otherwise the adventure is loaded, shown in AdventureTrack mode and handed to
		// the tracker at the given step.
		if (adventure == null)
		{
			clearAdventure();
			locationOverlay.setEnabled(false);
			tracker.restartTracking();
		}
		else
		{
			adventure.loadInfo(false);
			onAdventureSelected(adventure);
			applyMode(MapMode.AdventureTrack);

			adventureGraph2.setAdventure(adventure);
			followButton.setImageResource(R.drawable.ic_stop);
			followButton.setChecked(true);
			adventureRunning = true;

			tracker.startAdventure(adventure, step);
		}

		refreshTrackingUi();

		adventureLayer3.setFavoritesOnly(false);

		Handler delayHandler1 = new Handler();

		// Both delayed steps use the calling thread's Handler and then hop to the UI thread.
		// Follow mode is switched on at 1500 ms, before the zoom-17 centring at 2500 ms, so the
		// centring runs with follow mode already active.
		delayHandler1.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActivityMap.this.setTrackOverlayVisible(false);
						ActivityMap.this.setFollowMode(true, false);
					}
				});
			}
		}, 1500);

		Handler delayHandler2 = new Handler();

		delayHandler2.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ActivityMap.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						ActivityMap.this.centerOnCurrentPoint(17);
					}
				});
			}
		}, 2500);
	}

	/**
	 * Skips points where d() or f() is exactly 0.0. Durations below 250 ms are raised to 250, and
	 * allowUpdate can veto the move. Exceptions are logged, never thrown.
	 */
	private void animateToPoint(long animationDuration, org.oscim.core.c point)
	{
		if (point.d() == 0.0d || point.f() == 0.0d)
		{
			return;
		}

		if (animationDuration < 250)
		{
			animationDuration = 250;
		}

		if (!allowUpdate(animationDuration))
		{
			return;
		}

		try
		{
			map.d().f(animationDuration, point, 1.0, true);
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getLogger().logExceptionFor(ex, ActivityMap.class);
		}
	}

	/**
	 * Each extra is checked on its own, so one bundle can trigger several actions in this order.
	 * getLong returns 0 for an absent key, and 0 is treated as "not given".
	 */
	private void handleIntentExtras(final Bundle args)
	{
		if (args == null)
		{
			return;
		}

		long sourceId = args.getLong("ADVENTURES_SOURCE", 0);

		if (sourceId != 0)
		{
			// The source load runs 500 ms later through ActivityMapDelayedLoad; the extras after
			// it are handled at once, before that load.
			Handler handler = new Handler();

			handler.postDelayed(new ActivityMapDelayedLoad(this, sourceId, args), 500);
		}

		long poiId = args.getLong("ADVENTURES_POI", 0);

		if (poiId != 0)
		{
			showPoiById(poiId);
		}

		String poiString = args.getString("ADVENTURES_POI_STRING");

		if (poiString != null && poiString.length() > 0)
		{
			showPoi(new Poi(poiString));
		}

		long trackId = args.getLong("TRACK_FOCUS");

		if (trackId > 0)
		{
			focusTrack(trackId);
		}

		long pointId = args.getLong("POINT_FOCUS");

		if (pointId > 0)
		{
			centerOnPoint(pointId);
		}

		long targetId = args.getLong("POINT_TARGET");

		if (targetId > 0)
		{
			focusPoint(targetId);
		}

		long routeId = args.getLong("ROUTE_COMMAND");

		if (routeId > 0)
		{
			Route route = Route.getCurrent();

			// Reuses the current route only when its id matches; otherwise a Route is built from
			// the id. Its bounds are widened by a factor of 1.1 before animating.
			if (route == null || route.getId() != routeId)
			{
				route = new Route(routeId);
			}

			animateToBounds(1000, route.getBounds().expandByFactor(1.1));
		}

		String fileOpen = args.getString("FILE_OPEN");

		if (fileOpen != null && fileOpen.length() > 0)
		{
			importData(fileOpen);
		}

		double lat = args.getDouble("args_lat");
		double lng = args.getDouble("args_lng");

		// A position with either value exactly 0 is ignored. A non-zero args_img shows a named
		// marker instead of moving the map, and a positive args_zoom animates to that zoom.
		if (lat != 0d && lng != 0d)
		{
			int img = args.getInt("args_img", 0);

			if (img == 0)
			{
				int zoom = args.getInt("args_zoom", 0);

				if (zoom > 0)
				{
					animateToPointZoom(1000, new org.oscim.core.c(lat, lng), zoom);
				}
				else
				{
					animateToPoint(1000, new org.oscim.core.c(lat, lng));
				}
			}
			else
			{
				Poi poi = Poi.dummy(args.getString("args_name", ""), lat, lng, img);
				showPoi(poi);
			}
		}

		FcmMessage message = (FcmMessage) args.getParcelable("USER_LOCATION");

		if (message != null)
		{
			queueFcmMessage(message);
		}

		handleBoundaryCommand(args);
	}

	private void refreshAll()
	{
		refreshPathLayer();
		refreshOverlay();
		updateInfoPanels();
		stopTrackingLayers();
		refreshViews();
		updateMapLayers();
	}

	private boolean openSelectMapActivity()
	{
		Intent intent = new Intent(this, ActivitySelectMap.class);

		super.startActivityForResult(intent, SELECT_MAP_REQUEST);

		return true;
	}

	private boolean openWebsite()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (Preferences.isGreekUi())
		{
			intent.setData(Uri.parse("http://www.trailmaps.example/apps.php"));
		}
		else
		{
			intent.setData(Uri.parse("http://www.trailmaps.example/apps_en.php"));
		}

		startActivity(intent);

		return true;
	}

	/**
	 * If the service is already running, no second start is made; the status bar is expanded
	 * instead.
	 */
	private boolean startTripService()
	{
		if (TripService.getInstance() == null)
		{
			Intent intent = new Intent(this, TripService.class);

			super.startService(intent);
		}
		else
		{
			StatusBarHelper.setStatusBarExpanded(this, true);
		}

		return true;
	}

	/**
	 * Same guards as animateToPoint; the map's current position is changed in place to the point
	 * and zoom, then animated to.
	 */
	private void animateToPointZoom(long animationDuration, org.oscim.core.c point, int zoom)
	{
		if (point.d() == 0.0d || point.f() == 0.0d)
		{
			return;
		}

		if (animationDuration < 250)
		{
			animationDuration = 250;
		}

		if (!allowUpdate(animationDuration))
		{
			return;
		}

		try
		{
			org.oscim.core.e mapPosition = map.l();

			mapPosition.m(point.d(), point.f());
			mapPosition.p(zoom);
			map.d().i(animationDuration, mapPosition);
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getLogger().logExceptionFor(ex, ActivityMap.class);
		}
	}

	private void shareKml(String label, TrackList trackList, WaypointList waypointList)
	{
		File desination = new File(StoragePaths.getMapsRootDir());

		String fileName = Exporter.exportFile(Shared.ExchangeFile.KML, desination, trackList, waypointList, label);

		// Nothing is shared when the export returns no file name.
		if (fileName == null)
		{
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		File toSend = new File(fileName);
		Uri uri = FileUtils.getFileUri(this, toSend);

		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.setType("application/vnd.google-earth.kml+xml");

		String chooserText = super.getString(R.string.label_share_choose);

		startActivity(Intent.createChooser(intent, chooserText));
	}

	/**
	 * A failed download changes nothing. A successful one reloads the layers even when no tile
	 * bounds are given.
	 */
	private void applyDownload(boolean success, GeoBounds downloadedTiles)
	{
		if (!success)
		{
			return;
		}

		if (adventureOverlay != null)
		{
			adventureOverlay.reload();
		}

		if (poiLayer != null)
		{
			poiLayer.reloadItems();
		}

		if (downloadedTiles == null)
		{
			return;
		}

		map.d().l(downloadedTiles);
	}

	private void setCurrentSign(final Project project)
	{
		// The previous project's session ends, and its database handle is closed, before the new
		// project becomes current.
		Project oldSign = Project.getCurrent();

		if (oldSign != null)
		{
			DatabaseWrapper database = Databases.getPoiReadable();

			AppBase.getInstance().getAppVariant().onSessionEnd(database, oldSign, oldSign.isVisible());
			database.close();
		}

		Project.setCurrent(project);

		if (project != null && !project.isVisible())
		{
			project.updateVisibility(true);
		}

		refreshViews();

		ActionBar bar = super.getActionBar();

		if (bar != null)
		{
			String subtitle = null;

			// With no project the subtitle falls back to the title of the current map key.
			if (project == null)
			{
				subtitle = appVariant.getMapTitle(mapSettings.getMapKey());
			}
			else
			{
				subtitle = project.getName();
			}

			bar.setSubtitle(subtitle);

			if (actionBarHelper != null)
			{
				actionBarHelper.setSubtitle(subtitle);
			}
		}

		if (project == null)
		{
			return;
		}

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				project.loadAll();

				GeoBounds bounds = GeoBounds.extendByTrackDocument(null, project);

				if (bounds == null)
				{
					return;
				}

				animateToBounds(1000, bounds.buffered());
			}
		};

		// run() is called directly, so loading and the bounds animation happen synchronously on
		// the calling thread. A project without bounds leaves the map where it is.
		runnable.run();
	}

	private class SignWorkListener implements SignLayer.SignListener<SignMarkerItem>
	{
		@Override
		public boolean onTap(int index, SignMarkerItem item)
		{
			return false;
		}

		@Override
		public boolean onLongTap(int index, SignMarkerItem item)
		{
			startLqtPoint(item.getSign());

			return true;
		}
	}

	private void resetAdventureUiLater()
	{
		super.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				resetAdventureUi();
			}
		});
	}

	/**
	 * Same guards as animateToPoint, applied to d() and e() of the position.
	 */
	private void animateToCoordinates(long animationDuration, org.oscim.core.e mapPosition)
	{
		if (mapPosition.d() == 0.0d || mapPosition.e() == 0.0d)
		{
			return;
		}

		if (animationDuration < 250)
		{
			animationDuration = 250;
		}

		if (!allowUpdate(animationDuration))
		{
			return;
		}

		try
		{
			map.d().i(animationDuration, mapPosition);
		}
		catch (Exception ex)
		{
			AppBase.getInstance().getLogger().logExceptionFor(ex, ActivityMap.class);
		}
	}

	private void requestActivityUpdates(TrackingActivity.ActivityType[] activityTypes)
	{
		if (activityRecognizer == null)
		{
			return;
		}

		if (!appVariant.isTrackingSupported())
		{
			return;
		}

		if (!AppBase.getInstance().isReady())
		{
			return;
		}

		TrackingActivity.ActivityType recordType = Preferences.getRecordingSettings().getActivityType();

		// An empty array builds the default list; otherwise the recorded type is merged into the
		// given types before the list is built.
		if (activityTypes.length == 0)
		{
			MenuItemList menuItems = TrackingActivity.buildActivityTypeList(recordType);
			NavSpinnerAdapter adapter = new NavSpinnerAdapter(this, menuItems);

			activityRecognizer.setAdapter(adapter, menuItems.getSelected());
		}
		else
		{
			TrackingActivity.ActivityType[] allActivityTypes = addActivityType(activityTypes, recordType);

			MenuItemList menuItems1 = TrackingActivity.buildActivityTypeListFrom(allActivityTypes, recordType);
			MenuItemList menuItems2 = TrackingActivity.buildActivityTypeListFrom(allActivityTypes, recordType);
			NavSpinnerAdapter adapter = new NavSpinnerAdapter(this, menuItems2);

			activityRecognizer.setAdapter(adapter, menuItems1.getSelected());
		}
	}

	private void refreshWorkList()
	{
		if (workItemLayer != null)
		{
			// The reload runs 250 ms later on the UI thread.
			Handler handler = new Handler();

			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ActivityMap.this.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							workItemLayer.reload();
						}
					});
				}
			}, 250);
		}
	}

	private boolean openSelectProject()
	{
		ProjectPickerDialog dialog = new ProjectPickerDialog();

		dialog.setListener(this);
		dialog.show(super.getSupportFragmentManager(), "Selectproject");

		return true;
	}

	private void showCompassMenu()
	{
		ContextMenu menu = new ContextMenu();

		menu.setActivity(this);

		Compass.Mode mode = compass.getMode();

		// Disable is offered whenever the mode is not OFF or map.l() reports a non-zero b() or a
		// positive g(). Each enable item appears only when that mode is not already active.
		if (mode != Compass.Mode.OFF || map.l().b() != 0 || map.l().g() > 0)
		{
			menu.addItem(R.id.action_compass_disable, R.drawable.ic_menu_compass_normal, R.string.label_compass_disable);
		}

		if (mode != Compass.Mode.C2D)
		{
			menu.addItem(R.id.action_compass_enable_2d, R.drawable.ic_menu_compass_2d, R.string.label_compass_enable_2d);
		}

		if (mode != Compass.Mode.C3D)
		{
			menu.addItem(R.id.action_compass_enable_3d, R.drawable.ic_menu_compass_3d, R.string.label_compass_enable_3d);
		}

		ContextMenu.ItemListener listener = new ContextMenu.ItemListener()
		{
			@Override
			public void onItemClick(int id, ContextMenu.CheckState state)
			{
				ActivityMap.this.handleMenuAction(id);
			}
		};

		menu.setListener(listener);
		menu.show(super.getFragmentManager(), "CompasContextMenu");
	}

	private void resetAdventureUi()
	{
		// Without a current adventure nothing is reset, including controls and orientation.
		if (currentAdventure == null)
		{
			return;
		}

		resetControls();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Shared.applyAutoOrientation(this);
		}

		scheduleScreenRelease(false);
		setSimulationControlsVisible(true);

		adventureActive = false;

		if (distanceText2 != null)
		{
			distanceText2.setText("");
		}

		if (detailView != null)
		{
			detailView.setText("");
		}

		if (altitudeText2 != null)
		{
			altitudeText2.setText("");
		}

		adventurePanel.setVisibility(View.INVISIBLE);

		if (progressLine != null)
		{
			progressLine.setPosition(0.0, 1.0);
		}

		adventureInfoLayout.setVisibility(View.INVISIBLE);

		followButton.setImageResource(R.drawable.ic_run);
		followButton.setChecked(false);

		pauseButton2.setVisibility(View.INVISIBLE);
		pauseButton.setVisibility(View.VISIBLE);

		if (adventureLayer4 != null && map != null)
		{
			map.s().remove(adventureLayer4);

			updateMapLayers();
		}

		// The remaining steps run only while a player exists; it is stopped and dropped before the
		// adventure's name and icon are shown.
		if (adventureCache == null)
		{
			return;
		}

		adventureCache.stop();
		adventureCache = null;

		adventureDescription.setText("");

		adventureName.setText(currentAdventure.getName());

		String packageName = super.getPackageName();

		// Builds "activity_<type key>_<difficulty>_adv_loc"; for type key k and difficulty 2 that
		// is "activity_k_2_adv_loc". getIdentifier returns 0 when no such drawable exists.
		StringBuilder resourceName = new StringBuilder();

		resourceName.append("activity_");
		resourceName.append(currentAdventure.getType().getKey());
		resourceName.append("_");
		resourceName.append(currentAdventure.getDifficulty());
		resourceName.append("_");
		resourceName.append("adv_loc");

		int resourceId = getResources().getIdentifier(resourceName.toString(), "drawable", packageName);

		adventureIcon.setImageResource(resourceId);
		currentAdventure = null;

		refreshAdventureInfo();
	}

	public static void showDownloadOnMap(GeoBounds bounds)
	{
		if (bounds == null)
		{
			return;
		}

		// With no live activity, the fitted position is saved to preferences, using the display
		// size, so the map opens there next time.
		ActivityMap activityMap = instance;

		if (activityMap == null)
		{
			Display display = AppBase.getWindowDisplay();
			org.oscim.core.e currentPosition = Preferences.getCurrentMapPosition();

			currentPosition.l(bounds, display.getWidth(), display.getHeight());
			Preferences.saveMapPosition(currentPosition);
		}
		else
		{
			activityMap.animateToBounds(1000, bounds);
		}
	}

	private long getAnimationDuration(org.oscim.core.e mapPosition, org.oscim.core.c point)
	{
		return computeZoomDuration(mapPosition, point, 1000);
	}

	/**
	 * Clamps the value c() returns between the map centre and the point to the range [500,
	 * maxAnimationDuration]. With a max of 1000: 200 gives 500, 750 stays 750, 3000 gives 1000.
	 * The lower bound is applied last, so a max below 500 still yields 500.
	 */
	private long computeZoomDuration(org.oscim.core.e mapPosition, org.oscim.core.c point, long maxAnimationDuration)
	{
		org.oscim.core.c mapPoint = mapPosition.c();

		double distance = mapPoint.c(point);

		if (distance > maxAnimationDuration)
		{
			distance = maxAnimationDuration;
		}

		if (distance < 500)
		{
			distance = 500;
		}

		return (long) distance;
	}

	private void selectWorkItem(long id)
	{
		if (workItemLayer == null)
		{
			return;
		}

		workItemLayer.replaceSign(id);
	}

	private boolean openTagSelector()
	{
		RegionPickerDialog dialog = new RegionPickerDialog();
		AppListingGroup discovered = AppBase.getInstance().getAppVariant().loadInstalledApps(this, true);

		RegionPickerDialog.RegionListener listener = new RegionPickerDialog.RegionListener()
		{
			@Override
			public void onOpen(AppListing variant)
			{
				ActivityMap.this.onVariantChosen(variant);
			}

			@Override
			public void onDetails(AppListing variant)
			{
				ActivityMap.this.handleAppVariant(variant);
			}

			@Override
			public void onBuy(AppListing variant)
			{
				ActivityMap.this.openAppById(variant);
			}
		};

		dialog.configure(new AppListingGroup[]{discovered}, listener, false);
		dialog.show(getFragmentManager(), "SelectTag");

		return true;
	}

	private void showStatisticsMenu()
	{
		resetControls();

		ContextMenu menu = new ContextMenu();

		menu.setActivity(this);

		menu.addCheckItem(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd, Shared.CoordinatesType.DD == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
		menu.addCheckItem(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm, Shared.CoordinatesType.DMM == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);
		menu.addCheckItem(R.id.action_coordinates_type_dms, 0, R.string.label_settings_position_info_dms, Shared.CoordinatesType.DMS == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

		MapRegion[] mapRegions = AppBase.getInstance().getMapRegions();

		// the EGSA grid only applies to maps of Greece
		for (MapRegion region : mapRegions)
		{
			if (region == MapRegion.Greece)
			{
				menu.addCheckItem(R.id.action_coordinates_type_egsa, 0, R.string.label_settings_position_info_egsa, Shared.CoordinatesType.EGSA == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

				break;
			}
		}

		menu.addCheckItem(R.id.action_coordinates_type_utm, 0, R.string.label_settings_position_info_utm, Shared.CoordinatesType.UTM == coordinatesType ? ContextMenu.CheckState.True : ContextMenu.CheckState.False);

		ContextMenu.ItemListener itemListener = new ContextMenu.ItemListener()
		{
			@Override
			public void onItemClick(int menuId, ContextMenu.CheckState state)
			{
				ActivityMap.this.handleMenuAction(menuId);
			}
		};

		menu.setListener(itemListener);
		menu.show(super.getFragmentManager(), "Statistics");
	}

	public static void resetAdventureUiStatic()
	{
		ActivityMap mapInstance = instance;

		if (mapInstance == null)
		{
			return;
		}

		// Exceptions are swallowed, so callers outside the activity never fail because of its UI
		// state.
		try
		{
			mapInstance.resetAdventureUi();
		}
		catch (Exception e)
		{
			// ignored
		}
	}

	private boolean checkAdventureNear(Adventure adventure, TrackPoint location)
	{
		if (location == null || adventure == null)
		{
			return false;
		}

		// Within 1000.0 of the location, the adventure list is replaced by this single adventure.
		if (adventure.isNear(location, 1000.0))
		{
			ArrayList<Adventure> list = new ArrayList<>();

			list.add(adventure);
			setAdventures(list);

			return true;
		}

		return false;
	}

	private void updateMapLayers()
	{
		if (map == null)
		{
			return;
		}

		refreshMapLayers(false);
		resetMapOverlay();
	}

	/**
	 * Request code for ActivitySelectMap results; kept distinct from the permission request code
	 * 10001.
	 */
	private static final int SELECT_MAP_REQUEST = 1001;
}
