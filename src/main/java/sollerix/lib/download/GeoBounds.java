package sollerix.lib.download;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.routing.Route;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;

import org.json.JSONObject;

/**
 * Datastructure used to retain northern, southern, western and eastern bounds
 * of an area via latitude and longitude.
 */
public class GeoBounds extends org.oscim.core.BoundingBox {

    /**
     * A factor below this value is raised by it in expandByFactor rather than set to it, so 0.05
     * becomes 0.15 and -0.5 becomes -0.4.
     */
    private final double minScale = 0.1;
    /**
     * This is the upper limit for the factor in expandByFactor. Larger factors are set to exactly
     * this value.
     */
    private final double maxScale = 1.5;

    /**
     * Default constructor setting the four bounds. Be aware of order: south, west, north, east
	 * @param lat1 latitude of southern bound
	 * @param lon1 longitude of western bound
	 * @param lat2 latitude of northern bound
	 * @param lon2 longitude of eastern bound
	 */
	public GeoBounds(double lat1, double lon1, double lat2, double lon2) {
		super(lat1, lon1, lat2, lon2);

	}

	public GeoBounds(org.oscim.core.BoundingBox b) {
		// Copies the four values in the same order the four-argument constructor takes them.
		this(b.getMinLatitude(), b.getMinLongitude(), b.getMaxLatitude(), b.getMaxLongitude());
	}

	/**
	 * Bounds extended by adventure. Performs a few validations
	 * @param bounds given bounds to extend. May be valid or be overwritten.
	 * @param adventure adventure to which given bounds should be changed to. See description for details.
	 * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
	 */
	public static GeoBounds extendByAdventure(GeoBounds bounds, Adventure adventure) {
		if (adventure == null || adventure.getBoundingBox() == null)
			return bounds;

		// The box is copied into a new object, so the returned bounds never alias the adventure's
		// own box.
		GeoBounds adventureBounds = new GeoBounds(adventure.getBoundingBox());
		
		if (bounds == null) {
			// With no bounds yet, the result is a copy of the adventure box.
			bounds = new GeoBounds(adventureBounds.getMinLatitude(), adventureBounds.getMinLongitude(), adventureBounds.getMaxLatitude(), adventureBounds.getMaxLongitude());
		} else {
			// Takes the smaller of the two minimum values and the larger of the two maximum
			// values, so the result encloses both boxes. The same rule is used by every
			// extendBy method.
			double s = (bounds.getMinLatitude() < adventureBounds.getMinLatitude()) ? bounds.getMinLatitude() : adventureBounds.getMinLatitude();
			double w = (bounds.getMinLongitude() < adventureBounds.getMinLongitude()) ? bounds.getMinLongitude() : adventureBounds.getMinLongitude();
			double n = (adventureBounds.getMaxLatitude() > bounds.getMaxLatitude()) ? adventureBounds.getMaxLatitude() : bounds.getMaxLatitude();
			double e = (adventureBounds.getMaxLongitude() > bounds.getMaxLongitude()) ? adventureBounds.getMaxLongitude() : bounds.getMaxLongitude();
			bounds = new GeoBounds(s, w, n, e);
		}
		return bounds;
	}

	/**
	 * Bounds extended by poi. Performs a few validations
	 * @param bounds given bounds to extend. May be valid or be overwritten.
	 * @param poi POI to which given bounds should be changed to. See description for details.
	 * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
	 */
	public static GeoBounds extendByPoi(GeoBounds bounds, Poi poi) {
		if (poi == null)
			return bounds;
		
		if (bounds == null) {
			// A single point has no extent, so the first bounds are a box 0.002 wide in each axis
			// centred on it. For latitude 47.0 that gives 46.999 to 47.001.
			bounds = new GeoBounds(poi.getLatitude() - 0.001, poi.getLongitude() - 0.001, poi.getLatitude() + 0.001, poi.getLongitude() + 0.001);
		} else {
			double s = (bounds.getMinLatitude() < poi.getLatitude()) ? bounds.getMinLatitude() : poi.getLatitude();
			double w = (bounds.getMinLongitude() < poi.getLongitude()) ? bounds.getMinLongitude() : poi.getLongitude();
			double n = (poi.getLatitude() > bounds.getMaxLatitude()) ? poi.getLatitude() : bounds.getMaxLatitude();
			double e = (poi.getLongitude() > bounds.getMaxLongitude()) ? poi.getLongitude() : bounds.getMaxLongitude();
			bounds = new GeoBounds(s, w, n, e);
		}
		return bounds;
	}

