/*
 * Shows one photo or animated GIF full screen, chosen by intent extras, with arrows that step
 * through the photo list held by ActivityAdventureDetails. onCreate reads the extras, builds the
 * views and calls showImage. showImage either starts the GIF view or decodes the file into the
 * zoomable view. Local files are read as raw bytes and other paths through CachedFile with its
 * header stripped. Non-GIF files that are empty, missing or undecodable are deleted, and a double
 * tap closes the screen.
 */
package sollerix.lib.activities;

import sollerix.lib.AppBase;
import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.controls.GifImageView;
import sollerix.lib.controls.TouchImageView;
import sollerix.lib.maps.data.adventures.details.AdventureDetailsFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ActivityImageViewer extends BaseActivity implements TouchImageView.DoubleTapListener {
	private ImageView nextButton;
	private ImageView previousButton;
	private TextView titleView;
	private TextView descriptionView;
	private TouchImageView imageView;
	private GifImageView gifViewer;
	private boolean isGif;
	private boolean isLocalFile;
	private String[] gifTitles;
	/**
	 * May be null; then both arrows stay hidden and the step methods do nothing.
	 */
	private ActivityAdventureDetails adventureDetails;

	/**
	 * Sizes the array to the file length and fills it with a single read; errors are ignored and
	 * the array is returned as it stands.
	 */
	private byte[] readFileBytes(final File file) {
		final byte[] bytes = new byte[(int) file.length()];
		BufferedInputStream buf = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			buf = new BufferedInputStream(fis);
			buf.read(bytes, 0, bytes.length);
		} catch (final Exception ex) {} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (final IOException e) {
				}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException exc) {
				}
			}
		}
		return bytes;
	}

	/**
	 * The mapping is crosswise: the previous arrow shows when hasNextPhoto and the next arrow when
	 * hasPreviousPhoto, matching showPreviousImage calling getNextPhoto and showNextImage calling
	 * getPreviousPhoto.
	 */
	private void updateNavigationButtons() {
		this.previousButton.setVisibility((this.adventureDetails != null) && this.adventureDetails.hasNextPhoto() ? View.VISIBLE : View.INVISIBLE);
		this.nextButton.setVisibility((this.adventureDetails != null) && this.adventureDetails.hasPreviousPhoto() ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected boolean handleBackPress() {
		return false;
	}

	@Override
	public void onDoubleTap() {
		super.finish();
	}

	protected void showNextImage() {
		if (this.adventureDetails == null) return;
		AdventureDetailsFragment.PhotoInfo photoInfo = this.adventureDetails.getPreviousPhoto();
		if (photoInfo == null) return;
		this.showImage(photoInfo.getTitle(), photoInfo.getDescription(), photoInfo.getPath());
	}

	protected void showPreviousImage() {
		if (this.adventureDetails == null) return;
		AdventureDetailsFragment.PhotoInfo photoInfo = this.adventureDetails.getNextPhoto();
		if (photoInfo == null) return;
		this.showImage(photoInfo.getTitle(), photoInfo.getDescription(), photoInfo.getPath());
	}

	/**
	 * GIF paths go to gifViewer with the per-frame titles; that branch neither updates the arrows
	 * nor deletes any file.
	 */
	public void showImage(final String title, final String description, final String filename) {
		this.titleView.setText(title);
		this.descriptionView.setText(description);
		if (this.isGif) {

			this.gifViewer.start(filename, this.gifTitles);
			this.gifViewer.setVisibility(View.VISIBLE);
			this.imageView.setVisibility(View.INVISIBLE);
		} else {

			boolean validImage = false;
			final File file = new File(filename);
			// A missing or empty file has length 0, so it skips decoding, leaves the view as it
			// was and is then deleted if it exists.
			if (file.length() != 0L) {
				byte[] imageData = null;
				if (this.isLocalFile) {
					imageData = readFileBytes(file);
				} else {
					try {
						imageData = CachedFile.readStrippingHeader(file);
					} catch (final Exception e) {
					}
				}

				// Marked valid before decoding, so empty data only clears the picture and keeps
				// the file; only a null bitmap or a decode exception marks it invalid and gets it
				// deleted.
				validImage = true;
				if ((imageData != null) && (imageData.length > 0)) {

					try {
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
						final Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
						if (bitmap == null) {
							validImage = false;
						}
						this.imageView.setImageBitmap(bitmap);
					} catch (final Exception e2) {
						validImage = false;
					}
				} else {
					this.imageView.setImageBitmap(null);
				}
				this.gifViewer.setVisibility(View.INVISIBLE);
				this.imageView.setVisibility(View.VISIBLE);
			}
			this.updateNavigationButtons();
			// remove files that could not be shown
			if (!validImage) {
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			this.adventureDetails = ActivityAdventureDetails.getInstance();

			final Intent intent = ActivityImageViewer.super.getIntent();

			if (intent == null) {
				ActivityImageViewer.super.finish();
				return;
			}
			String filename = intent.getStringExtra("image_filename");
			if (TextUtils.isEmpty(filename)) {
				ActivityImageViewer.super.finish();
				return;
			}
			this.isLocalFile = intent.getBooleanExtra("is_local", false);

			String title = intent.getStringExtra("image_title");
			if (title == null) {
				title = "";
			}

			this.isGif = filename.startsWith("gif://");
			if (this.isGif) {

				filename = filename.substring(6);
				if (title.length() > 0) {
					this.gifTitles = title.split("!");
				} else {
					this.gifTitles = new String[0];
				}
				title = "";
			}
			// Window features are requested before setContentView, as Android requires.
			ActivityImageViewer.super.requestWindowFeature(Window.FEATURE_NO_TITLE);
			ActivityImageViewer.super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ActivityImageViewer.super.setContentView(R.layout.activity_image_viewer);

			this.previousButton = super.findViewById(R.id.imgPrevious);
			this.previousButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					showPreviousImage();
				}
			});

			this.nextButton = super.findViewById(R.id.imgNext);
			this.nextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					showNextImage();
				}
			});

			this.imageView = super.findViewById(R.id.imageViewer);
			this.imageView.setOnTouchListener(this);

			this.gifViewer = super.findViewById(R.id.gifViewer);
			// The listener reads titleView only when a title changes, which happens after
			// titleView is assigned below.
			this.gifViewer.setOnTitleChangeListener(new GifImageView.OnTitleChangeListener() {
				public void onTitleChanged(final String title) {
					ActivityImageViewer.this.titleView.setText(title);
				}
			});

			this.titleView = super.findViewById(R.id.txtTitle);
			String description = intent.getStringExtra("image_description");
			if (description == null) {
				description = "";
			}
			this.descriptionView = super.findViewById(R.id.txtDescription);
			this.descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());
			this.descriptionView.setSelected(true);
			this.descriptionView.setVerticalFadingEdgeEnabled(true);

			this.showImage(title, description, filename);
		} catch (final Exception ex) {
			AppBase.getInstance().getLogger().logExceptionFor(ex, this.getClass());
		}
	}
}
