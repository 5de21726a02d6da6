package sollerix.lib.maps.providers;

/**
 * onFling gets deltas, the other callbacks get a position.
 */
public interface GestureListener {
	public boolean onLongPress(double x, double y, org.oscim.event.MotionEvent src);

	public boolean onTap(double x, double y, org.oscim.event.MotionEvent src);
	
	public boolean onDoubleTap(double x, double y, org.oscim.event.MotionEvent src);
	
	public boolean onFling(double dx, double dy, org.oscim.event.MotionEvent src);
}
