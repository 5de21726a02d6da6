/*
 * Rockfall repair work item whose only measurement is length. It builds no icon-style list of its
 * own and shows no photo, size, rail or other dimension rows.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class RockfallWorkItem extends WorkItem
{
	public RockfallWorkItem(TrackPoint trackPoint)
	{
		super(52, trackPoint);
	}

	@Override
	public boolean supportsSize()
	{
		return false;
	}

	@Override
	public int getSignTitleRes()
	{
		return R.string.sign_add_repair_fallen_rock;
	}
	
	@Override
	public boolean hasDepth()
	{
		return false;
	}

	@Override
	public boolean hasHeight()
	{
		return false;
	}

	@Override
	public boolean hasLength()
	{
		return true;
	}

	@Override
	public boolean hasSlope()
	{
		return false;
	}

	@Override
	public boolean hasRail()
	{
		return false;
	}

	@Override
	public boolean hasWidth()
	{
		return false;
	}

	@Override
	public boolean hasPhoto()
	{
		return false;
	}

	@Override
	public boolean isLinear()
	{
		return false;
	}

	@Override
	public boolean isListable()
	{
		return true;
	}
}
