/*
 * Base screen for activities that attach a photo: a popup offers picking from the gallery, taking
 * a new picture, or viewing the current one. Camera results return under request code 2001 and
 * picker results under 2002. In both cases loadPhoto decodes a small thumbnail and passes it to
 * the subclass through onPhotoLoaded. photoUri holds the camera target or the resolved picked
 * path, and it is saved in the instance state so it survives the activity being recreated during a
 * camera round trip. Subclasses supply getPhotoPath for the photo they already hold, and
 * onPhotoLoaded.
 */
package sollerix.lib.signs;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.activities.ActivityImageViewer;
import sollerix.lib.tracking.TrackingService;
import sollerix.lib.utils.FileUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ActivityWorkPhoto extends BaseActivity {

	/**
	 * Holds either "file:" plus an absolute path, set by createImageFile, or a plain path from the
	 * picker; loadPhoto and the cancel branch strip everything up to the first colon.
	 */
	protected String photoUri;

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() {
		// Names have one-second resolution, so a second capture in the same second reuses the
		// name, and prepareFile deletes the earlier file.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = timeStamp + ".jpg";

		File baseFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		try {
			// If the subfolder cannot be created, the image goes straight into the public Pictures
			// folder.
			File storageDir = new File(baseFolder, "SolleRix/Works");
			if (!storageDir.exists()) storageDir.mkdirs();
			if (storageDir.exists()) baseFolder = storageDir;
		} catch (Exception e) {}

		File image = new File(baseFolder, imageFileName);
		// Creates an empty file that every user can write to before the camera is asked to fill
		// it.
		prepareFile(image);

		// Must be set before the camera starts, because onActivityResult reads it to load the
		// picture or delete the empty file.
		photoUri = "file:" + image.getAbsolutePath();
		return image;
	}

	/**
	 * Returns true only when a camera activity exists and the target file was created; in every
	 * other case, including exceptions, nothing is launched and false is returned.
	 */
	private boolean takePicture() {
		try {
			boolean retval = false;
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
				// Create the File where the photo should go
				File photoFile = null;
				try {
					photoFile = createImageFile();
				} catch (Exception ex) {

					AppBase.getInstance().getLogger().logExceptionFor(ex, getClass());
				}
				// Continue only if the File was successfully created
				if (photoFile != null) {
					// EXTRA_OUTPUT makes the camera write the full image into the prepared file
					// instead of returning only a thumbnail in the result intent.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? FileUtils.getFileUri(this, photoFile) : FileUtils.getFileUri(this, photoFile));
					startActivityForResult(takePictureIntent, 2001);
					retval = true;
				}
			}
			return retval;
		} catch (Exception exception) {
			exception.printStackTrace();
			AppBase.getInstance().getLogger().logExceptionFor(exception, getClass());
			return false;
		}
	}

	@SuppressLint("NewApi")
	private String getPathFromUri(final Uri uri) {
		if(uri == null) return null;
		String [] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		// On API 19+ a media provider document id looks like "image:42"; the part after the colon ("42") is
		// matched against MediaStore _id.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority()))
		{
			String id = null;
			try {
				id = DocumentsContract.getDocumentId(uri);
			} catch (Exception e){
				e.printStackTrace();
				return null;
			}
			String [] idParts = id.split(":");
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, "_id=?", new String[] {idParts[idParts.length - 1]}, null); 
		}
		else
		{
			// Uris that are not media-provider documents are queried directly for the DATA column.
			cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		}

		String absUri = null;

		// If the query returns no cursor, or the column value is null, the NullPointerException is
		// swallowed and null is returned; the cursor, when present, is always closed.
		try{
			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			absUri = cursor.getString(columnIndex).toString();
		}catch(NullPointerException e){

		} finally {
			if (cursor != null) cursor.close();
		}

		return absUri;
	}

	/**
	 * Returns null for an empty path or a file that no longer exists, which hides the "show
	 * picture" menu item.
	 */
	private File getExistingPhotoFile() {
		String path = getPhotoPath();
		if (path == null || path.length() == 0) return null;
		File file = new File(path);
		return file.exists() ? file : null;
	}

	private void pickPicture() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// The chooser result arrives under 2002 and is resolved by getPathFromUri.
		startActivityForResult(Intent.createChooser(intent,  getString(R.string.label_select_picture)), 2002);
	}

	protected abstract String getPhotoPath();

	protected void vibrate(int millis) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(millis);
	}
	
	protected void showPhotoMenu(View anchor) {
		final File existingPicture = getExistingPhotoFile();
		boolean isCameraInstalled = false;
		boolean hasPicture = existingPicture != null;
		PackageManager pm = this.getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)
			|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			isCameraInstalled = true;
		// PopupMenu needs Honeycomb, so older devices go straight to the camera, with no picking
		// or viewing, and only when a camera exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (isCameraInstalled) takePicture();
		} else {
			PopupMenu popup = new PopupMenu(this, anchor);
			Menu menu = popup.getMenu();
			MenuInflater inflater = popup.getMenuInflater();
	        inflater.inflate(R.menu.picture, menu);
	        if (!hasPicture) menu.findItem(R.id.action_show_picture).setVisible(false);
	        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final int id = item.getItemId();
					if (id == R.id.action_select_picture) {
						pickPicture();
					} else if (id == R.id.action_take_picture) {
						takePicture();
					} else if (id == R.id.action_show_picture) {
						// existingPicture was captured when the menu was built; this item is
						// visible only when it is non-null.
						showImage(existingPicture);
					}
					return true;
				}
	        });
	        popup.show();
		}
	}

	protected abstract void onPhotoLoaded(String image, Bitmap bm);
	
	/**
	 * An empty name reports ("", null) to the subclass, while a path to a missing file returns
	 * with no callback at all.
	 */
	protected void loadPhoto(String fileName) {
		try {
			if (TextUtils.isEmpty(fileName)) {
				onPhotoLoaded("", null);
				return;
			}
			int pos = fileName.indexOf(":");
			// The prefix is stripped only when the colon is not the first character.
			if (pos > 0) {
				fileName = fileName.substring(pos + 1);
			}
			File image = new File(fileName);
			if (!image.exists()) return;
			FileUtils.scanMediaFile(image);
			// Target thumbnail size
			int targetW = 48;
			int targetH = 48;

			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// The first decode reads only the image dimensions, without allocating pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName, bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image
			int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

			// Decode the image file into a scaled-down Bitmap
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = scaleFactor;
			Bitmap bitmap = BitmapFactory.decodeFile(fileName, bmOptions);
			if (bitmap != null) {
				onPhotoLoaded(fileName, bitmap);
			} else {
				onPhotoLoaded("", null);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			AppBase.getInstance().getLogger().logExceptionFor(exception, getClass());
		}
	}

	/**
	 * Replaces any existing file with an empty one that every user can write to; all errors are
	 * ignored.
	 */
	private void prepareFile(File file) {
		try {
			if (file.exists()) file.delete();
			file.createNewFile();
			file.setWritable(true, false);
		} catch (Exception exception) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 2001) {
				if (resultCode == RESULT_OK) {
					loadPhoto(photoUri);
				} else {
					// A cancelled or failed capture leaves the empty file from createImageFile
					// behind, so it is deleted here.
					try {
						// Strip the "file:" prefix to get the real path of the placeholder file
						String path = photoUri;
						int pos = path.indexOf(":");
						if (pos > 0) path = path.substring(pos + 1);
						File photo = new File(path);
						photo.delete();
					} catch (Exception exception) {
						AppBase.getInstance().getLogger().logExceptionFor(exception, getClass());
					}
				}
			}
			if (requestCode == 2002 && null != data && null != data.getData()) {
				final String path = getPathFromUri(data.getData());
				// If the path cannot be resolved, photoUri becomes null and loadPhoto reports ("",
				// null).
				photoUri = path; 
				loadPhoto(path);
			}
		} catch (Exception exception) {
			AppBase.getInstance().getLogger().logExceptionFor(exception, getClass());
		}
		
		// Runs after every result, including request codes this class does not handle.
		TrackingService.resumeInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoUri", photoUri);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the value only when it is not already set, so a value set in memory takes
		// precedence.
		if (savedInstanceState != null && photoUri == null) photoUri = savedInstanceState.getString("photoUri");
	}

	private void showImage(File existingPicture) {
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", existingPicture.getAbsolutePath());
		intent.putExtra("is_local", true);
		super.startActivity(intent);
	}

}
