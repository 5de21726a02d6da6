/*
 * Checks, at most once per 30 seconds, which stored POIs lie closer than 20 distance units to a
 * track point, and reports each hit to TrackingListeners.notifyPoiNear. start posts a checker onto
 * the calling thread's looper. The static busy flag drops further requests until that run ends.
 * Hits reach the listeners as messages through a static handler.
 */
package sollerix.lib.tracking;

import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.Pois;
import sollerix.lib.utils.DateTime;

import android.os.Handler;
import android.os.Message;

public class PoiProximityChecker implements Runnable {
    private TrackPoint origin;
    private static boolean busy;
    private static long lastRun;

    /**
     * Created when the class loads, so it delivers on the looper of the thread that first uses the
     * class.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            deliver(msg.what, (PoiHit)msg.obj);
        }
    };

    private static class PoiHit {
        long poiId;
        int distance;

        PoiHit(long id, float dst) {
            poiId = id;
            distance = (int)dst;
        }
    }

    private PoiProximityChecker(TrackPoint pt) {
        origin = pt;
    }

    public static void start(TrackPoint pt) {
        if (busy) return;
        busy = true;
        new Handler().post(new PoiProximityChecker(pt));
    }

    private static void deliver(int n, PoiHit pd) {
        TrackingListeners.notifyPoiNear(pd.poiId, pd.distance);
    }

    @Override
    public void run() {
        long now = (new DateTime()).getMillis() / 1000;
        // Example: with the last check at second 1000, a run at 1020 is skipped and only clears
        // busy. A run at 1030 loads all POIs again.
        if (lastRun > 0 && now - lastRun < 30) {
            busy = false;
            return;
        }
        lastRun = now;
        Pois pois = new Pois();
        pois.loadAll();
        for (Poi poi : pois) {
            float dst = poi.getPoint().distanceTo(origin);
            int dstInt = (int)dst;
            if (dstInt < 20) {
                Message msg = handler.obtainMessage(1, new PoiHit(poi.getId(), dstInt));
                handler.sendMessage(msg);
            }
        }
        busy = false;
    }
}
