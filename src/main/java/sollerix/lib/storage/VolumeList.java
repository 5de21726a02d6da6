/*
 * Discovers storage volumes, and writable target directories within them, when constructed.
 * Candidate roots come from the mounted primary external storage, the EXTERNAL_STORAGE and
 * SECONDARY_STORAGE variables and StorageUtils, with duplicate paths dropped; the app's external
 * files directories add targets, not volumes. Volumes found in the first three steps get a
 * timestamp written to cd_version, and every volume's cd_version is removed at the end. Each
 * volume then gets a target under StoragePaths.getCurrentMapsDir, and a target joins every volume
 * whose path prefixes it. getWritablePaths and getWritablePathsWithSeparator flatten the tested
 * targets.
 */
package sollerix.lib.storage;

import sollerix.lib.AppBase;
import sollerix.lib.utils.LocaleSupport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class VolumeList extends ArrayList<StorageVolume> {

	private String primaryPath = "";
	private final String markerName = File.separator + ".dummyFile";
	private String emulatedTarget;
	private Context context;
	private Resources resources;
	private Locale locale;
	private File marker;

	@SuppressLint("NewApi")
	public VolumeList(String markerPath) {
		// The current time in milliseconds is the version text, so each run writes text that
		// differs from the last.
		String time = Long.toString(Calendar.getInstance().getTimeInMillis());

		createMarker(markerPath);

		context = AppBase.getContext();
		resources = context.getResources();
		locale = LocaleSupport.getDefaultLocale();
		emulatedTarget = getEnv("EMULATED_STORAGE_TARGET");

		// The primary volume counts as emulated when its path starts with EMULATED_STORAGE_TARGET,
		// ignoring case.
		if(isExternalMounted()) primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		if(!TextUtils.isEmpty(primaryPath)) {
			StorageVolume v = new StorageVolume(primaryPath, isUnderPrefix(primaryPath, emulatedTarget));
			v.writeVersion(time);
			addVolume(v);
		}

		String externalStorage = getEnv("EXTERNAL_STORAGE");

		// EXTERNAL_STORAGE is skipped when it lies under EMULATED_STORAGE_TARGET.
		if(!TextUtils.isEmpty(externalStorage) && !isUnderPrefix(externalStorage, emulatedTarget)) {
			StorageVolume v = new StorageVolume(externalStorage, false);
			v.writeVersion(time);
			addVolume(v);
		}

		String sec = System.getenv("SECONDARY_STORAGE");
		if(!TextUtils.isEmpty(sec)) {
			// Entries whose lowercase form contains "usb", or that are not writable, are skipped.
			String[] sAry = sec.split(File.pathSeparator);
			for(String s : sAry) {
				String l = s.toLowerCase(LocaleSupport.getDefaultLocale());
				if(!l.contains("usb") && isWritableDir(s)) {
					StorageVolume v = new StorageVolume(s, false);
					v.writeVersion(time);
					addVolume(v);
				}
			}
		}

		// Paths from StorageUtils get no version written; addVolume drops any path already listed.
		for(String storagePath : StorageUtils.getStoragePaths(context, true))
			addVolume(new StorageVolume(storagePath, false));

		// Each external files directory adds a target at its sibling "data" directory; from KITKAT
		// the directories come from getExternalFilesDirs via reflection, tried first with a null
		// type.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) addExternalDir(context.getExternalFilesDir(null));
		else try {
			Method getExternalFilesDirs = null;
			Class<?> clazz = context.getClass();
			try {
				getExternalFilesDirs = clazz.getMethod("getExternalFilesDirs", String.class);
			} catch(Exception e) { }

			if(getExternalFilesDirs != null) {
				File[] paths = null;

				try {
					paths = (File[]) getExternalFilesDirs.invoke(context, (Object) null);
				} catch(Exception e) { }

				if(paths == null) paths = (File[]) getExternalFilesDirs.invoke(context);

				if(paths != null) for(File p : paths)
					addExternalDir(p);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		// With an empty current maps dir the target is the volume root itself; the target
		// directory is created if missing.
		for(StorageVolume v : this) {
			v.clearVersion();
			addTarget(new File(v.getPath() + File.separator + StoragePaths.getCurrentMapsDir()), true, false);
		}
		deleteMarker();
	}

	/**
	 * Writes a one-byte marker file under path, stripping one trailing separator first because
	 * markerName already starts with one; an empty path or an existing marker leaves things
	 * unchanged, and errors are ignored.
	 */
	private void createMarker(String path) {
		if(TextUtils.isEmpty(path)) return;
		if(path.endsWith(File.separator)) path = path.substring(0, path.length() - 1);
		marker = new File(path + markerName);
		if(marker.exists()) return;

		try {
			File parent = marker.getParentFile();
			if(!parent.exists()) parent.mkdirs();
			OutputStream os = new FileOutputStream(marker);
			try {
				os.write(0);
			} finally {
				os.close();
			}
		} catch(Exception e) { }
	}

	/**
	 * Case-insensitive startsWith; false for a null path or an empty prefix, so without
	 * EMULATED_STORAGE_TARGET nothing is flagged by prefix.
	 */
	private boolean isUnderPrefix(String path, String prefix) {
		if(path == null || TextUtils.isEmpty(prefix)) return false;
		return path.toLowerCase(locale).startsWith(prefix.toLowerCase(locale));
	}

	private void addExternalDir(File directory) {
		if(directory == null) return;
		addTarget(new File(directory.getParentFile(), "data"), true, true);
	}

	/**
	 * Duplicates are found by exact string match, so "/sdcard" and "/sdcard/" count as different
	 * volumes.
	 */
	private void addVolume(StorageVolume volume) {
		for(StorageVolume v : this)
			if(v.getPath().equals(volume.getPath())) return;

		super.add(volume);
	}

	private void addTarget(File dir, boolean createIfMissing, boolean mediaFile) {
		if(dir == null) return;
		// With createIfMissing the directory is created if missing. It is skipped if it still does
		// not exist or is not writable.
		if(createIfMissing) {
			if(!dir.exists()) { try { dir.mkdirs(); } catch(Exception e) { } }
			if(!dir.exists()) return;
		}
		if(!dir.canWrite()) return;

		File markerFile = new File(dir, markerName);

		// The third argument records whether the marker from createMarker is present in dir.
		StorageTarget target = new StorageTarget(dir, resources, markerFile.exists(), mediaFile);
		registerTarget(target);
	}

	/**
	 * Uses a plain string prefix test, so a target under nested volume paths is added to each of
	 * them.
	 */
	private void registerTarget(StorageTarget target) {
		File dir = target.getDirectory();

		if(!dir.canWrite()) return;

		String path = dir.getAbsolutePath();

		for(StorageVolume v : this) {
			if(!path.startsWith(v.getPath())) continue;
			v.getTargets().addIfWritable(target);
		}
	}


	private boolean isWritableDir(String path) {
		if(TextUtils.isEmpty(path)) return false;
		try {
			return new File(path).canWrite();
		} catch(Exception e) { }
		return false;
	}


	public static boolean isExternalMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	private void deleteMarker() {
		if(marker != null && marker.exists()) {
			try { marker.delete(); } catch(Exception e) { }
		}
	}


	/**
	 * An unset variable becomes "", and values are trimmed.
	 */
	private String getEnv(String var) {
		String val = System.getenv(var);
		return (val == null ? "" : val).trim();
	}

	/**
	 * Lists only targets that passed the write test, in volume order and then target order.
	 */
	public String[] getWritablePaths() {
		List<String> paths = new ArrayList<String>();
		for(StorageVolume v : this)
			for(StorageTarget st: v.getTargets())
				if(st.isWritable()) paths.add(st.getDirectory().getAbsolutePath());

		String[] ary = new String[paths.size()];
		paths.toArray(ary);
		return ary;
	}


	/**
	 * Same as getWritablePaths with a separator appended; StoragePaths.init takes the first entry
	 * as its root when no volume exists.
	 */
	public String[] getWritablePathsWithSeparator() {
		List<String> paths = new ArrayList<String>();
		for(StorageVolume v : this)
			for(StorageTarget st: v.getTargets())
				if(st.isWritable()) paths.add(st.getDirectory().getAbsolutePath() + File.separator);

		String[] ary = new String[paths.size()];
		paths.toArray(ary);
		return ary;
	}
}
