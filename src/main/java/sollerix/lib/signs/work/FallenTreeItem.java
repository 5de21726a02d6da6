/*
 * Defines a listable, non-linear work item with type code 51 and a title from a string resource,
 * without size, depth, height, length, slope, rail, width or photo. Because 51 is above 50,
 * WorkItemList.queryByProject returns it when repairs is set and trees is not.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

public class FallenTreeItem extends WorkItem {

    public FallenTreeItem(TrackPoint trackPoint) {
        super(51, trackPoint);
    }

    @Override
    public boolean supportsSize() {
        return false;
    }

    @Override
    public int getSignTitleRes() {
        return R.string.sign_add_repair_fallen_tree;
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
