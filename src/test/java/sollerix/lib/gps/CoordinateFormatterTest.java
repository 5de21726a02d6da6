package sollerix.lib.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.Shared;
import sollerix.lib.tracking.AppStart;

/** Coordinate texts of the GPS info screen against known values. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {

	@Before
	public void start() throws Exception {
		// the start-up loads the direction labels (TrackingData.refreshSettings)
		AppStart.run();
	}

	@Test
	public void degreesMinutesAndSeconds() {
		assertEquals("37° 30.00' N", CoordinateFormatter.format(Shared.CoordinatesType.DMM, 37.5, true));
		// 23.7257° = 23° 43.542' = 23° 43' 32.5''; seconds are floored
		assertEquals("23° 43' 32'' E", CoordinateFormatter.format(Shared.CoordinatesType.DMS, 23.7257, false));
		assertEquals("33° 52.13' S", CoordinateFormatter.format(Shared.CoordinatesType.DMM, -33.8688, true));
		assertEquals("-0.127700", CoordinateFormatter.format(Shared.CoordinatesType.DD, -0.1277, false));
	}

	@Test
	public void utmOnTheCentralMeridian() {
		// on a zone's central meridian the easting is the false easting and the northing is
		// k0 times the meridian arc: 0.9996 * 4984944.38 m at 45° N
		assertEquals("31T  500000E  4982950N", UtmFormatter.formatUtm(45.0, 3.0));
		assertEquals("31N  500000E  0N", UtmFormatter.formatUtm(0.0, 3.0));
	}

	@Test
	public void utmSouthAndTheNorthernmostBand() {
		// southern latitudes carry the 10 000 000 m false northing
		String south = UtmFormatter.formatUtm(-45.0, 3.0);
		assertEquals("31G  500000E  5017050S", south);
		// 80° to 84° N is band X, not C
		assertTrue(UtmFormatter.formatUtm(82.0, 3.0).startsWith("31X "));
		assertTrue(UtmFormatter.formatUtm(-78.0, 3.0).startsWith("31C "));
	}
}
