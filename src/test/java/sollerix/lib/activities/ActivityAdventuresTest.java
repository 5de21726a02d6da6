/*
 * Tests the adventure list screen on the adventures that AdventureListTest.loadAdventures
 * provides. It covers grouping by difficulty, the per-type filter switches with their distance
 * totals, and a row's layout at phone width. Each test builds the activity through setup and waits
 * with settle until background work ends. It then reads views by id and tears the controller down
 * with pause, stop and destroy. Other screens' tests reuse assertFitsAPhone.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListTest;
import sollerix.lib.settings.Preferences;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The adventure list screen on adventures parsed from a file: groups and the activity type filter. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdventuresTest {

    /** Lets the loading and filtering tasks finish. */
    private static void settle(ActivityAdventures activity) throws InterruptedException {
        // Runs at least 10 rounds, so one second of main-looper time passes even if the wait frame
        // never shows. It keeps going while frameWait is visible, up to 50 rounds (5 s); past that
        // the test moves on and its assertions fail instead of hanging.
        for (int i = 0; i < 10 || (i < 50 && activity.findViewById(R.id.frameWait).getVisibility() == View.VISIBLE); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives worker threads time to post their results before the next idle.
            Thread.sleep(20);
        }
    }

    @Test
    public void groupsByDifficultyAndFiltersByActivityType() throws Exception {
        AdventureListTest.loadAdventures();
        // Set before the activity is built, so the first load already groups by difficulty; the
        // test expects two groups in list2.
        Preferences.getInstance().setSortType(Adventure.SortType.Difficulty);
        ActivityController<ActivityAdventures> controller = Robolectric.buildActivity(ActivityAdventures.class).setup();
        ActivityAdventures activity = controller.get();
        settle(activity);

        ExpandableListView groups = activity.findViewById(R.id.list2);
        assertEquals(View.VISIBLE, groups.getVisibility());
        assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
        // The subtitle counts every adventure shown, three before any filter.
        assertEquals("3 Adventures", activity.getActionBar().getSubtitle());

        // One switch per activity type, hiking first; switching hiking off leaves the mountain bike tour.
        ViewGroup switches = activity.findViewById(R.id.frameFilter);
        assertEquals(2, switches.getChildCount());
        // Clicking the first switch's imgButton turns hiking off and reruns the filter, which is
        // why a second settle follows.
        switches.getChildAt(0).findViewById(R.id.imgButton).performClick();
        settle(activity);

        // Once a filter is on, the flat list takes the grouped list's place.
        ListView list = activity.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("1 adventure", activity.getActionBar().getSubtitle());
        controller.pause().stop().destroy();
    }

    @Test
    public void typeSwitchesShowTheirAdventuresKilometres() throws Exception {
        AdventureListTest.loadAdventures();
        ActivityController<ActivityAdventures> controller = Robolectric.buildActivity(ActivityAdventures.class).setup();
        settle(controller.get());

        // hiking 3.2 + 14.5 km, mountain bike 42 km
        ViewGroup switches = controller.get().findViewById(R.id.frameFilter);
        // 3.2 + 14.5 = 17.7 km of hiking, shown rounded to whole kilometres.
        assertEquals("18 km", ((TextView) switches.getChildAt(0).findViewById(R.id.txtDistance)).getText().toString());
        assertEquals("42 km", ((TextView) switches.getChildAt(1).findViewById(R.id.txtDistance)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void rowKeepsTheNameReadableAndTheStarOnAPhoneScreen() throws Exception {
        AdventureListTest.loadAdventures();
        ActivityController<ActivityAdventures> controller = Robolectric.buildActivity(ActivityAdventures.class).setup();
        settle(controller.get());

        ListView list = controller.get().findViewById(R.id.list);
        // getView with no recycled view inflates a fresh row for position 0, so the check sees the
        // row layout itself; imgFavorite is that row's last button.
        assertFitsAPhone(list.getAdapter().getView(0, null, list), R.id.imgFavorite);
        controller.pause().stop().destroy();
    }

    /**
     * Lays the row out on the narrowest phone (320 px at this density is 320 dp): its name has half
     * the row at least and the view lastId, its last button, stays inside.
     */
    static void assertFitsAPhone(View row, int lastId) {
        // An exact 320 width with an unspecified height lets the row take whatever height its
        // content needs at that width.
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 320, row.getMeasuredHeight());
        // 160 is half of the 320 width.
        assertTrue(row.findViewById(R.id.txtName).getWidth() >= 160);
        View last = row.findViewById(lastId);
        int right = last.getRight();
        // getRight is relative to the direct parent, so each ancestor's left offset up to the row
        // is added to get the button's right edge in row coordinates. This only ends if lastId
        // names a view inside row.
        for (View parent = (View) last.getParent(); parent != row; parent = (View) parent.getParent()) right += parent.getLeft();
        assertTrue(right <= 320);
    }
}
