/*
 * Finds the local hours at which the sun crosses a given altitude on one date. setDate and
 * setZoneOffset turn the date and zone offset into dayOffset, the Julian day of local midnight.
 * altitudeAt measures times in hours from that point. findRiseAndSet samples altitudeAt across the
 * day and interpolates the crossings.
 */
package sollerix.lib.utils.astro;

import java.util.Date;

/**
* Class used to calculate times of solar rise and set
*/
public class SunTimeCalculator {

 private double latitude;

 private double longitude;

 private double dayOffset;

 private long zoneOffset;

 private Date date;
 
 /**
  * Returns the sine of the sun's altitude from the standard latitude, declination and hour angle
  * formula. sunPosition[0] is in hours, so the factor 15 converts the hour angle to degrees.
  */
 public double altitudeAt(double time) {
   double j = dayOffset + time / 24.0;
   double[] sunPosition = AstroMath.sunPosition(j);
   double hourAngle = 15.0 * (AstroMath.siderealHours(j, longitude) - sunPosition[0]);
   return AstroMath.sinDegrees(latitude) * AstroMath.sinDegrees(sunPosition[1]) + AstroMath.cosDegrees(latitude) * AstroMath.cosDegrees(sunPosition[1]) * AstroMath.cosDegrees(hourAngle);
 }

 public double[] findRiseAndSet(double angle) {
   double sinH = AstroMath.sinDegrees(angle);
   double y0 = altitudeAt(0.0) - sinH;
   double riseTime = Double.NEGATIVE_INFINITY;
   double setTime = Double.NEGATIVE_INFINITY;
   // Both times start infinite, positive if the sun is already above the threshold at midnight. A
   // time stays infinite when no crossing is found.
   if (y0 > 0.0) {
     riseTime = Double.POSITIVE_INFINITY;
     setTime = Double.POSITIVE_INFINITY;
   }
   // Fit a parabola through three hourly altitudes and look for horizon crossings
   for (double hour = 1.0; hour <= 24.0; hour += 2.0) {
     double y1 = altitudeAt(hour) - sinH;
     double y2 = altitudeAt(hour + 1.0) - sinH;
     double a = 0.5 * (y0 + y2) - y1;
     double b = 0.5 * (y2 - y0);
     double mid = -b / (2.0 * a);
     double midY = (a * mid + b) * mid + y1;
     double discriminant = b * b - 4.0 * a * y1;
     int elevationCrossings = 0;
     double x1 = 0.0;
     double x2 = 0.0;
     if (discriminant >= 0.0) {
       discriminant = Math.sqrt(discriminant);
       double dx = 0.5 * discriminant / Math.abs(a);
       x1 = mid - dx;
       x2 = mid + dx;
       if (Math.abs(x1) <= 1.0)
         ++elevationCrossings;
       if (Math.abs(x2) <= 1.0)
         ++elevationCrossings;
       // A single root inside the window is always reported through x1.
       if (x1 < -1.0)
         x1 = x2;
     }
     if (elevationCrossings == 1) {
       if (y0 < 0.0)
         riseTime = hour + x1;
       else
         setTime = hour + x1;
     }
     else if (elevationCrossings == 2) {
       // A vertex below the threshold means the sun sets before it rises within the window.
       if (midY < 0.0) {
         riseTime = hour + x2;
         setTime = hour + x1;
       }
       else {
         riseTime = hour + x1;
         setTime = hour + x2;
       }
     }
     if (AstroMath.isFinite(riseTime) && AstroMath.isFinite(setTime))
       break;
     // The end sample becomes the next window's start, so no hour is evaluated twice.
     y0 = y2;
   }
   if (AstroMath.isFinite(setTime))
     setTime = AstroMath.positiveModulo(setTime, 24.0);
   if (AstroMath.isFinite(riseTime))
     riseTime = AstroMath.positiveModulo(riseTime, 24.0);
   return new double[] { riseTime, setTime };
 }

 /**
  * The latitude stays set for later calls.
  */
 public double[] findRiseAndSetAt(double latitude, double angle) {
   setLatitude(latitude);
   return findRiseAndSet(angle);
 }
 
 public void setDate(Date date) {
   this.date = date;
   double timeZone = (double)zoneOffset / 86400000.0;
   dayOffset = AstroMath.julianDayMidnight(date) - timeZone;
 }
 
 public void setLatitude(double latitude) {
   this.latitude = latitude;
 }
 
 public void setLongitude(double longitude) {
   this.longitude = longitude;
 }
 
 public void setZoneOffset(long zoneOffset) {
   this.zoneOffset = zoneOffset;
   // Reads the stored date, so setDate must run first; the constructors keep that order.
   dayOffset = AstroMath.julianDayMidnight(date) - zoneOffset / 86400000.0;
 }
 
 public SunTimeCalculator(Date date, double latitude, double longitude, long zoneOffset) {
   setDate(date);
   setLatitude(latitude);
   setLongitude(longitude);
   setZoneOffset(zoneOffset);
 }
 
 /**
  * Latitude stays 0 until setLatitude or findRiseAndSetAt changes it.
  */
 public SunTimeCalculator(Date date, double longitude, long zoneOffset) {
   this(date, 0.0, longitude, zoneOffset);
 }

}
