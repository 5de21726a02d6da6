/*
 * Carries an adventure id and the launch extras for ActivityMap, and when run hands them to
 * ActivityMapPoiLoad on the map's UI thread.
 */
package sollerix.lib.activities;

import android.os.Bundle;

class ActivityMapDelayedLoad implements Runnable {
    final ActivityMap map;
    final long adventureId;
    final Bundle extras;

    ActivityMapDelayedLoad(ActivityMap map, long adventureId, Bundle extras) {
        this.map = map;
        this.adventureId = adventureId;
        this.extras = extras;
    }

    @Override
    public void run() {
        map.runOnUiThread(new ActivityMapPoiLoad(this));
    }
}
