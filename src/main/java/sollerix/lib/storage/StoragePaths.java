/*
 * Holds the app's storage directories as static strings that init fills in, creating most of them
 * as they are derived; before init the getters return empty strings. init picks a cache directory,
 * then a root: the cache's parent in trial mode, otherwise the first VolumeList volume or, with
 * none, the first writable target path. The maps and database directories go under that root, with
 * info and backup beneath the database directory. getDataFile, getPhotoFile and getCacheFile build
 * paths from storagePath and cachePath, so they rely on init having run.
 */
package sollerix.lib.storage;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.Hashing;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class StoragePaths {
	private static String basePath;
	/**
	 * Both are reassigned by init from the chosen base name before any getter reads them.
	 */
	private static String adventuresDir = basePath + "adventures";
	private static String mapsDir = basePath + "maps";

	private static String dataDir = "";
	private static String storagePath = "";
	private static String downloadsPath = "";
	private static String infoDir = "";

	private static String parentCachePath = "";
	private static String cachePath = "";
	private static String rootMapsPath = "";
	private static String backupDir = "";
	private static String currentMapsDir = "";

	/**
	 * Returns "" for null or empty input. Otherwise it makes the directory with a non-recursive
	 * mkdir if missing, ignoring failure, and appends File.separator unless present, so
	 * "/sdcard/x" becomes "/sdcard/x/".
	 */
	private static String ensureTrailingSeparator(String path) {
		if(TextUtils.isEmpty(path)) {
			return "";
		}

		File dir = new File(path);
		if(!dir.exists()) {
			try {
				dir.mkdir();
			} catch(Exception e) {

			}
		}

		String sep = File.separator;

		if(path.endsWith(sep)) {
			return path;
		}

		return path + sep;
	}


	/**
	 * Builds storagePath/data/<aid>/<name> without creating any directory.
	 */
	public static File getDataFile(long aid, String name) {
		String sep = File.separator;
		File topoDir = new File(storagePath + sep + "data" + sep + aid);
		return new File(topoDir, name);
	}


	public static File getPhotoFile(String hashOrRawName) {
		return getPhotoFileOrRaw(hashOrRawName, true);
	}


	/**
	 * With hash true the file name is Hashing.sha1Hex of the argument, otherwise the argument
	 * itself; the photo directory is created with mkdirs when missing.
	 */
	public static File getPhotoFileOrRaw(String hashOrRawName, boolean hash) {
		String sep = File.separator;
		File photoDir = new File(storagePath + sep + "photo");
		if(!photoDir.exists()) {
			photoDir.mkdirs();
		}

		String file;
		if(hash) {
			file = Hashing.sha1Hex(hashOrRawName);
		} else {
			file = hashOrRawName;
		}

		return new File(photoDir, file);
	}


	public static String getBackupDir() {
		return backupDir;
	}


	public static File getCacheFile(String filename) {
		return new File(cachePath + File.separator + filename);
	}


	public static String getStoragePath() {
		return storagePath;
	}


	public static String getDownloadsDir() {
		return downloadsPath;
	}


	public static String getMapsRootDir() {
		return rootMapsPath;
	}


	public static String getInfoDir() {
		return infoDir;
	}


	public static String getCurrentMapsDir() {
		return currentMapsDir;
	}


	public static void init(Context ctx, String baseName) {
		// A null or empty name falls back to "sollerix", so maps go under "sollerix/maps".
		if(baseName == null || baseName.length() == 0) {
			baseName = "sollerix";
		}

		// With the default name, basePath is "sollerix/", giving mapsDir "sollerix/maps" and
		// adventuresDir "sollerix/" followed by the configured database path.
		basePath = baseName + "/";

		mapsDir = basePath + "maps";
		adventuresDir = basePath + Shared.AppConfig.getDatabasePath();

		// The cache falls back from external cache, to external files, to internal cache.
		// cachePath is set from whichever of the three is used.
		File pcacheDir = ctx.getExternalCacheDir();
		if(pcacheDir == null) {
			pcacheDir = ctx.getExternalFilesDir(null);
		} else {
			cachePath = ensureTrailingSeparator(pcacheDir.getAbsolutePath());
		}

		if(pcacheDir == null) {
			pcacheDir = ctx.getCacheDir();
		} else {
			cachePath = ensureTrailingSeparator(pcacheDir.getAbsolutePath());
		}

		// Whichever directory is left sets the final cachePath; parentCachePath is its parent plus
		// a separator, or "" when all three lookups returned null.
		if(pcacheDir != null) {
			cachePath = ensureTrailingSeparator(pcacheDir.getAbsolutePath());
			parentCachePath = ensureTrailingSeparator(pcacheDir.getParent());
		} else {
			parentCachePath = ensureTrailingSeparator(null);
		}

		String rootDir;
		// In trial mode the root is the cache's parent directory, so the maps and database
		// directories end up beside the cache.
		if(AppBase.getInstance().isTrialMode()) {
			rootDir = parentCachePath;
		} else {
			// An empty marker path makes VolumeList skip its marker file; it also reads
			// getCurrentMapsDir, which is not set until further down this method.
			VolumeList vl = new VolumeList("");

			if(vl.size() > 0)
				rootDir = vl.get(0).getPath();
			else
				rootDir = vl.getWritablePathsWithSeparator()[0];
		}

		dataDir = ensureTrailingSeparator(ctx.getDir("data", Context.MODE_PRIVATE).getAbsolutePath());
		// Order matters here. Each directory is made with a single mkdir, so rootDir, the maps root
		// and storagePath beneath it must exist before the info and backup dirs beneath them.
		rootDir = ensureTrailingSeparator(rootDir);
		// Example: root "/storage/emulated/0/" gives rootMapsPath "/storage/emulated/0/sollerix/"
		// and storagePath "/storage/emulated/0/sollerix/<database path>/".
		rootMapsPath = ensureTrailingSeparator(rootDir + basePath);
		storagePath = ensureTrailingSeparator(rootDir + adventuresDir);
		infoDir = ensureTrailingSeparator(storagePath + "info");
		backupDir = ensureTrailingSeparator(storagePath + "backup");
		// Unlike the other paths, the downloads path is neither created nor given a trailing
		// separator.
		downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

		Shared.AppConfig.getAppType();

		currentMapsDir = mapsDir;
		// Trial mode stores the full map path, root plus the relative maps dir, in the
		// preferences.
		if(AppBase.getInstance().isTrialMode()) {
			Preferences.getInstance().setMapPath(rootDir + currentMapsDir);
		}
	}
}
