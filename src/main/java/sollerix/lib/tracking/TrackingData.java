/*
 * Accumulates statistics for one recorded track from a stream of GPS points and turns them into
 * display values. Each point goes through addPoint, which filters it, updates distances, speeds,
 * altitude extremes, ascent, descent and moving or stopped time, then makes it the new last point.
 * Speeds are kept in km/h, computed as distance × 3.6 / seconds, and the getters convert through
 * the static unit settings that refreshSettings loads from preferences and string resources. Those
 * settings, the direction labels and one NumberFormat are static, so all instances and the static
 * format helpers share them.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.TrackInfo;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DateTime;

import android.content.Context;

import java.text.NumberFormat;

public class TrackingData implements TrackInfo {
	/**
	 * Metric leaves values in meters; Imperial makes the getters and formatters scale them to feet
	 * or miles.
	 */
	public enum UnitType {
		Metric, Imperial
	};

	/**
	 * Selects how convertSpeed reports km/h: Kilometers keeps a per-hour speed, Meters divides by
	 * 3.6 first.
	 */
	public enum SpeedType {
		Kilometers, Meters
	};

	/**
	 * Null until refreshSettings runs; every Imperial check then fails, so values stay metric.
	 */
	private static UnitType unitType;
	private static String distanceUnit;
	private static String altitudeUnit;
	private static String speedUnit;

	private static String longDistanceUnit;
	private TrackPoint firstPoint;
	private TrackPoint lastPoint;
	/**
	 * Counts points that passed the filter in addPoint; the low-speed filter in updateStats waits
	 * until it exceeds 20.
	 */
	private int pointCount;
	// -5000 marks an altitude that has not been set yet
	private double lastAltitude = -5000;
	/**
	 * Seconds of the previous recorded point; 0 means none yet, so no interval is counted for the
	 * first point.
	 */
	private long lastTime = 0;
	private long startTime = 0;
	private long pausedTime = 0;
	private double horizontalDistance = 0;
	private double totalDistance = 0;
	private float currentSpeed = 0;
	private float averageSpeed = 0;
	private float maxSpeed = 0;
	private float minSpeed = 0;
	private double currentAltitude = -5000;
	private double maxAltitude = -5000;
	private double minAltitude = -5000;
	private double totalAscent = 0;
	private double totalDescent = 0;
	/**
	 * Seconds; updateStats adds each interval between accepted points to exactly one of movingTime
	 * and stoppedTime.
	 */
	private long movingTime = 0;
	private long stoppedTime = 0;

	private static String eastLabel;
	private static String northLabel;
	private static String southLabel;
	private static String westLabel;

	private static SpeedType speedType = SpeedType.Kilometers;
	private static NumberFormat numberFormat = NumberFormat.getInstance();

	public TrackingData() {
		refreshSettings();
	}

	/**
	 * Points are rejected if null, without altitude, without a satellite fix, or with a PDOP above
	 * 40. The first accepted point also becomes firstPoint; every accepted point becomes
	 * lastPoint, so distances accumulate from the second point on.
	 */
	public boolean addPoint(TrackPoint p) {
		if (p == null || ! p.hasAltitude() || ! p.isSatelliteFix() || p.getPdop() > 40)
			return false;

		pointCount++;
		
		if (!updateStats(p))
			return false;

		if (firstPoint == null)
			firstPoint = p;
		lastPoint = p;

		return true;
	}

	/**
	 * Must run before addPoint replaces lastPoint, because the ground distance, the 3D step and
	 * the instant speed are all measured from the previous point. Always returns true.
	 */
	private boolean updateStats(TrackPoint point) {
		long curTime = new DateTime(point.getTime()).getMillis() / 1000;
		if (startTime == 0)
			startTime = curTime;
		
		float distance = distanceFromLast(point);

		float moveSpeed = (point.hasSpeed()) ? point.getSpeed() : 0;
		// once enough points are in, ignore speeds far below the average
		if (moveSpeed > 0 && pointCount > 20 && averageSpeed > 0.1f && moveSpeed < averageSpeed / 10)
			moveSpeed = 0;
		
		// Ten seconds at speed 0 adds 10 to stoppedTime; at speed 0.1 or more it adds 10 to
		// movingTime.
		if (lastTime > 0) {
			if (moveSpeed >= 0.1f)
				movingTime += curTime - lastTime;
			else
				stoppedTime += curTime - lastTime;
		}
		lastTime = curTime;

		if (lastPoint != null) {
			// Pythagoras on ground distance and altitude change: 30 across and 40 up adds 50 to
			// totalDistance.
			float distance3d = (float) Math.sqrt(Math.pow(distance, 2)
					+ Math.pow(Math.abs(point.getAltitude() - lastPoint.getAltitude()), 2));

			// The running sums keep their fractions; only the figures read from them are whole.
			horizontalDistance += distance;
			totalDistance += distance3d;
		}

		// Computed from the previous point's position and time, not the reported speed, except for
		// the first point.
		currentSpeed = instantSpeed(point);
		// Speeds of 0.1 or less never reach min or max; a minSpeed of 0 means none recorded yet.
		if (currentSpeed > 0.1f) {
			if (minSpeed == 0 || currentSpeed < minSpeed)
				minSpeed = currentSpeed;
			if (currentSpeed > maxSpeed)
				maxSpeed = currentSpeed;
		}

		// Ground distance over moving time only, so stops do not lower the average; 1000 m over
		// 300 s gives 12.
		averageSpeed = computeSpeed(movingTime, horizontalDistance);

		double currentAltitude = point.getAltitude();
		this.currentAltitude = currentAltitude;
		
		// The -5000 sentinel makes the first altitude both minimum and maximum.
		if (minAltitude == -5000 || currentAltitude < minAltitude)
			minAltitude = currentAltitude;
		if (maxAltitude == -5000 || currentAltitude > maxAltitude)
			maxAltitude = currentAltitude;
		// No change is counted for the first point; a level step adds 0 to descent.
		if (this.lastAltitude > -5000) {
			if (currentAltitude > lastAltitude)
				totalAscent += currentAltitude - lastAltitude;
			else
				totalDescent += lastAltitude - currentAltitude;
		}

		lastAltitude = currentAltitude;

		return true;
	}

	/**
	 * Two points in the same whole second give a zero interval, which computeSpeed turns into 0;
	 * 50 m over 10 s gives 18.
	 */
	private float instantSpeed(TrackPoint currentPoint) {
		if (currentPoint == null)
			return 0;

		if (lastPoint == null)
			return (currentPoint.hasSpeed()) ? currentPoint.getSpeed() * 3.6f : 0;

		long lastTime = lastPoint.getTime() / 1000;
		long curTime = currentPoint.getTime() / 1000;
		float distance = lastPoint.distanceTo(currentPoint);

		return speedBetween(lastTime, curTime, distance);
	}

	private float speedBetween(long beginTime, long endTime, double totalDistance) {
		// A zero time on either side means no usable timestamp, so no speed.
		if (beginTime == 0 || endTime == 0)
			return 0;
		else {
			long totalTime = endTime - beginTime;

			return computeSpeed(totalTime, totalDistance);
		}
	}

	/**
	 * Ground distance only; 0 for the first point, so it adds nothing to the sums.
	 */
	private float distanceFromLast(TrackPoint currentPoint) {
		if (lastPoint == null)
			return 0;
		else
			return currentPoint.distanceTo(lastPoint);
	}

	/**
	 * Resets every per-track field to its initial value; the static unit settings, labels and
	 * formatter stay as they are.
	 */
	public void refreshSettingsState() {
		firstPoint = null;
		lastPoint = null;
		pointCount = 0;
		lastAltitude = -5000;
		lastTime = 0;
		startTime = 0;
		pausedTime = 0;
		horizontalDistance = 0;
		totalDistance = 0;
		currentSpeed = 0;
		averageSpeed = 0;
		maxSpeed = 0;
		minSpeed = 0;
		currentAltitude = -5000;
		maxAltitude = -5000;
		minAltitude = -5000;
		totalAscent = 0;
		totalDescent = 0;
		movingTime = 0;
		stoppedTime = 0;
	}

	/**
	 * A zero time yields Infinity, or NaN when the distance is also 0, and both become 0.
	 */
	private float computeSpeed(long totalTime, double totalDistance) {
		float speed = (float) (totalDistance * 3.6f / totalTime);

		if (Float.isNaN(speed) || Float.isInfinite(speed))
			return 0f;
		else
			return speed;
	}

	/**
	 * The result is truncated to int. For example, 100 becomes 328.
	 */
	private int toDisplayCount(double value) {
		if (value == 0)
			return 0;

		if (unitType == UnitType.Imperial) {
			value *= 3.2808f;
		}
		return (int) value;
	}

	/**
	 * Imperial scales meters to feet, so 1000 becomes about 3280.8; Metric values pass through.
	 */
	private static double toDisplayDistance(double value) {
		if (value == 0)
			return 0;

		if (unitType == UnitType.Imperial) {
			value *= 3.28080010413f;
		}
		return value;
	}

	@Override
	public double getMinAltitude() {
		if (minAltitude == -5000)
			return 0;

		return toDisplayDistance(minAltitude);
	}

	public double getCurrentAltitude() {
		if (currentAltitude == -5000)
			return 0;

		return toDisplayDistance(currentAltitude);
	}

	@Override
	public float getCurrentSpeed() {
		// Stored in km/h; convertSpeed applies the current settings on every read.
		return convertSpeed(currentSpeed);
	}

	@Override
	public float getAverageSpeed() {
		return convertSpeed(averageSpeed);
	}

	@Override
	public float getMinSpeed() {
		return convertSpeed(minSpeed);
	}

	@Override
	public float getMaxSpeed() {
		return convertSpeed(maxSpeed);
	}

	@Override
	public TrackPoint getTrackPoint() {
		return lastPoint;
	}

	@Override
	public double getMaxAltitude() {
		if (maxAltitude == -5000)
			return 0;

		return toDisplayDistance(maxAltitude);
	}

	public static UnitType getUnitType() {
		return unitType;
	}

	public static String getDistanceUnit() {
		return distanceUnit;
	}

	public static String getAltitudeUnit() {
		return altitudeUnit;
	}

	public static String getSpeedUnit() {
		return speedUnit;
	}

	public static String getLongDistanceUnit() {
		return longDistanceUnit;
	}

	@Override
	public double getAscent() {
		return toDisplayDistance(totalAscent);
	}

	@Override
	public double getDescent() {
		return toDisplayDistance(totalDescent);
	}

	@Override
	public long getMovingTime() {
		return movingTime;
	}

	@Override
	public int getDistance3d() {
		return toDisplayCount(totalDistance);
	}

	@Override
	public int getDistance2d() {
		return toDisplayCount(horizontalDistance);
	}

	/**
	 * The constructor calls this, so creating any instance reloads the settings shared by all
	 * instances.
	 */
	public static void refreshSettings() {
		refreshSettings(AppBase.getContext());
	}

	public static void refreshSettings(Context context) {
		westLabel = context.getString(R.string.label_west);
		eastLabel = context.getString(R.string.label_east);
		northLabel = context.getString(R.string.label_north);
		southLabel = context.getString(R.string.label_south);

		Preferences settings = Preferences.getInstance();
		
		// Any preference value other than 0 selects Meters or Imperial.
		speedType = (settings.getSpeedSystem() == 0) ? SpeedType.Kilometers : SpeedType.Meters;
		unitType = (settings.getUnitSystem() == 0) ? UnitType.Metric : UnitType.Imperial;

		if (unitType == UnitType.Metric) {
			// Each unit string starts with a space so it can be appended directly to a formatted
			// number.
			distanceUnit = " " + context.getString(R.string.meters);
			altitudeUnit = " " + context.getString(R.string.meters);
			longDistanceUnit = " " + context.getString(R.string.kilometers);
			speedUnit = " "
					+ context.getString((speedType == SpeedType.Kilometers) ? R.string.kilometers_hour
							: R.string.meters_hour);
		} else {
			distanceUnit = " " + context.getString(R.string.feet);
			altitudeUnit = " " + context.getString(R.string.feet);
			longDistanceUnit = " " + context.getString(R.string.miles);
			speedUnit = " "
					+ context.getString((speedType == SpeedType.Kilometers) ? R.string.miles_hour
							: R.string.feet_hour);
		}
	}

	public static String formatShortDistanceValue(double value) {
		// Whole numbers; Imperial converts meters to feet, so 152.4 formats as 500.
		setFractionDigits(0);

		if (unitType == UnitType.Imperial)
			value *= 3.2808f;

		return numberFormat.format(value);
	}

	public static String formatLongDistanceValue(double value) {
		setFractionDigits(1);
		// Meters to kilometers, then miles for Imperial; 2500 gives 2.5, or 1.6 in Imperial.
		value = value / 1000;

		if (unitType == UnitType.Imperial)
			value *= 0.621388f;

		return numberFormat.format(value);
	}

	public static String formatLongDistance(double value) {
		return formatLongDistanceWithUnit(value, true);
	}

	public static String formatLongDistanceWithUnit(double value, boolean newline) {
		// With newline the result reads number, line break, then the unit with its leading space.
		String se = newline ? "\n" : "";

		return formatLongDistanceValue(value) + se + longDistanceUnit;
	}

	public static String formatWholeDistance(double value) {
		setFractionDigits(0);

		return numberFormat.format(toDisplayDistance(value)) + distanceUnit;
	}

	/**
	 * The formatter is shared, so each format method sets its digit count first; equal minimum and
	 * maximum fix the decimals.
	 */
	private static void setFractionDigits(int fractionDigits) {
		numberFormat.setMinimumFractionDigits(fractionDigits);
		numberFormat.setMaximumFractionDigits(fractionDigits);
	}

	public static String getEastLabel() {
		return eastLabel;
	}

	public static String getSouthLabel() {
		return southLabel;
	}

	public static String getNorthLabel() {
		return northLabel;
	}

	public static String getWestLabel() {
		return westLabel;
	}

	public static String formatAltitude(double value) {
		setFractionDigits(0);
		return formatShortDistanceValue(value) + altitudeUnit;
	}

	/**
	 * Input is km/h. Kilometers with Imperial gives mph, 100 to about 62.1; Meters gives
	 * per-second speed, 36 to 10, or 32.8 with Imperial.
	 */
	public static float convertSpeed(float speed) {
		if (speed == 0)
			return 0;

		if (speedType == SpeedType.Kilometers) {
			if (unitType == UnitType.Imperial)
				return speed * 0.621388f;
		} else {
			speed = speed / 3.6f;
			if (unitType == UnitType.Imperial)
				return speed * 3.2808f;
		}

		return speed;
	}

	public long getStartTime() {
		// Raw point time, 0 with no points; getEndTime falls back to it, so an empty track has
		// duration 0.
		if (firstPoint == null)
			return 0;

		return firstPoint.getTime();
	}

	public long getEndTime() {
		if (lastPoint == null)
			return getStartTime();

		return lastPoint.getTime();
	}

	public long getDuration() {
		// Divided by 1000 and truncated; a gap of 125900 gives 125.
		return (getEndTime() - getStartTime()) / 1000;
	}

	public void loadPoints(TrackPointList tpList) {
		// Clears earlier statistics first; points that addPoint rejects are skipped silently.
		refreshSettingsState();

		for (TrackPoint tp : tpList)
			addPoint(tp);
	}

	public TrackPoint getFirstPoint() {
		return firstPoint;
	}

	@Override
	public long getStoppedTime() {
		return stoppedTime;
	}

	/**
	 * Counts the time since lastTime as stopped and moves lastTime forward, without adding a point
	 * or changing distances; before any recorded point only startTime is set.
	 */
	void updateStoppedTime(TrackPoint point) {
		long curTime = new DateTime(point.getTime()).getMillis() / 1000;
		
		if (startTime == 0)
			startTime = curTime;
		
		if (lastTime == 0)
			return;
		
		stoppedTime += curTime - lastTime;
		lastTime = curTime;
	}
}
