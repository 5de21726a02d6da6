/*
 * Retaining wall work item: the base gets 5 and the track point. The constructor offers two wall
 * build choices through iconStyle. The overrides enable photo, length and height, while depth,
 * width, rail, slope and size stay off.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class RetainingWallSign extends WorkItem {
	
	public RetainingWallSign(TrackPoint point)
	{
		super(5, point);
		
		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
		list.addEntry(0, context.getString(R.string.sign_type_wall_dry_stone));
		list.addEntry(1, context.getString(R.string.sign_type_wall_screed));
		// iconStyle is set once, when the item is built. Its strings are resolved through
		// AppBase's application context, so building the item needs no Activity.
		iconStyle = new ItemListAdapter(context, list);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_work_retaining_wall;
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
