/*
 * Exercises the projects screen and its dialogs against the signs store opened in setUp, with
 * AsyncTasks run inline. The project dialog must stay open on an empty name and save a named
 * project. The list shows saved projects and deletes the selected ones after confirmation. The
 * export dialog writes selected projects to a non-empty .dbx file and reports its path through the
 * callback. The select and show menu actions change the saved flags, and preparing the options
 * menu twice leaves the item count unchanged.
 */
package sollerix.lib.signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.R;

/** Projects: created from the dialog (an empty name refused), listed, deleted, exported to .dbx. */
@RunWith(RobolectricTestRunner.class)
public class ActivityProjectsTest {

	@Before
	public void setUp() throws Exception {
		// Saves, deletes and exports run on the calling thread and finish within the click;
		// tearDown restores the default executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Opens the signs store; the empty-name test expects it to hold no project at the start.
		SignsStore.open();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emptyNameIsRefusedAndANamedProjectIsSaved() {
		// A bare FragmentActivity hosts the dialog, so the dialog is tested apart from the
		// projects screen.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ProjectDialog dialog = new ProjectDialog();
		dialog.show(host.getSupportFragmentManager(), "project");
		idle();
		AlertDialog shown = (AlertDialog) dialog.getDialog();

		// With an empty name, the dialog must stay showing and nothing is saved.
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(shown.isShowing());
		assertEquals(0, ProjectList.getAll().size());

		((EditText) shown.findViewById(R.id.txtName)).setText("Kallidromo");
		shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reading back from the store proves the project was saved, not only shown.
		ProjectList all = ProjectList.getAll();
		assertEquals(1, all.size());
		assertEquals("Kallidromo", all.get(0).getName());
	}

	@Test
	public void projectsAreListedAndTheSelectedOnesDeleted() {
		new Project("Oiti", "").save();
		new Project("Parnitha", "").save();
		ActivityProjects activity = Robolectric.buildActivity(ActivityProjects.class).setup().get();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());

		// Select all and then delete; the Yes of the confirmation must empty both the store and
		// the list.
		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		shadowOf(activity).clickMenuItem(R.id.action_delete_data);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, ProjectList.getAll().size());
		assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void selectedProjectsAreExportedToDbx() {
		Project project = new Project("Oiti", "gorge");
		// Only selected projects are exported, so the flag is set before saving.
		project.setSelectedFlag(true);
		project.save();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// A one-element array lets the anonymous callback hand the path out; it holds null if the
		// export reports failure.
		final String[] written = new String[1];
		ExportSignsListDialog dialog = new ExportSignsListDialog();
		dialog.setCallback(new ExportSignsListDialog.ExportListCallback() {
			@Override
			public void onCancelled() {
			}

			@Override
			public void onFinished(boolean result, String path, boolean share) {
				written[0] = result ? path : null;
			}
		}, "works");
		dialog.show(host.getSupportFragmentManager(), "export");
		idle();
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(written[0].endsWith("works.dbx"));
		assertTrue(new File(written[0]).length() > 0);
	}

	@Test
	public void bulkSelectAndShowActionsAreSaved() {
		new Project("Oiti", "").save();
		new Project("Parnitha", "").save();
		ActivityProjects activity = Robolectric.buildActivity(ActivityProjects.class).setup().get();
		idle();

		shadowOf(activity).clickMenuItem(R.id.action_select_all);
		// Select all marks both projects, and invert then clears both.
		assertEquals(2, ProjectList.getSelected().size());
		shadowOf(activity).clickMenuItem(R.id.action_select_invert);
		assertEquals(0, ProjectList.getSelected().size());
		shadowOf(activity).clickMenuItem(R.id.action_show_none);
		// Show none hides the projects and show invert makes them visible again; the first project
		// is checked for both.
		assertFalse(ProjectList.getAll().get(0).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_show_invert);
		assertTrue(ProjectList.getAll().get(0).isVisible());
	}

	@Test
	public void preparingTheMenuAgainKeepsOneSetOfItems() {
		ActivityProjects activity = Robolectric.buildActivity(ActivityProjects.class).setup().get();
		idle();
		// A fresh RoboMenu lets onPrepareOptionsMenu be called twice on the same menu.
		Menu menu = new RoboMenu(activity);

		activity.onPrepareOptionsMenu(menu);
		int items = menu.size();
		activity.onPrepareOptionsMenu(menu);
		// A second prepare must not add the items again.
		assertEquals(items, menu.size());
	}
}
