/*
 * Holds the ordered points of one track segment as GpxWaypoint objects, filled through
 * getOrCreatePoints and read back as TrackPoint copies through getPoints.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GpxTrackSegment {

	protected List<GpxWaypoint> points;
	protected String name;
	protected String extensions;

	/**
	 * Throws when no point has been added yet.
	 */
	public GpxWaypoint getLastPoint() {
		return points.get(points.size() - 1);
	}

	/**
	 * Builds a new copy on each call, keeping latitude, longitude and elevation. Changes to it are not
	 * stored.
	 */
	public Vector<TrackPoint> getPoints() {
		if (points == null) {
			points = new ArrayList<GpxWaypoint>();
		}

		Vector<TrackPoint> trackPoints = new Vector<TrackPoint>();
		for (GpxWaypoint wpt : points) {
			// Latitude and longitude must be set on every point; elevation carries over only when
			// not null.
			TrackPoint tp = new TrackPoint(wpt.getLatitude(),
					wpt.getLongitude());
			if (wpt.elevation != null) {
				tp.setAltitude(wpt.elevation.doubleValue());
			}
			trackPoints.add(tp);
		}

		return trackPoints;
	}

	public List<GpxWaypoint> getOrCreatePoints() {
		if (points == null) {
			points = new ArrayList<GpxWaypoint>();
		}
		return points;
	}

	public void setName(String value) {
		name = value;
	}

	public void setExtensions(String value) {
		extensions = value;
	}
}
