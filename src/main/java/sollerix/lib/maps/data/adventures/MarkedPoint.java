/*
 * A balloon item with an empty title and description at a point, carrying a marked flag that
 * callers read and set.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.BalloonItem;

import org.oscim.core.GeoPoint;

public class MarkedPoint extends BalloonItem
{
	private boolean marked;

	public MarkedPoint(GeoPoint pt, boolean marked)
	{
		super("", "", pt);
		this.marked = marked;
	}

	public boolean isMarked()
	{
		return marked;
	}

	@Override
	public GeoPoint getPoint()
	{
		return super.getPoint();
	}

	public void setMarked(boolean marked)
	{
		this.marked = marked;
	}

}
