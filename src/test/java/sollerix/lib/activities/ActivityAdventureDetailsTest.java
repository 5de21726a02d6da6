/*
 * Checks the adventure details screen for adventure 101. open() loads the adventure list, copies a
 * track file from test resources to the adventure's file, starts the screen with id 101 and waits
 * until its wait frame is hidden. One test reads the elevation and difficulty texts; the other
 * saves a blank note and reads back the stored one.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureList;
import sollerix.lib.maps.data.adventures.AdventureListTest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The adventure details screen: statistics of an adventure parsed from a file with its track. */
@RunWith(RobolectricTestRunner.class)
public class ActivityAdventureDetailsTest {

    private static String text(ActivityAdventureDetails activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Adventure 101 with its details file, on its details screen once loaded. */
    private static ActivityController<ActivityAdventureDetails> open() throws Exception {
        AdventureListTest.loadAdventures();
        File details = Adventure.getAdventureFile(101);
        // mkdirs creates the adventure file's directory so the copy can write there, and
        // REPLACE_EXISTING lets the copy overwrite an existing file instead of failing.
        details.getParentFile().mkdirs();
        try (InputStream in = ActivityAdventureDetailsTest.class.getResourceAsStream("/server/adventure/lycabettus")) {
            Files.copy(in, details.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAdventureDetails.class);
        intent.putExtra("adventure_id", 101L);
        ActivityController<ActivityAdventureDetails> controller =
                Robolectric.buildActivity(ActivityAdventureDetails.class, intent).setup();
        // The adventure is loaded 750 ms after start, off the UI thread.
        for (int i = 0; i < 250 && controller.get().findViewById(R.id.frameWait).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return controller;
    }

    @Test
    public void statisticsShowTheAdventuresElevationsAndTimes() throws Exception {
        ActivityController<ActivityAdventureDetails> controller = open();
        ActivityAdventureDetails activity = controller.get();

        // These values come from the copied resource track: 277 m highest, 97 m lowest and 180 m
        // of ascent. Only the unit of the 3D distance is checked.
        assertEquals("277 m", text(activity, R.id.txtEleMax));
        assertEquals("97 m", text(activity, R.id.txtEleMin));
        assertEquals("180 m", text(activity, R.id.txtEleAsc));
        assertEquals("1/5", text(activity, R.id.txtDifficulty));
        assertTrue(text(activity, R.id.txtDist3d).endsWith(" m"));
        controller.pause().stop().destroy();
    }

    @Test
    public void anEmptyNoteIsSavedAsTheFieldsHint() throws Exception {
        ActivityController<ActivityAdventureDetails> controller = open();
        ActivityAdventureDetails activity = controller.get();
        activity.findViewById(R.id.imgNotes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The notes dialog is found through the fragment manager by its tag, EditNodes, after the
        // idle has let the click's work run.
        AlertDialog dialog = (AlertDialog) ((NotesDialog) activity.getSupportFragmentManager().findFragmentByTag("EditNodes")).getDialog();
        EditText field = dialog.findViewById(R.id.txtNotes);
        // A single space stands for an empty note; the test expects the saved note to be the
        // field's hint, not the space.
        field.setText(" ");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // A new AdventureList reads adventure 101 back, so the note must have been stored, not
        // merely held by the screen.
        assertEquals(field.getHint().toString(), new AdventureList().findById(101).getNotes());
        controller.pause().stop().destroy();
    }
}
