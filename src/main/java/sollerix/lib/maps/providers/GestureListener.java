package sollerix.lib.maps.providers;

/**
 * Each callback gets the latitude and longitude of the event position; onPress is called for a
 * press.
 */
public interface GestureListener {
	public boolean onLongPress(double latitude, double longitude, org.oscim.event.MotionEvent src);

	public boolean onTap(double latitude, double longitude, org.oscim.event.MotionEvent src);
	
	public boolean onDoubleTap(double latitude, double longitude, org.oscim.event.MotionEvent src);
	
	public boolean onPress(double latitude, double longitude, org.oscim.event.MotionEvent src);
}
