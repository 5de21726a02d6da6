/*
 * Fills a ContextMenu with two check items and one plain item, shows it through the framework
 * fragment manager, and inspects the ListView of its AlertDialog. After a forced measure and
 * layout the rows exist as children, so their titles and check marks can be read. A click on a row
 * then reports its id and check state to the listener, which stores them in the test's fields.
 */
package sollerix.lib.controls.contextmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sollerix.lib.R;

/**
 * A plain Application keeps the app's own start-up out of this view-level test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextMenuTest {

    /**
     * These fields are written only by the menu's listener, so they stay 0 and null unless a click
     * is reported.
     */
    private int chosenId;
    private ContextMenu.CheckState chosenState;

    @Test
    public void theMenuListsItsItemsAndReportsTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as the map's coordinates menu: one check item checked, the other not
        ContextMenu menu = new ContextMenu();
        menu.init(activity);
        menu.addCheckItem(R.id.action_coordinates_type_dd, 0, R.string.label_settings_position_info_dd, ContextMenu.CheckState.True);
        menu.addCheckItem(R.id.action_coordinates_type_dmm, 0, R.string.label_settings_position_info_dmm, ContextMenu.CheckState.False);
        menu.addItem(R.id.action_take_picture, R.drawable.ic_menu_camera_black, R.string.label_take_picture);
        menu.setOnItemClickListener(new ContextMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int id, ContextMenu.CheckState state) {
                chosenId = id;
                chosenState = state;
            }
        });
        menu.show(activity.getFragmentManager(), "Statistics");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) menu.getDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        // Three rows: the two check items and the plain item, in the order they were added.
        assertEquals(3, list.getAdapter().getCount());
        // Without a measure and a layout the ListView has no child rows, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 600);
        CheckedTextView dd = (CheckedTextView) list.getChildAt(0).findViewById(R.id.txtTitle);
        assertEquals(activity.getString(R.string.label_settings_position_info_dd), dd.getText().toString());
        assertTrue(dd.isChecked());
        // Row 2 is the plain item, yet its title is read from the same CheckedTextView as in the
        // check rows.
        CheckedTextView take = (CheckedTextView) list.getChildAt(2).findViewById(R.id.txtTitle);
        assertEquals(activity.getString(R.string.label_take_picture), take.getText().toString());

        // choosing the unchecked item reports it as checked now and closes the menu
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.action_coordinates_type_dmm, chosenId);
        assertEquals(ContextMenu.CheckState.True, chosenState);
        // Reporting a choice also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
