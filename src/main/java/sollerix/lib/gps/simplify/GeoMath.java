package sollerix.lib.gps.simplify;

/**
 * Distance and tile math on WGS84 degrees.
 */
public class GeoMath {

  private static final double EARTH_RADIUS = 6371000.0;

  /**
   * Spherical: the squared distance in metres (local equirectangular projection), which
   * RouteSimplifier compares with the squared tolerance. Planar: the distance in degrees.
   */
  public static double distance(boolean spherical, double lat1, double lon1, double lat2, double lon2) {
    double dLat = lat2 - lat1;
    double dLon = lon2 - lon1;
    if (!spherical) {
      return Math.sqrt(dLat * dLat + dLon * dLon);
    }
    double y = Math.toRadians(dLat) * EARTH_RADIUS;
    double x = Math.toRadians(dLon) * Math.cos(Math.toRadians((lat1 + lat2) / 2)) * EARTH_RADIUS;
    return x * x + y * y;
  }

  /** Slippy-map tile column of a longitude at a zoom level. */
  public static double lonToTileX(int zoom, double lon) {
    return (lon + 180.0) / 360.0 * (1 << zoom);
  }

  /** Slippy-map tile row of a latitude at a zoom level. */
  public static double latToTileY(int zoom, double lat) {
    double r = Math.toRadians(lat);
    return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom);
  }
}
