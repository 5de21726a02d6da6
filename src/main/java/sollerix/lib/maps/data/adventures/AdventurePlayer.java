/*
 * Plays an adventure's track back by moving a distance cursor along its points on a timer and
 * reporting interpolated positions to a listener. The constructor sets each point's segment length
 * and the total length. start() sets playing and reports the first point. scheduleTick then chains
 * one-shot Timer tasks, and each one calls tick, which adds speed to progress, builds a
 * PlaybackPoint through stateAtProgress and schedules the next task. A generation counter lets
 * only the most recently scheduled task run tick. stop() only clears playing, so the next tick
 * reports the last point and ends the chain.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackType;
import sollerix.lib.tracking.Tracker;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.oscim.core.GeoPoint;

public class AdventurePlayer
{
	// ****************************************************************************
	// PlaybackPoint Class
	// ****************************************************************************
	public class PlaybackPoint
	{
		// Public Fields
		public GeoPoint location;
		/**
		 * Index of the track point that starts the current segment, not of the nearest point.
		 */
		public int index;
		/**
		 * Length of the whole track, copied into every state.
		 */
		public double totalDistance;
		/**
		 * Distance covered along the track when this state was built, between 0 and totalDistance.
		 */
		public double progress;
		public double altitude;
		public TrackType.TrackTypeEnum trackType;
		/**
		 * Bearing from the segment's start point to the next point, or 0 at the last point.
		 */
		public float bearing;

		/**
		 * This class never sets both photo and poi: when both are found within the radius, only
		 * the closer one is kept.
		 */
		public AdventurePhoto photo;
		public Poi poi;

		// Constructor
		public PlaybackPoint(GeoPoint location, int index, double totalDistance, double progress,
							 double altitude, float bearing, TrackType.TrackTypeEnum trackType, AdventurePhoto photo, Poi poi)
		{
			this.location = location;
			this.index = index;
			this.totalDistance = totalDistance;
			this.progress = progress;
			this.altitude = altitude;
			this.trackType = trackType;
			this.bearing = bearing;

			this.photo = photo;
			this.poi = poi;
		}
	}

	// ****************************************************************************
	// PlaybackListener Interface
	// ****************************************************************************
	public interface PlaybackListener
	{
		// Methods
		public void onPlayingChanged(boolean paused);
		/**
		 * Sent by start() with the state of point 0.
		 */
		public void onFirstPoint(PlaybackPoint state);
		public void onLastPoint(PlaybackPoint state);
		/**
		 * arc is non-null only when playback has just moved onto a new point index.
		 */
		public void onPointChanged(PlaybackPoint state, Arc arc);
	}

	// Private Fields
	private PlaybackListener listener;
	private Adventure adventure;
	private PointList points;
	private double totalDistance;
	private final int skipCount = 5;
	/**
	 * Milliseconds between ticks on an ordinary step.
	 */
	private final int shortDelay = 100;
	/**
	 * Milliseconds to wait after a step that reached a point carrying an arc.
	 */
	private final int longDelay = 1000;
	private boolean paused;
	private boolean playing;
	/**
	 * Distance added to progress on each tick, scaled in the constructor by activity type.
	 */
	private double speed = 5;
	private double altitude;
	private double minAltitude = Double.MAX_VALUE, maxAltitude = Double.MIN_VALUE;
	/**
	 * Index last reported, compared on each step to detect entering a new segment.
	 */
	private int currentIndex;
	/**
	 * Distance played so far; tick clamps it to totalDistance at the end.
	 */
	private double progress;
	/**
	 * Radius passed to the nearest photo and nearest poi lookups.
	 */
	private static int SEARCH_RADIUS = 125;
	/**
	 * Raised by every scheduleTick call; a timer task runs tick only if it still holds the latest
	 * value.
	 */
	private int tickGeneration;

	// *********************************************************************
	// Constructor
	// *********************************************************************
	public AdventurePlayer(Context context, Adventure adventure)
	{
		// The listener is taken from the context only by type check, so an ordinary Context gives
		// a player that reports nothing.
		if (context instanceof PlaybackListener)
			listener = (PlaybackListener)context;

		this.adventure = adventure;
		this.points = adventure.getPoints();

		Point lastPoint = null;
		// The first point keeps whatever distance it already stores, and that value is included in
		// totalDistance.
		for (Point pt : this.adventure.getPoints())
		{
			if (pt.getZ() < minAltitude)
				minAltitude = pt.getZ();
			if (pt.getZ() > maxAltitude)
				maxAltitude = pt.getZ();

			// Each later point gets the length of the segment ending at it, with NaN treated as 0.
			// This makes a running sum of getDistance equal to the distance along the track.
			if (lastPoint != null)
			{
				double dist = pt.distanceTo(lastPoint);
				if (Double.isNaN(dist))
					dist = 0;
				pt.setDistance(dist);
			}
			totalDistance += pt.getDistance();
			lastPoint = pt;
		}

		// Base step of 5 per tick, multiplied by activity type; for example Car gives 25 and Boat
		// gives 50.
		speed = 5;
		if (adventure.getType() == Adventure.ActivityType.X4Extreme)
			speed *= 1.5;
		if (adventure.getType() == Adventure.ActivityType.X4Extreme)
			speed *= 1.5;
		if (adventure.getType() == Adventure.ActivityType.X4Normal)
			speed *= 2.0;
		if (adventure.getType() == Adventure.ActivityType.Suv)
			speed *= 3.0;
		if (adventure.getType() == Adventure.ActivityType.Car)
			speed *= 5.0;
		if (adventure.getType() == Adventure.ActivityType.Boat)
			speed *= 10.0;

		// Assumes the track has at least one point.
		this.altitude = points.get(0).getZ();
	}

	// *********************************************************************
	// Private
	// *********************************************************************

	// *********************************************************************
	// stateAt
	// *********************************************************************
	private PlaybackPoint stateAt(int idx)
	{
		// Builds the state exactly at point idx, with no interpolation.
		Point pt = points.get(idx);
		TrackPoint trackPoint = new TrackPoint(pt.getY(), pt.getX());

		AdventurePhoto photo = adventure.getPhotos().nearestWithin(trackPoint, SEARCH_RADIUS);
		Poi poi = adventure.getActivities().findNearestPoiWithin(trackPoint, SEARCH_RADIUS);
		// When both a photo and a poi are within range, the farther one is dropped; on a tie the
		// poi is kept.
		if ((poi != null) && (photo != null))
		{
			double poiDist = trackPoint.distanceTo(poi.getPoint());
			double photoDist = trackPoint.distanceTo(new TrackPoint(photo.getY(), photo.getX()));

			if (poiDist > photoDist)
				poi = null;
			else
				photo = null;
		}

		// The bearing is taken toward point idx + 1.
		return new PlaybackPoint(new GeoPoint(pt.getY(), pt.getX()), idx, totalDistance, progress, pt.getZ(), bearingAt(pt, idx + 1), pt.getTrackType(), photo, poi);
	}

	// *********************************************************************
	// bearingAt
	// *********************************************************************
	private float bearingAt(Point pt, int bearingIndex)
	{
		// The last point has no successor, so it gets bearing 0.
		if (bearingIndex < points.size())
		{
			TrackPoint trackPoint = Tracker.toTrackPoint(pt);
			TrackPoint nextPoint = Tracker.toTrackPoint(points.get(bearingIndex));
			return trackPoint.bearingTo(nextPoint);
		}

		return 0;
	}

	// *********************************************************************
	// stateAtProgress
	// *********************************************************************
	private PlaybackPoint stateAtProgress()
	{
		// Walks the running sum of segment lengths to find prevPoint, the last point whose
		// cumulative distance is below progress, and crtPoint, the first point at or past it.
		// Example: lengths 0,10,10,10 and progress 15 give prev = point 1 (cumulative 10) and crt
		// = point 2 (cumulative 20).
		int pointIndex = 0;
		double distance = 0;
		double prevDistance = 0;
		Point crtPoint = null;
		Point prevPoint = null;
		for (int i=0;i<points.size();i++)
		{
			crtPoint = points.get(i);
			distance += crtPoint.getDistance();
			if ((prevPoint == null) || (distance < progress))
			{
				pointIndex = i;
				prevDistance = distance;
				prevPoint = crtPoint;
				// No following point unless the loop breaks on a later one
				crtPoint = null;
				continue;
			}
			break;
		}

		// Null when progress is beyond the sum of all lengths, or when the track has a single
		// point.
		if ((prevPoint == null) || (crtPoint == null))
			return null;

		// Coordinates are interpolated as integer microdegrees, and altitude is truncated to whole
		// units.
		int dx0 = (int)(prevPoint.getX() * 1E6);
		int dy0 = (int)(prevPoint.getY() * 1E6);
		int dz0 = (int)prevPoint.getZ();
		double segmentProgress = progress - prevDistance;
		int dx = (int)(crtPoint.getX() * 1E6) - dx0;
		int dy = (int)(crtPoint.getY() * 1E6) - dy0;
		int dz = (int)crtPoint.getZ() - dz0;

		// A segment of length 2 with segmentProgress 1 moves half of dx and dy.
		dx0 += (dx * segmentProgress) / crtPoint.getDistance();
		dy0 += (dy * segmentProgress) / crtPoint.getDistance();
		// The interpolated altitude is also stored in the altitude field.
		altitude = (int)(dz0 + (segmentProgress * dz) / crtPoint.getDistance());

		// The photo, poi and bearing lookups use the segment's start point, not the interpolated
		// position.
		Point pt = points.get(pointIndex);
		TrackPoint trackPoint = new TrackPoint(pt.getY(), pt.getX());
		AdventurePhoto photo = adventure.getPhotos().nearestWithin(trackPoint, SEARCH_RADIUS);
		Poi poi = adventure.getActivities().findNearestPoiWithin(trackPoint, SEARCH_RADIUS);
		if ((poi != null) && (photo != null))
		{
			double poiDist = trackPoint.distanceTo(poi.getPoint());
			double photoDist = trackPoint.distanceTo(new TrackPoint(photo.getY(), photo.getX()));

			if (poiDist > photoDist)
				poi = null;
			else
				photo = null;
		}

		// dy0 and dx0 are the interpolated latitude and longitude in microdegrees.
		return new PlaybackPoint(new GeoPoint(dy0, dx0), pointIndex, totalDistance, progress, altitude, bearingAt(pt, pointIndex + 1), pt.getTrackType(), photo, poi);
	}

	// *********************************************************************
	// notifyState
	// *********************************************************************
	private void notifyState(PlaybackPoint state, Arc arc)
	{
		if (listener == null)
			return;

		listener.onPointChanged(state, arc);
	}

	// *********************************************************************
	// notifyPlayingChanged
	// *********************************************************************
	private void notifyPlayingChanged()
	{
		if (listener == null)
			return;
		listener.onPlayingChanged(paused);
	}

	// *********************************************************************
	// notifyFirstPoint
	// *********************************************************************
	private void notifyFirstPoint()
	{
		if (listener == null)
			return;
		listener.onFirstPoint(stateAt(0));
	}

	// *********************************************************************
	// notifyLastPoint
	// *********************************************************************
	private void notifyLastPoint()
	{
		if (listener == null)
			return;
		listener.onLastPoint(stateAt(points.size() - 1));
	}

	// *********************************************************************
	// scheduleTick
	// *********************************************************************
	private synchronized void scheduleTick(int delay)
	{
		// Clears paused, so any scheduled chain runs even if the caller did not reset the flag.
		paused = false;
		final int generation = ++tickGeneration;
		final Timer t = new Timer();
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Cancels the task's own Timer after its single run so that timer's thread can
				// end; every tick creates a new Timer.
				t.cancel();
				synchronized (AdventurePlayer.this)
				{
					// Runs tick while holding the player's lock, so it cannot overlap togglePause
					// or another scheduleTick. A task whose generation is stale does nothing.
					if (generation == tickGeneration)
						tick();
				}
			}
		}, delay);
	}

	// *********************************************************************
	// Tick
	// *********************************************************************
	private void tick()
	{
		// While paused, the tick returns without scheduling, which ends the chain until
		// togglePause schedules a new one.
		if (paused)
			return;
		// stop() was called since the last tick, so the last point is reported and no further tick
		// is scheduled.
		if (!playing)
		{
			notifyLastPoint();
			return;
		}

		progress += speed;

		// Reaching or passing the end clamps progress, stops playback and reports the last point
		// instead of an interpolated state.
		if (progress >= totalDistance)
		{
			progress = totalDistance;
			stop();
			notifyLastPoint();
			return;
		}

		PlaybackPoint ps = stateAtProgress();

		Arc arc = null;
		// An arc is attached only on the first step that lands in a new segment.
		if (currentIndex != ps.index)
		{
			currentIndex = ps.index;
			arc = adventure.getPoints().get(ps.index).getArc();
		}

		notifyState(ps, arc);
		int delay = arc != null? longDelay : shortDelay;

		scheduleTick(delay);
	}

	// *********************************************************************
	// Public
	// *********************************************************************

	// *********************************************************************
	// isPlaying
	// *********************************************************************
	public boolean isPlaying()
	{
		return playing;
	}

	// *********************************************************************
	// seekToPercent
	// *********************************************************************
	public void seekToPercent(int percent)
	{
		// Seeking works only during playback, and it leaves the player paused.
		if (!playing)
			return;

		// Pausing first makes any pending tick return without rescheduling; the caller resumes
		// through togglePause.
		paused = true;
		notifyPlayingChanged();

		// Example: with totalDistance 2000 and percent 25, progress becomes 500.
		progress = totalDistance / 100.0 * percent;
		PlaybackPoint state = stateAtProgress();
		// A null state happens for percent above 100 or a one-point track; progress is still
		// moved, but nothing is reported.
		if (state == null)
		{
			return;
		}

		Arc arc = null;
		if (currentIndex != state.index)
		{
			currentIndex = state.index;
			arc = adventure.getPoints().get(state.index).getArc();
		}

		notifyState(state, arc);
	}

	// *********************************************************************
	// togglePause
	// *********************************************************************
	public synchronized void togglePause()
	{
		if (!playing)
			return;

		// Resuming starts a fresh tick chain after shortDelay; pausing only sets the flag, and the
		// pending tick then returns.
		if (paused)
		{
			paused = false;
			scheduleTick(shortDelay);
		}
		else
			paused = true;

		// Reports the new paused value.
		notifyPlayingChanged();
	}

	// *********************************************************************
	// Start
	// *********************************************************************
	public void start()
	{
		// The reset to index 0 makes the first step into segment 1 or later carry that point's
		// arc.
		currentIndex = 0;
		if (listener == null)
			return;
		playing = true;
		notifyFirstPoint();
		// The first tick comes 1500 ms after the first point is reported.
		scheduleTick(1500);
	}

	// *********************************************************************
	// stop
	// *********************************************************************
	public void stop()
	{
		// Playback does not halt at once; the next tick sees the flag, reports the last point and
		// ends the chain.
		playing = false;
	}
}
