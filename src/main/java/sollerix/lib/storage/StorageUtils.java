package sollerix.lib.storage;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Paths come from Environment and ContextCompat.getExternalFilesDirs; the list is empty when no
 * external storage is found.
 */
public class StorageUtils {

	/**
	 * Gets the mounted external storage root paths, with the primary one first
	 * when it is included. If no external storage is available, returns an
	 * empty list.
	 * @param includePrimaryExternalStorage Whether or not to include the primary external
	 *                                      storage in the list of returned paths.
	 * @return list of storage root paths on this device.
	 */
	public static List<String> getStoragePaths(Context context, boolean includePrimaryExternalStorage) {
		File primaryDir = Environment.getExternalStorageDirectory();
		List<String> pathsList = new ArrayList<String>();
		File[] externalList = ContextCompat.getExternalFilesDirs(context, null);

		// A null or empty array means no external storage, so the empty list is returned.
		if(externalList == null || externalList.length == 0) return pathsList; //nothing at all to be done, no external storage.

		if(externalList.length == 1) {
			// a single entry, which may be null
			if(null == externalList[0]) return pathsList;
			final String state = EnvironmentCompat.getStorageState(externalList[0]);
			if(!Environment.MEDIA_MOUNTED.equals(state)) return pathsList;
			// A lone emulated entry stands for the primary storage, so leaving the primary out
			// leaves nothing to return.
			if(!includePrimaryExternalStorage && Environment.isExternalStorageEmulated()) return pathsList;
		}

		// The first path is the primary directory, or the mount root of entry 0 when that is null.
		// With several entries and the primary excluded, entry 0 adds nothing.
		if(includePrimaryExternalStorage || (externalList.length == 1)) pathsList.add(primaryDir != null ? primaryDir.getAbsolutePath() : getRootPath(externalList[0]));
		// Entry 0 is handled above, so only later entries that are non-null and mounted are added.
		for(int i = 1; i < externalList.length; ++i) {
			File f = externalList[i];
			if(f != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(f))) {
				pathsList.add(getRootPath(externalList[i]));
			}
		}
		return pathsList;
	}
	/**
	 * Climbs parents while they report the same total space, so a deep app directory resolves to
	 * its volume root. Null gives null.
	 */
	public static String getRootPath(File f) {
		if(null == f) return null;
		final long totalSpace = f.getTotalSpace();
		while(true) {
			final File parent = f.getParentFile();
			if(null != parent && parent.getTotalSpace() == totalSpace) f = parent;
			else break;
		}
		return f.getAbsolutePath();
	}
}
