/*
 * Puts a DragSortListView with four text rows into an activity and sends it a raw touch sequence:
 * press on the last row, hold, move up to the top row in two steps, then release. The adapter's
 * drop callback does the reordering on the backing list, so the test's own list shows where the
 * row landed.
 */
package sollerix.lib.controls.dragablelistview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A plain Application keeps the app's own start-up out of this view-level test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DragSortListViewTest {

    /** Reorders like the sign items adapter: take the row out, put it in at "to". */
    private static class Rows extends ArrayAdapter<String> implements DragSortListView.DragSortListener {
        /**
         * The ArrayAdapter wraps the test's list itself, so remove and insert change the list that
         * is asserted at the end.
         */
        Rows(Activity activity, ArrayList<String> items) {
            super(activity, android.R.layout.simple_list_item_1, items);
        }

        /**
         * Left empty: during the drag the data stays as it is, and only drop changes it.
         */
        @Override
        public void drag(int from, int to) {
        }

        @Override
        public void drop(int from, int to) {
            // The item is read before removal, because afterwards index from holds another row.
            // For from 3 and to 0, D is removed and inserted at 0, giving D, A, B, C.
            String item = getItem(from);
            remove(item);
            insert(item, to);
        }

        @Override
        public void remove(int which) {
            // Delegates to ArrayAdapter.remove(Object), which removes the first row equal to that
            // string.
            remove(getItem(which));
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched, since the view has finished handling it.
        event.recycle();
    }

    @Test
    public void aDraggedRowLandsAtItsNewPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DragSortListView list = new DragSortListView(activity, null);
        // 800 px of height leaves room for all four rows, so child 3 is row D.
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 800));
        ArrayList<String> items = new ArrayList<String>(Arrays.asList("A", "B", "C", "D"));
        list.setAdapter(new Rows(activity, items));
        shadowOf(Looper.getMainLooper()).idle();

        View rowD = list.getChildAt(3);
        float y = (rowD.getTop() + rowD.getBottom()) / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 200, y);
        // One second of main-looper time passes with row D still pressed, so any delayed handling
        // of the press runs before the moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 2 px below the first row's top is a point inside row A, the target position 0.
        float topY = list.getChildAt(0).getTop() + 2;
        // The halfway move gives the list an intermediate position before the finger reaches the
        // top.
        touch(list, MotionEvent.ACTION_MOVE, 200, (y + topY) / 2);
        touch(list, MotionEvent.ACTION_MOVE, 200, topY);
        touch(list, MotionEvent.ACTION_UP, 200, topY);

        assertEquals(Arrays.asList("D", "A", "B", "C"), items);
    }
}
