/*
 * Shows a waypoint for viewing or editing: its name, comment, symbol, coordinates in the preferred
 * format, altitude and an attached photo. setPoint or setPointAndFixes must run before the dialog
 * is created; they also replace the static pendingState, which outlives fragment instances. That
 * state lets onCreateDialog bring back the point, readOnly and photoUri after a camera round trip
 * or a recreation. OK runs saveFields and then savePoint, which stores the point and reports to
 * the PointEditListener. Delete, set target, mark and cancel close the dialog and report through
 * the same listener. A photo comes from the camera (request 2001) into a new file, or from a
 * picker (request 2002) that is resolved to a file path; loadPicture then shows a thumbnail.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.Shared.CoordinatesType;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.gps.CoordinateConverter;
import sollerix.lib.gps.CoordinateFormatter;
import sollerix.lib.gps.UtmFormatter;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.work.ItemListAdapter;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointSpinnerAdapter;
import sollerix.lib.utils.DialogTitles;
import sollerix.lib.utils.FileUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PointEditDialog extends DialogFragment {
	// outlives instances of the dialog
	private static SavedPointState pendingState;
	private Spinner locationTypeSpinner;
	private ItemListAdapter.ItemEntryList locationTypes;
	private TextView nameField;
	private TextView commentField;
	private Spinner colorSpinner;
	private CheckBox shareCheck;
	private ImageView photoButton;
	private EditText xField;
	private EditText yField;
	private EditText altitudeField;
	private Waypoint point;
	private PointEditListener listener;
	/**
	 * Holds the id of the item chosen in the colour spinner, and saveFields writes it as the
	 * point's symbol.
	 */
	private int colorIndex = 1;
	private WaypointSpinnerAdapter colorAdapter;
	/**
	 * saveFields clears this when the name is empty, and savePoint sets it back. While it is
	 * false, onDismiss returns early, skipping the orientation release and the superclass dismiss
	 * handling.
	 */
	private boolean saveOnDismiss = true;
	/**
	 * Stays true from the start of saveFields until every field has been accepted, so any early
	 * return in saveFields leaves it set.
	 */
	private boolean fieldsRejected;
	private boolean readOnly;
	private TrackPoint gpsFix;
	private TrackPoint crossFix;
	/**
	 * Overwritten in setPointAndFixes from whether each fix is null. Together they decide which
	 * entries the location-type spinner offers.
	 */
	private boolean hasGpsFix = true;
	private boolean hasCrossFix = true;
	private Activity activity;
	/**
	 * Either a "file:"-prefixed path made by createImageFile, or a plain path from getPathFromUri.
	 */
	private String photoUri;
	private Shared.CoordinatesType coordsType;

	private void openImageViewer(File file) {
		Intent intent = new Intent(activity, ActivityImageViewer.class);

		intent.putExtra("image_filename", file.getAbsolutePath());
		intent.putExtra("is_local", true);

		startActivity(intent);
	}

	/**
	 * xField (txtX) gets the x/longitude value and yField (txtY) gets the y/latitude value. For
	 * UTM, xField holds the whole formatted string.
	 */
	private void refreshCoordinates() {
		double ddLat = point.getLat();
		double ddLon = point.getLon();
		Shared.CoordinatesType format = coordsType;

		// In UTM mode the whole formatted coordinate goes into xField, and yField is left as it
		// was.
		if (format == CoordinatesType.UTM) {
			xField.setText(UtmFormatter.formatUtm(ddLat, ddLon));
		}
		else {
			// EGSA replaces the degrees with projected metres: y goes into the latitude slot and x
			// into the longitude slot. If the transform returns null, the degree values are
			// formatted instead.
			if (format == CoordinatesType.EGSA) {
				CoordinateConverter transformer = new CoordinateConverter();
				CoordinateConverter.Cartesian cartesian = transformer.transform(ddLat, ddLon);

				if (cartesian != null) {
					ddLat = cartesian.y;
					ddLon = cartesian.x;
				}
			}

			yField.setText(CoordinateFormatter.format(coordsType, ddLat, true));
			xField.setText(CoordinateFormatter.format(coordsType, ddLon, false));
		}

		// The fields can only be edited in DD, because saveFields parses them back only in that
		// format; other formats keep the point's stored coordinates.
		if (coordsType != CoordinatesType.DD) {
			xField.setEnabled(false);
			yField.setEnabled(false);
		}

		altitudeField.setText(Integer.toString(point.getAlt()));
	}

	private void saveFields() {
		String plaintextName = nameField.getText().toString();
		// Set first, so each early return below leaves the fields marked as rejected.
		fieldsRejected = true;

		// In readOnly mode onCreateDialog may show the name only as a hint, so an empty entry
		// falls back to that hint.
		if (readOnly && plaintextName.length() == 0) {
			plaintextName = nameField.getHint().toString();
		}

		if (plaintextName.length() == 0) {
			showAlert(R.string.alert_name);
			saveOnDismiss = false;
			return;
		}

		double latitude = point.getLat();
		double longitude = point.getLon();

		// Latitude is read from yField (txtY), matching how refreshCoordinates fills the
		// fields. A result of exactly 0 counts as rejected, so a coordinate of 0 cannot be entered
		// here.
		if (coordsType == CoordinatesType.DD) {
			if ((latitude = parseCoordinate(yField, R.string.alert_latitude)) == 0)
				return;

			if ((longitude = parseCoordinate(xField, R.string.alert_longitude)) == 0)
				return;
		}

		// Altitude text that is empty or cannot be parsed is saved as 0 rather than rejected.
		int altitude = 0;

		try {
			String altitudeText = altitudeField.getText().toString();
			altitude = Integer.parseInt(altitudeText);
		}
		catch (Exception e) {
		}

		point.setName(plaintextName);
		point.setComment(commentField.getText().toString());
		point.setSymbol(colorIndex);
		point.setAlt(altitude);
		point.setLat(latitude);
		point.setLon(longitude);
		fieldsRejected = false;
	}

	private void notifyCancelled() {
		// The point is not changed here, because saveFields never ran.
		super.dismiss();

		if (listener == null)
			return;

		listener.onPointCancelled(point);
	}

	private void copyCoordinates() {
		String text = "";
		ClipboardManager clipboard;
		ClipData clip;

		// In UTM mode yField is hidden and xField already holds the full UTM text.
		// Otherwise the clip reads "lat, lon, alt".
		if (coordsType != CoordinatesType.UTM)
			text += yField.getText().toString() + ", ";

		text += xField.getText().toString() + ", ";
		text += altitudeField.getText().toString();

		// Uses the application context from AppBase, so the copy does not depend on the fragment
		// still being attached.
		clipboard = (ClipboardManager) AppBase.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clip = ClipData.newPlainText("coordinates", text);
		clipboard.setPrimaryClip(clip);

		Toast.makeText(AppBase.getContext(), R.string.action_copy_coordinates_msg, Toast.LENGTH_LONG).show();
	}

	@SuppressLint("SimpleDateFormat")
	private File createImageFile() {
		// The name is a timestamp to the second; createEmptyFile replaces any file that already
		// has the same name.
		String filename = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(folder, filename);

		createEmptyFile(file);
		// The "file:" prefix is stripped again by loadPicture and onActivityResult, which both
		// keep only the text after the first colon.
		photoUri = "file:" + file.getAbsolutePath();

		return file;
	}

	/**
	 * Returns false in every case. Deletion happens later in the Yes handler, so the caller at the
	 * neutral button never dismisses on its own.
	 */
	private boolean confirmDelete() {
		View view = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		String caption = this.activity.getString(R.string.msg_delete_point, point.getName());

		builder.setCustomTitle(view);
		builder.setMessage(caption);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePoint();
			}
		});
		builder.setNegativeButton(android.R.string.no, null);
		builder.show();
		return false;
	}

	private void deletePoint() {
		DatabaseWrapper db = Databases.getMainReadable();

		// Removes the database row by id; the listener is told afterwards, so it can drop its copy
		// of the point.
		db.execSql("delete from wpoints where _id = " + point.getDbId());
		db.close();

		// Cleared so that no later instance of the dialog restores the deleted point.
		pendingState = null;
		super.dismiss();

		if (listener == null)
			return;

		listener.onPointDeleted(point);
	}

	private boolean takePicture() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			final PackageManager packageManager = activity.getPackageManager();

			// Returns false when no camera app can handle the capture intent, and nothing is
			// created.
			if (intent.resolveActivity(packageManager) == null)
				return false;

			// create the file the camera writes the photo into and keep its
			// path for when we return from the camera application
			File file = null;
			boolean started = false;

			try {
				file = createImageFile();
			}
			catch (Exception e) {
				AppBase.getInstance().getLogger().logExceptionFor(e, getClass());
			}

			if (file != null) {
				final Uri uri = FileUtils.getFileUri(activity, file);

				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);

				// start the image capture Intent
				startActivityForResult(intent, 2001);
				started = true;
			}

			// keep properties for a case when app is unloaded due to a picture
			// taking
			if (pendingState != null)
				pendingState.save(this);

			return started;
		}
		catch (Exception e) {
			e.printStackTrace();
			AppBase.getInstance().getLogger().logExceptionFor(e, PointEditDialog.class);
		}

		return false;
	}

	/**
	 * Accepts a comma as the decimal mark, so "12,5" parses to 12.5. A parse failure and a real 0
	 * both come back as 0, which clears the field and shows the alert for captionId.
	 */
	private double parseCoordinate(EditText edit, int captionId) {
		double result = 0;

		try {
			String sCoord = edit.getText().toString().replace(",", ".");

			result = Double.parseDouble(sCoord);
		}
		catch (Exception e) {
		}

		if (result == 0) {
			edit.setText("");
			showAlert(captionId);
		}

		return result;
	}

	@SuppressLint("NewApi")
	private String getPathFromUri(Uri uri) {
		if (uri == null)
			return null;

		String[] projection = {Images.Media.DATA};
		Cursor cursor = null;
		String result = null;

		// From API 19 a media provider document id has the form "type:id". The part after the
		// colon is looked up as an image _ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(activity, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			String wholeID;

			try {
				wholeID = DocumentsContract.getDocumentId(uri);
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// Split at colon, use last item in the array
			String[] idParts = wholeID.split(":");
			// A document id of "image:42" leads to a query for the row whose _ID is 42.
			String id = idParts[idParts.length - 1];
			String sel = Images.Media._ID + "=?";

			cursor = activity.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, projection, sel, new String[]{id}, null);
		}
		else
			cursor = activity.getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					result = cursor.getString(cursor.getColumnIndex(projection[0]));

				cursor.close();
			}
			catch (NullPointerException e) {
			}
		}

		return result;
	}

	/**
	 * Returns null when there is no point, no stored image path, or the file no longer exists;
	 * showPictureMenu uses this to hide "show picture".
	 */
	private File getPictureFile() {
		if (point == null)
			return null;

		String filename = point.getImage();

		if (filename == null || filename.length() == 0)
			return null;

		File file = new File(filename);

		if (file.exists())
			return file;

		return null;
	}

	private void savePoint() {
		saveFields();

		// A rejected field keeps the dialog open and re-arms saveOnDismiss, so OK can simply be
		// pressed again.
		if (fieldsRejected) {
			saveOnDismiss = true;
			return;
		}

		// A symbol of 0 skips the database write, yet the dialog still closes and the listener
		// still gets onPointSaved.
		if (point.getSymbol() != 0) {
			DatabaseWrapper db = Databases.getMainReadable();

			point.save(db);
			db.close();
			// Remembered so that the next readOnly dialog starts with this symbol.
			Preferences.getInstance().setLastPointIcon(colorIndex);
		}

		saveOnDismiss = true;
		pendingState = null;
		super.dismiss();

		if (listener == null)
			return;

		// The share flag is read from shareCheck, which is only visible in readOnly mode and
		// otherwise keeps its unchecked layout default.
		listener.onPointSaved(point, shareCheck.isChecked());
	}

	private void showPictureMenu() {
		File picFile = getPictureFile();
		boolean hasPicture = picFile != null;
		final File pictureFile = picFile;
		PopupMenu popup = new PopupMenu(activity, photoButton);
		Menu menu = popup.getMenu();

		popup.getMenuInflater().inflate(R.menu.picture, menu);

		// Without an existing file, only select and take are offered.
		if (!hasPicture)
			menu.findItem(R.id.action_show_picture).setVisible(false);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int itemId = item.getItemId();

				if (itemId == R.id.action_select_picture)
					pickPicture();
				else if (itemId == R.id.action_take_picture)
					takePicture();
				else if (itemId == R.id.action_show_picture)
					openImageViewer(pictureFile);

				return true;
			}
		});

		popup.show();
	}

	private void pickPicture() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		Intent chooserIntent = Intent.createChooser(intent, getString(R.string.label_select_picture));
		// Request 2002 is matched in onActivityResult, which resolves the returned uri to a path.
		startActivityForResult(chooserIntent, 2002);
	}

	private void setTarget() {
		// Cleared so that a later dialog does not bring this point back.
		pendingState = null;
		super.dismiss();

		if (listener == null)
			return;

		listener.onTargetSet(point);
	}

	private void createEmptyFile(File file) {
		try {
			if (file.exists())
				file.delete();

			file.createNewFile();
			// Made writable for every user, so a camera app running as another process can write
			// the photo into it.
			file.setWritable(true, false);
		}
		catch (Exception e) {
		}
	}

	private void markPoint() {
		// Only a hidden point is changed: the in-memory flag is toggled and the database row is
		// set visible.
		if (point.isVisible() == false) {
			DatabaseWrapper db;

			point.toggleVisible();
			db = Databases.getMainReadable();
			db.execSql("update wpoints set visible = 1 where _id = " + point.getDbId());
			db.close();
		}

		if (listener != null)
			listener.onPointMarked(point);

		// In readOnly mode the dialog stays open after marking.
		if (readOnly)
			return;

		super.dismiss();
	}

	private void setColorIndex(long index) {
		// The spinner item id is narrowed to int; it is expected to be a symbol id.
		colorIndex = (int) index;
	}

	private void loadPicture(String source) {
		try {
			if (TextUtils.isEmpty(source)) {
				point.setImage("");
				photoButton.setImageResource(R.drawable.ic_btn_camera);
			}
			else {
				// Drops the scheme at the first colon, so "file:/pics/a.jpg" becomes
				// "/pics/a.jpg". A plain path without a colon is used as it is.
				int index = source.indexOf(":");

				if (index > 0)
					source = source.substring(index + 1);

				File file = new File(source);

				// A missing file leaves both the point's image and the button unchanged.
				if (!file.exists())
					return;

				// update the picture gallery
				FileUtils.scanMediaFile(file);

				// decode the bitmap
				BitmapFactory.Options options = new BitmapFactory.Options();

				// The first decode reads only the image size, without loading any pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(source, options);

				int width = options.outWidth;
				int height = options.outHeight;
				int scaleX = width / 48;
				int scaleY = height / 48;
				// Scales the decode down towards a 48 px thumbnail. For a 4000×3000 image this
				// gives min(83, 62) = 62, which the decoder rounds down to a power of two, 32. A
				// side under 48 px gives 0, and the image decodes at full size.
				int scale = Math.min(scaleX, scaleY);

				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;

				Bitmap bitmap = BitmapFactory.decodeFile(source, options);

				if (bitmap != null) {
					point.setImage(source);
					photoButton.setImageBitmap(bitmap);
				}
				else {
					// When decoding fails the image path is cleared, so a broken file is not kept
					// on the point.
					point.setImage("");
					photoButton.setImageResource(R.drawable.ic_btn_camera);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			AppBase.getInstance().getLogger().logExceptionFor(e, PointEditDialog.class);
		}
	}

	private void applyLocationType(int position) {
		int type = locationTypes.get(position).getId();

		// Type 0 keeps the point's current coordinates.
		if (type == 0)
			return;

		TrackPoint fix = null;

		// Type 1 prefers the GPS fix and type 2 the cross fix, and each falls back to the other.
		// For example, type 2 with a null crossFix uses gpsFix.
		if (type == 1)
			fix = gpsFix;
		else
			fix = crossFix;

		if (fix == null)
			fix = type == 1 ? crossFix : gpsFix;

		if (fix == null)
			return;

		point.setLat(fix.getLatitude());
		point.setLon(fix.getLongitude());
		point.setAlt((int) fix.getAltitude());

		refreshCoordinates();
	}

	private void showAlert(int captionId) {
		View view = DialogTitles.createTitleView(activity.getLayoutInflater(), R.drawable.ic_launcher, activity.getString(R.string.app_name));

		new AlertDialog.Builder(activity).setCustomTitle(view).setMessage(captionId).setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = super.getActivity();

		// load properties if available
		if (pendingState != null)
			pendingState.restore(this);

		Shared.lockOrientation(activity);

		Preferences prefs = Preferences.getInstance();
		Button button;

		// The preference is stored as text and parsed to an int code; text that is not a number
		// throws here.
		coordsType = Shared.CoordinatesType.fromCode(Integer.parseInt(prefs.getCoordinatesOutput()));

		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.dialog_point, null);

		locationTypes = ItemListAdapter.ItemEntryList.create();

		// Entry 0 ("stop") is offered only outside readOnly mode, and the fix entries only for
		// fixes that exist.
		if (readOnly == false)
			locationTypes.addEntry(0, this.getString(R.string.point_stop));

		if (hasGpsFix)
			locationTypes.addEntry(1, this.getString(R.string.point_gps));

		if (hasCrossFix)
			locationTypes.addEntry(2, this.getString(R.string.point_cross));

		if (locationTypes.size() == 0)
			dialogView.findViewById(R.id.framePoint).setVisibility(View.GONE);
		else {
			ItemListAdapter adapter = new ItemListAdapter(activity, locationTypes);

			locationTypeSpinner = (Spinner) dialogView.findViewById(R.id.spinLocationType);
			locationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					applyLocationType(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// The spinner reports its initial selection once laid out, so the first entry is
			// applied. When entry 0 is missing, the point takes a fix's coordinates straight away.
			locationTypeSpinner.setAdapter(adapter);
		}
		nameField = (TextView) dialogView.findViewById(R.id.txtName);

		// when started after an app reentry, fill the fields with stored
		// values, otherwise restore the default values
		if (readOnly && !pendingState.isValid()) {
			point.setSymbol(prefs.getLastPointIcon());
			nameField.setHint(point.getName());
		}
		else
			nameField.setText(point.getName());

		commentField = (TextView) dialogView.findViewById(R.id.txtComment);
		commentField.setText(point.getComment());

		xField = (EditText) dialogView.findViewById(R.id.txtX);
		yField = (EditText) dialogView.findViewById(R.id.txtY);
		altitudeField = (EditText) dialogView.findViewById(R.id.txtZ);

		if (coordsType == CoordinatesType.UTM) {
			TextView label = (TextView) dialogView.findViewById(R.id.lblX);

			// In UTM mode a single field holds the whole coordinate, so the y row is hidden.
			label.setText("xy:");
			yField.setVisibility(View.GONE);
			dialogView.findViewById(R.id.lblY).setVisibility(View.GONE);
		}

		button = (Button) dialogView.findViewById(R.id.btnSetTarget);

		if (readOnly)
			button.setVisibility(View.GONE);
		else {
			// set the point as the target
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTarget();
				}
			});
		}

		refreshCoordinates();

		colorAdapter = new WaypointSpinnerAdapter(activity, readOnly);
		colorSpinner = (Spinner) dialogView.findViewById(R.id.spinnerColor);
		colorSpinner.setAdapter(colorAdapter);
		colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setColorIndex(id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Setting the selection fires the listener, so colorIndex follows the point's current
		// symbol.
		colorSpinner.setSelection(colorAdapter.positionOf(point.getSymbol()));

		ImageView imgView = (ImageView) dialogView.findViewById(R.id.imgSelectPoint);

		if (readOnly)
			imgView.setVisibility(View.GONE);
		else {
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					markPoint();
				}
			});
		}

		imgView = (ImageView) dialogView.findViewById(R.id.imgCopy);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyCoordinates();
			}
		});

		photoButton = (ImageView) dialogView.findViewById(R.id.imgCamera);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPictureMenu();
			}
		});

		shareCheck = (CheckBox) dialogView.findViewById(R.id.chkShare);
		// The share option appears only in readOnly mode.
		shareCheck.setVisibility(readOnly ? View.VISIBLE : View.GONE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(dialogView);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.label_ok, null);
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyCancelled();
			}
		});

		if (!readOnly) {
			builder.setNeutralButton(R.string.label_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmDelete();
				}
			});
		}

		// consume the BACK key release in the read-only mode
		if (readOnly) {
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
						return true;

					return false;
				}
			});
		}

		// Must come after photoButton is bound, because loadPicture sets its image.
		loadPicture(point.getImage());
		builder.setCustomTitle(DialogTitles.createTitleView(inflater, R.drawable.ic_launcher, point.getName()));

		AlertDialog dialog = builder.create();

		// Outside readOnly mode, a back press or an outside touch cancels the dialog without
		// saving.
		dialog.setCancelable(!readOnly);
		dialog.setCanceledOnTouchOutside(!readOnly);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The buttons are rewired after show so that AlertDialog does not close itself.
				// savePoint can then keep the dialog open when a field is rejected.
				final AlertDialog alert = (AlertDialog) dialog;
				Button button;

				// override OK button click handler
				button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						savePoint();
					}
				});
				button = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// confirmDelete always returns false, so deletion and dismissal only come
						// from its Yes button.
						if (confirmDelete()) {
							pendingState = null;
							alert.dismiss();
						}
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			if (!(activity instanceof PointEditListener))
				return;

			listener = (PointEditListener) activity;
		}
		catch (ClassCastException e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// take picture intent
			if (requestCode == 2001) {
				// picture was taken
				if (resultCode == Activity.RESULT_OK)
					loadPicture(photoUri);
				else {
					point.setImage("");

					try {
						new File(photoUri.substring(photoUri.indexOf(":") + 1)).delete();
					}
					catch (Exception e) {
						AppBase.getInstance().getLogger().logExceptionFor(e, getClass());
					}
				}
			}

			// get picture intent
			if (requestCode == 2002 && data != null && data.getData() != null) {
				// If the uri cannot be resolved, photoUri becomes null and loadPicture clears the
				// image.
				photoUri = getPathFromUri(data.getData());
				loadPicture(photoUri);
			}
		}
		catch (Exception e) {
			AppBase.getInstance().getLogger().logExceptionFor(e, PointEditDialog.class);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Skipped after an empty-name rejection; see saveOnDismiss.
		if (!saveOnDismiss)
			return;

		Shared.applyAutoOrientation(activity);
		super.onDismiss(dialog);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// store the edited properties
		if (pendingState != null)
			pendingState.save(this);

		super.onSaveInstanceState(outState);
	}

	public void setListener(PointEditListener listener) {
		this.listener = listener;
	}

	public void setPoint(Waypoint point, boolean readOnly) {
		setPointAndFixes(point, readOnly, null, null);
	}

	public void setPointAndFixes(Waypoint point, boolean readOnly, TrackPoint gpsFix, TrackPoint crossFix) {
		// A fresh state is invalid, so restore ignores it until takePicture or onSaveInstanceState
		// fills it.
		pendingState = new SavedPointState();
		this.point = point;
		this.readOnly = readOnly;
		this.gpsFix = gpsFix;
		this.crossFix = crossFix;
		this.hasGpsFix = gpsFix != null;
		this.hasCrossFix = crossFix != null;
	}

	public interface PointEditListener {
		void onPointSaved(Waypoint point, boolean isPublic);

		void onPointDeleted(Waypoint point);

		void onTargetSet(Waypoint point);

		void onPointCancelled(Waypoint point);

		void onPointMarked(Waypoint point);
	}

	/**
	 * Holds point edit properties between the dialog instances. To be used as
	 * a singleton.
	 */
	private static class SavedPointState {
		private boolean valid;
		private Waypoint point;
		private boolean readOnly;
		private String photoUri;

		boolean isValid() {
			return valid;
		}

		void restore(PointEditDialog dialog) {
			// An unsaved state leaves the values set by setPointAndFixes in place.
			if (!valid)
				return;

			dialog.point = point;
			dialog.readOnly = readOnly;
			dialog.photoUri = photoUri;
		}

		// store the current dialog state
		void save(PointEditDialog dialog) {
			// Runs saveFields first, so the stored point carries whatever typed values were
			// accepted. The saved state keeps the same Waypoint object as the dialog.
			dialog.saveFields();
			this.point = dialog.point;
			this.readOnly = dialog.readOnly;
			this.photoUri = dialog.photoUri;
			this.valid = true;
		}
	}
}
