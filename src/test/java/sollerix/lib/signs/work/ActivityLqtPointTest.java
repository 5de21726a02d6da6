/*
 * Saves a SignPoint of type 11 named Spring, opens ActivityLqtPoint with its id and checks that
 * the name field shows it. It then picks delete from the menu and confirms with the alert's
 * positive button. The result intent must carry the deleted id, the activity must be finishing,
 * and a load by that id must yield id 0.
 */
package sollerix.lib.signs.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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
import sollerix.lib.tracking.TrackPoint;

/** LQT point: a stored point opens in its screen and deleting it reports its id. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLqtPointTest {

	@Before
	public void setUp() throws Exception {
		// A fresh poi store makes the saved point the only one.
		SignsStore.open();
	}

	@Test
	public void storedPointOpensAndIsDeleted() {
		SignPoint point = new SignPoint(RuntimeEnvironment.getApplication().getResources(), 11, new TrackPoint(38.8, 22.5));
		point.setName("Spring");
		long id = point.save();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLqtPoint.class).putExtra("id", id);
		ActivityLqtPoint screen = Robolectric.buildActivity(ActivityLqtPoint.class, intent).setup().get();
		assertEquals("Spring", ((TextView) screen.findViewById(R.id.txtName)).getText().toString());

		// Delete opens a confirmation first; the row is removed only after the positive button is
		// clicked.
		shadowOf(screen).clickMenuItem(R.id.actions_work_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog hands the click on through the main looper
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, shadowOf(screen).getResultIntent().getLongExtra("deleted_id", 0));
		assertTrue(screen.isFinishing());
		// Loading the deleted id is expected to leave the id at 0, which shows the row is gone.
		assertEquals(0, new SignPoint(id).getId());
	}
}
