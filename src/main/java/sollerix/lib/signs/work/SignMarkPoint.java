/*
 * Mark point work item: the base gets 1 and the track point, and iconStyle lists four surfaces a
 * mark can sit on. Every feature query returns false, so the item has no photo, size or
 * measurements and is not linear. It is also kept out of lists and cannot be renamed.
 */
package sollerix.lib.signs.work;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

import android.content.Context;

public class SignMarkPoint extends WorkItem {

    public SignMarkPoint(TrackPoint point) {
        super(1, point);
        Context context = AppBase.getContext();
        ItemListAdapter.ItemEntryList entryList = ItemListAdapter.ItemEntryList.create();
        entryList.addEntry(0, context.getString(R.string.label_mark_on_tree));
        entryList.addEntry(1, context.getString(R.string.label_mark_on_pole));
        entryList.addEntry(2, context.getString(R.string.label_mark_on_pole_power));
        entryList.addEntry(3, context.getString(R.string.label_mark_on_rock));
        iconStyle = new ItemListAdapter(context, entryList);
    }

    @Override
    public int getSignTitleRes() {
        return R.string.sign_add_sign;
    }

    @Override
    public int getTypeCode() {
        // A fixed code of 96. PostSign yields 91 to 95 for its sub-types 0 to 4, so this value
        // sits just past them.
        return 96;
    }

    @Override
    public boolean isListable() {
        // Not listable, unlike every other work item in this group, which all return true.
        return false;
    }

    @Override
    public boolean allowsRename() {
        return false;
    }

    @Override
    public boolean supportsSize() {
        return false;
    }

    @Override
    public boolean isLinear() {
        return false;
    }

    @Override
    public boolean hasLength() {
        return false;
    }

    @Override
    public boolean hasDepth() {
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
    public boolean hasPhoto() {
        return false;
    }

    @Override
    public boolean hasRail() {
        return false;
    }

    @Override
    public boolean hasWidth() {
        return false;
    }
}
