/*
 * Static registry of tracking listeners that fans out track start, track stop, point and
 * nearby-POI events. Every method synchronizes on the class, so registration and delivery do not
 * interleave. Each listener is called in registration order on the notifying thread.
 */
package sollerix.lib.tracking;

import java.util.ArrayList;

public class TrackingListeners {
    private static ArrayList<TrackingListener> listeners = new ArrayList<>();

    public interface TrackingListener {
        void onTrackStopped(long trackId);
        void onTrackStarted(long trackId);
        void onPointAdded(long trackId, long pointId);
        void onPoiNear(long id, int distance);
    }

    public static synchronized void add(TrackingListener listener) {
        // Duplicates are detected with contains, which uses equals, so adding the same listener
        // twice keeps one entry.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static synchronized void remove(TrackingListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void notifyTrackStarted(long trackId) {
        for (TrackingListener tl : listeners) {
            // Exceptions from one listener are swallowed, so the remaining listeners still receive
            // the event.
            try {
                tl.onTrackStarted(trackId);
            } catch (Exception ex) {
            }
        }
    }

    public static synchronized void notifyPoiNear(long id, int distance) {
        for (TrackingListener tl : listeners) {
            try {
                tl.onPoiNear(id, distance);
            } catch (Exception ex) {
            }
        }
    }

    public static synchronized void notifyTrackStopped(long trackId) {
        for (TrackingListener tl : listeners) {
            try {
                tl.onTrackStopped(trackId);
            } catch (Exception ex) {
            }
        }
    }

    public static synchronized void notifyPointAdded(long trackId, long ptId) {
        for (TrackingListener tl : listeners) {
            try {
                tl.onPointAdded(trackId, ptId);
            } catch (Exception ex) {
            }
        }
    }
}
