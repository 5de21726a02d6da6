/*
 * Turns one latitude or longitude value into display text in the notation chosen by
 * Shared.CoordinatesType, taking the hemisphere label from TrackingData for the degree-based
 * notations.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;
import sollerix.lib.tracking.TrackingData;

import java.util.Locale;

public class CoordinateFormatter
{
    
    /**
     * isLatitude picks N/S labels, otherwise E/W, and the sign only chooses the label. DMM example:
     * 37.5 gives 37° 30.00' N. DMS floors the seconds, so 37.50833 gives 37° 30' 29''. EGSA prints
     * a rounded whole number, and the decimal default keeps the sign without a label.
     */
    public static String format(Shared.CoordinatesType type, double lat, boolean isLatitude)
    {
        String direction;
        if (isLatitude)
        {
            if (lat < 0)
            {
                direction = TrackingData.getSouthLabel();
            }
            else
            {
                direction = TrackingData.getNorthLabel();
            }
        }
        else
        {
            if (lat < 0)
            {
                direction = TrackingData.getWestLabel();
            }
            else
            {
                direction = TrackingData.getEastLabel();
            }
        }
        
        if (type == Shared.CoordinatesType.DMM)
        {
            if (lat < 0)
            {
                // The sign is dropped because the label carries it; floored while negative, -37.5
                // would give -38 degrees and 30 minutes.
                lat = -lat;
            }
            double latDeg = Math.floor(lat);
            double latMin = (lat - latDeg) * 60;
            return String.format(Locale.ENGLISH, "%.0f%s %.2f' %s", latDeg, '\u00b0', latMin, direction);
        }
        if (type == Shared.CoordinatesType.DMS)
        {
            if (lat < 0)
            {
                lat = -lat;
            }
            double latDeg = Math.floor(lat);
            double latMin = (lat - latDeg) * 60;
            double latMinInt = Math.floor(latMin);
            double latSec = (latMin - latMinInt) * 60;
            // Seconds are floored, not rounded, so 29.99 prints as 29; the minutes were floored
            // first and the seconds come from their remainder.
            latSec = Math.floor(latSec);
            return String.format(Locale.ENGLISH, "%.0f%s %.0f' %.0f'' %s", latDeg, '\u00b0', latMinInt, latSec, direction);
        }
        // EGSA and the decimal default print the value as given, sign included, and ignore the
        // label chosen above.
        if (type == Shared.CoordinatesType.EGSA)
        {
            return String.format(Locale.ENGLISH, "%.0f", lat);
        }
        // Six decimals, e.g. -122.4194 gives -122.419400.
        return String.format(Locale.ENGLISH, "%.6f", lat);
    }

}
