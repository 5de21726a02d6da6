package sollerix.lib.gps;

/**
 * The sender of TrackerListener events: the GpsTracker that raised them.
 */
public interface GpsEvent
{
}
