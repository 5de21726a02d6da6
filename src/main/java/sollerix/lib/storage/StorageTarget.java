/*
 * Describes a candidate directory: it records free and total space as bytes and SizeFormatter
 * text, and tests whether files can be created there by making an empty .nomedia marker, then
 * removing what the test created. Static helpers create empty marker files and keep a cd_version
 * file whose text is rewritten only when it changes; StorageVolume and VolumeList use these to
 * mark volumes during discovery.
 */
package sollerix.lib.storage;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class StorageTarget extends SizeFormatter {
	private File dir;
	private boolean mediaFlag;
	private boolean markerExisted;
	private long freeBytes;
	private long totalBytes;
	private String freeSpace;
	private String totalSpace;
	private boolean writable = false;

	@SuppressLint("NewApi")
	public StorageTarget(File directory, Resources r, boolean markerExisted, boolean mediaFile) {
		File parent = null;
		boolean existed = true;

		dir = directory;

		mediaFlag = mediaFile;

		if(!directory.exists()) {
			parent = directory.getParentFile();
			existed = false;
		} else parent = directory;

		freeBytes = parent.getFreeSpace();
		freeSpace = formatSize(freeBytes);

		totalBytes = parent.getTotalSpace();
		totalSpace = formatSize(totalBytes);

		this.markerExisted = markerExisted;

		File noMedia = getNoMediaFile(directory);

		boolean createdMarker = false;
		if(!noMedia.exists()) {
			if(!directory.exists()) {
				// mkdirs on the marker path creates the directory and also a .nomedia directory,
				// which createEmptyFile then deletes and replaces with an empty file.
				noMedia.mkdirs();
			}
			createEmptyFile(noMedia);
			if(noMedia.exists()) createdMarker = true;
		}

		if(noMedia.exists()) {
			writable = true;
			// Only a marker made by this test is deleted; a .nomedia that already existed stays.
			if(createdMarker) noMedia.delete();
		}

		if(!existed) dir.delete();
	}


	/**
	 * Replaces any existing file with an empty one, making parent directories first; IO errors are
	 * swallowed, so callers check existence afterwards.
	 */
	public static void createEmptyFile(File f) {
		try {
			if(f.exists()) f.delete();
			if(!f.getParentFile().exists()) f.getParentFile().mkdirs();
			(new FileOutputStream(f)).close();
		} catch(IOException e) { }
	}


	public static void createEmptyFileAt(String f) {
		createEmptyFile(getNoMediaFile(new File(f)));
	}


	/**
	 * Returns false without writing when the stored text equals content, and false after an IO
	 * error; true only after a full write. The comparison uses readFile, which joins lines without
	 * their breaks.
	 */
	private static boolean writeIfChanged(File file, String content) {
		boolean success = false;
		try {
			if(file.exists()) {
				String stored = readFile(file);
				if(stored.equals(content)) return false;
				file.delete();
			}

			if(!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			OutputStream stream =  new FileOutputStream(file);
			try {
				OutputStreamWriter writer = new OutputStreamWriter(stream);
				writer.write(content);
				writer.close();
			} finally {
				stream.close();
			}
			success = true;
		} catch(IOException e) {
			Log.w("ExternalStorage", "Error writing " + file, e);
		}
		return success;
	}


	/**
	 * Returns true only when the cd_version file in path was actually rewritten.
	 */
	public static boolean writeVersion(String path, String version) {
		return writeIfChanged(getVersionFile(new File(path)), version);
	}


	public static void clearVersion(String path) {
		File f = getVersionFile(new File(path));
		if(f.exists()) f.delete();
	}


	public static File getNoMediaFile(File directory) {
		return new File(directory, ".nomedia");
	}


	public static File getVersionFile(File directory) {
		return new File(directory, "cd_version");
	}


	/**
	 * Concatenates the lines without line breaks, so "a\nb" reads as "ab"; any IO error yields "".
	 */
	private static String readFile(File file) {
		String buf = "";

		try {
			InputStream stream = new FileInputStream(file);
			try {
				InputStreamReader streamReader= new InputStreamReader(stream);
				BufferedReader reader = new BufferedReader(streamReader);

				StringBuilder sb = new StringBuilder();
				String line;

				while((line = reader.readLine()) != null) sb.append(line);

				buf = sb.toString();
			} finally {
				stream.close();
			}
		} catch(IOException e) { }

		return buf;
	}


	public File getDirectory() {
		return dir;
	}


	public String getFreeSpaceText() {
		return freeSpace;
	}


	public boolean getMediaFlag() {
		return mediaFlag;
	}



	public boolean isWritable() {
		return writable;
	}


	/**
	 * The Writable line reports dir.canWrite(), not the result of the .nomedia test.
	 */
	public String toString() {
		String buf = "";

		buf += dir.getAbsolutePath() + "\n\n";

		buf += "Writable: " + (dir.canWrite() ? "True" : "False") + "\n";

		return buf;
	}
}
