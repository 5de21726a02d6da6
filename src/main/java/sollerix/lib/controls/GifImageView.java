/*
 * Plays frames stored as separate cached files, one decoded bitmap at a time, timed by a
 * main-looper handler. start parses a pattern into base path, frame count, extension and delay.
 * showNextFrame then loads the next frame from its CachedFile local path, shows it, schedules
 * itself again after the delay and reports the frame's title. Detaching cancels the pending frame
 * and attaching schedules it again.
 */
package sollerix.lib.controls;

import sollerix.lib.cache.CachedFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

@SuppressLint("AppCompatCustomView") 
public class GifImageView extends ImageView {

	private String[] titles;

	public interface OnTitleChangeListener {
		void onTitleChanged(String title);
	}

	private OnTitleChangeListener titleListener;

	/**
	 * Frames are 1-based: after the first increment they run 1 to frameCount and then wrap.
	 */
	private int currentFrame				= 0;
	private int frameCount;
	/**
	 * Counts consecutive empty frames so that skipping stops after one full pass.
	 */
	private int emptyFrames;
	private int frameDelay;
	private String basePath;
	private String extension;
	private Handler handler;

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void showNextFrame() {
		
		currentFrame++;
		if (currentFrame > frameCount)
			currentFrame = 1;
		
		// E.g. base 'a/clip', frame 3 and extension 'png' give 'a/clip_3.png'.
		String path = this.basePath + "_" + currentFrame + "." + extension;

		CachedFile cf = new CachedFile(path);

		File file			= new File(cf.getLocalPath());
		long fileLength		= file.length();
		
		// A frame whose local file is empty or absent is skipped at once, without waiting for the
		// frame delay; when every frame is empty (not downloaded yet) the next try waits one delay.
		if (fileLength == 0) {

			if (++emptyFrames < frameCount) {
				showNextFrame();
			} else {
				emptyFrames = 0;
				scheduleNextFrame();
			}
			return;
		}
		emptyFrames = 0;

		byte[] bytes = null;
		try {
			bytes = CachedFile.readStrippingHeader(file);
		} catch (Exception ex) {
			// ignore read errors
		}

		// A failed read or an empty result clears the image instead of keeping the previous frame.
		if (bytes != null && bytes.length > 0) {

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0,bytes.length);

				super.setImageBitmap(bmp);

			} catch (Exception ex) {

				super.setImageBitmap(null);

			}

		} else {

			super.setImageBitmap(null);

		}

		// post next frame
		scheduleNextFrame();

		// update displayed title
		if (titleListener != null) {
			String title = "";
			// Titles are indexed from 0 while frames count from 1; a frame with no title reports
			// an empty string.
			int titleIndex = currentFrame - 1;

			if (titleIndex > -1 && titleIndex < titles.length)
				title = titles[titleIndex];

			titleListener.onTitleChanged(title);
		}

	}

	private void scheduleNextFrame() {

		this.handler = new Handler(Looper.getMainLooper());
		this.handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {

					showNextFrame();

				} catch (Exception ex) {
				}
			}
		}, frameDelay);
	}

	public void start(String urlPattern, String[] titles) {

		this.titles = titles;
		if (titles == null)
			this.titles = new String[0];

		// The last three segments are frame count, extension and delay in milliseconds; the rest
		// is the base path. E.g. 'a/b/clip/5/png/200' gives base 'a/b/clip' and 5 png frames 200
		// ms apart. Fewer than three segments, or non-numeric count or delay, throw.
		String[] pieces = urlPattern.split("/");
		String basePath = "";
		for (int i = 0; i < pieces.length - 3; i++) {
			basePath += pieces[i] + "/";
		}

		this.basePath = basePath.length() > 0 ? basePath.substring(0,basePath.length() - 1) : basePath;
		this.frameCount = Integer.parseInt(pieces[pieces.length - 3]);
		this.extension = pieces[pieces.length - 2];
		this.frameDelay = Integer.parseInt(pieces[pieces.length - 1]);

		// Removes a frame already pending on the latest handler so that a restart begins a fresh
		// chain.
		if (this.handler != null)
			this.handler.removeCallbacksAndMessages(null);
		showNextFrame();
	}

	
	// /////////////////////////////////////////////////////////////////////////////////////////
	//	public
	// /////////////////////////////////////////////////////////////////////////////////////////	
	
	public void setOnTitleChangeListener(OnTitleChangeListener listener) {
		this.titleListener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs only after a frame has been scheduled, because the handler is created in
		// scheduleNextFrame.
		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
			scheduleNextFrame();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (this.handler != null)
			this.handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	

}
