/*
 * Drives ActivityWorkItem through Intent extras: type, lat and lng open a new item, and id reopens
 * a stored one. Saving from the menu puts the new id in the result intent. Deleting needs the
 * alert's positive button and a looper idle before the result and finishing state can be checked.
 * Each test starts on a fresh poi store, so WorkItemList queries see only what the test saved.
 */
package sollerix.lib.signs.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.signs.SignsStore;

/** Work-item form: a wall is added, edited and deleted; its form shows the rows a wall has. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWorkItemTest {

	@Before
	public void setUp() throws Exception {
		SignsStore.open();
	}

	/**
	 * Creates, starts and resumes the screen for the given intent and returns the activity.
	 */
	private static ActivityWorkItem open(Intent intent) {
		return Robolectric.buildActivity(ActivityWorkItem.class, intent).setup().get();
	}

	@Test
	public void wallIsSavedEditedAndDeleted() {
		// Type 4 is the wall used throughout this test.
		Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivityWorkItem.class)
				.putExtra("type", 4).putExtra("lat", 38.8).putExtra("lng", 22.5);
		ActivityWorkItem screen = open(add);
		// a wall has a length but no width
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rowLength).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.rowWidth).getVisibility());
		((EditText) screen.findViewById(R.id.txtName)).setText("Dry wall");
		shadowOf(screen).clickMenuItem(R.id.actions_work_save);
		long id = shadowOf(screen).getResultIntent().getLongExtra("id", 0);
		// A positive id shows that save stored the row.
		assertTrue(id > 0);

		ActivityWorkItem edit = open(new Intent(RuntimeEnvironment.getApplication(), ActivityWorkItem.class).putExtra("id", id));
		assertEquals("Dry wall", ((TextView) edit.findViewById(R.id.txtName)).getText().toString());
		((EditText) edit.findViewById(R.id.txtLength)).setText("12");
		shadowOf(edit).clickMenuItem(R.id.actions_work_save);
		// The text 12 entered in the length field must be stored as the length 12.
		assertEquals(12, WorkItem.load(id).getLength());

		shadowOf(edit).clickMenuItem(R.id.actions_work_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog hands the click on through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, shadowOf(edit).getResultIntent().getLongExtra("deleted_id", 0));
		assertTrue(edit.isFinishing());
		// After the delete, the project-0 query must find no items left.
		assertEquals(0, WorkItemList.queryByProject(0, false, false).size());
	}

	@Test
	public void aSymbolIsDrawnForTheViewAskedFor() {
		// App start-up runs before any symbol is drawn.
		sollerix.lib.AppBase.getInstance().initializeApp();
		org.oscim.android.canvas.AndroidGraphics.init(); // as the map screen's MapView does
		WorkItem wall = WorkItem.create(4, null);
		// RoundMap is requested first, so its bitmap is the one held in the cache when Small is
		// requested next.
		int onMap = wall.getSymbol(sollerix.lib.maps.layers.SvgBitmap.ViewType.RoundMap).getWidth();
		// the map's symbol is cached; the smaller view is not handed the map's
		assertTrue(wall.getSymbol(sollerix.lib.maps.layers.SvgBitmap.ViewType.Small).getWidth() < onMap);
	}

	@Test
	public void subTypeIsStoredByItsIdAndReopens() {
		// a protective work lists wood, stone, metal, then the wire rope with id 5 at position 3
		Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivityWorkItem.class)
				.putExtra("type", 11).putExtra("lat", 38.8).putExtra("lng", 22.5);
		ActivityWorkItem screen = open(add);
		((Spinner) screen.findViewById(R.id.spinType)).setSelection(3);
		// Lets the spinner's selection callback run on the main looper before saving, so the form
		// has taken the new sub type.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(screen).clickMenuItem(R.id.actions_work_save);
		long id = shadowOf(screen).getResultIntent().getLongExtra("id", 0);
		// The list position is 3, but the stored value is the sub type's id, 5.
		assertEquals(5, WorkItem.load(id).getSubType());

		ActivityWorkItem edit = open(new Intent(RuntimeEnvironment.getApplication(), ActivityWorkItem.class).putExtra("id", id));
		// Reopening maps the stored id 5 back to list position 3.
		assertEquals(3, ((Spinner) edit.findViewById(R.id.spinType)).getSelectedItemPosition());
	}
}
