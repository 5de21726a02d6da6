/*
 * Converts WGS84 latitude/longitude in degrees to easting/northing on a transverse Mercator grid
 * around Greece. transform rejects points outside a rough degree box and shifts the point to the
 * GR87 datum: it goes to geocentric XYZ, adds the datum offsets, and iterates back to latitude. It
 * then projects the point on the GR87 ellipsoid and rejects results outside a fixed grid box.
 * Ellipsoid, Cartesian and Geodetic are plain holders that the helpers fill in place, and angles
 * passed between helpers are in radians.
 */
package sollerix.lib.gps;

public class CoordinateConverter {

	private enum Datum {
		GR87, WGS84;
	}

	/**
	 * Both datums share the 6378137 m semi-major axis and the grid settings (500000 m false
	 * easting, 0.9996 scale); only the flattening and the XYZ offset differ, and WGS84 has no
	 * offset.
	 */
	private void initEllipsoid(Ellipsoid e, Datum datum) {
		e.semiMajorAxis = 6378137.0;
		if (datum == Datum.GR87) {
			e.flattening = 0.003352810681182319;

			// approximate XYZ shift between WGS84 and GGRS87
			e.dx = -199.72;
			e.dy = 74.03;
			e.dz = 246.02;
		} else {
			e.flattening = 0.0033528106647474805;
			e.dx = 0.0;
			e.dy = 0.0;
			e.dz = 0.0;
		}
		e.eccentricitySq = 1 - (1 - e.flattening) * (1 - e.flattening);
		e.falseEasting = 500000;
		e.centralMeridian = 0.418879020478639; // 24 degrees in radians
		e.scaleFactor = 0.9996;
		e.secondEccentricitySq = e.eccentricitySq / (1 - e.eccentricitySq);
	}

	private double primeVerticalRadius(double sinPhi, Ellipsoid e) {
		return e.semiMajorAxis / Math.sqrt(1 - (e.eccentricitySq * sinPhi * sinPhi));
	}

	/**
	 * Turns geodetic radians into geocentric XYZ, with N taken from primeVerticalRadius and height
	 * taken as zero, so z uses N(1 − e²) for a point on the surface.
	 */
	private void toCartesian(double phi, double lambda, Cartesian c, Ellipsoid e) {
		c.x = primeVerticalRadius(Math.sin(phi), e) * Math.cos(phi) * Math.cos(lambda);
		c.y = primeVerticalRadius(Math.sin(phi), e) * Math.cos(phi) * Math.sin(lambda);
		c.z = primeVerticalRadius(Math.sin(phi), e) * (1 - e.eccentricitySq) * Math.sin(phi);
	}

	/**
	 * Gives a rough guess for solveLatitude: latitude from asin(z/a), clamped at ±90°, and
	 * longitude from atan(y/x), with |x| ≤ 0.001 m taken as ±90° to avoid dividing by almost zero.
	 */
	private void toGeodetic(double x, double y, double z, Geodetic g, double semiMajorAxis) {
		if (Math.abs(z) < semiMajorAxis) {
			g.latitude = arcsin(z / semiMajorAxis);
		} else if (z > 0.0) {
			g.latitude = Math.PI / 2;
		} else {
			g.latitude = -Math.PI / 2;
		}
		if (Math.abs(x) > 0.001) {
			g.longitude = Math.atan(y / x);
		} else if (y > 0.0) {
			g.longitude = Math.PI / 2;
		} else {
			g.longitude = -Math.PI / 2;
		}
		if (x < 0.0) {
			g.longitude = Math.PI - g.longitude;
		}
	}

	/**
	 * Keeps the longitude from toGeodetic and iterates φ = atan((z + e² N sinφ)/p), where p is the
	 * distance from the Z axis, starting from atan(z(1 + e'²)/p). semiMajorAxis is reused to hold
	 * the previous N, so the first pass compares N with a; the loop stops once N changes by at
	 * most 0.00005 m or after 100 passes.
	 */
	private void solveLatitude(double x, double y, double z, Geodetic g, Ellipsoid wgs84) {
		long count = 0;
		double semiMajorAxis = wgs84.semiMajorAxis;
		this.toGeodetic(x, y, z, g, semiMajorAxis);
		final double z1 = z * (1 + wgs84.secondEccentricitySq);
		final double sq = (x * x) + (y * y);
		g.latitude = Math.atan(z1 / Math.sqrt(sq));
		while (true) {
			count++;
			final double primeVerticalRadius = this.primeVerticalRadius(Math.sin(g.latitude), wgs84);
			g.latitude = Math.atan((z + (wgs84.eccentricitySq * primeVerticalRadius * Math.sin(g.latitude))) / Math.sqrt(sq));
			if (!(Math.abs(primeVerticalRadius - semiMajorAxis) > 0.00005 && count < 100)) {
				break;
			}
			semiMajorAxis = primeVerticalRadius;
		}
	}

