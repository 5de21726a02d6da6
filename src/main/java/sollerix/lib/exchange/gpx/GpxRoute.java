/*
 * Holds one GPX route as read from a file: its descriptive fields plus an ordered list of
 * GpxWaypoint points. Points are added through getOrCreatePoints, and getPoints turns them into
 * new TrackPoint objects for the rest of the app.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.tracking.TrackPoint;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GpxRoute {

	protected String name;
	protected String comment;
	protected String description;
	protected String source;
	protected List<GpxLink> links;
	protected BigInteger number;
	protected String type;
	protected List<GpxWaypoint> points;
	protected String symbol;
	protected String extensions;

	public GpxRoute() {
		super();
	}

	/**
	 * If there are no links, one empty link is added and returned, as for a waypoint.
	 */
	public GpxLink getLastLink() {
		if (links == null) {
			links = new ArrayList<GpxLink>();
		}
		if (links.size() == 0) {
			links.add(new GpxLink());
		}
		return links.get(links.size() - 1);
	}

	/**
	 * Throws unless at least one point has been added.
	 */
	public GpxWaypoint getLastPoint() {
		return points.get(points.size() - 1);
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a fresh copy holding latitude, longitude and elevation. Adding to it does not change the
	 * route.
	 */
	public Vector<TrackPoint> getPoints() {
		// Allocating here lets a route with no points yield an empty result rather than fail.
		if (points == null) {
			points = new ArrayList<GpxWaypoint>();
		}
		Vector<TrackPoint> trackPoints = new Vector<TrackPoint>();
		for (GpxWaypoint wpt : points) {
			// Each point needs latitude and longitude set, since getLatitude converts them from
			// BigDecimal. Elevation is copied only when present, and time, name and the other
			// fields are dropped.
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

	public void setComment(String value) {
		comment = value;
	}

	public void setDescription(String value) {
		description = value;
	}

	public void setSource(String value) {
		source = value;
	}

	public void setType(String value) {
		type = value;
	}

	public void setName(String value) {
		name = value;
	}

	public void setNumber(BigInteger value) {
		number = value;
	}

	public void setSymbol(String value) {
		symbol = value;
	}

	public void setExtensions(String value) {
		extensions = value;
	}
}
