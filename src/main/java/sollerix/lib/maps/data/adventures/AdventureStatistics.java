/*
 * Totals track distance per surface, keeping one SurfaceProgress for each surface, from a list of
 * points whose categories give each stretch's surface.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

public class AdventureStatistics extends ArrayList<SurfaceProgress> {

    public enum TrackType {
	Normal, Foot, Running;

	/**
	 * Walking is checked before running, and anything else maps to Normal.
	 */
	public static TrackType fromActivity(Adventure.ActivityType type) {
	    if (type.isWalking())
		return Foot;
	    if (type.isRunning())
		return Running;
	    
	    return TrackType.Normal;
	}
    }

    private double baseValue = 0;

    public AdventureStatistics(TrackType type, double baseValue, PointList points) {
	super();

	// With null points the list stays empty and baseValue stays 0.
	if (points == null)
	    return;

	this.baseValue = baseValue;

	Point previousNode = null;

	double distance = 0.0;
	int ctg = 0;

	// Distances add up while the category holds and are flushed at each change. For example,
	// categories A, A, B with gaps of 5 and 3 give A 5 and B 3. A single point adds 0 to its
	// category.
	for (Point node : points) {
	    if (previousNode == null) {
		ctg = node.getCategory();
	    } else if (node.getCategory() != ctg) {
		addDistance(type, ctg, distance);
		// the segment leading into a new category counts towards the new one
		distance = previousNode.distanceTo(node);
		ctg = node.getCategory();
	    } else {
		distance += previousNode.distanceTo(node);
	    }

	    previousNode = node;
	}

	addDistance(type, ctg, distance);
    }

    public void addDistance(TrackType type, int category, double distance) {
	Surface surface = Surface.fromCode(category);
	
	// Foot folds the surface to its base code and Running to its render code, so several
	// categories can merge into one entry.
	if(type == TrackType.Foot){
	    surface = Surface.fromCode(surface.getBaseCode());
	}
	else if(type == TrackType.Running){
	    surface = Surface.fromCode(surface.getRenderCode());
	}
	
	SurfaceProgress stats = findStatistic(surface);

	if (stats == null) {
	    stats = new SurfaceProgress(surface, baseValue);
	    super.add(stats);
	}

	stats.addDistance(distance);
    }

    public SurfaceProgress findStatistic(Surface surface) {
	for (SurfaceProgress stats : this) {
	    if (stats.getSurface() == surface)
		return stats;
	}

	return null;
    }

}
