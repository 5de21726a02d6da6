/*
 * Shows SearchDialogFragment in a plain FragmentActivity, with a listener that appends every query
 * it receives to a list. OK is then pressed twice, once with only spaces and once with a name
 * padded by spaces. The list's size and contents show how often onSubmitted ran and with what
 * text, and isShowing shows whether the dialog stayed open.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map's name search dialog: a blank name is refused and the dialog stays; a name is handed on trimmed and closes it. */
@RunWith(RobolectricTestRunner.class)
public class SearchDialogFragmentTest {

    @Test
    public void blankQueryIsRefusedAndANameIsSubmitted() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The list is final so the anonymous listener can add to it; its size is the number of
        // onSubmitted calls.
        final List<String> submitted = new ArrayList<>();
        SearchDialogFragment search = new SearchDialogFragment();
        search.setListener(new SearchDialogFragment.SearchListener() {
            @Override
            public void onSubmitted(String query) {
                submitted.add(query);
            }
        });
        search.show(host.getSupportFragmentManager(), "SearchName");
        // Idling lets the show transaction run so getDialog returns the AlertDialog with its
        // buttons.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) search.getDialog();
        EditText name = dialog.findViewById(R.id.txt);
        // Three spaces trim to nothing, so this input counts as blank.
        name.setText("   ");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submitted.isEmpty());
        assertTrue(dialog.isShowing());
        // the refused query leaves the dialog usable: OK and Cancel work again
        assertTrue(dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.getButton(Dialog.BUTTON_NEGATIVE).isEnabled());

        // "  Kaisariani " trims to "Kaisariani", which is the exact string expected in the list.
        name.setText("  Kaisariani ");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, submitted.size());
        assertEquals("Kaisariani", submitted.get(0));
        // After an accepted query, the same OK press that handed the name on also closes the
        // dialog.
        assertFalse(dialog.isShowing());
    }
}