	/**
	 * Bounds extended by point. Performs a few validations
	 * @param bounds given bounds to extend. May be valid or be overwritten.
	 * @param point Point to which given bounds should be changed to. See description for details.
	 * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
	 */
	public static GeoBounds extendByPoint(GeoBounds bounds, Point point) {
		if (point == null)
			return bounds;
		
		if (bounds == null) {
			// Y goes into the latitude positions and X into the longitude positions of the
			// constructor.
			bounds = new GeoBounds(point.getY() - 0.001, point.getX() - 0.001, point.getY() + 0.001, point.getX() + 0.001);
		} else {
			double s = (bounds.getMinLatitude() < point.getY()) ? bounds.getMinLatitude() : point.getY();
			double w = (bounds.getMinLongitude() < point.getX()) ? bounds.getMinLongitude() : point.getX();
			double n = (point.getY() > bounds.getMaxLatitude()) ? point.getY() : bounds.getMaxLatitude();
			double e = (point.getX() > bounds.getMaxLongitude()) ? point.getX() : bounds.getMaxLongitude();
			bounds = new GeoBounds(s, w, n, e);
		}
		return bounds;
	}

	/**
	 * Bounds extended by marker. Performs a few validations
	 * @param bounds given bounds to extend. May be valid or be overwritten.
	 * @param trackPoint Trackpoint to which given bounds should be extended to. See description for details.
	 * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
	 */
	public static GeoBounds extendByTrackPoint(GeoBounds bounds, TrackPoint trackPoint) {
		if (trackPoint == null)
			return bounds;

		if (bounds == null) {
			bounds = new GeoBounds(trackPoint.getLatitude() - 0.001, trackPoint.getLongitude() - 0.001, trackPoint.getLatitude() + 0.001, trackPoint.getLongitude() + 0.001);
		} else {
			double s = (bounds.getMinLatitude() < trackPoint.getLatitude()) ? bounds.getMinLatitude() : trackPoint.getLatitude();
			double w = (bounds.getMinLongitude() < trackPoint.getLongitude()) ? bounds.getMinLongitude() : trackPoint.getLongitude();
			double n = (trackPoint.getLatitude() > bounds.getMaxLatitude()) ? trackPoint.getLatitude() : bounds.getMaxLatitude();
			double e = (trackPoint.getLongitude() > bounds.getMaxLongitude()) ? trackPoint.getLongitude() : bounds.getMaxLongitude();
			bounds = new GeoBounds(s, w, n, e);
		}
		return bounds;

	}

	/**
	 * Bounds extended by marker. Performs a few validations
	 * @param bounds given bounds to extend. May be valid or be overwritten.
	 * @param marker marker to which given bounds should be changed to. See description for details.
	 * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
	 */
	public static GeoBounds extendByMarker(GeoBounds bounds, Waypoint marker) {
		if (marker == null)
			return bounds;

		if (bounds == null) {
			bounds = new GeoBounds(marker.getLat() - 0.001, marker.getLon() - 0.001, marker.getLat() + 0.001, marker.getLon() + 0.001);
		} else {
			double s = (bounds.getMinLatitude() < marker.getLat()) ? bounds.getMinLatitude() : marker.getLat();
			double w = (bounds.getMinLongitude() < marker.getLon()) ? bounds.getMinLongitude() : marker.getLon();
			double n = (marker.getLat() > bounds.getMaxLatitude()) ? marker.getLat() : bounds.getMaxLatitude();
			double e = (marker.getLon() > bounds.getMaxLongitude()) ? marker.getLon() : bounds.getMaxLongitude();
			bounds = new GeoBounds(s, w, n, e);
		}
		return bounds;
	}

