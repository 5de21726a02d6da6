/*
 * Runs one adventure's external POI download on the downloader's thread pool and reports
 * completion to AdventureDownloader as message code 4 carrying the adventure. The downloader
 * counts it toward adventuresDone and starts the POI file phase once every queued adventure has
 * reported.
 */
package sollerix.lib.maps.data.adventures.tasks;

import sollerix.lib.maps.data.adventures.Adventure;

import android.os.Handler;
import android.os.Message;

public class ExtPoisTask implements Runnable {

    private Adventure adventure;

    /**
     * Built with the default constructor, so it posts to the looper of the thread that first loads
     * this class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AdventureDownloader.dispatchMessage(msg.what,  (Adventure) msg.obj, null);
        }
    };

    /**
     * Instantiates a new ext pois task.
     *
     * @param adventure the adventure
     */
    public ExtPoisTask(Adventure adventure) {
        super();
        this.adventure = adventure;
    }

    /**
     * Run ext pois download.
     */
    private void runExtPoisDownload() {
        adventure.downloadExtPois(new Adventure.ExtPoisCallback() {

            @Override
            public void onFinished() {
                // 4: external POIs downloaded
                Message msg = handler.obtainMessage(4, adventure);
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void run() {
        runExtPoisDownload();
    }

    @Override
    public String toString() {
        return Long.toString(adventure.getId());
    }
}
