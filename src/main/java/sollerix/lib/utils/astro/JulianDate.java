package sollerix.lib.utils.astro;

import java.util.Date;
import java.util.TimeZone;

/**
 * Class for producing the modified Julian date from a Java calendar date
 */
public class JulianDate {

  /**
   * Computes the modified Julian date of the local time for a standard date object
   * @param date Date to be converted into a modified Julian date
   */
  public static double toJulianDate(Date date) {
    double days = (double)(date.getTime() + localZoneOffset());
    // 40587 is the modified Julian date of the Java epoch, so millisecond time maps onto MJD days.
    return (days / 86400000.0) + 40587.0;
  }
  
  /**
   * Estimate the number of milliseconds by which local time differs from universal time 
   */
  public static long localZoneOffset() {
    long zoneOffset = 0L;
    try {
      TimeZone timeZone = TimeZone.getDefault();
      // The raw offset is read from the default zone whatever its concrete class.
      zoneOffset = timeZone.getRawOffset();
      if (timeZone.inDaylightTime(new Date()))
        zoneOffset += 1000L * 3600L;
    }
    catch (Exception e) {
    }
    return zoneOffset;
  }
  
  /**
   * Computes the modified Julian day number for a standard date object
   * @param date Date to be converted into a modified Julian day number
   */
  public static double toJulianDayNumber(Date date) {
    // Floor gives the day number at local midnight, e.g. 60000.75 becomes 60000.
    return Math.floor(toJulianDate(date));
  }

}
