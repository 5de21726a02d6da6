/*
 * Receives one raw NMEA sentence together with its timestamp.
 */
package sollerix.lib.gps;

public interface NmeaReceiver
{
    void onNmeaReceived(long timestamp, String data);
}
