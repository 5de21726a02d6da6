package sollerix.lib.tracking;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;

/** Tracking profiles: type defaults, then a saved row that overrides them and can be edited again. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProfileTest {

	@Before
	public void start() throws Exception {
		AppStart.run();
	}

	@Test
	public void profileIsCreatedEditedAndReadBack() {
		ActivityProfile bike = new ActivityProfile(TrackingActivity.ActivityType.Bike);
		// defaults of the type: 5 s, 20 m, and the type's icon and title for the list row
		assertEquals(5, bike.getTimeInterval());
		assertEquals(20, bike.getDistanceInterval());
		assertEquals(R.drawable.activity_8_0, bike.getIconRes());
		assertEquals(R.string.activity_type_8, bike.getTitleRes());

		bike.setTimeInterval(7);
		// below the 3 m floor
		bike.setDistanceInterval(1);
		bike.setColor(0xff336699);
		bike.save();

		ActivityProfile again = new ActivityProfile(TrackingActivity.ActivityType.Bike);
		assertEquals(7, again.getTimeInterval());
		assertEquals(3, again.getDistanceInterval());
		assertEquals(0xff336699, again.getColor());

		// a second save updates the same row
		again.setTimeInterval(9);
		again.save();
		ProfileList list = new ProfileList();
		assertEquals(TrackingActivity.ActivityType.values().length, list.size());
		assertEquals(9, list.get(3).getTimeInterval());
		assertEquals(5, new ActivityProfile(TrackingActivity.ActivityType.Walk).getTimeInterval());
	}
}
