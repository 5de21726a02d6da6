/*
 * Defines a listable, non-linear work item with type code 10 and a title from a string resource,
 * without size, depth, height, length, slope, rail, width or photo. Because 10 lies between 3 and
 * 50, WorkItemList.queryByProject returns it only when both of its flags are false.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class KioskItem extends WorkItem {

    public KioskItem(TrackPoint trackPoint) {
        super(10, trackPoint);
    }

    @Override
    public boolean supportsSize() {
        return false;
    }

    @Override
    public int getSignTitleRes() {
        return R.string.sign_add_work_kiosk;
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
    public boolean hasLength() {
        return false;
    }

    @Override
    public boolean hasSlope() {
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

    @Override
    public boolean hasPhoto() {
        return false;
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
