/*
 * Gives fixed answers to every capability query that WorkItem declares; WorkItem.create(4, point)
 * builds this type.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/**
 * Work type 4: a wall measured by length and height, with a photo. It is listed in pickers.
 */
public class WallWorkItem extends WorkItem {

	public WallWorkItem(TrackPoint point) {
		super(4, point);
	}

	@Override
	public boolean hasDepth() {
		return false;
	}

	@Override
	public boolean hasHeight() {
		return true;
	}

	@Override
	public boolean hasLength() {
		return true;
	}

	@Override
	public boolean hasPhoto() {
		return true;
	}

	@Override
	public boolean hasRail() {
		return false;
	}

	@Override
	public boolean hasSlope() {
		return false;
	}

	@Override
	public boolean hasWidth() {
		return false;
	}

	/**
	 * Because it is not linear and is listable, listAvailable keeps it whether or not skip_linear
	 * is set.
	 */
	@Override
	public boolean isLinear() {
		return false;
	}

	@Override
	public boolean isListable() {
		return true;
	}

	/**
	 * The base class returns true here; this type returns false.
	 */
	@Override
	public boolean readStub() {
		return false;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_wall;
	}
}
