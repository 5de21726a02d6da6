/*
 * Holds one satellite's angles, number, signal strength and flags, read from a GnssStatus entry or
 * a legacy GpsSatellite, and converts the angles on construction: azimuth to radians offset by 90
 * degrees, elevation to degrees from the zenith.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;

import android.location.GnssStatus;
import android.location.GpsSatellite;

public class SatelliteInfo
{
    private float azimuth = 0;
    private float elevation = 0;
    private String prn = "";
    private Boolean listed = false;
    private Boolean usedInFix;
    private int snr;
    private boolean hasAlmanac;
    private boolean hasEphemeris;

    /**
     * Satellite i of a GnssStatus, the API 24+ source of the same values.
     */
    public SatelliteInfo(GnssStatus status, int i)
    {
        // The svid is numbered per constellation, so satellites of different systems can share a
        // prn string.
        int prn = status.getSvid(i);
        azimuth = status.getAzimuthDegrees(i);
        elevation = status.getElevationDegrees(i);
        usedInFix = status.usedInFix(i);
        this.prn = String.valueOf(prn);
        // Truncated to whole dB-Hz, e.g. 38.7 gives 38.
        this.snr = (int)status.getCn0DbHz(i);
        hasAlmanac = status.hasAlmanacData(i);
        hasEphemeris = status.hasEphemerisData(i);
        // Set when the number appears in Shared.codesFirst.
        listed |= Shared.codesFirst.contains(prn);

        normalizeAngles();
    }

    public SatelliteInfo(GpsSatellite sat)
    {
        int prn = sat.getPrn();
        azimuth = sat.getAzimuth();
        elevation = sat.getElevation();
        usedInFix = sat.usedInFix();
        this.prn = String.valueOf(prn);
        this.snr = (int)sat.getSnr();
        hasAlmanac = sat.hasAlmanac();
        hasEphemeris = sat.hasEphemeris();
        listed |= Shared.codesFirst.contains(prn);
        
        normalizeAngles();
    }
    
    private void normalizeAngles()
    {
        // Example: azimuth 90 gives 0 radians and 180 about 1.571; elevation 30 becomes 60, and
        // 90, straight overhead, becomes 0.
        azimuth = (float)Math.toRadians(azimuth - 90);		// To radians
        elevation = -(elevation - 90);					// Distance from zenith in degrees
    }

    
    public float getAzimuth()
    {
        return azimuth;
    }

    public float getElevation()
    {
        return elevation;
    }
    
    public String getPrn()
    {
        return prn;
    }

    public int getSnr()
    {
        return snr;
    }

    public Boolean isListed()
    {
        return listed;
    }
    
    public Boolean isUsedInFix()
    {
        return usedInFix;
    }
}
