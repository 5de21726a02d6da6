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
public class GeoBounds extends org.oscim.core.a_2 {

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

	public GeoBounds(org.oscim.core.a_2 b) {
		// Copies the four values in the same order the four-argument constructor takes them.
		this(b.f(), b.g(), b.d(), b.e());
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
			bounds = new GeoBounds(adventureBounds.f(), adventureBounds.g(), adventureBounds.d(), adventureBounds.e());
		} else {
			// Takes the smaller of the two f() and g() values and the larger of the two d() and
			// e() values, so the result encloses both boxes. The same rule is used by every
			// extendBy method.
			double n = (bounds.f() < adventureBounds.f()) ? bounds.f() : adventureBounds.f();
			double w = (bounds.g() < adventureBounds.g()) ? bounds.g() : adventureBounds.g();
			double s = (adventureBounds.d() > bounds.d()) ? adventureBounds.d() : bounds.d();
			double e = (adventureBounds.e() > bounds.e()) ? adventureBounds.e() : bounds.e();
			bounds = new GeoBounds(n, w, s, e);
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
			double n = (bounds.f() < poi.getLatitude()) ? bounds.f() : poi.getLatitude();
			double w = (bounds.g() < poi.getLongitude()) ? bounds.g() : poi.getLongitude();
			double s = (poi.getLatitude() > bounds.d()) ? poi.getLatitude() : bounds.d();
			double e = (poi.getLongitude() > bounds.e()) ? poi.getLongitude() : bounds.e();
			bounds = new GeoBounds(n, w, s, e);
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
			double n = (bounds.f() < point.getY()) ? bounds.f() : point.getY();
			double w = (bounds.g() < point.getX()) ? bounds.g() : point.getX();
			double s = (point.getY() > bounds.d()) ? point.getY() : bounds.d();
			double e = (point.getX() > bounds.e()) ? point.getX() : bounds.e();
			bounds = new GeoBounds(n, w, s, e);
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
			double n = (bounds.f() < trackPoint.getLatitude()) ? bounds.f() : trackPoint.getLatitude();
			double w = (bounds.g() < trackPoint.getLongitude()) ? bounds.g() : trackPoint.getLongitude();
			double s = (trackPoint.getLatitude() > bounds.d()) ? trackPoint.getLatitude() : bounds.d();
			double e = (trackPoint.getLongitude() > bounds.e()) ? trackPoint.getLongitude() : bounds.e();
			bounds = new GeoBounds(n, w, s, e);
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
			double n = (bounds.f() < marker.getLat()) ? bounds.f() : marker.getLat();
			double w = (bounds.g() < marker.getLon()) ? bounds.g() : marker.getLon();
			double s = (marker.getLat() > bounds.d()) ? marker.getLat() : bounds.d();
			double e = (marker.getLon() > bounds.e()) ? marker.getLon() : bounds.e();
			bounds = new GeoBounds(n, w, s, e);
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

        for (Waypoint marker : document.getClosed()) {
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

		org.oscim.core.a_2 b = route.getBoundsOrCompute();
		// A route whose bounds cannot be obtained leaves the bounds unchanged.
		if (b == null)
			return bounds;

		if (bounds == null) {
			bounds = new GeoBounds(b.f(), b.g(), b.d(), b.e());
        } else {
            double n = (bounds.f() < b.f()) ? bounds.f() : b.f();
            double w = (bounds.g() < b.g()) ? bounds.g() : b.g();
            double s = (b.d() > bounds.d()) ? b.d() : bounds.d();
            double e = (b.e() > bounds.e()) ? b.e() : bounds.e();
            bounds = new GeoBounds(n, w, s, e);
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

        org.oscim.core.a_2 b = track.getBounds();
        if (b == null)
            return bounds;

        if (bounds == null) {
            bounds = new GeoBounds(b.f(), b.g(), b.d(), b.e());
        } else {
            double n = (bounds.f() < b.f()) ? bounds.f() : b.f();
            double w = (bounds.g() < b.g()) ? bounds.g() : b.g();
            double s = (b.d() > bounds.d()) ? b.d() : bounds.d();
            double e = (b.e() > bounds.e()) ? b.e() : bounds.e();
			bounds = new GeoBounds(n, w, s, e);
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
		double s1 = parseCoordinate(v[0]);
		if (s1 == 0) return null;
		double w = parseCoordinate(v[1]);
		if (w == 0) return null;
		double n = parseCoordinate(v[2]);
		if (n == 0) return null;
		double e = parseCoordinate(v[3]);
		if (e == 0) return null;
		return new GeoBounds(s1, w, n ,e);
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
		// The placeholder is 999 for f() and g() and -999 for d() and e(). Zero counts as unset
		// for all four.
		return f() != 0 && f() != 999
                && d() != 0 && d() != -999
                && g() != 0 && g() != 999
                && e() != 0 && e() != -999;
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
		double d = (new TrackPoint(this.d(), this.e())).distanceTo(point);
		double d2 = (new TrackPoint(this.d(), this.g())).distanceTo(point);
		distance = (d2 > d) ? d2 : d;
		double d3 = (new TrackPoint(this.f(), this.e())).distanceTo(point);
		distance = (d3 > distance) ? d3 : distance;
		double d4 = (new TrackPoint(this.f(), this.g())).distanceTo(point);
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
		if (point.getLatitude() > super.d())
			return false;
		else if (point.getLatitude() < super.f())
			return false;
		else if (point.getLongitude() > super.e())
			return false;
		else if (point.getLongitude() < super.g())
			return false;

		return true;
	}


    /**
     * Bounds extended by the base class with an argument of 1000.
     */
    public GeoBounds buffered() {
        // The result is wrapped through the copy constructor so callers get a GeoBounds.
        return new GeoBounds(b(1000));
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
        final double n = super.f() - (meters * meter_dlat);
        final double s = super.d() + (meters * meter_dlat);

        // ~1 meter in degrees of longitude
        final double meter_dlon = 1.1442346675429749e-05d;

        final double w = super.g() - (meters * meter_dlon);
        final double e = super.e() + (meters * meter_dlon);

        return new GeoBounds(n, w, s, e);
    }

	@Override
	public String toString() {
		// The output is the comma form that parse reads back, in constructor order. If any value
		// is 0, parsing it returns null.
		return Double.toString(super.f()) + "," + Double.toString(super.g()) + "," + Double.toString(super.d()) + "," + Double.toString(super.e());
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
		double latDiff = (super.d() - super.f()) * factor;
		double n = super.f() - latDiff;
		double s = super.d() + latDiff;
		
		double lonDiff = (super.e() - super.g()) * factor;
		double w = super.g() - lonDiff;
		double e = super.e() + lonDiff;
		
		return new GeoBounds(n, w, s, e);
	}
}
