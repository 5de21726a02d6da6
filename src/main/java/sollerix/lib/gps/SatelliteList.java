/*
 * ArrayList of SatelliteInfo filled from a GnssStatus or from an iterator of legacy satellites,
 * counting during construction how many entries were used in the fix.
 */
package sollerix.lib.gps;

import android.location.GnssStatus;
import android.location.GpsSatellite;

import java.util.ArrayList;
import java.util.Iterator;

public class SatelliteList extends ArrayList<SatelliteInfo>
{
    private int usedCount = 0;
    
    public SatelliteList()
    {
    }
    public SatelliteList(GnssStatus status)
    {
        for (int i = 0; i < status.getSatelliteCount(); i++)
        {
            SatelliteInfo info = new SatelliteInfo(status, i);
            // usedCount is set only in the constructors; entries added later through ArrayList
            // methods leave it unchanged.
            if (info.isUsedInFix())
            {
                usedCount++;
            }
            super.add(info);
        }
    }

    public SatelliteList(Iterator<GpsSatellite> satellites)
    {
        while (satellites.hasNext())
        {
            SatelliteInfo info = new SatelliteInfo(satellites.next());
            if (info.isUsedInFix())
            {
                usedCount++;
            }
            
            super.add(info);
        }            
    }

    public int getUsedCount()
    {
        return usedCount;
    }
}
