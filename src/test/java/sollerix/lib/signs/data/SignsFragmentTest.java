/*
 * Opens ActivityProject for a saved current project that holds two signs and two work items of
 * type 10. It moves the pager to tabs 3 and 4, clicks row 1 in each list and checks the index that
 * Preferences stores under SignsFragment and WorkFragment. setUp runs app start-up on fresh
 * databases, turns on the private supportsSigns flag and makes AsyncTasks run inline; tearDown
 * undoes each step.
 */
package sollerix.lib.signs.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.ActivityProject;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackPoint;

/** A row picked in a project's signs or constructions tab is the row stored for the next time the list opens. */
@RunWith(RobolectricTestRunner.class)
public class SignsFragmentTest {

	@Before
	public void setUp() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppStart.run();
		// Turns the private static supportsSigns flag on for this run, so the screen shows its
		// sign tabs.
		AppStart.setStatic(Shared.AppConfig.class, "supportsSigns", true);
	}

	@After
	public void tearDown() throws Exception {
		AppStart.setStatic(Shared.AppConfig.class, "supportsSigns", false);
		ShadowPausedAsyncTask.reset();
		// The current project is static state, so it is cleared to keep this test's project out of
		// later ones.
		Project.setCurrent(null);
	}

	private static void clickRow(ViewPager pager, int tab, int row) {
		pager.setCurrentItem(tab);
		shadowOf(Looper.getMainLooper()).idle();
		// The tab must be made current and the looper idled first, so its fragment has a view to
		// search.
		ListView list = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.list);
		// Passes a null view with the row's position and adapter id, as a tap on that row would.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
	}

	@Test
	public void pickedRowIsStored() {
		Project project = new Project("Oiti", "");
		project.save();
		Project.setCurrent(project);
		// Two signs and two work items give each list a row at index 1 to click.
		new Sign(Sign.Type.Simple, 0, new TrackPoint(38.80, 22.50)).save();
		new Sign(Sign.Type.Simple, 0, new TrackPoint(38.81, 22.50)).save();
		WorkItem.create(10, new TrackPoint(38.80, 22.50)).saveNow();
		WorkItem.create(10, new TrackPoint(38.81, 22.50)).saveNow();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProject.class)
				.putExtra("project_id", project.getId()).putExtra("project_name", "Oiti");
		ViewPager pager = Robolectric.buildActivity(ActivityProject.class, intent).setup().get().findViewById(R.id.pager);

		// Tab 3 holds the signs list and tab 4 the constructions list, as the preference keys
		// checked below show.
		clickRow(pager, 3, 1);
		assertEquals(1, Preferences.getInstance().getListItemIndex("SignsFragment"));
		clickRow(pager, 4, 1);
		assertEquals(1, Preferences.getInstance().getListItemIndex("WorkFragment"));
	}
}
