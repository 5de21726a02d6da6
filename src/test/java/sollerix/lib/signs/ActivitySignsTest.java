package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/** Signs overview: a standalone pole is listed in its group, and the group opens the list of its signs. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySignsTest {

	@Before
	public void setUp() throws Exception {
		SignsStore.open();
	}

	/** The lists are filled by an AsyncTask: wait until the wait frame is gone. */
	private static void waitForList(Activity activity) throws InterruptedException {
		for (int i = 0; i < 1000 && activity.findViewById(R.id.list).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void standalonePoleIsListedAndOpensItsContainer() throws Exception {
		Sign sign = new Sign(Sign.Type.Simple, 0, new TrackPoint(38.8, 22.5));
		sign.setNameNative("Kastri");
		sign.save();

		ActivitySigns overview = Robolectric.buildActivity(ActivitySigns.class).setup().get();
		waitForList(overview);
		ExpandableListView groups = overview.findViewById(R.id.list);
		assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));
		// row 0 is the group, row 1 its first child
		groups.performItemClick(null, 1, 0);

		Intent opened = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActivitySignsList.class.getName(), opened.getComponent().getClassName());
		ActivitySignsList list = Robolectric.buildActivity(ActivitySignsList.class, opened).setup().get();
		waitForList(list);
		ListView signs = list.findViewById(R.id.list);
		assertEquals(1, signs.getAdapter().getCount());
		assertEquals("Kastri", ((Sign) signs.getAdapter().getItem(0)).getNameNative());
	}
}
