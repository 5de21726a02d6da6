/*
 * Refuge work item: the base gets 14 and the track point. Every feature query except isListable
 * returns false, so a refuge carries no photo, size or measurement and is not linear, yet it still
 * appears in lists.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class RefugeSign extends WorkItem {
	
	public RefugeSign(TrackPoint point)
	{
		super(14, point);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_refuge;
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
		return false;
	}



}
