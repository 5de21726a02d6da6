/*
 * Ranks adventures by how far their markers lie from a root adventure, which stays first at
 * distance zero, and records whether every kept entry lies within a border distance. The
 * constructor does all the ranking and the range check, and getBounds then spans the markers of
 * the kept entries.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NearbyAdventures extends ArrayList<AdventureDistance> {
	private boolean withinRange;
	private class DistanceComparator implements Comparator<AdventureDistance> {
		@Override
		public int compare(AdventureDistance lhs, AdventureDistance rhs) {
			return Double.valueOf(lhs.getDistance()).compareTo(rhs.getDistance());
		}
	}

	public NearbyAdventures(Adventure root, ArrayList<Adventure> adventures, int limit, boolean showAll) {
		super.add(new AdventureDistance(root, 0.0));
		this.withinRange = true;
		// A limit of zero keeps only the root and leaves withinRange true.
		if(limit == 0) return;

		TrackPoint matchPoint = new TrackPoint(root.getMarkerPoint());
		for(Adventure temp: adventures) {
			// Skips the root by id so it is not listed twice.
			if(temp.getId() == root.getId()) continue;
			TrackPoint checkPoint = new TrackPoint(temp.getMarkerPoint());
			double distance = checkPoint.distanceTo(matchPoint);
			super.add(new AdventureDistance(temp, distance));
		}
		Collections.sort(this, new DistanceComparator());
		while(super.size() > limit) super.remove(super.size()-1);
		// The border is 50 when showing all and 10 otherwise, in distanceTo's units. One entry
		// beyond it clears withinRange.
		double borderLimit = showAll ? 50.0 : 10.0;
		for(AdventureDistance ad : this) {
			if(ad.getDistance() > borderLimit) {
				this.withinRange = false;
				break;
			}
		}
	}

	public GeoBounds getBounds() {
		GeoBounds bounds = null;
		for(AdventureDistance ad : this) {
			Adventure adventure = ad.getAdventure();
			bounds = GeoBounds.extendByTrackPoint(bounds, new TrackPoint(adventure.getMarkerPoint()));
		}
		// The constructor always adds the root, so the loop sets bounds at least once unless
		// entries were removed later.
		return bounds.expandSlightly();
	}
	public boolean isWithinRange() {
		return withinRange;
	}
}
