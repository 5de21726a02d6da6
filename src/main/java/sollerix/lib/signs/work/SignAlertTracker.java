/*
 * Adds up the distance between successive location fixes in static state and raises a map alert
 * each time the total passes the configured interval. The enabled flag and interval are read once
 * at class load, and again only when loadPreferences is called.
 */
package sollerix.lib.signs.work;

import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.settings.Preferences;
import sollerix.lib.tracking.TrackPoint;

public class SignAlertTracker {

	private static boolean enabled;
	private static int thresholdMeters;
	private static double distanceMeters;
	private static TrackPoint lastPoint;

	static {
		SignAlertTracker.loadPreferences();
	}

	public static void onLocation(TrackPoint point) {
		if(!Shared.AppConfig.isSupportsSigns()) { return; }
		if(!enabled) { return; }

		if(SignAlertTracker.lastPoint != null) {
			SignAlertTracker.distanceMeters += (double) point.distanceTo(SignAlertTracker.lastPoint);
		}
		SignAlertTracker.lastPoint = point;

		// The comparison is strictly greater. With an interval of 500, legs of 300 and 250 give
		// 550 and fire the alert. The 50 beyond the interval is then dropped by the reset.
		if(SignAlertTracker.distanceMeters > SignAlertTracker.thresholdMeters) {
			ActivityMap.triggerAlert();
			SignAlertTracker.distanceMeters = 0;
		}
	}

	public static void loadPreferences() {
		SignAlertTracker.enabled = Preferences.getInstance().isSignReminder();
		SignAlertTracker.thresholdMeters = Preferences.getInstance().getSignReminderInterval();
	}

	public static void resetDistance() {
		SignAlertTracker.distanceMeters = 0;
	}

}
