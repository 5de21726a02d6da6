/*
 * Static helpers for astronomical arithmetic: fraction and truncation, degree-based trigonometry,
 * day numbers taken from JulianDate, local sidereal time, and low-precision sun and moon
 * positions. moonPosition and sunPosition each turn a day number into right ascension (index 0)
 * and declination (index 1). Both rely on normalize to wrap cyclic terms before scaling them.
 * siderealHours wraps its sum into one day the same way. No state is held, so the methods can be
 * called in any order.
 */
package sollerix.lib.utils.astro;

import java.util.Date;

public class AstroMath {
	
	/*
	 * Fractional part of the value, kept in [0, 1)
	 */
	public static double normalize(double value) {
		// Example: 2.75 truncates to 2, leaving 0.75; -2.25 truncates to -2, leaving -0.25, which
		// the next line lifts to 0.75.
		value = value - truncate( value );
	    if (value < 0.0) value = value + 1.0;
	    return value;
	}
	
	/*
	 * Local sidereal time in hours for the given day number and longitude
	 */
	public static double siderealHours( double epochDay, double longitude )
    {
        // The floored day drives the slow polynomial; t is that day's distance from 51544.5 in
        // units of 36525 days.
        double dayFloor = Math.floor( epochDay );
        double t = (dayFloor - 51544.5) / 36525.0;
        // Adds the fractional day in sidereal-scaled hours, the polynomial in t and longitude /
        // 15. It then divides by 24, wraps with normalize and scales back. Example: a sum of 30
        // hours gives 1.25, then 0.25, then 6 hours.
        return normalize( ((epochDay - dayFloor) * 24.0 * 1.0027379093 + 6.697374558
                + ((0.093104 - 6.2e-06 * t) * t + 8.640184812866E06) * t / 3600.0
                + longitude / 15.0) / 24.0 ) * 24.0;
    }
	
	public static double julianDay( final Date date )
    {
        return JulianDate.toJulianDate( date );
    }
	
    public static double truncate( double value )
    {
        // Rounds toward zero: 3.7 gives 3 and -3.7 gives -3, where Math.floor would give -4.
        double r = Math.floor( Math.abs( value ) );
        return (value < 0.0) ? -r : r;
    }

    public static double atan2Degrees( double x, double y )
    {
        // Returns 0 unless at least one argument is non-zero and not NaN. x is passed as
        // Math.atan2's first argument.
        return ((y != 0.0 && !Double.isNaN( y )) || (x != 0.0 && !Double.isNaN( x )) ? Math.atan2( x, y ) : 0.0)
                / 0.017453292519943295;
    }

    public static double cosDegrees( final double value )
    {
        return Math.cos( value * 0.017453292519943295 );
    }

    public static boolean isFinite( double value )
    {
        // Only the two infinities are rejected, so NaN counts as finite here.
        return !(value == Double.POSITIVE_INFINITY || value == Double.NEGATIVE_INFINITY);
    }
    
