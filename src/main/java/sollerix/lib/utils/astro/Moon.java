package sollerix.lib.utils.astro;

import sollerix.lib.R;

import java.util.Date;

/**
 * Moonrise and moonset, found by sampling the altitude and fitting parabolas through two-hour
 * windows.
 */
public class Moon {
	
    // Sine of the altitude taken as the moon's horizon
    public static final double horizonAltitude = AstroMath.sinDegrees( 4.0 / 30.0 );

    /**
     * Returns the sine of the altitude, not degrees. The hour angle is in degrees, 15 per sidereal
     * hour.
     */
    protected static double altitudeAt( double epochDay, double hour, double longitude, double cosLatitude, double sinLatitude )
    {
        double d = epochDay + hour / 24.0;
        double[] moon = AstroMath.moonPosition( d );
        double hourAngle = 15.0 * (AstroMath.siderealHours( d, longitude ) - moon[ 0 ]);
        return sinLatitude * AstroMath.sinDegrees( moon[ 1 ] ) + cosLatitude * AstroMath.cosDegrees( moon[ 1 ] ) * AstroMath.cosDegrees( hourAngle );
    }
	
	/**
	 * Time of moon rise/moon set in hours after local midnight.
	 * 
	 * @param date the date 
	 * @param localOffset the time zone offset in milliseconds
	 * @param latitude observer latitude in degrees
	 * @param longitude observer longitude in degrees
	 * @return a double[ 2 ] array with [ 0 ] = moon rise, [ 1 ] = moon set; infinite where none was found
	 */
	public static double[] moonRiseSet( Date date, long localOffset, double latitude, double longitude )
	{
		// An offset of +1 h (3,600,000 ms) moves the start back by 1/24 day.
		double d = AstroMath.julianDayMidnight(date) - localOffset / 86400000.0; // local midnight as a fractional day number
		double cosLatitude = AstroMath.cosDegrees( latitude );
		double sinLatitude = AstroMath.sinDegrees( latitude );

		double y0 = altitudeAt( d, 0, longitude, cosLatitude, sinLatitude ) - horizonAltitude;
		
		// Negative infinity marks the moon as down at midnight, positive as up. A value that is
		// still infinite means no crossing was found.
		double riseTime = Double.NEGATIVE_INFINITY;
	    double setTime = Double.NEGATIVE_INFINITY;
	    
	    if (y0 > 0.0) {
	    	riseTime = Double.POSITIVE_INFINITY;
		    setTime = Double.POSITIVE_INFINITY;
	    } 
	    
	    // fit a parabola through each two hour interval and look for horizon crossings
	    for ( int arc = 1; arc <= 24; arc += 2 )
	    {
	        double y1 = altitudeAt( d, arc + 0, longitude, cosLatitude, sinLatitude ) - horizonAltitude;
	        double y2 = altitudeAt( d, arc + 1, longitude, cosLatitude, sinLatitude ) - horizonAltitude;
	        // Parabola through y(-1)=y0, y(0)=y1, y(1)=y2.
	        double a = 0.5 * (y0 + y2) - y1;
	        double b = 0.5 * (y2 - y0);
	        double c = y1;
		        
	        double xe = -b / (2.0 * a);
	        double ye = (a * xe + b) * xe + c;
	        // sqrt(discriminant)/|a| is the distance between the roots, so the roots lie at xe ±
	        // 0.5·twiceRoot.
	        double twiceDiscriminant = b * b - 4.0 * a * c;
	        double twiceRoot = 0.0;
	
		    int numberOfRoots = 0;
		    if (twiceDiscriminant >= 0.0)
		    {
		        twiceRoot = Math.sqrt( twiceDiscriminant ) / Math.abs( a );
		        // Only roots inside the window count.
		        if (Math.abs( xe - 0.5 * twiceRoot ) <= 1.0) numberOfRoots++;
		        if (Math.abs( xe + 0.5 * twiceRoot ) <= 1.0) numberOfRoots++;
		    }
	
			if (numberOfRoots == 1)
			{
			    // one solution
			    double xa = xe - 0.5 * twiceRoot;
			    double xb = xe + 0.5 * twiceRoot;
			    // With one root inside, take whichever of the two it is.
			    double xc = (xa < -1.0) ? xb : xa;
			    // it's either rise or set
			    if (y0 < 0.0)
			    {
			        // rise
			        riseTime = arc + xc;
			    }
			    else
			    {
			        // set
			        setTime = arc + xc;
			    }
			}
			else if (numberOfRoots == 2)
			{
			    // set before rise?
			    if (ye < 0.0)
			    {
			        setTime = arc + (xe - 0.5 * twiceRoot);
			        riseTime = arc + (xe + 0.5 * twiceRoot);
			    }
			    else
			    {
			        riseTime = arc + (xe - 0.5 * twiceRoot);
			        setTime = arc + (xe + 0.5 * twiceRoot);
			    }
			}
			
			// --------- rise/set times found ?
			if (AstroMath.isFinite( riseTime ) && AstroMath.isFinite( setTime ))
			{
			    break;
			}
	
			// The next window starts where this one ended.
			y0 = y2;
	    }
		
		return new double[] { riseTime, setTime };
	}
	
    public static enum HemispereType {
    	Northern(0, R.string.action_settings_moon_hemisphere_north),
    	Southern(1, R.string.action_settings_moon_hemisphere_south);

    	private int code;
    	private int labelRes;
    	
    	HemispereType(int code, int labelRes){
    		this.code = code;
    		this.labelRes = labelRes;
    	}
    	
    	public int getCode(){
    		return code;
    	}
    	
    	public static HemispereType fromLatitude(double latitude) {
    		// Latitude 0 counts as northern.
    		return  latitude < 0 ? Southern : Northern;
    	}
    	
    	public static HemispereType fromCode(int code){
    		for (HemispereType f : HemispereType.values())
    			if (f.getCode() == code) return f;
    		// Unknown codes fall back to Northern.
    		return Northern;
    	}
    	
    }

}
