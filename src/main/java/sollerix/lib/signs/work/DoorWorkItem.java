/*
 * Door work item with two icon styles that is listed but not linear. It reports no size,
 * measurement, rail or photo rows, so the editor hides all of them for it.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class DoorWorkItem extends WorkItem
{
	public DoorWorkItem(TrackPoint trackPoint)
	{
		super(15, trackPoint);

		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();

		// The two icon-style entries reuse the bridge's wood and metal strings under ids 0 and 1.
		list.addEntry(0, context.getString(R.string.sign_type_bridge_wood));
		list.addEntry(1, context.getString(R.string.sign_type_metal));

		iconStyle = new ItemListAdapter(context, list);
	}

	@Override
	public boolean supportsSize()
	{
		return false;
	}

	@Override
	public int getSignTitleRes()
	{
		return R.string.sign_add_work_door;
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
		return false;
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
