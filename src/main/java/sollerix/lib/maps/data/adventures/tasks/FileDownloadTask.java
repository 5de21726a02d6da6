/*
 * Downloads one user POI file on the downloader's thread pool. When its completion callback runs,
 * it sends message code 5 with no object to AdventureDownloader, which counts it in poisDone and
 * schedules the finish once poisDone reaches poisQueued.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.download.UserFileStore;

import android.os.Handler;
import android.os.Message;

/**
 * Downloads POI files
 */
public class FileDownloadTask implements Runnable {

    private UserFileStore.UserFile fileSource;

    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AdventureDownloader.dispatchMessage(msg.what, null, null);
        }
    };

    public FileDownloadTask(UserFileStore.UserFile fileSource) {
        super();
        this.fileSource = fileSource;
    }

    private void runDownload() {
        // The message is sent from the completion callback, not after download returns, so only
        // files that report completion are counted.
        fileSource.download(new UserFileStore.UserFileCompletion() {
            @Override
            public void onComplete() {
                // 5: file downloaded
                Message msg = handler.obtainMessage(5, null);
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void run() {
        runDownload();
    }

    @Override
    public String toString() {
        return fileSource.toString();
    }
}
