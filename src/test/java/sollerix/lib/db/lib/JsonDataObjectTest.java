/*
 * Builds an Arc and a Point directly from JSON objects and checks that each getter returns the
 * value stored under its key. This includes keys whose names differ from the getters, such as
 * arc_length, lub and d. The space-separated arc_corine string comes back split into an array of
 * two codes.
 */
package sollerix.lib.db.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.maps.data.adventures.Arc;
import sollerix.lib.maps.data.adventures.Point;

/** Adventure data is read from JSON through the JsonProperty fields and JsonMethod setters. */
@RunWith(RobolectricTestRunner.class)
public class JsonDataObjectTest {

	@Test
	public void arcAndPointAreFilledFromTheirJsonKeys() throws Exception {
		Arc arc = new Arc(new JSONObject("{\"category\":3,\"arc_length\":1200,\"lub\":40,\"arc_corine\":\"311 312\"}"));
		assertEquals(3, arc.getCategory());
		assertEquals(1200, arc.getLength());
		assertEquals(40, arc.getUpperBound());
		assertArrayEquals(new String[] { "311", "312" }, arc.getCorine());

		// d is returned boxed as a Long, and y and z as doubles, compared within 1e-9.
		Point point = new Point(new JSONObject("{\"d\":1700000000000,\"x\":23.743,\"y\":37.982,\"z\":277}"));
		assertEquals(Long.valueOf(1700000000000L), point.getTime());
		assertEquals(37.982, point.getY(), 1e-9);
		assertEquals(277, point.getZ(), 1e-9);
	}
}
