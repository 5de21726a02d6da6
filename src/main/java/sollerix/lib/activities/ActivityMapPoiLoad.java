/*
 * Opens the adventure with the carried id in ActivityMap, passing the ADVENTURES_POI extra, or an
 * empty string when that key is absent.
 */
package sollerix.lib.activities;

class ActivityMapPoiLoad implements Runnable {
    private final ActivityMapDelayedLoad delayedLoad;

    ActivityMapPoiLoad(ActivityMapDelayedLoad delayedLoad) {
        this.delayedLoad = delayedLoad;
    }

    @Override
    public void run() {
        delayedLoad.map.openAdventureById(delayedLoad.adventureId, delayedLoad.extras.getString("ADVENTURES_POI", ""));
    }
}
