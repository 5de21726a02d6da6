package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Message;

/**
 * Runnable task to download adventure data on a background thread.
 * 
 */
public class AdventureInfoTask implements Runnable {

	private Adventure adventure;
	
	/**
	 * Bound to the looper of the thread that first initializes this class, so results are counted
	 * there.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AdventureDownloader.dispatchMessage(msg.what,  (Adventure) msg.obj, null);
		}
	};
	
	
	/**
	 * Instantiates a new adventure info download task.
	 *
	 * @param adventure the adventure to download
	 */
	public AdventureInfoTask(Adventure adventure) {
		super();
		this.adventure = adventure;
	}
	
	/**
	 * Run adventure info download.
	 */
	private void runAdventureInfoDownload() {
		// The message follows only a normal return. If downloadAdventureInfo throws, no code 1 is
		// sent and the info phase never reaches its total.
		adventure.downloadAdventureInfo();
		// 1: adventure info downloaded
		Message msg = handler.obtainMessage(1, adventure);
		handler.sendMessage(msg);
	}

	@Override
	public void run() {
		runAdventureInfoDownload();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return Long.toString(adventure.getId());
	}

}
