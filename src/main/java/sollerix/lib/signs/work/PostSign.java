/*
 * Signpost work item whose behaviour depends on its sub-type. The constructor builds five category
 * choices into iconStyle. supportsSize, hasRail and getTypeCode all read getSubType. getTextStyle
 * lazily builds a second choice list for sub-types 3 and 4 before deferring to WorkItem.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class PostSign extends WorkItem {
	
	public PostSign(TrackPoint point)
	{
		super(2, point);
		
		Context context = AppBase.getContext();
		ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
		list.addEntry(0, context.getString(R.string.label_sign_network));
		list.addEntry(1, context.getString(R.string.label_sign_areal));
		list.addEntry(2, context.getString(R.string.label_sign_route));
		list.addEntry(3, context.getString(R.string.label_sign_labeling));
		list.addEntry(4, context.getString(R.string.label_sign_nature));
		// Entries carry explicit ids 0 to 4 in insertion order; the strings come from the
		// application context, so no Activity is needed.
		iconStyle = new ItemListAdapter(context, list);
	}

	@Override
	public boolean isListable() {
		return true;
	}

	@Override
	public int getTypeLabelRes() {
		return R.string.label_sign_post;
	}

	@Override
	public int getSignTitleRes() {
		return R.string.sign_add_sign;
	}


	@Override
	public boolean supportsSize() {
		int st = super.getSubType();
		// Size is offered only for sub-types 3 and 4, the same two that get a text-style list;
		// sub-types 0, 1 and 2 return false.
		return st == 3 || st == 4;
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
		// Rail is offered only for sub-type 3, a narrower set than size.
		return super.getSubType() == 3;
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
	@Override
	public int getDescriptionRes()
	{
		return super.getDescriptionRes();
	}
	
	@Override
	public ItemListAdapter getTextStyle(Context context)
	{
		// The list is built only when none exists or the existing one is empty, so a list built
		// for one sub-type is reused on later calls as long as it stays non-empty.
		if(textStyle == null || textStyle.getCount() == 0)
		{
			if(super.getSubType() == 3)
			{
				textStyle = new ItemListAdapter(context, ItemListAdapter.ItemEntryList.create());
				ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
				list.addEntry(0, context.getString(R.string.label_sign_labeling_exposed_portion));
				list.addEntry(1, context.getString(R.string.label_sign_labeling_high_slope));
				list.addEntry(2, context.getString(R.string.label_sign_labeling_loose_soil));
				list.addEntry(3, context.getString(R.string.label_sign_labeling_stone_falls));
				list.addEntry(4, context.getString(R.string.label_sign_labeling_via_ferrata));
				textStyle = new ItemListAdapter(context, list);
			}
			else if(super.getSubType() == 4)
			{
				textStyle = new ItemListAdapter(context, ItemListAdapter.ItemEntryList.create());
				ItemListAdapter.ItemEntryList list = ItemListAdapter.ItemEntryList.create();
				list.addEntry(0, context.getString(R.string.label_sign_nature_vegetation));
				list.addEntry(1, context.getString(R.string.label_sign_nature_flora));
				list.addEntry(2, context.getString(R.string.label_sign_nature_fauna));
				list.addEntry(3, context.getString(R.string.label_sign_nature_geology));
				list.addEntry(4, context.getString(R.string.label_sign_nature_landscape));
				list.addEntry(5, context.getString(R.string.label_sign_nature_architecture));
				list.addEntry(6, context.getString(R.string.label_sign_nature_traditional_economy));
				textStyle = new ItemListAdapter(context, list);
			}
			else
			{
				// Other sub-types leave textStyle null, so this build check runs again on every
				// call.
				textStyle = null;
			}
			
		}
		// Whatever was prepared above, the value returned comes from WorkItem's getTextStyle.
		return super.getTextStyle(context);
	}



	@Override
	public int getTypeCode() {

		// The sub-type is offset by 91: sub-type 0 gives 91 and sub-type 4 gives 95.
		return super.getSubType() + 91;
	}
}