    /**
     * Bounds extended by markers and tracks found in document.
     *
     * @param bounds given bounds to extend. May be valid or be overwritten.
     * @param document Trackdocument to which given bounds should be changed to. See description for details.
     * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
     */
    public static GeoBounds extendByTrackDocument(GeoBounds bounds, Project document) {
        if (document == null)
            return bounds;

        // Extend bounds by track
        for (Track track : document.getTracks()) {
            // A null bounds stays null through every loop if the document contributes nothing. The
            // four lists are iterated without null checks, so the document must return non-null
            // lists.
            bounds = extendByTrack(bounds, track);
        }

        for (Waypoint marker : document.getWaypoints()) {
            bounds = extendByMarker(bounds, marker);
        }

        for (Sign s : document.getSigns()) {
            // A sign or work item whose point is null is skipped inside extendByTrackPoint.
            bounds = extendByTrackPoint(bounds, s.getPoint());
        }
        for (WorkItem item : document.getWorkItems()) {
            bounds = extendByTrackPoint(bounds, item.getPoint());
        }

        return bounds;
    }

	/**
	 * Bounds extended by the bounds of a route.
	 * @param bounds given bounds to extend. May be valid or be overwritten.
	 * @param route route to which given bounds should be changed to. See description for details.
	 * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
	 */
	public static GeoBounds extendByRoute(GeoBounds bounds, Route route) {
		if (route == null)
			return bounds;

		org.oscim.core.BoundingBox b = route.getBoundsOrCompute();
		// A route whose bounds cannot be obtained leaves the bounds unchanged.
		if (b == null)
			return bounds;

		if (bounds == null) {
			bounds = new GeoBounds(b.getMinLatitude(), b.getMinLongitude(), b.getMaxLatitude(), b.getMaxLongitude());
        } else {
            double s = (bounds.getMinLatitude() < b.getMinLatitude()) ? bounds.getMinLatitude() : b.getMinLatitude();
            double w = (bounds.getMinLongitude() < b.getMinLongitude()) ? bounds.getMinLongitude() : b.getMinLongitude();
            double n = (b.getMaxLatitude() > bounds.getMaxLatitude()) ? b.getMaxLatitude() : bounds.getMaxLatitude();
            double e = (b.getMaxLongitude() > bounds.getMaxLongitude()) ? b.getMaxLongitude() : bounds.getMaxLongitude();
            bounds = new GeoBounds(s, w, n, e);
        }
        return bounds;
    }