	/**
	 * Meridian arc from the equator to φ, as a series in e² up to e⁸; at φ = 0 every term is 0, so
	 * grid northings count from the equator.
	 */
	private double meridianArc(double phi, Ellipsoid e) {
		final double e2 = e.eccentricitySq;
		final double e4 = e2 * e2;
		final double e6 = e4 * e2;
		final double e8 = e6 * e2;
		return e.semiMajorAxis
				* (1 - e2)
				* ((1 + (0.75 * e2) + (0.703125 * e4) + (0.68359375 * e6) + (0.67291259765625 * e8)) * phi
						- ((0.375 * e2) + (0.46875 * e4) + (0.5126953125 * e6) + (0.538330078125 * e8)) * Math.sin(2 * phi)
						+ ((0.05859375 * e4) + (0.1025390625 * e6) + (0.13458251953125 * e8)) * Math.sin(4 * phi)
						- ((0.0113932291666667 * e6) + (0.025634765625 * e8)) * Math.sin(6 * phi) + (0.00240855150477123 * e8) * Math
						.sin(8 * phi));
	}

	private static double arcsin(double x) {
		return Math.asin(x);
	}

	/**
	 * Offsets are applied as source minus target, so WGS84 to GR87 adds 199.72 to x and subtracts
	 * 74.03 from y and 246.02 from z; height is dropped.
	 */
	private Geodetic convertDatum(double phi1, double lambda1, Datum from, Datum to) {
		final Cartesian c = new Cartesian();
		final Geodetic g = new Geodetic();
		final Ellipsoid fromEllipsoid = new Ellipsoid();
		final Ellipsoid toEllipsoid = new Ellipsoid();
		this.initEllipsoid(fromEllipsoid, from);
		this.initEllipsoid(toEllipsoid, to);
		this.toCartesian(phi1, lambda1, c, fromEllipsoid);
		c.x = c.x + fromEllipsoid.dx - toEllipsoid.dx;
		c.y = c.y + fromEllipsoid.dy - toEllipsoid.dy;
		c.z = c.z + fromEllipsoid.dz - toEllipsoid.dz;
		this.solveLatitude(c.x, c.y, c.z, g, toEllipsoid);
		return g;
	}

	/**
	 * Takes degrees. A1 is the longitude offset from the central meridian times cos φ, so on that
	 * meridian A1 = 0, x is exactly 500000 and y is 0.9996 × the arc; z stays 0.
	 */
	private Cartesian projectToGrid(double latitude, double longitude) {
		final Cartesian projection = new Cartesian();
		final Ellipsoid grs80 = new Ellipsoid();
		final double phi1 = latitude * (Math.PI / 180.0);
		final double lambda1 = longitude * (Math.PI / 180.0);
		this.initEllipsoid(grs80, Datum.GR87);
		projection.x = 0;
		projection.y = 0;
		final double m0 = grs80.centralMeridian;
		final double lambda0 = lambda1 - m0;
		final double phi1tan = Math.tan(phi1);
		final double T1 = phi1tan * phi1tan;
		final double C1 = (grs80.eccentricitySq * Math.cos(phi1) * Math.cos(phi1)) / (1.0 - grs80.eccentricitySq);
		final double A1 = lambda0 * Math.cos(phi1);
		final double N = this.primeVerticalRadius(Math.sin(phi1), grs80);
		final double M1 = this.meridianArc(phi1, grs80);
		projection.x = grs80.falseEasting
				+ (grs80.scaleFactor
						* N
						* A1
						* (1 + (A1 * A1 / 6.0 * (1 - T1 + C1)) + (A1 * A1 * A1 * A1 / 120 * (5 - 18 * T1 + (T1 * T1) + 14 * C1 - 58 * T1 * C1)))
				);
		projection.y = grs80.scaleFactor
				* (M1 + (N * phi1tan / 2 * A1 * A1) + (N * phi1tan / 24 * (5 - (T1) + 9 * C1 + 4 * (C1 * C1)) * A1 * A1 * A1 * A1)
				+ (N * phi1tan / 720 * (61 - 58 * T1) * (A1 * A1 * A1 * A1 * A1 * A1)));
		// check if coordinate within the greek area ...
		if (projection.x < 0 || projection.x > 1100000 || projection.y < 3800000 || projection.y > 4700000) {
			return null;
		} else {
			return projection;
		}
	}

	public class Cartesian {
		public double x;
		public double y;
		public double z;
	}

	private class Geodetic {
		double latitude;
		double longitude;
	}

	class Ellipsoid {
		double semiMajorAxis;
		double flattening;
		double eccentricitySq;
		double secondEccentricitySq;
		double falseEasting;
		double centralMeridian;
		double scaleFactor;
		double dx;
		double dy;

		double dz;
	}

	// convert WGS84 coordinates to projected Greek coordinates (EPSG 2100)
	// greek coordinates in the epsg grid devine highest supported width to
	// 1100000. in the case we are out the scale are discarded ...
	public Cartesian transform(double lat, double lng) {
		// check if we are in the range since we are 'designed' almost to work
		// on greece ...
		if (lat < 34 || lat > 43 || lng < 18 || lng > 30) {
			return null;
		}
		Geodetic g;
		final double y = lat * (Math.PI / 180.0);
		final double x = lng * (Math.PI / 180.0);
		g = convertDatum(y, x, Datum.WGS84, Datum.GR87);
		// Datum results are in radians but projectToGrid takes degrees, so they are converted back
		// here; null can also come back from projectToGrid's grid check.
		return projectToGrid(g.latitude / (Math.PI / 180.0), g.longitude / (Math.PI / 180.0));
	}

}
