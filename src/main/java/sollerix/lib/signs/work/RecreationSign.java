/*
 * Recreation work item built from 3 and a track point. Every measurement, photo and size query
 * answers false. It is the only work item in this group that reports itself linear, and it stays
 * listable.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class RecreationSign extends WorkItem {
	
	public RecreationSign(TrackPoint point)
	{
		super(3, point);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_recreation;
	}

	@Override
	public boolean supportsSize() {
		return false;
	}

	@Override
	public boolean hasPhoto() {
		return false;
	}

	@Override
	public boolean hasDepth() {
		return false;
	}

	@Override
	public boolean hasLength() {
		return false;
	}

	@Override
	public boolean hasWidth() {
		return false;
	}

	@Override
	public boolean hasRail() {
		return false;
	}

	@Override
	public boolean hasHeight() {
		return false;
	}

	@Override
	public boolean hasSlope() {
		return false;
	}

	@Override
	public boolean isLinear() {
		return true;
	}



}
