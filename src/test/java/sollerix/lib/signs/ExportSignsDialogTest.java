/*
 * Saves one standalone sign and one sign tied to track 7, selects only the first entry of the
 * Alone group in a SignExpandableAdapter, then drives ExportSignsDialog through its name field and
 * positive button. The callback keeps the path only when success is true. The test reads that file
 * as UTF-8 and checks that only the standalone sign's native name is in it.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.R;

/** The .dbk export holds the signs of the selected groups only. */
@RunWith(RobolectricTestRunner.class)
public class ExportSignsDialogTest {

	@Before
	public void setUp() throws Exception {
		// AsyncTask work runs on the thread that starts it, so the export runs within the looper
		// idles below and not on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Resets and reopens the poi database, so each test starts with an empty sign store.
		SignsStore.open();
	}

	@After
	public void tearDown() {
		// Restores the default executor so the inline one does not carry into later tests.
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void onlyTheSelectedGroupIsExported() throws Exception {
		Sign standalone = new Sign(Sign.Type.Simple, 0, null);
		standalone.setNameNative("Kastri");
		standalone.save();
		Sign onTrack = new Sign(Sign.Type.Simple, 0, null);
		onTrack.setNameNative("Loutra");
		// The track id is the only difference from the standalone sign, and it must keep this sign
		// out of the Alone entry selected below.
		onTrack.setTrackId(7);
		onTrack.save();

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SignExpandableAdapter groups = new SignExpandableAdapter(host);
		// Only the first item of the Alone container is selected; with a fresh store that item is
		// expected to be the Kastri sign.
		groups.getContainers().getContainer(SignContainer.ContainerType.Alone).getItem(0).setSelected(true);
		// A one-element array lets the anonymous callback hand its result back; it stays null on
		// failure, which makes the file read below fail.
		final String[] written = new String[1];
		ExportSignsDialog dialog = new ExportSignsDialog();
		dialog.setExportData(groups, new ExportSignsDialog.ExportCallback() {
			@Override
			public void onFinished(boolean success, String path) {
				written[0] = success ? path : null;
			}

			@Override
			public void onCancelled() {
			}
		});
		dialog.show(host.getSupportFragmentManager(), "export");
		// Lets the fragment transaction commit so the dialog exists before getDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog shown = (AlertDialog) dialog.getDialog();
		((EditText) shown.findViewById(R.id.txtName)).setText("signs");
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, including the export, which runs inline because of the
		// executor set in setUp.
		shadowOf(Looper.getMainLooper()).idle();

		String xml = new String(Files.readAllBytes(new File(written[0]).toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("Kastri"));
		assertFalse(xml.contains("Loutra"));
	}
}
