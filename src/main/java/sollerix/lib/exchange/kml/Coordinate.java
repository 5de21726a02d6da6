/*
 * Holds one KML position as BigDecimal latitude, longitude and altitude; callers read latitude and
 * longitude back as doubles, while altitude stays a BigDecimal for them to convert.
 */
package sollerix.lib.exchange.kml;

import java.io.Serializable;
import java.math.BigDecimal;

public class Coordinate implements Serializable {
    protected BigDecimal altitude;
    protected BigDecimal latitude;
    protected BigDecimal longitude;

    public Coordinate() {
    }

    /**
     * The argument order is latitude, longitude, altitude, which is not the order of the fields
     * above.
     */
    public Coordinate(BigDecimal lat, BigDecimal lon, BigDecimal alt) {
        this.altitude = alt;
        this.latitude = lat;
        this.longitude = lon;
    }

    public BigDecimal getAltitude() {
        return this.altitude;
    }

    public double getLatitude() {
        return this.latitude.doubleValue();
    }

    public double getLongitude() {
        return this.longitude.doubleValue();
    }
}
