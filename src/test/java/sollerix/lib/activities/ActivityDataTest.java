/*
 * Tests the My data screen over the main database. Rows are written with the database classes
 * before the activity starts, then read back through the pager's pages. Each page loads its rows
 * on a background thread, so the tests poll hasItems, sleeping and idling the main looper, for up
 * to 25 s. The points test drives menu items and the delete confirmation and reads the result the
 * screen sets on back. The tracks test checks one row's length text and fit with
 * ActivityAdventuresTest.assertFitsAPhone.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.adapters.ListBaseFragment;
import sollerix.lib.adapters.ListPagerAdapter;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.Waypoint;

/** "My data": the points page lists a saved point, selects it from the menu, deletes it and reports the change; the tracks page shows a track's length in a row that fits a phone. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDataTest {

	@Before
	public void startApp() throws Exception {
		// Runs the app start before each test, ahead of any database access.
		AppStart.run();
	}

	@Test
	public void pointIsListedSelectedAndDeleted() throws Exception {
		DatabaseWrapper db = Databases.getMainReadable();
		Waypoint spring = new Waypoint(37.95, 23.8, 410);
		spring.setName("Spring");
		// Saved before the activity is built, so the first load of the points page already finds
		// it.
		spring.save(db);
		db.close();

		ActivityController<ActivityData> controller = Robolectric.buildActivity(ActivityData.class).setup();
		ActivityData activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		pager.setCurrentItem(0);
		// Page 0 is the points page.
		ListBaseFragment points = ((ListPagerAdapter) pager.getAdapter()).getPages()[0];
		// the page loads its rows in the background
		for (int i = 0; i < 1250 && !points.hasItems(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(points.hasItems());

		// Select all checks every row, and the delete action then works on the checked rows.
		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		assertTrue(points.hasCheckedItems());

		shadowOf(activity).clickMenuItem(R.id.action_delete_data);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button confirms the delete; the page then reloads without the point.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the page reloads its rows in the background
		for (int i = 0; i < 1250 && points.hasItems(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(points.hasItems());

		activity.onBackPressed();
		// Leaving with back sets the result intent read here.
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("POINT_CHANGE", false));
		// The default of -1 makes a missing extra fail; the screen is expected to set 0.
		assertEquals(0, result.getLongExtra("TRACK_FOCUS", -1));
	}

	@Test
	public void trackRowShowsTheTracksLength() throws Exception {
		TrackPointList points = new TrackPointList();
		points.add(new TrackPoint(37.9819, 23.7430, 150));
		// Same longitude as the first point, 0.009 degrees of latitude further north.
		points.add(new TrackPoint(37.9909, 23.7430, 150));
		Track track = new Track(points, Color.RED);
		track.setName("Ridge");
		DatabaseWrapper db = Databases.getMainWritable();
		track.saveWithPoints(db, true, null);
		db.close();

		ActivityData activity = Robolectric.buildActivity(ActivityData.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Page 1 is the tracks page; it is polled without changing the current page.
		ListBaseFragment tracks = ((ListPagerAdapter) pager.getAdapter()).getPages()[1];
		for (int i = 0; i < 1250 && !tracks.hasItems(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = tracks.getView().findViewById(R.id.list);
		// A fresh row inflated for position 0, with no recycled view.
		View row = list.getAdapter().getView(0, null, list);
		TextView length = row.findViewById(R.id.txtLength);
		// 0.009 degrees of latitude: about 999 m
		assertEquals("Length 999 m", length.getText().toString());
		// imgView is the track row's last button.
		ActivityAdventuresTest.assertFitsAPhone(row, R.id.imgView);
	}
}
