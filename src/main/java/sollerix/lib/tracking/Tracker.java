/*
 * Binds to the tracking service and turns each location fix and GPS status it reports into pointer
 * moves, a drawn track line, statistics and, when an adventure route is loaded, route directions
 * for the hosting activity. Fixes arrive in onTrackPoint and pass through onNewPoint, which
 * filters them, and then through matchAdventure, which places them on the route, detects leaving
 * the route, walking it backwards and arriving, and builds TrackingDirections. Starting runs
 * through beginAdventure or startFromStart into startSession. Stopping runs stopTracking,
 * saveTrack, TrackLoadTask, discardOrSave and then TrackDialog, whose callbacks finish or reset
 * the run. Points left in the "trackpoints" temp table let checkResume offer to resume after a
 * restart, and a static instance lets the static helpers reach the current tracker.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ProgressDialogFragment;
import sollerix.lib.activities.TrackDialog;
import sollerix.lib.controls.MessageControl;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.db.lib.VersionedDatabase;
import sollerix.lib.gps.GpsTracker;
import sollerix.lib.gps.SatelliteList;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.maps.layers.TrackLayer;
import sollerix.lib.maps.layers.pointer.GpsPointerLayer;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.PathWorks;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.SignAlertTracker;
import sollerix.lib.tracking.TrackingDirections.TrackingTypeEnum;
import sollerix.lib.utils.AppDialog;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.oscim.android.canvas.AndroidGraphics;

/**
 * Until onServiceConnected runs, service is null and most methods return early without effect.
 */