    /**
     * Calculates the moon's position
     * 
     * @param epochDay day number, 51544.5 being J2000.0
     * @return right ascension (in hours) and declination (in degrees) as a double[ 2 ] array
     */
    public static double[] moonPosition(double epochDay)
    {
        // Each angle below is the fractional part of a linear function of t, then multiplied by
        // the same constant.
        double t = (epochDay - 51544.5) / 36525.0;
        double meanLongitude = normalize( 1336.855225 * t + 0.606433 );
        double moonAnomaly = normalize( 1325.55241 * t + 0.374897 ) * 6.283185307179586;
        double sunAnomaly = normalize( 99.997361 * t + 0.993133 ) * 6.283185307179586;
        double elongation = normalize( 1236.853086 * t + 0.827361 ) * 6.283185307179586;
        double nodeDistance = normalize( t * 1342.227825 + 0.259086 ) * 6.283185307179586;

        // Perturbations of the longitude in arcseconds
        double twoElongation = elongation * 2.0;
        double twoMoonAnomaly = moonAnomaly * 2.0;
        double twoNodeDistance = 2.0 * nodeDistance;
        double anomalySum = moonAnomaly + sunAnomaly;
        // Each line adds sine terms of sums and differences of the angles, weighted by fixed
        // coefficients. The doubled angles above are computed once and reused.
        double dl = Math.sin( moonAnomaly ) * 22640.0;
        dl = dl - Math.sin( moonAnomaly - twoElongation ) * 4586.0 + Math.sin( twoElongation ) * 2370.0;
        dl = dl + Math.sin( twoMoonAnomaly ) * 769.0 - Math.sin( sunAnomaly ) * 668.0;
        dl = dl - Math.sin( twoNodeDistance ) * 412.0 - Math.sin( twoMoonAnomaly - twoElongation ) * 212.0;
        dl = dl - Math.sin( anomalySum - twoElongation ) * 206.0 + Math.sin( moonAnomaly + twoElongation ) * 192.0
                - Math.sin( sunAnomaly - twoElongation ) * 165.0 - Math.sin( elongation ) * 125.0
                - Math.sin( anomalySum ) * 110.0 + Math.sin( moonAnomaly - sunAnomaly ) * 148.0
                - Math.sin( twoNodeDistance - twoElongation ) * 55.0;
        // Reuses dl plus two extra sine terms, scaled by 206264.8062, and adds them to
        // nodeDistance to give the argument of the latitude sine below.
        double latitudeArgument = (Math.sin( twoNodeDistance ) * 412.0 + dl + Math.sin( sunAnomaly ) * 541.0) / 206264.8062
                + nodeDistance;

        // Perturbations of the latitude in arcseconds
        double nodeMinusTwoElongation = nodeDistance - twoElongation;
        // Every term here is built on nodeDistance minus twice the elongation, except the last
        // two, which use nodeDistance directly.
        double db = Math.sin( nodeMinusTwoElongation ) * -526.0 + Math.sin( moonAnomaly + nodeMinusTwoElongation ) * 44.0;
        db = db - Math.sin( -moonAnomaly + nodeMinusTwoElongation ) * 31.0 - Math.sin( sunAnomaly + nodeMinusTwoElongation ) * 23.0
                + Math.sin( -sunAnomaly + nodeMinusTwoElongation ) * 11.0 - Math.sin( moonAnomaly * -2.0 + nodeDistance ) * 25.0
                + Math.sin( -moonAnomaly + nodeDistance ) * 21.0;

        // dl is divided by 1.296E06 so it can be added to meanLongitude, which is a fraction of a
        // turn. normalize then wraps the sum.
        double eclipticLongitude = normalize( meanLongitude + dl / 1.296E06 ) * 6.283185307179586;
        double eclipticLatitude = (Math.sin( latitudeArgument ) * 18520.0 + db) / 206264.8062;

        // Convert to equatorial coordinates
        double cosLatitude = Math.cos( eclipticLatitude );
        double x = Math.cos( eclipticLongitude ) * cosLatitude;
        double y = cosLatitude * Math.sin( eclipticLongitude );
        double sinLatitude = Math.sin( eclipticLatitude );
        // z mixes y and the latitude sine with the fixed pair 0.39778 and 0.91748, the same pair
        // sunPosition uses. r is then the projection length matching z.
        double z = y * 0.39778 + sinLatitude * 0.91748;
        double r = Math.sqrt( 1.0 - z * z );
        double[] result = new double[ 2 ];
        result[ 1 ] = Math.atan( z / r ) * 57.29577951308232;
        // atan(Y / (X + r)) is the half-angle form, so the doubled result spans a full turn
        // despite atan's limited range. A negative result is lifted by 24.
        result[ 0 ] = Math.atan( (y * 0.91748 - sinLatitude * 0.39778) / (x + r) ) * 7.639437268410976;
        if (result[ 0 ] < 0.0) result[ 0 ] += 24.0;
        return result;
    }	
    
	public static double julianDayMidnight(final Date date)
    {
		return JulianDate.toJulianDayNumber(date);
    }
	
	  public static double positiveModulo( double value, double mod )
	    {
	        // IEEEremainder rounds the quotient to nearest, so the remainder can be negative.
	        // Example: (350, 360) gives -10, and adding mod makes it 350.
	        double r = Math.IEEEremainder( value, mod );
	        if (r < 0.0) r += mod;
	        return r;
	    }

	    public static double sinDegrees( double value )
	    {
	        return Math.sin( value * 0.017453292519943295 );
	    }

	    /*
	     * Sun position as right ascension (hours) and declination (degrees)
	     */
	    public static double[] sunPosition( final double epochDay )
	    {
	        double t = (epochDay - 51544.5) / 36525.0;
	        // Same anomaly as moonPosition's sunAnomaly. lambda adds a constant, a term linear in
	        // t and two sine terms, all wrapped to one turn.
	        double anomaly = normalize( 99.997361 * t + 0.993133 ) * 6.283185307179586;
	        double lambda = normalize( anomaly / 6.283185307179586 + 0.7859453
	                + (t * 6191.2 + (Math.sin( anomaly ) * 6893.0 + Math.sin( 2.0 * anomaly ) * 72.0)) / 1.296E06 ) * 6.283185307179586;
	        double lambdaSin = Math.sin( lambda );
	        double lambdaCos = Math.cos( lambda );
	        double z = lambdaSin * 0.39778;
	        double r = Math.sqrt( 1.0 - z * z );
	        double result[] = new double[ 2 ];
	        // atan2 takes the place of moonPosition's explicit divisions by r and by x + r. The
	        // right ascension uses the same half-angle form and is lifted by 24 when negative.
	        result[ 1 ] = Math.atan2( z, r ) * 57.29577951308232;
	        result[ 0 ] = Math.atan2( 0.91748 * lambdaSin, lambdaCos + r ) * 7.639437268410976;
	        if (result[ 0 ] < 0.0) result[ 0 ] += 24.0;
	        return result;
	    }
}
