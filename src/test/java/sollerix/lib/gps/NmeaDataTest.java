/*
 * Checks how NmeaData splits one raw NMEA line into a sentence type and a field array. Fields
 * start after the sentence name, the "*" checksum is cut off, and empty fields at the end are
 * dropped. Lines without the leading "$", lines with no fields, and null all give type Unknown.
 */
package sollerix.lib.gps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NMEA sentences split into type and fields, the way GpsTracker reads them. */
@RunWith(RobolectricTestRunner.class)
public class NmeaDataTest {

	@Test
	public void ggaFieldsStartAfterTheSentenceNameAndDropTheChecksum() {
		// Counting after "$GPGGA": 123519 is field 0, the geoid value 46.9 is field 10 and M is
		// field 11. The two empty fields before "*47" are the trailing ones that get dropped.
		NmeaData data = new NmeaData("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
		assertEquals(NmeaData.NmeaType.GGA, data.getType());
		String[] f = data.getFields();
		// GpsTracker reads the geoid separation from field 10
		assertEquals("46.9", f[10]);
		assertEquals("123519", f[0]);
		// trailing empty fields are not kept
		assertEquals(12, f.length);
	}

	@Test
	public void gsaGivesDopsAsTheLastThreeFields() {
		// The empty satellite slots stay in place as empty strings, so fields 14, 15 and 16 are
		// the three DOP values. That makes the length 17.
		NmeaData data = new NmeaData("$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		assertEquals(NmeaData.NmeaType.GSA, data.getType());
		String[] f = data.getFields();
		assertEquals(17, f.length);
		assertEquals(2.5, NmeaData.parseDoubleOrNegative(f[14]), 1e-9);
		assertEquals(2.1, NmeaData.parseDoubleOrNegative(f[16]), 1e-9);
		// Field 4 is the empty slot between 05 and 09; parseDoubleOrNegative returns -1 for it
		// instead of throwing.
		assertEquals(-1, NmeaData.parseDoubleOrNegative(f[2 + 2]), 1e-9);
	}

	@Test
	public void otherAndBrokenLines() {
		assertEquals(NmeaData.NmeaType.Other, new NmeaData("$GPGSV,3,1,11,03,03,111,00*74").getType());
		// Without the "$" the line is not parsed at all, and getFields returns an empty array
		// rather than null.
		NmeaData broken = new NmeaData("GPRMC,123519,A");
		assertEquals(NmeaData.NmeaType.Unknown, broken.getType());
		assertArrayEquals(new String[0], broken.getFields());
		assertEquals(NmeaData.NmeaType.Unknown, new NmeaData("$GPRMC").getType());
		assertEquals(NmeaData.NmeaType.Unknown, new NmeaData(null).getType());
	}
}
