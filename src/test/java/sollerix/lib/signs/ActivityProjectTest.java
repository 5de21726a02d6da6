/*
 * Saves one row of each kind while a project is current: a waypoint, a two-point track whose
 * second point carries a path work, a sign, two work items and a certification sign point. It then
 * opens ActivityProject for that project and checks each of the seven tabs. setUp runs AsyncTasks
 * inline and forces the signs flag on. tearDown restores the flag and the executor and clears the
 * current project, so this static state does not reach later tests. tab switches the pager, drains
 * the looper and reads the list adapter of that tab's fragment.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.signs.work.SignPoint;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.TrackPointList;
import sollerix.lib.tracking.TrackingData;
import sollerix.lib.tracking.Waypoint;

/** One project's seven tabs: points, tracks, track works with their distance, signs, constructions, repairs, certification counts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProjectTest {

	@Before
	public void setUp() throws Exception {
		// AsyncTasks run on the calling thread, so each tab's list is filled by the time the tab
		// is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppStart.run();
		// this app's build hides the signs actions (SupportsSigns false); the test runs as a build that shows them
		AppStart.setStatic(Shared.AppConfig.class, "supportsSigns", true);
	}

	@After
	public void tearDown() throws Exception {
		AppStart.setStatic(Shared.AppConfig.class, "supportsSigns", false);
		ShadowPausedAsyncTask.reset();
		// Clears the current project so rows saved by other tests are not added to it.
		Project.setCurrent(null);
	}

	private static ListAdapter tab(ViewPager pager, int index) {
		// Selecting the tab and draining the looper lets its fragment build its view before the
		// adapter is read.
		pager.setCurrentItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		FragmentStatePagerAdapter tabs = (FragmentStatePagerAdapter) pager.getAdapter();
		return ((ListView) tabs.getItem(index).getView().findViewById(R.id.list)).getAdapter();
	}

	@Test
	public void eachTabListsTheProjectsData() {
		Project project = new Project("Oiti", "");
		// Saving first gives the project the id that is passed to ActivityProject below.
		project.save();
		// rows saved while a project is current belong to it
		Project.setCurrent(project);
		DatabaseWrapper main = Databases.getMainWritable();
		new Waypoint(38.80, 22.50, 900).save(main);
		TrackPointList points = new TrackPointList();
		points.add(new TrackPoint(38.800, 22.5, 900));
		TrackPoint bush = new TrackPoint(38.801, 22.5, 910);
		PathWorks works = new PathWorks();
		works.setValue(1, 1);
		// Sets a work value and applies it to the second point, which the track-works tab then
		// reports with the distance from the first point.
		works.applyTo(bush);
		points.add(bush);
		new Track(points, Color.RED).saveWithPoints(main, true, null);
		main.close();
		new Sign(Sign.Type.Simple, 0, new TrackPoint(38.80, 22.50)).save();
		WorkItem.create(10, new TrackPoint(38.80, 22.50)).saveNow();
		WorkItem.create(51, new TrackPoint(38.80, 22.50)).saveNow();
		new SignPoint(RuntimeEnvironment.getApplication().getResources(), 11, new TrackPoint(38.80, 22.50)).save();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityProject.class)
				.putExtra("project_id", project.getId()).putExtra("project_name", "Oiti");
		ActivityProject screen = Robolectric.buildActivity(ActivityProject.class, intent).setup().get();
		ViewPager pager = screen.findViewById(R.id.pager);
		assertEquals(7, pager.getAdapter().getCount());

		// Tab 0 lists the one waypoint and tab 1 the one track.
		assertEquals(1, tab(pager, 0).getCount());
		assertEquals(1, tab(pager, 1).getCount());
		// track works: two totals, a header, then Bush (the first work type) with the flagged 111 m
		ListAdapter trackWorks = tab(pager, 2);
		TextView bushValue = trackWorks.getView(3, null, null).findViewById(R.id.value);
		// The expected text is the distance between the two points, formatted as an altitude, the
		// form the tab uses for work lengths.
		assertEquals(TrackingData.formatAltitude(points.get(0).distanceTo(bush)), bushValue.getText().toString());
		// Tabs 3 to 5 list signs, constructions and repairs, and each holds exactly one of the
		// rows saved above.
		assertEquals(1, tab(pager, 3).getCount());
		assertEquals(1, tab(pager, 4).getCount());
		assertEquals(1, tab(pager, 5).getCount());
		// certification: group 1's header, then types 11.. with this project's counts
		assertEquals(1, ((SignPoint) tab(pager, 6).getItem(1)).getCount());
	}
}
