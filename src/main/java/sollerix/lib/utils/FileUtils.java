/*
 * Static file helpers: creating and deleting directory trees, reading and writing whole text files
 * as UTF-8, summing sizes, sorting file lists, building FileProvider content URIs and asking the
 * media scanner to index a file. writeText reaches the scanner through scanMediaFile, which uses
 * the application context from AppBase. I/O failures in readText, writeText and getFileUri are
 * caught and reported as "", false or null.
 */
package sollerix.lib.utils;

import sollerix.lib.AppBase;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Performs I/O operations as needed
 */
public class FileUtils {

	/**
	 * Creates the directory and any missing parents; does nothing when the path already exists.
	 */
	public static void ensureDirectory(File path) {
		if (!path.exists()) {
			if (path.isFile()) {
				path = path.getParentFile();
				if (path.exists()) {
					return;
				}
			}

			path.mkdirs();
			path.mkdir();
		}
	}

	public static void ensureDirectoryPath(String path) {
		File dir = new File(path);
		ensureDirectory(dir);
	}

	/**
	 * Children go first because File.delete fails on a directory that is not empty; a null
	 * listFiles result skips straight to deleting the entry itself.
	 */
	public static void deleteRecursively(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteRecursively(child);
				}
			}
		}
		file.delete();
	}

	public static Uri getFileUri(Context ctx, File file) {
		try {
			// The authority is the package name plus ".fileprovider" and must match the provider
			// declared for the app; any failure, such as a file outside the provider's configured
			// paths, yields null.
			return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
		} catch (Exception ex) {
		}
		return null;
	}

	public static String readText(File f) {
		String Content = "";

		if (!f.exists()) {
			return Content;
		}

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			// The whole file is read and decoded as UTF-8. A missing file gives "".
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = fin.read(buf)) != -1) {
				bout.write(buf, 0, n);
			}
			Content = bout.toString("UTF-8");

		} catch (Exception ex) {
			// Content stays "" on a read error, since it is only assigned once the whole file has
			// been read.
			ex.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
		return Content;
	}

	public static void broadcastMediaScan(Context context, File file) {
		final Intent intent;
		// From API 19 the scan names the single file by its file URI. Earlier versions
		// broadcast a media-mounted event for the file path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file));
		} else {
			intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file.getAbsolutePath()));
		}
		context.sendBroadcast(intent);
	}

	public static void scanMediaFile(File file) {
		broadcastMediaScan(AppBase.getContext(), file);
	}

	/**
	 * Writes the trimmed text, replacing any existing file; returns false for null or blank text
	 * or when the old file cannot be deleted.
	 */
	public static boolean writeText(File f, String text) {

		if (text == null) {
			return false;
		}

		String content = text.trim();

		if (content.length() == 0) {
			return false;
		}

		if (f.exists()) {
			if (!f.delete()) {
				return false;
			}
		}

		FileOutputStream fout = null;

		BufferedOutputStream bos = null;

		boolean res = false;
		byte[] data = null;
		try {
			data = content.getBytes("UTF-8");
		} catch (Exception ex) {
			data = null;
		}

		try {
			fout = new FileOutputStream(f);

			bos = new BufferedOutputStream(fout);
			bos.write(data);
			// A successful write also asks the media scanner to index the file.
			scanMediaFile(f);
			res = true;

		} catch (Exception ex) {

			res = false;
			ex.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
		return res;
	}

	/**
	 * Returns the size of a file or the size of sum of files for a directory
	 * recursively.
	 * 
	 * @param file
	 * @return
	 */
	public static long getSize(File file) {
		// Null input or a directory that cannot be listed counts as 0. Example: a folder with a
		// 10-byte file and a subfolder holding a 5-byte file gives 15.
		if (file == null) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long result = 0;
		File[] files = file.listFiles();

		if (files == null) {
			return 0;
		}
		for (File f : files) {
			if (f.isFile()) {
				result += f.length();
			} else {
				result += getSize(f);
			}
		}

		return result;
	}

	public static void sortFiles(ArrayList<File> files, boolean fullPath) {
		Collections.<File> sort(files, new FileComparator(fullPath));
	}

	private static class FileComparator implements Comparator<File> {
		private boolean useAbsolutePath;

		FileComparator(boolean fullPath) {
			useAbsolutePath = fullPath;
		}

		@Override
		public int compare(File lhs, File rhs) {

			String first = useAbsolutePath ? lhs.getAbsolutePath() : lhs.getName();
			String second = useAbsolutePath ? rhs.getAbsolutePath() : rhs.getName();
			// String.compareTo orders by UTF-16 code unit, so the sort is case-sensitive: "B.txt"
			// sorts before "a.txt".
			return first.compareTo(second);
		}

	}

}
