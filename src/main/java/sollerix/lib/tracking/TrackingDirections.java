/*
 * Holds one snapshot of route guidance: tracking state, position, next and last points, distances,
 * heading and direction, the current and next arc, and at most one nearby photo or poi. All values
 * are set in a constructor and only read back through getters afterwards. The single-argument
 * constructor sets just the type.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.AdventurePhoto;
import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Poi;

public class TrackingDirections {
	/**
	 * Only stored and returned here; this class attaches no behavior to any state.
	 */
	public static enum TrackingTypeEnum {
		Stopped,
		Initializing,
		Tracking,
		TrackingOut,
		Wait
	}
	
	private long timestamp;
	private TrackingTypeEnum type;
	private boolean onArc;
	private long duration;
	private float direction;
	/**
	 * Stored as given; the constructor checks no relation between coveredDistance, totalDistance
	 * and totalLength.
	 */
	private long coveredDistance;
	private long totalDistance;
	private long totalLength;
	private long distance;
	private AdventurePhoto photo;
	private Poi poi;
	private float heading;
	private TrackPoint nextPoint;
	private TrackPoint position;
	private TrackPoint lastPoint;
	private Arc currentArc;
	private Arc nextArc;

	/**
	 * Every other getter then returns 0, false or null.
	 */
	public TrackingDirections(TrackingTypeEnum trackingType) {
		this.type = trackingType;
	}
	
	public TrackingDirections(TrackingTypeEnum trackingType, 
			long timestamp, 
			boolean onArc, 
			TrackPoint position, 
			TrackPoint nextPoint, 
			long duration, 
			float heading, 
			TrackPoint lastPoint,
			long distance,
			float direction, 
			long coveredDistance, 
			long totalDistance, 
			long totalLength, 
			Arc currentArc,
			Arc nextArc,
			AdventurePhoto photo,
			Poi poi) 
	{
		this.type = trackingType;
		this.timestamp = timestamp;
		this.onArc = onArc;
		this.position = position;
		this.duration = duration;
		this.heading = heading;
		this.nextPoint = nextPoint;
		this.lastPoint = lastPoint;
		this.distance = distance;
		this.direction = direction;
		this.coveredDistance = coveredDistance;
		this.totalDistance = totalDistance;
		this.totalLength = totalLength;
		this.currentArc = currentArc;
		this.nextArc = nextArc;
		
		// keep only whichever of photo and poi is closer to the current point
		if (poi != null && photo != null) {
			// Built from the photo's Y then X so it can be measured with distanceTo against
			// lastPoint.
			TrackPoint photoPoint = new TrackPoint(photo.getY(), photo.getX());
			
			// lastPoint must be non-null whenever both photo and poi are given. On equal
			// distances, the poi is kept.
			if (lastPoint.distanceTo(photoPoint) < lastPoint.distanceTo(poi.getPoint()))
				poi = null;
			else
				photo = null;
		}
		
		// When only one of photo and poi is given, or neither, the arguments are stored as passed.
		this.photo = photo;
		this.poi = poi;
	}
	
	public Arc getCurrentArc() {
		return currentArc;
	}

	public Arc getNextArc() {
		return nextArc;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDistance() {
		return distance;
	}

	public long getCoveredDistance() {
		return coveredDistance;
	}

	public long getTotalDistance() {
		return totalDistance;
	}

	public long getTotalLength() {
		return totalLength;
	}

	public float getDirection() {
		return direction;
	}

	public float getHeading() {
		return heading;
	}

	public AdventurePhoto getPhoto() {
		return photo;
	}

	public Poi getPoi() {
		return poi;
	}

	public TrackPoint getPosition() {
		return position;
	}

	public TrackPoint getLastPoint() {
		return lastPoint;
	}

	public TrackingTypeEnum getType() {
		return type;
	}

	public boolean isOnArc() {
		return onArc;
	}

}
