/*
 * Builds straight eastward tracks whose points sit chosen distances north of 38° N. It checks how
 * many points RouteSimplifier.simplify keeps for a tolerance in metres. When nothing can be
 * removed, it checks that the very same list instance comes back.
 */
package sollerix.lib.gps.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;

/** Douglas-Peucker with a tolerance in metres on a track running east along 38° N. */
@RunWith(RobolectricTestRunner.class)
public class RouteSimplifierTest {

	/** Degrees of latitude per metre. */
	private static final double M = 1 / 111195.0;

	/**
	 * Point i lies metresNorth[i] metres north of 38° N and i thousandths of a degree east. With
	 * both ends at offset 0, each offset is that point's distance from the line joining the ends.
	 */
	private static TrackPointList eastward(double... metresNorth) {
		TrackPointList list = new TrackPointList();
		for (int i = 0; i < metresNorth.length; i++)
			list.add(new TrackPoint(38.0 + metresNorth[i] * M, 23.0 + i * 0.001));
		return list;
	}

	@Test
	public void aPointCloserThanTheToleranceIsDropped() {
		// The middle point is 6 m off the end-to-end line, under 10 m, so only the ends remain. At
		// 14 m it is over the tolerance and stays.
		assertEquals(2, RouteSimplifier.simplify(10f, eastward(0, 6, 0)).size());
		assertEquals(3, RouteSimplifier.simplify(10f, eastward(0, 14, 0)).size());
	}

	@Test
	public void jitterAlongALineLeavesTheEnds() {
		// The largest offset is 4 m, under 10 m, so only the two ends remain. The last end is
		// point 8, at longitude 23 + 8 × 0.001 = 23.008.
		TrackPointList out = RouteSimplifier.simplify(10f, eastward(0, 3, -2, 4, -3, 2, 1, -4, 0));
		assertEquals(2, out.size());
		assertEquals(38.0, out.get(0).getLatitude(), 1e-9);
		assertEquals(23.008, out.get(1).getLongitude(), 1e-9);
		// a finer tolerance keeps the wiggles
		assertEquals(9, RouteSimplifier.simplify(1f, eastward(0, 3, -2, 4, -3, 2, 1, -4, 0)).size());
	}

	@Test
	public void noToleranceOrTooFewPointsLeaveTheListAsItIs() {
		TrackPointList three = eastward(0, 50, 0);
		// assertSame proves the input instance itself is returned, not a copy, for a zero
		// tolerance even when a point is 50 m off the line.
		assertSame(three, RouteSimplifier.simplify(0f, three));
		TrackPointList two = eastward(0, 0);
		assertSame(two, RouteSimplifier.simplify(10f, two));
	}
}
