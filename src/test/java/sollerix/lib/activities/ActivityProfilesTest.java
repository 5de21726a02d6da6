/*
 * Opens the profiles list after AppStart.run and checks that it has one row per
 * TrackingActivity.ActivityType value. It then edits the profile at position 3 through its edit
 * dialog and the "ColorChange" colour picker, and reads the saved colour back through a new
 * ProfileList. The main looper is idled after each click so the next dialog exists before it is
 * looked up.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sollerix.lib.R;
import sollerix.lib.tracking.ProfileList;
import sollerix.lib.tracking.AppStart;
import sollerix.lib.tracking.TrackingActivity;

/** The profiles screen: tap a profile, pick a new colour, OK saves it into the profile's row. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProfilesTest {

	@Test
	public void editedProfileIsSaved() throws Exception {
		AppStart.run();
		ActivityProfiles screen = Robolectric.buildActivity(ActivityProfiles.class).setup().get();
		ListView list = screen.findViewById(R.id.list);
		assertEquals(TrackingActivity.ActivityType.values().length, list.getAdapter().getCount());

		// Position 3 is the same index that is read back from ProfileList at the end.
		list.performItemClick(null, 3, 3);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		edit.findViewById(R.id.rangeColors).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// white: no saturation, full brightness
		AlertDialog picker = (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("ColorChange")).getDialog();
		((SeekBar) picker.findViewById(R.id.seekBarSaturation)).setProgress(0);
		((SeekBar) picker.findViewById(R.id.seekBarBrightness)).setProgress(100);
		// The picker's OK must come before the edit dialog's OK, so the edit dialog already holds
		// the new colour when it saves.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Saturation 0 with brightness 100 gives opaque white, 0xffffffff.
		assertEquals(0xffffffff, new ProfileList().get(3).getColor());
	}
}
