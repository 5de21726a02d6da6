/*
 * Drives an InfoPanel inside a Robolectric activity through one open, select and close cycle.
 * Three items are added with the middle one hidden, and a listener records its callbacks in order
 * into a shared list. The main looper is advanced after each step so that posted work runs. The
 * assertions then check three things: the panel's first child opens the menu, the visible items
 * are placed in a column beneath it through their layout margins, and clicking an item reports its
 * id and detaches every item view.
 */
package sollerix.lib.controls.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;

import sollerix.lib.R;
import sollerix.lib.controls.floatingmenu.FloatingMenuLayout;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InfoPanelTest {

    /**
     * Holds listener callbacks in arrival order; the assertions read index 0 as the open event and
     * index 1 as the chosen item, so an extra or reordered callback shifts them.
     */
    private final ArrayList<String> events = new ArrayList<String>();

    /**
     * Advances the main looper's clock by two seconds, which runs posted and delayed tasks;
     * without it isOpen, item positions and item parents would be read before that pending work
     * runs.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void theMenuOpensBelowItsButtonReportsTheChosenItemAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        // built like the map screen's action menu: a hidden item stays out of the menu
        InfoPanel panel = new InfoPanel(activity);
        panel.addItem(R.id.action_location_center, R.drawable.ic_float_menu_location_center);
        // The false argument keeps this item out of the menu, so getItems reports two of the three
        // added items and the second visible item is the start action.
        panel.addItem(R.id.action_tracking_stop, R.drawable.ic_float_menu_stop, false);
        panel.addItem(R.id.action_tracking_start, R.drawable.ic_float_menu_play);
        panel.setListener(new InfoPanel.Listener() {
            @Override
            public void onOpen() {
                events.add("open");
            }

            @Override
            public void onItemSelected(int itemId) {
                events.add("item " + itemId);
            }
        });
        panel.refresh();
        settle();
        assertEquals(2, panel.getItems().size());
        // With the menu never opened, hide returns false.
        assertFalse(panel.hide());

        // Child 0 is taken as the menu's button; its bottom edge is the lower bound the item
        // positions are checked against.
        View button = panel.getChildAt(0);
        button.performClick();
        settle();
        assertTrue(panel.isOpen());
        assertEquals("open", events.get(0));
        // each item ends where the layout put it, in a column under the button
        FloatingMenuLayout.ItemBounds first = panel.getItems().get(0);
        FloatingMenuLayout.ItemBounds second = panel.getItems().get(1);
        assertSame(panel, first.view.getParent());
        // The layout position is applied through topMargin rather than translationY, so y equals
        // the margin and the translation stays zero.
        assertEquals(first.y, ((FrameLayout.LayoutParams) first.view.getLayoutParams()).topMargin);
        assertEquals(0f, first.view.getTranslationY(), 0f);
        assertTrue(first.y >= button.getBottom());
        assertTrue(second.y > first.y);

        // Clicking the second visible item should report action_tracking_start, not the hidden
        // stop item added before it.
        second.view.performClick();
        settle();
        assertEquals("item " + R.id.action_tracking_start, events.get(1));
        assertFalse(panel.isOpen());
        // Choosing an item closes the menu and removes both item views from the panel.
        assertNull(first.view.getParent());
        assertNull(second.view.getParent());
    }
}
