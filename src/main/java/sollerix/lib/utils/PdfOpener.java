/*
 * Opens a local file in an external viewer app through a FileProvider content URI. openFile checks
 * the file, guesses its MIME type from the extension, and starts a view intent only when some app
 * can handle it; a PDF with no handler leads to a yes/no dialog offering a reader app's store
 * page, other types end in a toast or a silent return.
 */
package sollerix.lib.utils;

import sollerix.lib.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class PdfOpener {

	private void showInstallPrompt(final Activity activity) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View titleview = DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, activity.getString(R.string.app_name));
		new AlertDialog.Builder(activity).setMessage("\n" + activity.getString(R.string.msg_install_pdf_reader) + "\n")
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						openInStore(activity);
					}
				}).setNegativeButton(R.string.label_no, null).setCustomTitle(titleview).show();
	}

	/**
	 * Tries the store app's market: link first and falls back to the web store page when no app
	 * accepts it.
	 */
	private void openInStore(Activity activity) {
		String packageName = "com.adobe.reader";
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		marketIntent.setData(Uri.parse("market://details?id=" + packageName));
		try {
			activity.startActivity(marketIntent);
		} catch (Exception ex) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW);
			webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
			activity.startActivity(webIntent);
		}
	}

	public void openFile(Activity activity, File filePath) {
		if (filePath.exists() == false) {
			return;
		}
		Intent i;
		String extension = MimeTypeMap.getFileExtensionFromUrl(filePath.getAbsolutePath());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			// An unknown extension gives a wildcard type, so any viewer may be offered.
			mimeType = "*/*";
		}

		i = null;
		boolean handled = false;
		try {

			String packageName = activity.getPackageName();
			Uri uri = FileUtils.getFileUri(activity, filePath);
			if (uri == null) {
				return;
			}
			// Grants read access on the URI to this app's own package; the intent's read flag is
			// what lets the chosen viewer open it.
			activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(uri, mimeType);
			// setFlags replaces any earlier flags; NO_HISTORY keeps the viewer out of the back
			// stack once the user leaves it.
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

			PackageManager pm = activity.getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			// With no matching activity the method returns here: a PDF shows the install prompt,
			// any other type ends silently without the toast below.
			if (activities.size() == 0) {
				if (mimeType.equals("application/pdf")) {
					showInstallPrompt(activity);
				}

				return;
			}

		} catch (Exception ex) {
			// A failure while building the intent is only printed; if the intent already exists it
			// is still started below.
			ex.printStackTrace();
		}
		if (i != null) {
			try {
				activity.startActivity(i);
				handled = true;
			} catch (ActivityNotFoundException e) {
				handled = false;
			}
		}

		if (handled) {
			return;
		}
		if (mimeType.equals("application/pdf")) {

			showInstallPrompt(activity);
		} else {
			Toast.makeText(activity, activity.getString(R.string.label_no_application), Toast.LENGTH_SHORT).show();
		}
	}

	public void openFile(Activity activity, String fileName) {
		File filePath = new File(fileName);
		openFile(activity, filePath);
	}

}
