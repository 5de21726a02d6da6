/*
 * Defines a listable, non-linear work item with type code 12 that has depth, length, rail and
 * photo but no size, height, slope or width. Because 12 lies between 3 and 50,
 * WorkItemList.queryByProject returns it only when both of its flags are false.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class FountainItem extends WorkItem {

    public FountainItem(TrackPoint trackPoint) {
        super(12, trackPoint);
    }

    @Override
    public boolean supportsSize() {
        return false;
    }

    @Override
    public int getSignTitleRes() {
        return R.string.sign_add_work_fountain;
    }

    @Override
    public boolean hasDepth() {
        return true;
    }

    @Override
    public boolean hasHeight() {
        return false;
    }

    @Override
    public boolean hasLength() {
        return true;
    }

    @Override
    public boolean hasSlope() {
        return false;
    }

    @Override
    public boolean hasRail() {
        return true;
    }

    @Override
    public boolean hasWidth() {
        return false;
    }

    @Override
    public boolean hasPhoto() {
        return true;
    }

    @Override
    public boolean isLinear() {
        return false;
    }

    @Override
    public boolean isListable() {
        return true;
    }

}
