/*
 * Builds tracks whose points carry track-work values set through PathWorks.applyTo and checks the
 * totals of TrackDistanceCalculator against TrackPoint.distanceTo. Each segment is credited to the
 * work type set on its end point, so the unflagged first point adds nothing by itself.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.signs.work.TrackWorkType;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;

/** Track-work distances: each segment counts for the work type flagged on its end point. */
@RunWith(RobolectricTestRunner.class)
public class TrackDistanceCalculatorTest {

	/**
	 * Returns a point at the given latitude and longitude 22.5 with one work-type value set to 1.
	 */
	private static TrackPoint flagged(double lat, int workType) {
		TrackPoint point = new TrackPoint(lat, 22.5);
		PathWorks works = new PathWorks();
		works.setValue(workType, 1);
		works.applyTo(point);
		return point;
	}

	@Test
	public void distancesArePerWorkType() {
		TrackPoint start = new TrackPoint(38.80, 22.5);
		TrackPoint bush = flagged(38.81, TrackWorkType.Bush.getCode());
		TrackPoint broaching = flagged(38.83, TrackWorkType.Broaching.getCode());
		Track track = new Track();
		track.getPoints().add(start);
		track.getPoints().add(bush);
		track.getPoints().add(broaching);
		TrackList tracks = TrackList.emptyList();
		tracks.add(track);

		TrackDistanceCalculator calculator = new TrackDistanceCalculator(tracks);

		// The segment from start to bush goes to Bush, the 0.02-degree segment from bush to
		// broaching goes to Broaching, and Cobble, set on no point, must total exactly zero.
		assertEquals(start.distanceTo(bush), calculator.getDistanceFor(TrackWorkType.Bush), 0.01);
		assertEquals(bush.distanceTo(broaching), calculator.getDistanceFor(TrackWorkType.Broaching), 0.01);
		assertEquals(0.0, calculator.getDistanceFor(TrackWorkType.Cobble), 0.0);
	}

	@Test
	public void aSegmentFlaggedWithTwoParamsOfOneGroupCountsOnce() {
		TrackPoint start = new TrackPoint(38.80, 22.5);
		TrackPoint end = new TrackPoint(38.81, 22.5);
		PathWorks works = new PathWorks();
		works.setValue(TrackWorkType.Bush.getCode(), 1);
		works.setValue(TrackWorkType.Broaching.getCode(), 1);
		works.applyTo(end);
		Track track = new Track();
		track.getPoints().add(start);
		track.getPoints().add(end);
		TrackList tracks = TrackList.emptyList();
		tracks.add(track);

		// Both Bush and Broaching are set on the one end point, yet getDistance(0) must equal the
		// single segment length and not twice it.
		assertEquals(start.distanceTo(end), new TrackDistanceCalculator(tracks).getDistance(0), 0.01);
	}
}
