/*
 * Opens the sign editor with a GPS point to create a pole, fills in its name and height, and saves
 * from the menu. It checks that the editor finishes and that exactly one sign is stored. The
 * editor is then reopened by that sign's id and must show the saved name and height. setUp opens
 * the signs store before either screen is built.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.R;
import sollerix.lib.tracking.TrackPoint;

/** Sign pole editor: a new pole at the GPS point is saved, then reopens with its fields. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySignTest {

	@Before
	public void setUp() throws Exception {
		SignsStore.open();
	}

	@Test
	public void newPoleIsSavedAndReopened() {
		Intent add = new Intent(RuntimeEnvironment.getApplication(), ActivitySign.class)
				.putExtra("args_sign_point_gps", new TrackPoint(38.8, 22.5));
		ActivitySign screen = Robolectric.buildActivity(ActivitySign.class, add).setup().get();
		((EditText) screen.findViewById(R.id.txtName)).setText("Kastri");
		((EditText) screen.findViewById(R.id.txtHeight)).setText("180");
		shadowOf(screen).clickMenuItem(R.id.actions_sign_save);
		// Saving from the menu must close the editor.
		assertTrue(screen.isFinishing());

		SignList signs = SignList.loadAll();
		assertEquals(1, signs.size());
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivitySign.class)
				.putExtra("args_sign_id", signs.get(0).getSignId());
		ActivitySign reopened = Robolectric.buildActivity(ActivitySign.class, edit).setup().get();
		assertEquals("Kastri", ((TextView) reopened.findViewById(R.id.txtName)).getText().toString());
		assertEquals("180", ((TextView) reopened.findViewById(R.id.txtHeight)).getText().toString());
	}
}
