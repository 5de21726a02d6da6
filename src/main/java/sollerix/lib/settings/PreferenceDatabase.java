/*
 * Database maintenance screen offering optimize, archive and restore. BackupFileLoader lists the
 * zip backups off the main thread and hands them to onBackupFilesLoaded, which stores them and
 * enables the restore preference once any exist. Archiving goes through NameArchiveDialog,
 * confirmBackup and ArchiveDialog, then reloads the list. Restoring may archive first, with
 * restoreAfterArchive making that reload open the chooser; the chosen file goes to RestoreDialog,
 * followed by a map refresh. Optimize, archive and restore each stop at a message while Tracker is
 * recording.
 */
package sollerix.lib.settings;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.database.ArchiveDialog;
import sollerix.lib.settings.database.BackupEntryAdapter;
import sollerix.lib.settings.database.NameArchiveDialog;
import sollerix.lib.settings.database.RestoreChooserDialog;
import sollerix.lib.settings.database.RestoreDialog;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Tracker;
import sollerix.lib.utils.DialogTitles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.Preference;
import android.view.View;

import java.io.File;
import java.io.FileFilter;

public class PreferenceDatabase extends SettingsPreferenceFragment {

	private Preference archivePref;
	private Preference restorePref;
	/**
	 * Latest loaded backup list; null or empty until the first load finishes, or when no zip files
	 * exist.
	 */
	private File[] backupFiles;
	/**
	 * Set by requestRestoreAfterArchive and cleared by archiveDatabase and showRestoreChooser, so
	 * one successful archive opens at most one chooser.
	 */
	private boolean restoreAfterArchive;
	
	private void onBackupFilesLoaded(File[] files) {
		backupFiles = files;
		// The list is stored even when empty, but here the restore preference is only ever
		// enabled, never disabled.
		if (files == null || files.length == 0) {
			// No backups available
		} else {
			// Backups available, ready for restore
			this.restorePref.setSummary(R.string.prefs_herrco_database_restore_desc);
			this.restorePref.setEnabled(true);
		}
		// The load started in initPreferences runs with the flag at its initial false, so it does
		// not open the chooser.
		if (this.restoreAfterArchive) {
			final Activity activity = super.getActivity();
			showRestoreChooser(activity);
		}
	}

	private void showMessage(String message) {
		final Activity activity = super.getActivity();
		View customTitle = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage("\n" + message + "\n")
				.setPositiveButton(R.string.label_ok, null)
				.setCustomTitle(customTitle);
		builder.show();
	}

	/**
	 * The loader runs asynchronously. If a restore was requested, the chooser is opened in
	 * onBackupFilesLoaded once the new list has arrived.
	 */
	private void reloadBackupFiles() {
		new BackupFileLoader(this).execute();
	}

	private void archiveDatabase() {
		this.restoreAfterArchive = false;
		this.startBackup();
	}

	private void confirmBackup(File file) {
		ArchiveDialog archiveDlg = new ArchiveDialog();
		archiveDlg.configure(file, new ArchiveDialog.ArchiveListener() {
			@Override
			public void onResult(boolean success, String message) {
				// Success reloads the list, which opens the chooser if a restore asked for this
				// archive; failure shows the message and leaves the flag set.
				if (success)
					reloadBackupFiles();
				else
					showMessage(message);
			}
		});
		archiveDlg.show(super.getFragmentManager(), "Backup");
	}

	private void requestRestoreAfterArchive() {
		// Set before the backup so that the chooser opens once the archive succeeds and the
		// backup list is reloaded.
		this.restoreAfterArchive = true;
		this.startBackup();
	}

	private void startBackup() {
		// Archiving is refused while a recording is active.
		if (Tracker.isInstanceRecording()) {
			Activity activity = super.getActivity();
			View customTitle = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n")
					.setPositiveButton(R.string.label_ok, null)
					.setCustomTitle(customTitle);
			builder.show();
		} else {
			NameArchiveDialog nameDlg = new NameArchiveDialog();
			nameDlg.setListener(new NameArchiveDialog.NameListener() {
				@Override
				public void onNameChosen(File file) {
					confirmBackup(file);
				}
			});
			nameDlg.show(super.getFragmentManager(), "BackupName");
		}
	}