    /**
     * Bounds extended by Points found in track.
     *
     * @param bounds given bounds to extend. May be valid or be overwritten.
     * @param track Track of which bounds shall be extended. May be valid or null.
     * @return extended bounds as described in doc of {@link #extendByMarker(GeoBounds, Waypoint)}
     */
    public static GeoBounds extendByTrack(GeoBounds bounds, Track track) {
        // The point count is checked before asking for the track's bounds, so an empty track never
        // contributes.
        if (track == null || track.getPointsCount() == 0)
            return bounds;

        org.oscim.core.BoundingBox b = track.getBounds();
        if (b == null)
            return bounds;

        if (bounds == null) {
            bounds = new GeoBounds(b.getMinLatitude(), b.getMinLongitude(), b.getMaxLatitude(), b.getMaxLongitude());
        } else {
            double s = (bounds.getMinLatitude() < b.getMinLatitude()) ? bounds.getMinLatitude() : b.getMinLatitude();
            double w = (bounds.getMinLongitude() < b.getMinLongitude()) ? bounds.getMinLongitude() : b.getMinLongitude();
            double n = (b.getMaxLatitude() > bounds.getMaxLatitude()) ? b.getMaxLatitude() : bounds.getMaxLatitude();
            double e = (b.getMaxLongitude() > bounds.getMaxLongitude()) ? b.getMaxLongitude() : bounds.getMaxLongitude();
			bounds = new GeoBounds(s, w, n, e);
		}
		return bounds;
	}

	
	/**
	 * Reads and validates north, west, south and east from JSON object. Data is 
	 * used only if none of the values is zero.
	 *
	 * @param jo             JSON object containing values
	 * @return a new GeoBounds object on success, {@code null} otherwise
	 */
	public static GeoBounds fromJson(JSONObject jo) {
		// Any missing or non-numeric key reads as 0 and yields null. A real coordinate of exactly
		// 0.0 also yields null. Keys are passed in constructor order: miny, minx, maxy, maxx.
		double s = getJsonDouble(jo, "miny");
		if (s == 0) return null;
		double w = getJsonDouble(jo, "minx");
		if (w == 0) return null;
		double n = getJsonDouble(jo, "maxy");
		if (n == 0) return null;
		double e = getJsonDouble(jo, "maxx");
		if (e == 0) return null;
		return new GeoBounds(s, w, n ,e);
	}
	
	
	/** 
	 * Reads a string containing four numeric values. The values will be
	 * used only if none is zero.
	 *
	 * @param s               string containing values separated by comma 
	 * @return a new GeoBounds object on success, {@code null} otherwise
	 */
	public static GeoBounds parse(String s) {
		if (s == null) return null;
		s = s.trim();
		if (s.length() == 0) return null;
		// Only the first four fields are used and extra fields are ignored. split drops trailing
		// empty fields, so "1,2,3," has three fields and yields null.
		String[] v = s.split(",");
		if (v.length < 4) return null;
		double south = parseCoordinate(v[0]);
		if (south == 0) return null;
		double w = parseCoordinate(v[1]);
		if (w == 0) return null;
		double n = parseCoordinate(v[2]);
		if (n == 0) return null;
		double e = parseCoordinate(v[3]);
		if (e == 0) return null;
		return new GeoBounds(south, w, n ,e);
	}
	

	/**
	 * Parses a coordinate value
	 * @param s coordinate value in string representation
	 * @return double value of the string, 0.0 if it could not be parsed
	 */
	private static double parseCoordinate(String s) {
		double value = 0.0;
		if (s == null) return value;
		s = s.trim();
		if (s.length() == 0) return value;
		try {
			// Any parse failure leaves 0.0, which the caller treats as absent.
			value = Double.parseDouble(s);
		} catch (Exception ex) {
			
		}
		return value;
	}
	

	/**
	 * Returns a value from a JSON object identified by the value of 
	 * parameter {@code name}. Returns requested value or 0.0 if it was not 
	 * possible to parse the JSON value.
	 * 
	 * @param jo         JSON object to be searched
	 * @param name       name identifying a numeric value
	 * @return           double value or 0.0 on failure
	 */
	private static double getJsonDouble(JSONObject jo, String name) {
		try {
			return jo.getDouble(name);
		} catch (Exception ex) {
			return 0;
		}
	}

	
	/** 
	 * Gets whether all four verticies are set, i.e. neither zero nor the 999 / -999 placeholders.
	 *
	 * @return indicates if verticies are all set
	 */
	public boolean isValid() {
		// The placeholder is 999 for the minimums and -999 for the maximums. Zero counts as unset
		// for all four.
		return getMinLatitude() != 0 && getMinLatitude() != 999
                && getMaxLatitude() != 0 && getMaxLatitude() != -999
                && getMinLongitude() != 0 && getMinLongitude() != 999
                && getMaxLongitude() != 0 && getMaxLongitude() != -999;
	}
	

