/*
 * Pairs an adventure with a distance value; only this package can create one, and callers read
 * both back through getters.
 */
package sollerix.lib.maps.layers;

import sollerix.lib.maps.data.adventures.Adventure;

public class AdventureDistance {

	private Adventure adventure;
	private double distance;

	AdventureDistance(Adventure adventure, double distance) {
		this.adventure = adventure;
		this.distance = distance;
	}

	public Adventure getAdventure() {
		return adventure;
	}

	public double getDistance() {
		return distance;
	}

}