	private void optimizeDatabase() {
		// Same recording guard, with its own message.
		if (Tracker.isInstanceRecording()) {
			Activity activity = super.getActivity();
			View customTitle = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_wait_db_tracking) + "\n")
					.setPositiveButton(R.string.label_ok, null)
					.setCustomTitle(customTitle);
			builder.show();
		} else {
			OptimizeDatabaseDialog dlg = new OptimizeDatabaseDialog();
			dlg.show(super.getActivity().getFragmentManager(), "OptimizeDb");
		}
	}

	private void onRestoreClicked() {
		final Activity activity = super.getActivity();

		View customTitle = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, getString(R.string.app_name));
		AlertDialog.Builder builder;
		// While recording, restore offers only OK and does nothing.
		if (Tracker.isInstanceRecording()) {
			builder = new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_wait_db_tracking_restore) + "\n")
					.setPositiveButton(R.string.label_ok, null);
		} else {
			builder = new AlertDialog.Builder(activity)
					.setMessage("\n" + getString(R.string.msg_ask_for_archive) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							requestRestoreAfterArchive();
						}
					})
					.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showRestoreChooser(activity);
						}
					});
		}
		builder.setCustomTitle(customTitle);
		builder.show();
	}

	private void restoreFromFile(File file) {
		// A missing file ends the restore silently.
		if (!file.exists())
			return;

		final Activity activity = super.getActivity();
		RestoreDialog dlg = new RestoreDialog();
		dlg.configure(file, new RestoreDialog.RestoreListener() {

			@Override
			public void onResult(boolean success, String message) {
				if (!success)
					showMessage(message);
				// The map is refreshed after every restore result, failed ones included.
				ActivityMap.refreshMap();
			}
		});
		dlg.show(activity.getFragmentManager(), "RestoreWait");
	}

	private void showRestoreChooser(Activity activity) {
		this.restoreAfterArchive = false;
		RestoreChooserDialog chooserDlg = new RestoreChooserDialog();
		// Captured so that an index from the chooser still names the file it showed, even if a
		// later reload replaces backupFiles.
		final File[] shownFiles = backupFiles;
		chooserDlg.configure(new BackupEntryAdapter(activity, shownFiles), new RestoreChooserDialog.ChooserListener() {
			@Override
			public void onItemSelected(int index) {
				// index refers to the array the chooser was built from.
				restoreFromFile(shownFiles[index]);
			}
		});
		chooserDlg.show(activity.getFragmentManager(), "Restore");
	}

	private class BackupFileLoader extends AsyncTask<Void, Void, File[]> {
		private PreferenceDatabase owner;

		BackupFileLoader(PreferenceDatabase owner) {
			this.owner = owner;
		}

		@Override
		protected File[] doInBackground(Void... none) {
			// File.listFiles returns null when the backup directory is missing or unreadable, and
			// that null is passed on to onBackupFilesLoaded.
			File target = new File(StoragePaths.getBackupDir());
			return target.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String filename = pathname.getName();
					final int pos = filename.lastIndexOf(".");
					if (pos < 0)
						return false;
					// The text from the last dot on must equal ".zip" exactly: "a.zip" and
					// "a.tar.zip" pass, while "a.ZIP" and a name with no dot are rejected.
					filename = filename.substring(pos);
					if (!filename.equals(".zip"))
						return false;
					return true;
				}
			});
		}

		@Override
		protected void onPostExecute(File[] result) {
			// onPostExecute runs on the main thread, so the callback can touch preferences and
			// open dialogs.
			this.owner.onBackupFilesLoaded(result);
		}
	}

	@Override
	protected int getPreferenceXmlResId() {
		return R.xml.preferences_database;
	}

	@Override
	protected void initPreferences() {
		Preference pref = super.findPreference("db_optimize");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				optimizeDatabase();
				return true;
			}
		});

		this.archivePref = super.findPreference("pref_herrco_database_archive");
		this.archivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				archiveDatabase();
				return true;
			}
		});

		this.restorePref = super.findPreference("pref_herrco_database_restore");
		this.restorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				onRestoreClicked();
				return true;
			}
		});

		// Starts the first backup listing; until it returns, the restore preference keeps its
		// state from the XML.
		new BackupFileLoader(this).execute();
	}

	@Override
	protected void onPreferenceValueChanged(SharedPreferences sharedPreferences, String key) {
		// Only the user data limit key triggers a map refresh.
		if (key.equals("db_user_data_limit_app")) {
			ActivityMap.refreshMap();
		}
	}
}
