/*
 * Protective work item: the base gets 11 and the track point. The constructor fills iconStyle with
 * material choices. The overrides enable length and height only, with no photo, size, rail or
 * slope, and the item is not linear.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class ProtectiveSign extends WorkItem {
	
	public ProtectiveSign(TrackPoint point)
	{
		super(11, point);
		
		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
		list.addEntry(0, context.getString(R.string.sign_type_wood));
		list.addEntry(1, context.getString(R.string.sign_type_stone));
		list.addEntry(2, context.getString(R.string.sign_type_metal_o));
		// Ids are set explicitly and skip 3 and 4, so this last choice carries id 5 rather than
		// the next number in sequence.
		list.addEntry(5, context.getString(R.string.sign_type_wipe_rope));
		iconStyle = new ItemListAdapter(context, list);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_protective;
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
		return true;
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
