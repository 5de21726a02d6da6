/*
 * Stair work item: the base gets 7 and the track point, and the constructor builds three material
 * choices into iconStyle. The overrides enable photo, length and width only. It is listable and
 * not linear.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class StairSign extends WorkItem {
	
	public StairSign(TrackPoint point)
	{
		super(7, point);
		
		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
		list.addEntry(0, context.getString(R.string.sign_type_wood_stair));
		list.addEntry(1, context.getString(R.string.sign_type_stone_stair));
		list.addEntry(2, context.getString(R.string.sign_type_metal_a));
		// Ids 0 to 2 follow insertion order. The adapter is built anew for each StairSign rather
		// than shared between instances.
		iconStyle = new ItemListAdapter(context, list);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_stair;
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
		return false;
	}

	@Override
	public boolean hasLength() {
		return true;
	}

	@Override
	public boolean hasWidth() {
		return true;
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
