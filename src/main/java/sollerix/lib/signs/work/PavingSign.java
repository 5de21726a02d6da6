/*
 * Describes the paving work item: the base constructor gets 8 and the track point. The overrides
 * turn on the photo, depth and length fields. Size, width, rail, height and slope stay off, the
 * item is listable, and it is not linear.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class PavingSign extends WorkItem {
	
	public PavingSign(TrackPoint point)
	{
		super(8, point);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_paving;
	}

	@Override
	public boolean supportsSize() {
		return false;
	}

	@Override
	public boolean hasPhoto() {
		return true;
	}

	@Override
	public boolean hasDepth() {
		return true;
	}

	@Override
	public boolean hasLength() {
		return true;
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
