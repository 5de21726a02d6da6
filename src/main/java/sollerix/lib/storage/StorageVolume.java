/*
 * Represents one storage root path: whether it is emulated, its free and total space as bytes and
 * text, and the targets VolumeList registers beneath it. Version marking uses StorageTarget's
 * static cd_version helpers on the root path.
 */
package sollerix.lib.storage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import sollerix.lib.utils.LocaleSupport;

import java.io.File;

public class StorageVolume {

	private String path;
	private StorageTargetList targets = new StorageTargetList();

	private long freeSpaceBytes;
	private String freeSpace;

	private long totalSpaceBytes;
	private String totalSpace;

	private boolean emulated;

	@SuppressLint("NewApi")
	public StorageVolume(String path, boolean likelyEmulated) {
		File f = new File(path);
		this.path = path;
		// Above KITKAT_WATCH the per-path emulation check is used; on older versions, or if that
		// call throws, the caller's likelyEmulated guess is kept.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			try {
				this.emulated = Environment.isExternalStorageEmulated(f);
			} catch(Exception e) {
				// fall back to the caller's guess
				emulated = likelyEmulated;
			}
		} else
			emulated = likelyEmulated;

		// For a missing path the byte counts stay 0 and the text fields stay null, so toString
		// prints "null" for both.
		if(!f.exists()) return;

		freeSpaceBytes = f.getFreeSpace();
		freeSpace = formatSize(freeSpaceBytes);

		totalSpaceBytes = f.getTotalSpace();
		totalSpace = formatSize(totalSpaceBytes);
	}


	public boolean writeVersion(String version) {
		return StorageTarget.writeVersion(path, version);
	}


	public void clearVersion() {
		StorageTarget.clearVersion(path);
	}


	public String getFreeSpace() {
		return freeSpace;
	}


	public String getPath() {
		return path;
	}

	/**
	 * Returns the live list, which VolumeList.registerTarget adds to directly.
	 */
	public StorageTargetList getTargets() {
		return targets;
	}

	/**
	 * Divides while the value is 1024 or above, so exactly 1024 prints as "1.00 KB". Five or
	 * more divisions leave the unit empty.
	 */
	protected String formatSize(long size) {
		double displayValue = size;
		int iteration = 0;

		while(displayValue >= 1024) {
			iteration++;
			displayValue /= 1024;
		}

		String size_text = "";
		switch(iteration) {
		case 0:
			size_text = "B";
			break;
		case 1:
			size_text = "KB";
			break;
		case 2:
			size_text = "MB";
			break;
		case 3:
			size_text = "GB";
			break;
		case 4:
			size_text = "TB";
			break;
		}

		return String.format(LocaleSupport.getDefaultLocale(), "%.02f %s", displayValue, size_text);
	}

	public String getTotalSpace() {
		return totalSpace;
	}

	public boolean isEmulated () {
		return emulated;
	}


	public String toString() {
		String buf = "";

		buf += new File(path).getAbsolutePath() + "\n\n";

		buf += "Total Space: " + getTotalSpace() + "\n";
		buf += "Free Space: " + getFreeSpace() + "\n\n";
		buf += "Emulated: " + (emulated ? "True" : "False") + "\n";

		return buf;
	}
}