public class Tracker
		implements TrackingService2, ServiceConnection, TrackingService.TrackingListener,
		           TrackDialog.TrackDialogListener, TrackSaveTask.SaveCallback
{

	/**
	 * Route-matching distances in metres, compared with Location.distanceTo results. The initial
	 * values equal the base values that updateThresholds multiplies by the pace factor, and the
	 * constructor already calls updateThresholds, so they are replaced straight away.
	 */
	private static int nearStartRadius = 50;
	private static int nearRadius = 10;
	public static int nearDistance = 10;
	public static int farDistance = 20;
	private static int secondaryFarDistance = 10;
	private static int startNearDistance = 50;
	public static int wideDistance = 25;
	private static int offRouteDistance = 50;
	public static int closeDistance = 10;
	public static int minimumFixCount = 3;
	/**
	 * Set by updateThresholds to the session's or adventure type's maximum speed and passed to
	 * Track.computeStatistics.
	 */
	public static float speedLimit = 10;

	/**
	 * The status key holds whether recording was on; the adventure key holds the adventure id, or
	 * 0 for none, and checkResume reads it back.
	 */
	private static String adventurePrefKey = "prefs_tracking_adventure";
	private static String statusPrefKey = "prefs_tracking_status";
	/**
	 * While false and recording, onNewPoint drops GPS fixes; updateSignalState flips it and
	 * resetFlags restores it to true.
	 */
	private static boolean gpsActive = true;

	private static int goodCount;
	private static int badCount;

	/**
	 * PDOP limits read from preferences: the normal one for free tracking, the alternative one for
	 * adventures; currentThreshold holds whichever applies now.
	 */
	private static double gpsThresholdNormal;
	private static double gpsThresholdAlt;
	private static double currentThreshold;

	/**
	 * Set by each constructor, so the most recently built Tracker is the one the static helpers
	 * use.
	 */
	private static Tracker instance;
	private TrackingService service = null;

	/**
	 * lastPoint is the last accepted raw fix and the origin for bearings; previousPoint is the
	 * last snapped route point, used to add up distance along the route.
	 */
	private TrackPoint lastPoint;
	private TrackPoint previousPoint;
	/**
	 * distanceLeft is the remaining route length at the last on-route fix. waitTime adds up the
	 * metres by which that remaining length grew, so it measures backwards motion and not time.
	 */
	private long distanceLeft = 0;
	private long waitTime = 0;
	private Track track;
	/**
	 * routeIndex is -1 until the fix has been placed on the route; lastIndex keeps the previous
	 * arc index so a change of arc can be flagged.
	 */
	private int routeIndex;
	private int lastIndex;
	/**
	 * Read from the stay-on-road preference; when set and the fix lies within the radius, the
	 * snapped route point replaces the fix.
	 */
	private boolean snapToRoute;
	/**
	 * While true, the pointer and tracking callbacks are not updated, but recording carries on.
	 */
	private boolean suspended;
	/**
	 * Metres travelled along the route since entering it, summed between consecutive snap points;
	 * matchAdventure has a local of the same name that means the distance to the next node.
	 */
	private long trackDistance = 0;
	/**
	 * inAdventure turns true once a fix comes within the radius of the route; startReached makes
	 * onAdventureEntered fire once per run.
	 */
	private boolean inAdventure;
	private boolean startReached;

	/**
	 * currentAdventure is always either forwardAdventure or reverseAdventure, or null;
	 * toggleDirection swaps between the two.
	 */
	private Adventure currentAdventure;
	private Adventure forwardAdventure;
	private Adventure reverseAdventure;
	private DirectionEnum direction = DirectionEnum.Normal;

	/**
	 * saveOnStop is set by stopTracking and read in finishTrack; recordingPaused makes isRecording
	 * false whatever the service says; mapOnly hides the pointer and stops path and sign handling
	 * and track drawing.
	 */
	private boolean saveOnStop;
	private boolean recordingPaused;
	private boolean mapOnly;
	/**
	 * Profile of the current activity type, supplying the pace factor, line colour and service
	 * settings.
	 */
	private ActivityProfile trackSession;
	/**
	 * resumeChecked limits the resume prompt to one offer per Tracker; resumePending is set when
	 * that prompt is offered and cleared by startSession.
	 */
	private boolean resumeChecked;
	private boolean resumePending;

	/**
	 * Statistics built from every accepted fix and pushed to the service after each one.
	 */
	private TrackingData trackingData = new TrackingData();

	/**
	 * Secondary receiver set through setCallback; it gets points, satellite lists and GPS fixes,
	 * but no directions.
	 */
	private TrackingCallback listener;

	private GpsPointerLayer mapLayer;
	private TrackLayer trackLayer;
	/**
	 * Stops a second GPS prompt from stacking on one that is still open.
	 */
	private boolean gpsPromptShown;
	private boolean outOfRoute;
	private MessageControl outOfRouteMessage;
	private String pointerIconPath;

	/**
	 * PathWorks exists only for apps with Simple signs; without it the static path helpers do
	 * nothing.
	 */
	private boolean simpleSigns;
	private PathWorks pathWorks;

	/**
	 * Cleared by dispose; getActivity then falls back to the app's current activity.
	 */
	private FragmentActivity activity;

	/**
	 * Only set when the activity implements TrackingListener; while null, every UI notification is
	 * skipped.
	 */
	private TrackingListener callback;

	public Tracker(FragmentActivity oActivity, GpsPointerLayer mapLayer, TrackLayer oTrackLayer)
	{
		// Assigned before loadSettings so that loadSettings can choose the threshold through this
		// instance; it has no adventure yet, so the normal threshold applies.
		instance = this;
		loadSettings();

		Track.decrementTempIdCounter();

		// Path tracking is set up only when signs are supported and their type is Simple.
		if (Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple)
		{
			simpleSigns = true;
			this.pathWorks = new PathWorks();
		}


		this.activity = oActivity;

		if (oActivity instanceof TrackingListener)
			this.callback = (TrackingListener) oActivity;

		this.mapLayer = mapLayer;

		trackLayer = oTrackLayer;
		// Must run after mapLayer is assigned, since initMapLayer returns at once without a layer.
		initMapLayer();
		// With no adventure, this builds trackSession from the preferred activity type and scales
		// every distance threshold.
		updateThresholds();

		// Binding is asynchronous; onServiceConnected supplies the service later, and
		// BIND_AUTO_CREATE starts the service if it is not running.
		oActivity.bindService(AppBase.getInstance().createTrackingIntent(), this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Interface for receiving tracking data.
	 */
	public interface TrackingListener
	{
		/**
		 * Called when the static tracking state has updated.
		 *
		 * @param oLocation The last location.
		 * @param oData     The tracking data.
		 */
		void onTrackStarted(TrackPoint oLocation, TrackingData oData);

		/**
		 * Called when a point has been added to the track.
		 *
		 * @param oLocation The last point.
		 * @param oData     The tracking data.
		 */
		void onTrackingUpdate(TrackPoint oLocation, TrackingData oData);

		/**
		 * Called whenever the service link or its state changes, for example on connect,
		 * disconnect, start and stop.
		 */
		void onRefresh();

		/**
		 * Called on each update when actively tracking.
		 *
		 * @param oDirections The direction information.
		 */
		void onDirectionsUpdated(TrackingDirections oDirections);

		/**
		 * Called when the route of the adventure has been reached.
		 */
		void onAdventureEntered(String sName);

		/**
		 * Raw fix sent only when there was no earlier fix or the earlier one did not come from
		 * "gps".
		 */
		void onLocationUpdate(TrackPoint oLocation);

		void onGpsStatus(GpsTracker.GpsFix dataHolder);

		/**
		 * The out-of-route case passes 0 with all three flags true; the rejoin notice passes a
		 * message resource with all flags false.
		 */
		void showAlert(int nMessage, boolean bMessageZ, boolean bPositiveZ, boolean bNegativeZ);


		/**
		 * Called when a finished track has been handled.
		 *
		 * @param oTrack The track or null.
		 */
		void onTrackChanged(Track oTrack);

		void onSatellitesUpdated(SatelliteList list);

		/**
		 * Sent by beginAdventure after it picks the direction; toggleDirection swaps direction
		 * without calling it.
		 */
		void onAdventureDirectionChanged(Adventure oAdventure, DirectionEnum oDirection);

		/**
		 * Sent when the PDOP hysteresis in updateSignalState changes the GPS state.
		 */
		void onSignalStateChanged(boolean bGood);

		/**
		 * Sent when recording ends or is reset, with the last fix so the view can redraw.
		 */
		void onPointRefresh(TrackPoint lastPoint);
	}

	/**
	 * The tracking direction.
	 * <ul>
	 * <li><b>Normal</b> Track with forward direction.</li>
	 * <li><b>Reversed</b> Track with reversed direction.</li>
	 * </ul>
	 */
	public enum DirectionEnum
	{
		/**
		 * beginAdventure chooses the direction from where the fix lies along the route.
		 */
		Normal, Reversed
	}

	/**
	 * Each static path helper goes through getPathWorks and returns 0, false or nothing when there
	 * is no tracker or no PathWorks.
	 */
	public static int getPathValue(int nIndex)
	{
		PathWorks oWorks = getPathWorks();
		if (oWorks == null)
			return 0;

		return oWorks.getValue(nIndex);
	}

	public static void setPathValue(int nIndex, int nValue)
	{
		PathWorks oWorks = getPathWorks();
		if (oWorks == null)
			return;

		oWorks.setValue(nIndex, nValue);
	}

	public static boolean isPathFlagged(int nIndex)
	{
		PathWorks oWorks = getPathWorks();
		if (oWorks == null)
			return false;

		return oWorks.isActive(nIndex);
	}

	/**
	 * Null when no Tracker has been built or the app does not use Simple signs.
	 */
	public static PathWorks getPathWorks()
	{
		if (instance == null)
			return null;

		return instance.pathWorks;
	}

	public static void setPathFlag(int nIndex, boolean bFlagged)
	{
		PathWorks oWorks = getPathWorks();
		if (oWorks == null)
			return;

		oWorks.setFlag(nIndex, bFlagged);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		// The binder is cast to the service's local binder, so this works only for an in-process
		// binding.
		TrackingService.LocalBinder binder = (TrackingService.LocalBinder) service;
		this.service = (binder).getService();
		this.service.addListener(this);
		// Replays the service's last fix so the pointer appears without waiting for a new one; a
		// null fix is ignored.
		onNewPoint(this.service.getLastPoint());
		// Must follow addListener so that fixes arriving while the track is rebuilt are still
		// delivered.
		restoreService();
		notifyServiceChanged();
	}

	@Override
	public void onServiceDisconnected(ComponentName className)
	{

		if (this.service != null)
		{
			this.service.removeListener(this);
			// The reference is dropped after unregistering, so later calls see an unbound tracker.
			this.service.clearBinder();
			this.service = null;
		}

		notifyServiceChanged();
	}

	/**
	 * Calls AppBase.toggleService with false for the tracking intent, registers as a GPS client
	 * through start, and lets loadTrack rebuild the drawn track if the service is already
	 * recording.
	 */
	private void restoreService()
	{
		if (this.service == null)
		{
			return;
		}

		Intent intent = AppBase.getInstance().createTrackingIntent();
		AppBase.toggleService(intent, false);
		start();
		loadTrack();
	}

	private void applyRecording(boolean bRecording, boolean bUi)
	{
		applyState(bRecording, bUi, true);
	}

	/**
	 * When recording, this recomputes thresholds and rereads the stay-on-road preference, and with
	 * bUi it clears the drawn line. bClear also deletes the stored temp points; the resume path
	 * passes false so resumeTrack can still read them.
	 */
	private void applyState(boolean bRecording, boolean bUi, boolean bClear)
	{
		if (bRecording)
		{
			updateThresholds();
			snapToRoute = Preferences.getInstance().isGpsStayOnRoad();

			if (bUi)
			{
				if (trackLayer != null)
					trackLayer.clearPoints();

				if (bClear)
					clearTrackPoints();
			}
		}

		// Recording sends onTrackStarted; stopping sends onPointRefresh with the last fix.
		if (bUi && callback != null)
		{
			if (bRecording)
			{
				callback.onTrackStarted(this.lastPoint, trackingData);
			}
			else
			{
				callback.onPointRefresh(lastPoint);

			}
		}
	}

	private void setRecording(boolean recording)
	{
		applyRecording(recording, true);
	}

	/**
	 * Runs after the TrackDialog save choice, with flag carrying the share choice. It winds down
	 * the recorded run, keeping currentAdventure through resetState(false), and saves the track in
	 * a TrackSaveTask that gets this object as callback, behind a progress dialog.
	 */
	private void finishTrack(Track track, boolean flag)
	{

		if (pathWorks != null)
		{
			pathWorks.allocate();
		}

		boolean bAdventure = (currentAdventure != null);

		// The stop notice for the adventure goes out only when stopTracking asked for a save.
		if (bAdventure && saveOnStop)
		{
			TrackingListeners.notifyTrackStopped(currentAdventure.getId());
		}

		startReached = false;

		// With a resume pending, the service checks are skipped; otherwise it returns early if the
		// service is unbound or no longer recording, while an exception from those calls is
		// ignored and the finish continues.
		if (!resumePending)
		{
			if (service == null)
				return;

			try
			{
				if (!service.isRecording())
					return;

				service.resetTrackingData();
				service.clearTrack();
			}
			catch (Exception ex)
			{
				//Don't care
			}
		}

		setRecording(false);
		resetState(false);

		if (callback != null)
		{
			TrackingDirections oDirections = new TrackingDirections(TrackingTypeEnum.Stopped);
			callback.onDirectionsUpdated(oDirections);
		}

		trackingData.refreshSettingsState();

		this.track = track;
		FragmentActivity oActivity = getActivity();
		// With no activity to host the progress dialog, the state is reset but the track is not
		// saved.
		if (oActivity == null)
			return;

		ProgressDialogFragment oDialog = new ProgressDialogFragment();
		oDialog.setTitle(oActivity.getString(R.string.progress_track_title));
		oDialog.show(oActivity.getFragmentManager(), "TrackSaving");
		oDialog.setProgressInfo(oActivity.getString(R.string.progress_init_database), 0);

		new TrackSaveTask(oActivity, this, oDialog, flag).execute(track);
	}

	/**
	 * Clears all per-run route progress and drops the adventure if asked. It requires a bound
	 * service, since it calls service.clearTrack directly.
	 */
	private void resetState(boolean discardAdventure)
	{

		recordingPaused = false;
		routeIndex = -1;
		lastIndex = -1;
		trackDistance = 0;
		distanceLeft = 0;
		waitTime = 0;
		inAdventure = false;
		mapOnly = false;

		if (pathWorks != null)
			pathWorks.allocate();

		if (discardAdventure)
		{
			currentAdventure = null;
		}

		service.clearTrack();

		// Persists the recording status and the adventure id, which is 0 once the adventure has
		// been discarded.
		savePreferences();
	}

	/**
	 * Called when TrackLoadTask finishes; recorded is the adventure flag given to saveTrack. A
	 * track with 0 or 1 point cannot be saved, so it shows an alert and resets everything;
	 * otherwise statistics are computed and the user chooses in TrackDialog.
	 */
	private void discardOrSave(Track finishedTrack, boolean recorded)
	{
		track = finishedTrack;
		FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		// Example: a run stopped right after one fix has a single point and takes this branch, so
		// no TrackDialog is shown.
		if (track.getPoints().size() < 2)
		{
			if (trackLayer != null)
				trackLayer.clearPoints();
			Databases.closePoiDatabase();

			{
				View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
						activity.getString(R.string.app_name)
				);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setCustomTitle(titleView)
				       .setMessage(R.string.alert_no_track_points)
				       .setPositiveButton(android.R.string.ok, null)
				       .show();

			}

			VersionedDatabase database = Databases.getPoiDatabase();
			if (database != null)
				database.refresh();

			if (service != null)
			{
				service.resetTrackingData();
				service.clearTrack();
			}

			if (callback != null)
			{
				TrackingDirections directions = new TrackingDirections(TrackingTypeEnum.Stopped);
				callback.onDirectionsUpdated(directions);
			}

			resetState(false);
			trackingData.refreshSettingsState();
			return;
		}

		// Uses the speedLimit that updateThresholds last set.
		track.computeStatistics(speedLimit);

		TrackDialog tracDialog = new TrackDialog();
		tracDialog.setTrackWithFlags(finishedTrack, true, recorded);
		// A pending resume prompt blocks the dialog's resume option.
		tracDialog.setResumeBlocked(resumePending);
		tracDialog.setListener(this);
		tracDialog.show(activity.getSupportFragmentManager(), "Track");
	}

	/**
	 * The fallback activity is cast to FragmentActivity, so callers must still handle null when no
	 * activity is current.
	 */
	private FragmentActivity getActivity()
	{
		if (activity == null)
			return (FragmentActivity) AppBase.getCurrentActivity();

		return activity;
	}

	@Override
	public void onTrackSelected(Track track)
	{
	}

	@Override
	public void onTrackSaved(Track track, boolean share)
	{
		finishTrack(track, share);
	}

	/**
	 * Discards the run completely: stored temp points deleted, adventure dropped, service data
	 * reset and the drawn line cleared and re-rendered.
	 */
	@Override
	public void onTrackDeleted(Track track)
	{
		if (callback != null)
		{
			TrackingDirections directions = new TrackingDirections(TrackingTypeEnum.Stopped);
			callback.onDirectionsUpdated(directions);
		}

		clearTrackPoints();
		resetState(true);
		if (service != null)
		{
			service.resetTrackingData();
			service.clearTrack();
		}

		if (trackLayer != null)
		{
			trackLayer.clearPoints();
			trackLayer.map().render();
			// The POI database is refreshed only when a track layer exists.
			Databases.getPoiDatabase().refresh();
		}
	}

	@Override
	public void onTrackResumed(Track track)
	{
		// Clears the pause set by stopTracking so isRecording follows the service again;
		// showTrackingLayer resumes the service and shows the pointer.
		recordingPaused = false;
		showTrackingLayer();

		if (callback == null)
			return;


		callback.onRefresh();
		callback.onTrackStarted(lastPoint, trackingData);
	}

	@Override
	public void onDone()
	{
		// The route id is read before resetState(true) sets currentAdventure to null, which would
		// otherwise make it 0.
		long nRouteId = (currentAdventure == null ? 0 : currentAdventure.getId());
		resetState(true);
		if (trackLayer != null)
			trackLayer.clearPoints();

		if (callback != null)
		{
			callback.onTrackChanged(track);
		}

		// Both ids fall back to 0 when there is no adventure or track.
		long nTrackId = (track == null ? 0 : track.getTrackId());


		TrackingListeners.notifyPointAdded(nRouteId, nTrackId);
	}

	@Override
	public void onLocation(SatelliteList dataHolder)
	{
		// Each receiver is guarded on its own, so an exception in one still lets the other get the
		// satellite list.
		if (callback != null)
		{
			try
			{
				callback.onSatellitesUpdated(dataHolder);
			}
			catch (Exception ex)
			{
				//Don't care
			}
		}

		if (listener != null)
		{
			try
			{
				listener.onLocation(dataHolder);
			}
			catch (Exception ex)
			{
				//Don't care
			}
		}
	}

	/**
	 * With a point, this returns the base distance plus the fix accuracy in metres, for example 10
	 * + 8 = 18. Without one, for walking or no profile, it multiplies by PDOP capped at 10, for
	 * example 10 at PDOP 2.5 gives 25 and at PDOP 14 gives 100; PDOP of 1 or less leaves it
	 * unchanged.
	 */
	public int adjustRadius(int distance, TrackPoint oPoint)
	{
		if (oPoint != null)
			return (int) (distance + oPoint.getAccuracy());

		if (trackSession == null || trackSession.isWalk())
		{
			GpsTracker.GpsFix fix = GpsTracker.currentFix();
			if (fix != null)
			{
				double pdop = fix.getPdop();
				if (pdop > 1)
				{
					double factor = pdop > 10 ? 10 : pdop;
					distance = (int) (distance * factor);
				}
			}
		}

		return distance;
	}

	@Override
	public void onTrackPoint(TrackPoint oPoint)
	{
		onNewPoint(oPoint);
	}

	/**
	 * Single entry for every fix, including the replay on connect. It filters repeats and unusable
	 * fixes, updates statistics and the service, lets matchAdventure place the fix on any route,
	 * and then moves the pointer, extends the drawn line and notifies receivers.
	 */
	private void onNewPoint(TrackPoint oPoint)
	{
		if (oPoint == null)
			return;

		if (lastPoint != null && lastPoint.isSameFix(oPoint))
			return;

		// Upload and POI proximity checks run for every new fix, before the recording filters and
		// even without a bound service.
		PositionUploader.onPoint(oPoint);
		PoiProximityChecker.start(oPoint);
		boolean bRecording = isRecording();

		if (bRecording)
		{
			// While recording, fixes from other providers only add stopped time, and GPS fixes are
			// dropped while updateSignalState has marked the signal bad.
			if (!oPoint.getProvider().equals("gps"))
			{
				trackingData.updateStoppedTime(oPoint);
				return;
			}

			if (!gpsActive)
				return;

		}

		if (service == null)
			return;

		// A first fix or one after a non-GPS fix is sent as a plain location update; between two
		// GPS fixes, a repeat counts as stopped time.
		if (lastPoint == null || !lastPoint.getProvider().equals("gps"))
		{
			if (callback != null)
			{
				callback.onLocationUpdate(oPoint);
			}
		}
		else
		{
			if (oPoint.isSameFix(lastPoint))
			{
				trackingData.updateStoppedTime(oPoint);
				return;
			}
		}

		// The first fix has no earlier one to take bearings from: it serves as its own.
		if (lastPoint == null)
			lastPoint = oPoint;

		// Must run before lastPoint is replaced, since it takes bearings from the previous fix.
		// Null means tracking stopped or the user is waiting on a direction change; otherwise the
		// result may be a snapped route point.
		TrackPoint adventurePoint = matchAdventure(oPoint);

		// Statistics use the raw fix, not the snapped one.
		trackingData.addPoint(oPoint);
		service.setTrackingData(trackingData);

		if (bRecording && !mapOnly)
		{
			notifyPathPoint(oPoint);
			SignAlertTracker.onLocation(oPoint);
		}

		lastPoint = oPoint;

		// A null match still moves the pointer to the raw fix, but the line is not extended and no
		// tracking update goes out.
		if (adventurePoint == null)
		{
			if (mapLayer != null && !suspended)
				mapLayer.setPosition(oPoint);

			return;
		}

		if (mapLayer != null && !suspended)
			mapLayer.setPosition(adventurePoint);

		if (!mapOnly)
		{
			// Uses isServiceRecording, so the line grows whenever the service records, even with
			// recordingPaused set.
			if (isServiceRecording())
			{
				if (trackLayer != null)
					trackLayer.addPoint(adventurePoint);
			}

			if (callback != null && !suspended)
			{
				// Receivers get lastPoint, the raw fix, while the map shows the snapped point.
				callback.onTrackingUpdate(lastPoint, trackingData);
			}
		}

		if (listener != null)
		{
			listener.onPoint(lastPoint, trackingData);
		}
	}

	private void notifyPathPoint(TrackPoint oPoint)
	{
		PathWorks oWorks = getPathWorks();
		if (oWorks == null)
			return;

		oWorks.applyTo(oPoint);
	}

	/**
	 * Places a recorded fix on the current adventure route and sends TrackingDirections. It
	 * returns the input unchanged when not recording, without an adventure, route points or
	 * callback. It returns null after stopping on a wrap to index 0 or while backwards motion is
	 * being measured, and otherwise returns the point to show, which is the snapped route point
	 * when snapping applies.
	 */
	private TrackPoint matchAdventure(TrackPoint oPoint)
	{
		if (!isRecording())
			return oPoint;

		if (currentAdventure == null)
		{
			return oPoint;
		}

		if (currentAdventure.getFirstPoint() == null)
			return oPoint;

		if (callback == null)
			return oPoint;

		if (oPoint == null)
		{
			return oPoint;
		}

		TrackingTypeEnum trackingType = TrackingTypeEnum.Initializing;
		boolean indexChanged = false;

		double dRatio;

		// First placement: once inside the adventure the search is limited to nearDistance, before
		// that it is unlimited. As a fallback, a fix 0 to nearDistance metres from the first point
		// starts at index 0; for example, with nearDistance 10, a fix 6 m away gives index 0, and
		// a failed or NaN distance reads as 0 and is ignored.
		if (routeIndex < 0)
		{
			int maxRadius = (inAdventure ? Tracker.nearDistance : Integer.MAX_VALUE);
			routeIndex = currentAdventure.isNear(oPoint, maxRadius, Adventure.NearType.Start);
			if (routeIndex < 0)
			{
				float distance = 0;

				try
				{
					distance = currentAdventure.getFirstPoint().getLocation().distanceTo(oPoint);
				}
				catch (Exception ex)
				{
					//Don't care
				}

				if (Double.isNaN(distance))
					distance = 0;

				if (distance > 0 && distance < Tracker.nearDistance)
				{
					routeIndex = 0;
					indexChanged = true;
				}
			}
		}

		// A null snapshot means the fix matched nothing on the route, and directions then point at
		// the route start.
		TrackSnapshot snapshot = currentAdventure.contains(routeIndex, oPoint);

		TrackPoint currentPoint = null, startPoint = null;
		AdventurePhoto photo = null;
		Poi poi = null;

		long trackId = 0, segmentEndDistance = 0, trackDistance = 0;
		float heading = 0, bearing = 0;
		Arc nextArc = null, currentArc = null;
		// The radius starts at nearDistance and is widened by the fix accuracy once there is a
		// match.
		int radius = Tracker.nearDistance;

		if (snapshot != null)
		{
			radius = adjustRadius(radius, oPoint);

			if (!this.startReached && snapshot.getRouteDistance() <= radius)
			{
				if (callback != null)
				{
					callback.onAdventureEntered(currentAdventure.getName());
					inAdventure = true;
					waitTime = 0;
				}
				startReached = true;
			}

			trackingType = TrackingTypeEnum.Tracking;

			// The arc index is -1 without a current arc; any change from the previous fix sets
			// indexChanged.
			int index = -1;
			if (snapshot.getCurrentArc() != null)
				index = snapshot.getCurrentArc().getIndex();

			if (lastIndex != index)
				indexChanged = true;
			lastIndex = index;
			index = snapshot.getIndex();


			// A fix that falls back to index 0 after a later index stops tracking with a save, and
			// nothing more is shown for it.
			if (routeIndex > 0 && index == 0)
			{
				stopTracking(true);
				return null;
			}

			routeIndex = index;

			currentArc = snapshot.getCurrentArc();
			nextArc = snapshot.getNextArc();
			segmentEndDistance = snapshot.getSegmentEndDistance();
			heading = snapshot.getSegmentEndTurn();
			currentPoint = snapshot.getNodePoint();
			bearing = snapshot.getNodeTurn();
			trackDistance = (long) snapshot.getNodeDistance();
			trackId = snapshot.getId();
			startPoint = snapshot.getSnapPoint();

			// The along-route distance grows only after entering the adventure, by the gap between
			// consecutive snap points.
			if (inAdventure && previousPoint != null)
			{
				this.trackDistance = (long) (this.trackDistance + previousPoint.distanceTo(startPoint));
			}

			previousPoint = startPoint;

			dRatio = snapshot.getRouteDistance();
			// Leaving the route has hysteresis. With far 20, secondary 10 and accuracy 5, a fix
			// counts as off route beyond 25 m and stays off until it comes within 15 m. Index 0 is
			// never off route.
			if (routeIndex > 0
					&& (dRatio > this.adjustRadius(farDistance, oPoint)
					|| (outOfRoute && dRatio > this.adjustRadius(secondaryFarDistance, oPoint))))
			{
				// Inside the adventure this shows the out-of-route prompt; before entering, it
				// only sets the flag and keeps initialising.
				if (inAdventure)
				{
					showOutOfRoute();
					trackingType = TrackingTypeEnum.TrackingOut;
				}
				else
				{
					outOfRoute = true;
					trackingType = TrackingTypeEnum.Initializing;
				}
				oPoint.setBearing(lastPoint.bearingTo(oPoint));
				// heading holds the distance in metres to the snap point; it becomes the reported
				// distance below while off route.
				oPoint.setHeading(oPoint.distanceTo(startPoint));
			}
			else
			{
				// Snapping swaps the fix for the route point, pointed along the segment and
				// carrying the fix altitude; otherwise the bearing comes from the previous fix.
				if (snapToRoute && dRatio <= radius)
				{
					clearOffRoute();
					startPoint.setBearing(startPoint.bearingTo(snapshot.getSegmentEnd()));
					startPoint.setAltitude(oPoint.getAltitude());
					oPoint = startPoint;
				}
				else
				{
					clearOffRoute();
					oPoint.setBearing(lastPoint.bearingTo(oPoint));
				}
			}

			if (dRatio < radius)
			{
				inAdventure = true;
			}

			photo = snapshot.getPhoto();
			poi = snapshot.getPoi();
		}
		else
		{
			// Without a match, distance and bearing run from the fix to the route's first point,
			// and heading stores that distance.
			Location last;

			if (snapshot == null)
				last = currentAdventure.getFirstPoint().getLocation();
			else
			{
				last = snapshot.getSnapPoint();
			}

			if (last == null)
			{
				last = currentAdventure.getFirstPoint().getLocation();
			}

			trackDistance = (long) oPoint.distanceTo(last);
			bearing = oPoint.bearingTo(last);
			oPoint.setHeading(trackDistance);
			oPoint.setBearing(lastPoint.bearingTo(oPoint));
		}

		if (trackingType == TrackingTypeEnum.Tracking)
		{
			clearOffRoute();
			inAdventure = true;
		}

		if (startPoint == null)
			startPoint = oPoint;

		// Arrival check, only after more than 100 m along the route and past index 1. For example,
		// with nearRadius 10, a last snap point 7 m from the final route point marks the adventure
		// done, saves it and stops with a save. The local lastPoint here is the route's final
		// Point, not the field.
		if (this.trackDistance > 100)
		{
			Point lastPoint = currentAdventure.getLastPoint();
			if (routeIndex > 1 && lastPoint != null)
			{
				float dEndDistance = previousPoint.distanceTo(lastPoint.getLocation());
				if (dEndDistance < nearRadius)
				{
					currentAdventure.setDone(true);
					currentAdventure.save();
					stopTracking(true);
					return oPoint;
				}
			}
		}

		// Off route, the distance reported is the one stored in heading and the bearing points
		// back to the snap point; on route, a zero node distance is replaced by the straight
		// distance to the node.
		if (outOfRoute)
		{
			trackDistance = (long) oPoint.getHeading();

			bearing = oPoint.bearingTo(startPoint);
		}
		else
		{
			if (currentPoint != null && trackDistance == 0)
			{
				trackDistance = (long) oPoint.distanceTo(currentPoint);
			}
		}

		// Backwards detection on route past index 1. Example: remaining 500 m before and 512 m now
		// gives a delta of -12, so waitTime grows by 12, the type becomes Wait and null is
		// returned. Once waitTime passes 30 m, or 10 m when under 10 m has been travelled, the
		// direction is swapped.
		if (snapshot != null && snapshot.getRouteDistance() <= radius && routeIndex > 1)
		{
			long nDistanceLeft = currentAdventure.getDistanceLeft(oPoint, routeIndex + 1);

			if (!outOfRoute && routeIndex >= 0 && distanceLeft > 0)
			{
				long nDelta = distanceLeft - nDistanceLeft;
				if (nDelta < 0)
				{
					waitTime -= nDelta;
					trackingType = TrackingTypeEnum.Wait;

					if (waitTime > 30 || (this.trackDistance < 10 && waitTime > 10))
					{
						toggleDirection();
					}

					return null;
				}

				waitTime = 0;
			}

			distanceLeft = nDistanceLeft;
		}

		waitTime = 0;
		// Directions carry the snap point when matched, else the fix, plus distance run, remaining
		// distance and route length.
		TrackingDirections directions = new TrackingDirections(trackingType, trackId, indexChanged, oPoint, currentPoint,
		                                                       segmentEndDistance, heading, snapshot == null ? oPoint : snapshot.getSnapPoint(),
		                                                       trackDistance, bearing,
		                                                       currentAdventure.getDistanceRun(oPoint, routeIndex),
		                                                       distanceLeft,
		                                                       currentAdventure.getLength(), currentArc, nextArc, photo, poi
		);

		callback.onDirectionsUpdated(directions);

		return oPoint;
	}

	/**
	 * Runs on every off-route fix but acts only on the first one: it shows a message with
	 * continue, which only forgets the message, and stop, which stops tracking without a save, and
	 * it raises the generic alert.
	 */
	private void showOutOfRoute()
	{
		waitTime = 0;

		if (outOfRoute)
			return;

		outOfRoute = true;

		outOfRouteMessage = null;
		try
		{
			// Any failure to get the map's message control leaves the message null, and only the
			// alert is shown.
			outOfRouteMessage = ActivityMap.getMessageControl();
		}
		catch (Exception ex)
		{
			//Don't care
		}

		if (outOfRouteMessage != null)
		{
			outOfRouteMessage.setMessage(R.string.msg_out_of_route);
			outOfRouteMessage.setPositive(R.string.label_continue);
			outOfRouteMessage.setNegative(R.string.label_stop);
			outOfRouteMessage.setOnButtonClickListener(new MessageControl.MessageListener()
			{
				@Override
				public void onPositive()
				{
					clearOutOfRouteMessage();
				}

				@Override
				public void onNegative()
				{
					stopAndDiscard();
				}
			});
			outOfRouteMessage.show();
		}

		if (callback != null)
		{
			callback.showAlert(0, true, true, true);
		}
	}

	private void clearOutOfRouteMessage()
	{
		outOfRouteMessage = null;
	}

	private void stopAndDiscard()
	{
		stopTracking(false);
	}

	/**
	 * Leaving the off-route state shows the adventure-continues notice only when inside the
	 * adventure and more than 10 m have been travelled along the route. It also forgets any open
	 * message.
	 */
	private void clearOffRoute()
	{
		if (outOfRoute)
		{
			if (inAdventure & trackDistance > 10)
			{
				if (callback != null)
				{
					callback.showAlert(R.string.msg_adventure_continues, false, false, false);
				}
			}
			outOfRoute = false;
		}

		if (outOfRouteMessage != null)
		{
			outOfRouteMessage = null;
		}
	}

	/**
	 * Hysteresis on PDOP. More than 5 consecutive bad readings (the 6th) mark GPS inactive, but
	 * only while recording; a PDOP below 0 (an empty GSA field) reads as bad. The same count of
	 * good readings marks it active again. The counters are static and shared across instances.
	 */
	private void updateSignalState(double pdop)
	{
		if (pdop > currentThreshold || pdop < 0)
		{
			if (gpsActive && isRecording())
			{
				goodCount = 0;
				if (++badCount > 5)
				{
					gpsActive = false;

					if (callback != null)
						callback.onSignalStateChanged(false);
				}
			}
		}
		else
		{
			badCount = 0;
			if (gpsActive)
				return;

			// While GPS is active, good readings only reset the bad count.
			if (++goodCount > 5)
			{
				gpsActive = true;

				if (callback != null)
					callback.onSignalStateChanged(true);
			}
		}
	}

	/**
	 * resetState(true) runs first: it clears routeIndex so the next fix is placed afresh on the
	 * other direction's route, and it saves adventure id 0 until savePreferences runs again.
	 */
	private void toggleDirection()
	{
		resetState(true);

		if (direction == DirectionEnum.Normal)
		{
			currentAdventure = reverseAdventure;
			direction = DirectionEnum.Reversed;
		}
		else
		{
			currentAdventure = forwardAdventure;
			direction = DirectionEnum.Normal;
		}
	}

	@Override
	public void onGpsStatus(GpsTracker.GpsFix oData)
	{
		// PDOP feeds the signal hysteresis before the status is passed on, and errors from
		// receivers are swallowed.
		updateSignalState(oData.pdop);

		if (callback != null)
		{
			try
			{
				callback.onGpsStatus(oData);
			}
			catch (Exception ex)
			{
				//Don't care
			}
		}

		if (listener != null)
		{
			try
			{
				listener.onGpsFix(oData);
			}
			catch (Exception ex)
			{
				//Don't care
			}
		}
	}

	@Override
	public void onSave(DatabaseWrapper database)
	{
		// Deletes every stored temp track point; clearTrackPoints and resumeTrack use it too.
		database.execSql("delete from trackpoints");
	}

	/**
	 * False when paused by stopTracking, when unbound or when the service throws; see
	 * isServiceRecording for the form that ignores the pause.
	 */
	@Override
	public boolean isRecording()
	{
		if (recordingPaused)
			return false;

		if (service == null)
			return false;

		try
		{
			return service.isRecording();
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	@Override
	public TrackPoint getLastPoint()
	{
		return this.lastPoint;
	}

	@Override
	public TrackingData getTrack()
	{
		return trackingData;
	}

	public boolean isMapOnly()
	{
		return mapOnly;
	}

	/**
	 * The view is going to the background: drawing and callbacks stop, and if nothing is recording
	 * the GPS client is released as well.
	 */
	public void suspendTracking()
	{
		suspended = true;
		if (trackLayer != null)
			trackLayer.setPaused(true);

		if (isServiceRecording())
			return;

		stop();
	}

	public void hideTrack()
	{
		setTrackingPaused(false);
	}

	/**
	 * hideTrack passes false, keeping isRecording true while the map stops following; stopTracking
	 * passes true, so isRecording turns false. Both pause the service and hide the pointer.
	 */
	public void setTrackingPaused(boolean bStop)
	{
		this.recordingPaused = bStop;
		mapOnly = true;

		if (service != null)
			service.pause();

		if (mapLayer != null)
		{
			mapLayer.setVisible(false);
			mapLayer.setPosition(lastPoint);
		}
	}

	/**
	 * Leaves recordingPaused as it is; only onTrackResumed clears it.
	 */
	public void showTrackingLayer()
	{
		mapOnly = false;

		if (service != null)
			service.resume();

		if (mapLayer != null)
		{
			mapLayer.setVisible(true);
			mapLayer.setPosition(lastPoint);
		}
	}

	/**
	 * Foreground return: redraws from the last fix, registers as GPS client again and offers the
	 * resume prompt if it has not been shown yet.
	 */
	public void resumeTrackingView()
	{
		this.suspended = false;

		if (trackLayer != null)
			trackLayer.setPaused(false);

		if (mapLayer != null)
		{
			mapLayer.setPosition(lastPoint);
		}

		if (callback != null)
			callback.onTrackingUpdate(lastPoint, trackingData);


		start();
		checkResume();
	}

	/**
	 * Requires a bound service.
	 */
	public void discardTrack()
	{
		service.clearTrack();
		this.track = null;
		mapOnly = false;
		suspended = false;
		clearTrackPoints();
	}

	private boolean isServiceRecording()
	{
		if (service == null)
			return false;

		try
		{
			return service.isRecording();
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * The routeIndex argument only chooses the direction: a negative value is replaced by the
	 * nearest index within nearStartRadius of the last fix, and beyond half the point count the
	 * reversed route is used. For example, with 40 points, 25 gives Reversed while 20 or -1 gives
	 * Normal. The field routeIndex is left for matchAdventure to fill in.
	 */
	private void beginAdventure(Adventure adventure, int routeIndex, boolean pathsAndSigns, boolean bResetState)
	{
		currentThreshold = gpsThresholdAlt;

		if (bResetState)
			resetState(true);

		adventure.refresh();
		if (routeIndex < 0)
		{
			routeIndex = adventure.isNear(lastPoint, nearStartRadius, Adventure.NearType.Start);
		}

		forwardAdventure = adventure;
		reverseAdventure = adventure.reverse();

		if (routeIndex > adventure.getPoints().size() / 2)
		{
			currentAdventure = reverseAdventure;
			direction = DirectionEnum.Reversed;
		}
		else
		{
			currentAdventure = forwardAdventure;
			direction = DirectionEnum.Normal;
		}

		if (callback != null)
			callback.onAdventureDirectionChanged(currentAdventure, direction);

		boolean started = true;

		// Without pathsAndSigns no service session is started here and the UI is not reset; only
		// thresholds and preferences are updated.
		if (pathsAndSigns)
			started = startSession();

		if (!started)
			return;

		savePreferences();
		applyRecording(true, pathsAndSigns);
		// Initial directions need a known fix.
		if (lastPoint == null)
			return;

		notifyAdventureStart();
	}

	/**
	 * Free tracking uses the normal PDOP limit; with bUi, resetState(true) also drops any
	 * adventure.
	 */
	private void startFromStart(boolean bUi)
	{
		currentThreshold = gpsThresholdNormal;

		if (bUi)
			resetState(true);

		if (!startSession())
			return;

		this.setRecording(true);
	}

	public void startAdventure(Adventure adventure, int routeIndex)
	{
		beginAdventure(adventure, routeIndex, true, true);
	}

	public void startAdventureOptional(Adventure adventure, int routeIndex, boolean resetState)
	{
		beginAdventure(adventure, routeIndex, false, resetState);
	}

	public void restartTracking()
	{
		startFromStart(true);
	}

	public void stopTracking(boolean bSave)
	{
		saveOnStop = bSave;

		boolean bAdventure = (currentAdventure != null);

		// Pausing first makes isRecording false, so fixes that arrive during the save are not
		// matched or drawn.
		setTrackingPaused(true);

		setRecording(false);

		Track oResult = null;

		// A service that is not recording throws or returns no track; either way nothing is saved.
		try
		{
			service.commitPoints(true);
			oResult = service.getTrack();
		}
		catch (Exception ex)
		{
			//Not recording no big deal
		}

		if (oResult != null)
		{
			// Speeds come from the tracker's own statistics, not from the service track.
			oResult.setMaxSpeed(trackingData.getMaxSpeed());
			oResult.setMinSpeed(trackingData.getMinSpeed());
			track = oResult;

			saveTrack(bAdventure);
		}
	}

	private void saveTrack(boolean bAdventure)
	{
		Activity oActivity = getActivity();
		if (oActivity == null)
			return;

		// Points are flushed before the background task reads the trackpoints table.
		service.flushPoints();

		ProgressDialogFragment oDialog = new ProgressDialogFragment();
		oDialog.setTitle(oActivity.getString(R.string.progress_track_title));
		oDialog.show(oActivity.getFragmentManager(), "TrackSaving");
		oDialog.setProgressInfo(oActivity.getString(R.string.progress_init_database), 0);

		new TrackLoadTask(oDialog, bAdventure).execute(track);
	}

	@Override
	public void onTrackCancelled(Track track)
	{
		if (trackLayer == null)
			return;

		trackLayer.clearPoints();
		trackLayer.map().render();
	}

	public void pauseRecording()
	{
		if (service == null)
			return;

		try
		{
			service.stopTrackingAll();
		}
		catch (Exception ex)
		{
			//Don't care
		}

		notifyServiceChanged();
	}

	/**
	 * Requires a bound service.
	 */
	public void stopAndReset()
	{
		service.resetTrackingData();
		discardTrack();

		if (callback != null)
		{
			callback.onPointRefresh(lastPoint);
		}
	}

	/**
	 * Sends the first directions straight after an adventure starts, without waiting for a new
	 * fix. Distance and bearing run from the last fix to the route start, or along the segment
	 * when the fix already matches the route. A wrap to index 0 only returns here; it does not
	 * stop tracking.
	 */
	private void notifyAdventureStart()
	{
		if (currentAdventure == null)
			return;

		if (lastPoint == null)
			return;

		if (!isRecording())
			return;

		updateThresholds();
		Point oFirstPoint = currentAdventure.getFirstPoint();
		if (oFirstPoint == null)
			return;

		if (callback == null)
			return;

		TrackPoint firstPoint = toTrackPoint(oFirstPoint);
		float distance = lastPoint.distanceTo(firstPoint);

		firstPoint.setHeading(distance);
		TrackingTypeEnum type = TrackingTypeEnum.Initializing;


		TrackPoint currentPoint = null;
		Poi poi = null;
		AdventurePhoto photo = null;

		TrackSnapshot snapshot = currentAdventure.contains(routeIndex, lastPoint);
		if (snapshot != null)
		{
			currentPoint = snapshot.getNodePoint();
			type = TrackingTypeEnum.Tracking;

			int index = snapshot.getIndex();

			if (routeIndex > 0 && index == 0)
			{
				return;
			}

			routeIndex = index;

			firstPoint.setBearing(lastPoint.bearingTo(snapshot.getSegmentEnd()));
			photo = snapshot.getPhoto();
			poi = snapshot.getPoi();
		}
		else
		{
			firstPoint.setBearing(lastPoint.bearingTo(firstPoint));
		}

		TrackingDirections directions = new TrackingDirections(type, -1L, false, firstPoint, currentPoint, 0, 0, lastPoint,
		                                                       0L, 0, (long) distance, 0,
		                                                       currentAdventure.getLength(), null, null, photo, poi
		);

		callback.onDirectionsUpdated(directions);
	}

	private void savePreferences()
	{
		Preferences prefs = Preferences.getInstance();
		prefs.putBoolean(statusPrefKey, isRecording());
		prefs.putLong(adventurePrefKey, currentAdventure == null ? 0 : currentAdventure.getId());
	}

	/**
	 * Static, so it also resets the hysteresis for any other Tracker.
	 */
	private static void resetFlags()
	{
		gpsActive = true;
		goodCount = 0;
		badCount = 0;
	}

	public void flushService()
	{
		if (service == null)
			return;

		service.flushPoints();
	}

	/**
	 * Runs once per Tracker and only when nothing is recording. Two or more leftover temp points
	 * trigger a prompt that cannot be cancelled: yes saves them as a track, no deletes them and
	 * resume reloads them and keeps recording.
	 */
	private void checkResume()
	{
		if (isInstanceRecording())
			return;

		if (resumeChecked)
			return;

		resumeChecked = true;

		final Preferences prefs = Preferences.getInstance();
		DatabaseWrapper database = Databases.getTempWritable();
		if (database == null)
			return;

		int points = 0;

		Cursor cs = database.query("select count(_id) from trackpoints", null);
		if (cs.moveToFirst())
		{
			points = cs.getInt(0);
		}

		cs.close();
		database.close();

		if (points < 2)
			return;

		long routeId = prefs.getLong(adventurePrefKey, 0);

		if (routeId != 0)
		{
			// Restores the adventure the stored points belong to, using the saved id.
			currentAdventure = new Adventure(routeId);
		}

		// Set before the activity check, so it also holds when no dialog can be shown.
		resumePending = true;

		Activity activity = getActivity();
		if (activity == null)
			return;

		View titleView = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher,
				activity.getString(R.string.app_name)
		);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		AlertDialog dialog = builder.setCustomTitle(titleView)
		                            .setMessage(R.string.msg_resume_track)
		                            .setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener()
		                            {
			                            @Override
			                            public void onClick(DialogInterface dialogInterface, int i)
			                            {
				                            startNewTrack();
			                            }
		                            })
		                            .setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener()
		                            {
			                            @Override
			                            public void onClick(DialogInterface dialogInterface, int i)
			                            {
				                            clearTrackPoints();
			                            }
		                            })
		                            .setNeutralButton(R.string.label_resume, new DialogInterface.OnClickListener()
		                            {
			                            @Override
			                            public void onClick(DialogInterface dialogInterface, int i)
			                            {
				                            // applyState is told not to clear the table, since
				                            // resumeTrack reads it next.
				                            applyState(true, true, false);
				                            resumeTrack();
			                            }
		                            })
		                            .setCancelable(false)
		                            .setOnKeyListener(new DialogInterface.OnKeyListener()
		                            {
			                            @Override
			                            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
			                            {
				                            // Consumes the release of the back key.
				                            if (keyCode == KeyEvent.KEYCODE_BACK)
				                            {
					                            if (event.getAction() == KeyEvent.ACTION_UP)
					                            {
						                            return true;
					                            }
				                            }
				                            return false;
			                            }
		                            })
		                            .create();

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * An empty track is filled from the temp table by TrackLoadTask and then goes through the
	 * normal save dialog.
	 */
	private void startNewTrack()
	{
		track = new Track();
		saveTrack(currentAdventure != null);
	}

	/**
	 * Rebuilds the track from the stored points and hands it to the service to continue. The rows
	 * are deleted once loaded, since the service now holds the track.
	 */
	private void resumeTrack()
	{
		track = new Track();
		DatabaseWrapper database = Databases.getTempReadable();

		Cursor cs = database.query("select * from trackpoints order by _id", null);
		track.getPoints().load(cs, 0);

		cs.close();
		TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
		trackSession = new ActivityProfile(type);

		if (trackLayer != null)
		{
			trackLayer.setColor(trackSession.getColor());
			for (TrackPoint point : track.getPoints())
			{
				// lastPoint advances only inside this drawing loop, so without a track layer it
				// keeps its earlier value.
				lastPoint = point;
				trackLayer.addPoint(point);
			}
		}

		onSave(database);
		database.close();
		trackingData.loadPoints(track.getPoints());
		if (mapLayer != null)
		{
			mapLayer.setPosition(lastPoint);
			mapLayer.setVisible(true);
		}

		// a resumed adventure keeps its adventure in the saved track
		if (currentAdventure != null)
			service.startAdventureWithTrack(trackSession, currentAdventure.getId(), track);
		else
			service.startTrackingWithTrack(trackSession, track);
		if (callback != null)
		{
			callback.onTrackStarted(lastPoint, trackingData);
			callback.onRefresh();
		}
	}

	/**
	 * Used when reconnecting to a service that is already recording: it takes the service's last
	 * fix and track, fills the points from the temp table and redraws them. Any exception or a
	 * missing track leaves everything unchanged.
	 */
	private void loadTrack()
	{
		Track track = null;
		try
		{
			if (!service.isRecording())
				return;

			service.flushPoints();
			lastPoint = service.getLastPoint();
			track = service.getTrack();
		}
		catch (Exception ex)
		{
			//Ignored
		}

		if (track == null)
			return;

		this.track = track;

		DatabaseWrapper database = Databases.getTempWritable();
		Cursor cs = database.query("select * from trackpoints order by _id", null);
		this.track.getPoints().load(cs, 0);

		cs.close();

		if (trackLayer != null)
		{
			for (TrackPoint point : this.track.getPoints())
			{
				trackLayer.addPoint(point);
			}
		}

		database.close();

		if (mapLayer != null)
		{
			mapLayer.setPosition(lastPoint);
		}

		if (callback != null)
		{
			callback.onTrackStarted(lastPoint, trackingData);
		}
	}

	/**
	 * Reapplies the pointer preferences on the current instance; errors are ignored.
	 */
	public static void reloadSettings()
	{
		if (instance == null)
			return;

		try
		{
			instance.initMapLayer();
		}
		catch (Exception ex)
		{
			//Do not care
		}
	}

	/**
	 * Static, so it can run before any Tracker exists; it then only loads the limits and resets
	 * the hysteresis.
	 */
	public static void loadSettings()
	{
		Preferences prefs = Preferences.getInstance();
		gpsThresholdNormal = prefs.getGpsPdopLimitTracking();
		gpsThresholdAlt = prefs.getGpsPdopLimitRouting();
		resetFlags();

		if (instance == null)
			return;

		currentThreshold = instance.hasAdventure() ? gpsThresholdAlt : gpsThresholdNormal;
	}

	/**
	 * Scales every base distance by the pace factor times the off-tracking tolerance preference,
	 * truncating the results. Example: factor 1.5 with tolerance 2 gives 3, so nearDistance is 30,
	 * farDistance 60, nearStartRadius 150 and minimumFixCount 9.
	 */
	private void updateThresholds()
	{
		double factor, maxSpeed;

		if (currentAdventure == null)
		{
			// Without an adventure or session, the profile is built from the preferred activity
			// type.
			if (trackSession == null)
			{
				TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
				trackSession = new ActivityProfile(type);
			}
			factor = trackSession.getPaceFactor();
			maxSpeed = trackSession.getMaxSpeed();
		}
		else
		{
			factor = currentAdventure.getType().getFactor();
			maxSpeed = currentAdventure.getType().getSpeed();
		}

		speedLimit = (float) maxSpeed;

		factor *= Preferences.getInstance().getGpsOffTrackingTolerance();
		nearStartRadius = (int) (50 * factor);
		nearRadius = (int) (10 * factor);
		nearDistance = (int) (10 * factor);
		farDistance = (int) (20 * factor);
		secondaryFarDistance = (int) (10 * factor);
		startNearDistance = (int) (50 * factor);
		wideDistance = (int) (25 * factor);
		offRouteDistance = (int) (50 * factor);
		closeDistance = (int) (10 * factor);
		minimumFixCount = (int) (3 * factor);
	}

	public void clearTrackPoints()
	{
		DatabaseWrapper database = Databases.getTempReadable();
		onSave(database);
		database.close();
	}

	/**
	 * Releases the GPS service in the background unless it is recording, stops callbacks and
	 * unbinds. The activity is looked up before the field is cleared so the unbind goes to the
	 * activity that bound.
	 */
	public void dispose()
	{
		if (!isServiceRecording())
			disableBackground();


		if (service != null)
			service.removeListener(this);

		callback = null;

		Activity activity = getActivity();
		if (activity != null)
			activity.unbindService(this);

		trackLayer = null;
		mapLayer = null;
		this.activity = null;
	}

	private boolean hasAdventure()
	{
		return (currentAdventure != null);
	}

	private void disableBackground()
	{
		if (service == null)
			return;

		AppBase.toggleService(AppBase.getInstance().createTrackingIntent(), false);
	}

	/**
	 * Returns true only when a new service session was started. A recording already running is
	 * first stopped with saveOnStop false, and if the service still reports recording, or anything
	 * throws, no session starts.
	 */
	private boolean startSession()
	{
		this.resumePending = false;

		if (isServiceRecording())
		{
			stopTracking(false);
		}

		clearOffRoute();

		if (service == null)
			return false;


		try
		{
			if (service.isRecording())
				return false;

			trackingData.refreshSettingsState();

			// Sign apps build the profile from the GPS time and distance intervals; the others use
			// the preferred activity type.
			if (Shared.AppConfig.isSupportsSigns())
			{
				Preferences prefs = Preferences.getInstance();
				trackSession = new ActivityProfile(prefs.getGpsTimeInterval(), prefs.getGpsDistanceInterval());
			}
			else
			{
				TrackingActivity.ActivityType type = Preferences.getInstance().getActivityType();
				trackSession = new ActivityProfile(type);
			}

			if (currentAdventure != null)
			{
				service.startAdventure(trackSession, currentAdventure.getId());
			}
			else
				service.startTracking(trackSession);

			if (trackLayer != null)
				trackLayer.setColor(trackSession.getColor());

			if (mapLayer != null)
				mapLayer.setVisible(true);
			long nAdventureid = (currentAdventure == null ? 0 : currentAdventure.getId());

			TrackingListeners.notifyTrackStarted(nAdventureid);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Prompts once at a time. Yes opens location settings and neutral dismisses, and both allow
	 * later prompts; no leaves the flag set, so this Tracker does not prompt again.
	 */
	@Override
	public void onGpsDisabled()
	{
		if (gpsPromptShown)
			return;

		gpsPromptShown = true;

		FragmentActivity oActivity = getActivity();
		if (oActivity == null)
			return;

		final AppDialog dialog = new AppDialog(oActivity);

		dialog.setPositiveAndNegativeRes(R.string.label_yes, R.string.label_no);
		dialog.setMessageRes(R.string.msg_no_gps_ask);
		dialog.setCallback(new AppDialog.DialogActions()
		{
			@Override
			public void onPositive()
			{
				if (true)
				{
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					oActivity.startActivity(intent);
				}

				dialog.dismiss();
				gpsPromptShown = false;
			}

			@Override
			public void onNegative()
			{
			}

			@Override
			public void onNeutral()
			{
				dialog.dismiss();
				gpsPromptShown = false;
			}
		});
		dialog.show();
	}

	/**
	 * Y is used as latitude, X as longitude and Z as altitude.
	 */
	public static TrackPoint toTrackPoint(Point point)
	{
		// The provider is not "gps", so provider checks treat this point as non-GPS.
		Location oLocation = new Location("fake");
		oLocation.setLatitude(point.getY());
		oLocation.setLongitude(point.getX());
		oLocation.setAltitude(point.getZ());
		return new TrackPoint(oLocation);
	}

	/**
	 * Loads the pointer SVG at size 35, copies it to a mutable ARGB bitmap and tints it by drawing
	 * it onto itself through a LightingColorFilter that multiplies by the colour. Returns null
	 * without an activity.
	 */
	private org.oscim.backend.canvas.Bitmap createMarkerBitmap(int color)
	{
		Activity oActivity = getActivity();
		if (oActivity == null)
			return null;

		Bitmap bitmap = SvgBitmap.svgBitmapFromAsset(pointerIconPath, 35);
		Bitmap oBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Paint oPaint = new Paint();

		LightingColorFilter oFilter = new LightingColorFilter(color, 1);
		oPaint.setColorFilter(oFilter);

		Canvas canvas = new Canvas(oBitmap);

		canvas.drawBitmap(oBitmap, 0f, 0f, oPaint);

		return AndroidGraphics.drawableToBitmap(new BitmapDrawable(oActivity.getResources(), oBitmap));
	}

	private void initMapLayer()
	{

		// Set before createMarkerBitmap, which reads it.
		pointerIconPath = "map/gps_pointer";

		Preferences prefs = Preferences.getInstance();
		int color = prefs.getGpsPointerColor();
		GpsPointerLayer pointerLayer = mapLayer;
		if (pointerLayer == null)
			return;

		pointerLayer.setColor(color);
		mapLayer.setIcon(createMarkerBitmap(color));
		mapLayer.setRotation(prefs.isGpsPointerRotation());
		mapLayer.setType(prefs.getGpsPointerType());
		mapLayer.setAccuracy(prefs.isGpsPointerAccuracy());
		mapLayer.setPosition(lastPoint);
	}

	@Override
	public void start()
	{
		if (service == null)
			return;

		try
		{
			// Registers the class as a GPS client; an exception when not in tracking mode is
			// ignored.
			service.addClient(Tracker.class);
			service.restartGps();
		}
		catch (Exception ex)
		{
			//Not in track mode no big deal
		}

		notifyServiceChanged();
	}

	@Override
	public void stop()
	{
		if (service == null)
			return;

		try
		{
			// Removes the client and stops service tracking without saving; errors are ignored.
			service.removeClient(Tracker.class);
			service.stopTracking(false);
		}
		catch (Exception ex)
		{
			//Not in tracking mode

		}

		notifyServiceChanged();
	}

	public static boolean isInstanceRecording()
	{
		if (instance == null)
			return false;

		return instance.isRecording();
	}

	public static Tracker getInstance()
	{
		return instance;
	}

	@Override
	public void setCallback(TrackingCallback listener)
	{
		this.listener = listener;
	}

	private void notifyServiceChanged()
	{
		if (callback == null)
			return;

		callback.onRefresh();
	}

	public Adventure getAdventure()
	{
		return currentAdventure;
	}

	/**
	 * Loads the stored track points into the track before it is shown for saving.
	 */
	private class TrackLoadTask extends AsyncTask<Track, Void, Track>
	{
		/**
		 * saveFlag is passed to discardOrSave as its recorded argument.
		 */
		private ProgressDialogFragment saveDialog;
		private boolean saveFlag;

		public TrackLoadTask(ProgressDialogFragment dialog, boolean flag)
		{
			this.saveDialog = dialog;
			this.saveFlag = flag;
		}

		@Override
		protected Track doInBackground(Track... params)
		{
			// Runs on a worker thread; the points are loaded under the track's own id.
			Track track = params[0];

			DatabaseWrapper database = Databases.getTempWritable();
			Cursor cs = database.query("select * from trackpoints order by _id", null);

			track.getPoints().load(cs, track.getTrackId());
			cs.close();
			database.close();

			return track;
		}

		@Override
		protected void onPostExecute(Track track)
		{
			// Runs on the UI thread, so it can close the progress dialog and open TrackDialog.
			saveDialog.dismiss();
			discardOrSave(track, saveFlag);
		}
	}
}
