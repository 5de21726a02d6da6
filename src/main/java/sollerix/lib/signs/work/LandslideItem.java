/*
 * Defines a listable, non-linear work item with type code 53 whose only measurement is length; it
 * has no size, depth, height, slope, rail, width or photo. Because 53 is above 50,
 * WorkItemList.queryByProject returns it when repairs is set and trees is not.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class LandslideItem extends WorkItem {

    public LandslideItem(TrackPoint trackPoint) {
        super(53, trackPoint);
    }

    @Override
    public boolean supportsSize() {
        return false;
    }

    @Override
    public int getSignTitleRes() {
        return R.string.sign_add_repair_landslide;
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
        return true;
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
