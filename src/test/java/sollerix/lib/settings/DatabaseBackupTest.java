/*
 * Drives the database settings page through three flows: optimising shrinks the main database
 * file, a backup to a named zip is then restored from the backup list, and the name dialog refuses
 * an empty name. setUp runs AsyncTasks inline, starts the app, sets the storage paths and opens
 * the databases, in that order, before it opens the page. dialog finds a dialog by its fragment
 * tag. nameDialog types a name into the backup-name dialog and confirms it.
 */
package sollerix.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.Databases;
import sollerix.lib.storage.StoragePaths;

/** Database page: optimise, back up to a named archive, restore from it, no archive without a name. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

	private ActivityPreference activity;
	private PreferenceDatabase page;

	@Before
	public void setUp() {
		// Runs every AsyncTask on the calling thread, so backup, restore and optimise have
		// finished when the click returns; tearDown undoes this.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the start-up steps of AppBase.initializeApp that the database page needs
		SettingsPages.startApp();
		// The storage path comes from the loaded app configuration, so this must follow startApp.
		StoragePaths.init(SettingsPages.context(), Shared.AppConfig.getStoragePath());
		Databases.openDatabases();
		activity = SettingsPages.open(PreferenceDatabase.class);
		page = SettingsPages.page(activity);
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	private AlertDialog dialog(String tag) {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		// Returns null when no fragment has that tag, which lets a test show that a dialog was
		// never opened.
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	private AlertDialog nameDialog(String name, String hint) {
		SettingsPages.click(page, "pref_herrco_database_archive");
		AlertDialog dialog = dialog("BackupName");
		EditText input = dialog.findViewById(R.id.txtName);
		input.setText(name);
		// A null hint keeps the dialog's own hint; the empty-name test blanks the hint too, so the
		// field holds neither text nor hint.
		if (hint != null) input.setHint(hint);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the work and dialogs posted by the confirm button have run
		// before the caller checks.
		SettingsPages.idle();
		return dialog;
	}

	@Test
	public void optimizeGivesFreedSpaceBack() {
		File file = new File(Databases.getMainDatabase().getPath());
		SQLiteDatabase db = Databases.getMainDatabase().getWritableDatabase();
		// without auto-vacuum a dropped table leaves its pages in the file until VACUUM
		db.execSQL("PRAGMA auto_vacuum = 0");
		db.execSQL("VACUUM");
		db.execSQL("create table pad (x blob)");
		// 200 rows of 4096 zero bytes add 819200 bytes of pages, so once they are freed the file
		// can shrink by well over the 500000 bytes the assertion asks for.
		for (int i = 0; i < 200; i++) db.execSQL("insert into pad values (zeroblob(4096))");
		db.execSQL("drop table pad");
		db.close();
		long before = file.length();

		SettingsPages.click(page, "db_optimize");

		assertTrue(before + " -> " + file.length(), file.length() < before - 500000);
		// The progress dialog tagged OptimizeDb must be gone once the work is done.
		assertNull(activity.getFragmentManager().findFragmentByTag("OptimizeDb"));
	}

	@Test
	public void backupToNamedArchiveThenRestore() throws Exception {
		nameDialog("trip.zip", null);

		File archive = new File(StoragePaths.getBackupDir(), "trip.zip");
		assertTrue(archive.isFile());
		// The archive stores the first database under its bare file name, so that name is the
		// entry to look up.
		String dbName = new File(Databases.getDatabasePaths()[0]).getName();
		long size;
		try (ZipFile zip = new ZipFile(archive)) {
			ZipEntry entry = zip.getEntry(dbName);
			size = entry.getSize();
		}
		// Once an archive exists, the restore preference is enabled.
		assertTrue(page.findPreference("pref_herrco_database_restore").isEnabled());

		File restored = new File(StoragePaths.getStoragePath(), dbName);
		// The database file is deleted first, so if it exists afterwards it can only have come
		// from the restore.
		restored.delete();
		SettingsPages.click(page, "pref_herrco_database_restore");
		// "Back up first?" - no: straight to the list of backups
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		SettingsPages.idle();
		ListView list = dialog("Restore").findViewById(R.id.list);
		// Row 0 is the only backup, trip.zip, and tapping it starts the restore.
		shadowOf(list).performItemClick(0);
		SettingsPages.idle();

		assertTrue(restored.isFile());
		// Matching the entry's uncompressed size shows the whole file was extracted.
		assertEquals(size, restored.length());
	}

	@Test
	public void emptyNameMakesNoArchive() {
		AlertDialog dialog = nameDialog("", "");

		// No dialog tagged Backup means the backup never started.
		assertNull(dialog("Backup"));
		File[] zips = new File(StoragePaths.getBackupDir()).listFiles((dir, n) -> n.endsWith(".zip"));
		assertTrue(zips == null || zips.length == 0);
		// The confirm button stays disabled while the name is empty.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
	}
}
