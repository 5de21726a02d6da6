package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

/**
 * A snapshot of tracking state that can be read only through getters once it is built.
 */
public class TrackingDirections {
	public static enum TrackingTypeEnum {
		Stopped,
		Initializing,
		Tracking,
		TrackingOut,
		Wait
	}
	
	private long startTime;
	private TrackingTypeEnum trackingType;
	private boolean paused;
	private long duration;
	private float peakSpeed;
	private long interval;
	private long endTime;
	private long lastTime;
	private long elapsed;
	private AdventurePhoto photo;
	private Poi poi;
	private float speed;
	private TrackPoint nextPoint;
	private TrackPoint previousPoint;
	private TrackPoint currentPoint;
	private Arc firstArc;
	private Arc secondArc;

	/**
	 * Only the type is set here. Times, speeds and points stay at zero or null.
	 */
	public TrackingDirections(TrackingTypeEnum trackingType) {
		this.trackingType = trackingType;
	}
	
	public TrackingDirections(TrackingTypeEnum trackingType, 
			long startTime, 
			boolean paused, 
			TrackPoint previousPoint, 
			TrackPoint nextPoint, 
			long duration, 
			float speed, 
			TrackPoint currentPoint,
			long elapsed,
			float peakSpeed, 
			long interval, 
			long endTime, 
			long lastTime, 
			Arc firstArc,
			Arc secondArc,
			AdventurePhoto photo,
			Poi poi) 
	{
		this.trackingType = trackingType;
		this.startTime = startTime;
		this.paused = paused;
		this.previousPoint = previousPoint;
		this.duration = duration;
		this.speed = speed;
		this.nextPoint = nextPoint;
		this.currentPoint = currentPoint;
		this.elapsed = elapsed;
		this.peakSpeed = peakSpeed;
		this.interval = interval;
		this.endTime = endTime;
		this.lastTime = lastTime;
		this.firstArc = firstArc;
		this.secondArc = secondArc;
		
		// keep only whichever of photo and poi is closer to the current point
		if (poi != null && photo != null) {
			TrackPoint photoPoint = new TrackPoint(photo.getY(), photo.getY());
			
			// currentPoint must be non-null whenever both photo and poi are given. On equal
			// distances, the poi is kept.
			if (currentPoint.distanceTo(photoPoint) < currentPoint.distanceTo(poi.getPoint()))
				poi = null;
			else
				photo = null;
		}
		
		// When only one of the two is given, it is stored as it is.
		this.photo = photo;
		this.poi = poi;
	}
	
	public Arc getFirstArc() {
		return firstArc;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public Arc getSecondArc() {
		return secondArc;
	}

	public float getSpeed() {
		return speed;
	}

	public long getDuration() {
		return duration;
	}

	public float getPeakSpeed() {
		return peakSpeed;
	}

	public long getElapsed() {
		return elapsed;
	}

	public AdventurePhoto getPhoto() {
		return photo;
	}

	public Poi getPoi() {
		return poi;
	}

	public TrackPoint getPreviousPoint() {
		return previousPoint;
	}

	public TrackPoint getCurrentPoint() {
		return currentPoint;
	}

	public TrackingTypeEnum getTrackingType() {
		return trackingType;
	}

	public boolean isPaused() {
		return paused;
	}

}
