package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.cache.CachedFile;

import android.os.Handler;
import android.os.Message;

/**
 * Runnable task to download the photo for an Adventure.
 * 
 */
public class PhotoDownloadTask implements Runnable {

	private CachedFile photo;
	
	/**
	 * Bound to the looper of the thread that first initializes this class, so photo counts are
	 * handled there.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AdventureDownloader.dispatchMessage(msg.what, null, (CachedFile) msg.obj);
		}
	};

	/**
	 * Instantiates a new task to download the photo for an Adventure.
	 *
	 * @param photo the photo
	 */
	public PhotoDownloadTask(CachedFile photo) {
		super();
		this.photo = photo;
	}
	
	/**
	 * Run photo download.
	 */
	private void runPhotoDownload() {
		// A null photo still reports code 3, so the photo count can reach its total.
		if (photo != null)
		    photo.download();
		// 3: photo downloaded
		Message msg = handler.obtainMessage(3, photo);
   	    handler.sendMessage(msg);
    }

	@Override
	public void run() {
		 runPhotoDownload();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Unlike run, this requires a non-null photo.
		return photo.getLowerAddress();
	}
}
