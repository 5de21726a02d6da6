package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

/**
 * Work item created with code 2. It offers five subtypes under keys 0 to 4. Size, rail, text style
 * and type code all depend on the chosen subtype.
 */
public class PostSign extends WorkItem {
	
	public PostSign(TrackPoint point)
	{
		super(2, point);
		
		Context c = AppBase.getContext();
		ItemListAdapter.ItemEntryList a = ItemListAdapter.ItemEntryList.create();
		a.addEntry(0, c.getString(R.string.label_sign_network));
		a.addEntry(1, c.getString(R.string.label_sign_areal));
		a.addEntry(2, c.getString(R.string.label_sign_route));
		a.addEntry(3, c.getString(R.string.label_sign_labeling));
		a.addEntry(4, c.getString(R.string.label_sign_nature));
		iconStyle = new ItemListAdapter(c, a);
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
		// Only subtypes 3 and 4 take a size.
		int st = super.getSubType();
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
		// Only subtype 3 has a rail.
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
	public ItemListAdapter getTextStyle(Context c)
	{
		// A non-empty list is reused as is, even if the subtype has changed since it was built.
		if(textStyle == null || textStyle.getCount() == 0)
		{
			if(super.getSubType() == 3)
			{
				textStyle = new ItemListAdapter(c, ItemListAdapter.ItemEntryList.create());
				ItemListAdapter.ItemEntryList a = ItemListAdapter.ItemEntryList.create();
				a.addEntry(0, c.getString(R.string.label_sign_labeling_exposed_portion));
				a.addEntry(1, c.getString(R.string.label_sign_labeling_high_slope));
				a.addEntry(2, c.getString(R.string.label_sign_labeling_loose_soil));
				a.addEntry(3, c.getString(R.string.label_sign_labeling_stone_falls));
				a.addEntry(4, c.getString(R.string.label_sign_labeling_via_ferrata));
				textStyle = new ItemListAdapter(c, a);
			}
			else if(super.getSubType() == 4)
			{
				textStyle = new ItemListAdapter(c, ItemListAdapter.ItemEntryList.create());
				ItemListAdapter.ItemEntryList a = ItemListAdapter.ItemEntryList.create();
				a.addEntry(0, c.getString(R.string.label_sign_nature_vegetation));
				a.addEntry(1, c.getString(R.string.label_sign_nature_flora));
				a.addEntry(2, c.getString(R.string.label_sign_nature_fauna));
				a.addEntry(3, c.getString(R.string.label_sign_nature_geology));
				a.addEntry(4, c.getString(R.string.label_sign_nature_landscape));
				a.addEntry(5, c.getString(R.string.label_sign_nature_architecture));
				a.addEntry(6, c.getString(R.string.label_sign_nature_traditional_economy));
				textStyle = new ItemListAdapter(c, a);
			}
			else
			{
				// Subtypes other than 3 and 4 have no text style.
				textStyle = null;
			}
			
		}
		// This method only prepares the textStyle field. The returned value comes from the
		// superclass.
		return super.getTextStyle(c);
	}



	@Override
	public int getTypeCode() {

		// Subtype 0 gives 91, and subtype 3 gives 94.
		return super.getSubType() + 91;
	}
}
