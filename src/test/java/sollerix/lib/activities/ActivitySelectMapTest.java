/*
 * Points the current map path at a temporary folder, writes zero-filled tile files under an
 * "outdoors" folder, opens ActivitySelectMap and polls until that map's row shows a measured
 * stored size. One case checks that every visible map name fits on one line and that only the map
 * with tiles shows a delete button. The other checks the size label, deletes through the
 * DeleteMapDialog, then checks that the map's folder is gone while the root stays. It also checks
 * that the row reads "0 KB" and that choosing it returns "outdoors" as MAP_SOURCE.
 */
package sollerix.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sollerix.lib.R;
import sollerix.lib.adventures.list.ListEntry;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.AppStart;

/** The map picker shows how much each map has stored, deletes a map's stored tiles and returns the chosen map. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySelectMapTest {

	/**
	 * Gives each case a fresh root folder and removes it afterwards, so tiles written in one case
	 * never reach the other.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Only the file's length matters to the measured size, so the content is all zero bytes;
	 * parent folders are created first.
	 */
	private static void write(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	/**
	 * Runs 50 ms of main-looper time, then sleeps 20 ms so that work on other threads can move on
	 * before the next pass.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(20);
	}

	/** The row of map id, once the list is built and the stored sizes are measured (off the UI thread). */
	private static int measuredRow(ListView list, String id) throws InterruptedException {
		// Stays -1 until a matching row is found; after 1000 passes without one, -1 is returned.
		int row = -1;
		for (int i = 0; i < 1000 && row < 0; i++) {
			idle();
			ListAdapter adapter = list.getAdapter();
			// The adapter can still be null before the list is built; a cache size below zero
			// means the size has not yet been measured, so such rows are not accepted.
			for (int p = 0; adapter != null && p < adapter.getCount(); p++) {
				ListEntry entry = (ListEntry) adapter.getItem(p);
				if (entry.getMap() != null && entry.getMap().getId().equals(id) && entry.getMap().getCacheSize() >= 0)
					row = p;
			}
		}
		return row;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyMapNameShowsOnOneLineWithOrWithoutTheDeleteButton() throws Exception {
		AppStart.run();
		Preferences.setCurrentMapPath(folder.getRoot().getAbsolutePath() + "/");
		write(new File(folder.getRoot(), "outdoors/A5/B9/0.ctb"), 2048);
		ActivitySelectMap screen = Robolectric.buildActivity(ActivitySelectMap.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivitySelectMap.class)).setup().get();
		ListView list = screen.findViewById(R.id.list);
		// Selecting the row above "outdoors" scrolls the list so that the "outdoors" row is among
		// the attached child views counted below.
		list.setSelection(measuredRow(list, "outdoors") - 1);
		idle();

		int rows = 0, deletable = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			if (item.findViewById(R.id.imgAbout) == null)
				continue; // a group header
			TextView name = item.findViewById(R.id.txtName);
			// The map's name is the assertion message, so a failure shows which name wrapped.
			assertEquals(name.getText().toString(), 1, name.getLineCount());
			rows++;
			if (item.findViewById(R.id.imgDelete).getVisibility() == View.VISIBLE)
				deletable++;
		}
		// Only "outdoors" has files in the folder, so exactly one visible row may offer deletion.
		assertEquals(1, deletable);
		assertTrue(rows > deletable);
	}

	@Test
	public void theStoredSizeIsShownAndDeletingRemovesTheTiles() throws Exception {
		AppStart.run();
		Preferences.setCurrentMapPath(folder.getRoot().getAbsolutePath() + "/");
		// 3 KB of stored tiles of the OpenStreetMap outdoors map, in its tile folders
		File tiles = new File(folder.getRoot(), "outdoors");
		// 2048 bytes here plus 1024 in the index file makes 3072 bytes, which is 3072 / 1024 = 3
		// KB, shown as "3.00 KB".
		write(new File(tiles, "A5/B9/0.ctb"), 2048);
		write(new File(tiles, "A5/B9/0.ctb.idx"), 1024);

		ActivitySelectMap screen = Robolectric.buildActivity(ActivitySelectMap.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivitySelectMap.class)).setup().get();
		ListView list = screen.findViewById(R.id.list);
		int row = measuredRow(list, "outdoors");
		assertEquals(View.GONE, screen.findViewById(R.id.frameWait).getVisibility());
		View item = list.getAdapter().getView(row, null, list);
		assertEquals("3.00 KB", ((TextView) item.findViewById(R.id.txtSize)).getText().toString());
		View delete = item.findViewById(R.id.imgDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		idle();
		DeleteMapDialog dialog = (DeleteMapDialog) screen.getSupportFragmentManager().findFragmentByTag("DeleteMap");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls until the dialog is removed, for at most 1000 passes, since the deletion finishes
		// on its own schedule.
		for (int i = 0; i < 1000 && dialog.isAdded(); i++) idle();

		assertFalse(dialog.isAdded());
		// The map's own folder must be gone while the chosen map path's root folder stays in
		// place.
		assertFalse(tiles.exists());
		assertTrue(folder.getRoot().exists());
		item = list.getAdapter().getView(row, null, list);
		assertEquals("0 KB", ((TextView) item.findViewById(R.id.txtSize)).getText().toString());
		assertEquals(View.GONE, item.findViewById(R.id.imgDelete).getVisibility());

		// choosing the map hands its id back to the map screen
		list.performItemClick(item, row, row);
		assertEquals("outdoors", shadowOf(screen).getResultIntent().getStringExtra("MAP_SOURCE"));
	}
}
