package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.tracking.TrackPoint;

/** Track-work flags: lanes exclude each other as the lane buttons expect, and each value lands on its own track point field. */
@RunWith(RobolectricTestRunner.class)
public class PathWorksTest {

	@Test
	public void lanesExcludeEachOtherAndValuesReachTheTrackPoint() {
		PathWorks works = new PathWorks();
		works.setFlag(1, true);
		works.setFlag(51, true);
		works.setFlag(7, true);
		assertTrue(works.isActive(1));
		assertTrue(works.isActive(51));
		// another main lane replaces lane 1 and clears the 51/52 choice; lane 7 stays
		works.setFlag(2, true);
		assertFalse(works.isActive(1));
		assertTrue(works.isActive(2));
		assertFalse(works.isActive(51));
		assertTrue(works.isActive(7));

		works.setValue(1, 10);
		works.setValue(3, 30);
		works.setValue(7, 70);
		TrackPoint point = new TrackPoint(38.8, 22.5);
		works.applyTo(point);
		assertEquals(10, point.getParamA());
		assertEquals(30, point.getParamC());
		assertEquals(70, point.getParamG());
		assertEquals(2, point.getLqt1());
		assertEquals(0, point.getLqt2());
		assertEquals(1, point.getLqt3());
	}
}
