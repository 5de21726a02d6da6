/*
 * Seats work item: the base gets 9 and the track point, and iconStyle lists wood, stone and metal
 * materials. The overrides enable photo, length, rail and height, and getLabelRes switches to the
 * number label.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class SeatsSign extends WorkItem {
	
	public SeatsSign(TrackPoint point)
	{
		super(9, point);
		
		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
		list.addEntry(0, context.getString(R.string.sign_type_wood));
		list.addEntry(1, context.getString(R.string.sign_type_stone));
		list.addEntry(2, context.getString(R.string.sign_type_metal_o));
		iconStyle = new ItemListAdapter(context, list);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getLabelRes() {
		// Replaces WorkItem's label with the number label; it is the only work item in this group
		// that overrides getLabelRes.
		return R.string.label_number;
	}


	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_seats;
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
		return false;
	}

	@Override
	public boolean hasRail() {
		return true;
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