	/**
	 * Gets the distance between the passed point and the corner of the bounding-box which is the farthest away.
     * This might be NE, NW, SE or SW, depending on where the passed point is located.
	 *
	 * @param point   point to which distance should be given
	 * @return distance between point and bound
	 */
	public double maxDistanceTo(TrackPoint point) {
		// A null point returns the largest double, so it compares as farther than any real point.
		if (point == null)
			return Double.MAX_VALUE;

		double distance = 0;
		// The four corners are the d/e, d/g, f/e and f/g pairs. The result is the largest of the
		// four distances.
		double d = (new TrackPoint(this.getMaxLatitude(), this.getMaxLongitude())).distanceTo(point);
		double d2 = (new TrackPoint(this.getMaxLatitude(), this.getMinLongitude())).distanceTo(point);
		distance = (d2 > d) ? d2 : d;
		double d3 = (new TrackPoint(this.getMinLatitude(), this.getMaxLongitude())).distanceTo(point);
		distance = (d3 > distance) ? d3 : distance;
		double d4 = (new TrackPoint(this.getMinLatitude(), this.getMinLongitude())).distanceTo(point);
		distance = (d4 > distance) ? d4 : distance;
		
		return distance;
	}
	
	
	/**
	 * Checks if a given point lies within the bounds of this rectangle.
	 * @param point - point which should lie within bounds
	 * @return true if point is within bounds
	 */
	public boolean containsPoint(TrackPoint point) {
		if (point == null)
			return false;

		// Edges are inclusive, so a point lying exactly on a bound counts as contained.
		if (point.getLatitude() > super.getMaxLatitude())
			return false;
		else if (point.getLatitude() < super.getMinLatitude())
			return false;
		else if (point.getLongitude() > super.getMaxLongitude())
			return false;
		else if (point.getLongitude() < super.getMinLongitude())
			return false;

		return true;
	}


    /**
     * Bounds extended by the base class with an argument of 1000.
     */
    public GeoBounds buffered() {
        // The result is wrapped through the copy constructor so callers get a GeoBounds.
        return new GeoBounds(extendMeters(1000));
    }

    /**
     * Expands the bounds at every side by the given number of meters.
     *
     * @param meters distance to add on every side
     * @return expanded bounds, or these bounds if meters is 0
     */
    public GeoBounds expandMeters(double meters) {
        // A negative value shrinks the box on every side.
        if (meters == 0d)
            return this;

        // ~1 meter in degrees of latitude
        final double meter_dlat = 8.983152841195214e-06d;

        // For 100 m each side moves by about 0.000898 in latitude and about 0.001144 in longitude.
        // The longitude step is the same at every latitude.
        final double s = super.getMinLatitude() - (meters * meter_dlat);
        final double n = super.getMaxLatitude() + (meters * meter_dlat);

        // ~1 meter in degrees of longitude
        final double meter_dlon = 1.1442346675429749e-05d;

        final double w = super.getMinLongitude() - (meters * meter_dlon);
        final double e = super.getMaxLongitude() + (meters * meter_dlon);

        return new GeoBounds(s, w, n, e);
    }

	@Override
	public String toString() {
		// The output is the comma form that parse reads back, in constructor order. If any value
		// is 0, parsing it returns null.
		return Double.toString(super.getMinLatitude()) + "," + Double.toString(super.getMinLongitude()) + "," + Double.toString(super.getMaxLatitude()) + "," + Double.toString(super.getMaxLongitude());
	}
	
	/**
	 * Expands the bounds in each direction by 1.1 times their span
	 * @return bounds with expanded bounding-box
	 */
	public GeoBounds expandSlightly() {
		// Each side moves out by 1.1 times the span, so the total span becomes 3.2 times the
		// original. A span of 0.02 grows to 0.064.
		return expandByFactor(1.1);
	}
	
	/**
	 * Expands the bounds in each direction by the given factor of their span
	 * @param factor factor by which the bounds should be expanded
	 * @return expanded bounds; a factor below 0.1 is raised by 0.1, a factor above 1.5 is set to 1.5.
	 */
	public GeoBounds expandByFactor(double factor) {
		if (factor < minScale)
			factor = factor + minScale;
		if (factor > maxScale)
			factor = maxScale;
		
		// latDiff is added on both sides, so the new span is the old span times (1 + 2 * factor).
		double latDiff = (super.getMaxLatitude() - super.getMinLatitude()) * factor;
		double s = super.getMinLatitude() - latDiff;
		double n = super.getMaxLatitude() + latDiff;
		
		double lonDiff = (super.getMaxLongitude() - super.getMinLongitude()) * factor;
		double w = super.getMinLongitude() - lonDiff;
		double e = super.getMaxLongitude() + lonDiff;
		
		return new GeoBounds(s, w, n, e);
	}
}
