/*
 * Holds one recorded track: its database row fields, its TrackPointList and the statistics derived
 * from the points. A Track is filled from the main database by id or by cursor, from a Parcel, or
 * from a point list. computeStatistics rebuilds totals and extremes from the points, and save
 * writes the row to the "tracks" table, after which saveWithPoints writes each point under the
 * returned id. The bounding box is built lazily from the points and feeds isPointNear, and
 * writeToParcel and readFromParcel share one field order that must change together.
 */
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.gps.simplify.RouteSimplifier;
import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Project;
import sollerix.lib.signs.Sign;
import sollerix.lib.utils.DateTime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

public class Track implements Parcelable {
	/**
	 * Fully opaque color used until a track is given its own.
	 */
	public static final int DEFAULT_COLOR = Color.argb(0xFF, 0x00, 0x5c, 0xe6);
	/**
	 * An instance field, not static; it seeds width, which setWidth keeps at 5 or more.
	 */
	public final int defaultWidth = 8;
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		@Override
		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
	/**
	 * 0 means not yet stored: save then inserts a new row and keeps the returned id here.
	 */
	private long trackId; // database id
	private String name; // track name
	private long time; // creation time
	private int activityType; // activity type
	private int adventureType; // adventure type
	private int trackType; // track type
	private int trackTypeDif; // track type
	/**
	 * Stored count where 0 means unknown, so getPointsCount falls back to the list size;
	 * simplifyPoints sets it to the simplified size.
	 */
	private int pointsCount; // points count
	private long route;
	private long projectId; // project id
	private long adventure; // adventure id
	private long duration; // duration in seconds
	private long appId; // app id
	private float speed; // average speed
	private float maxSpeed;
	private float minSpeed;
	private float distance; // distance traveled according to GPS
	private float distance3d;
	private double ascent;
	private double descent;
	private float maxAccuracy;
	private float minAccuracy;
	private double maxGradient;
	private double minGradient;
	private double maxVerticalSpeed;
	private double minVerticalSpeed;
	private double maxAltitude = 0.0; // maximum altitude
	private double minAltitude = 0.0; // minimum altitude
	/**
	 * Built on the first getBounds call and cached from then on.
	 */
	private GeoBounds boundingBox;
	private Shared.TrackColor colorStyle = Shared.TrackColor.Solid;
	private int width = defaultWidth;
	private int color = DEFAULT_COLOR;
	private boolean checked;
	private boolean visible = true;
	private boolean closed;
	private boolean favorite;
	private TrackPointList points = new TrackPointList();

	private static long tempIdCounter;

	/**
	 * The name is R.string.app_name when the provider is Api, otherwise R.string.app_name_en, plus
	 * "_" and the short date-time with "/", " " and ":" turned into "_". time holds the creation
	 * instant in milliseconds, and trackId stays 0 so a later save inserts.
	 */
	public Track() {
		Context context = AppBase.getContext();
		DateTime dateTime = new DateTime();
		String timeString = dateTime.formatShortDateTime(context);
		timeString = timeString.replace("/", "_");
		timeString = timeString.replace(" ", "_");
		timeString = timeString.replace(":", "_");
		name = (Shared.AppConfig.getProvider() == Shared.ProviderType.Api ? context.getString(R.string.app_name) : context.getString(R.string.app_name_en)) + "_" + timeString;

		time = dateTime.getMillis();
	}

	/**
	 * Only trackId is set and the points are loaded from the main database; the row's other
	 * columns, such as name and statistics, are not read here.
	 */
	public Track(long trackId) {
		loadById(trackId);
	}

	/**
	 * Statistics are computed here with Tracker.speedLimit passed as the speed limit.
	 */
	public Track(TrackPointList points, int color) {
		this.points = points;
		this.color = color;

		computeStatistics(Tracker.speedLimit);
		colorStyle = Preferences.getInstance().getTrackColorType();
	}

	/**
	 * Maps one row of the tracks table, and each flag is true only when the stored int is exactly
	 * 1. trackType passes through TrackTypeEnum.fromCode(...).getCode(), so it holds the code of
	 * whatever value fromCode returns. The point list stays empty until loadPoints is called.
	 */
	public Track(Cursor c) {
		trackId = c.getLong(c.getColumnIndex("_id"));
		name = c.getString(c.getColumnIndex("name"));
		time = c.getLong(c.getColumnIndex("time"));
		duration = c.getLong(c.getColumnIndex("duration"));
		adventure = c.getLong(c.getColumnIndex("adventure"));
		activityType = c.getInt(c.getColumnIndex("act_type"));
		adventureType = c.getInt(c.getColumnIndex("adv_type"));

		trackTypeDif = c.getInt(c.getColumnIndex("track_type_dif"));
		pointsCount = c.getInt(c.getColumnIndex("points_count"));

		adventure = c.getLong(c.getColumnIndex("adventure"));
		route = c.getLong(c.getColumnIndex("route"));

		speed = c.getFloat(c.getColumnIndex("speed"));
		maxSpeed = c.getFloat(c.getColumnIndex("speed_max"));
		minSpeed = c.getFloat(c.getColumnIndex("speed_min"));
		distance = c.getFloat(c.getColumnIndex("distance"));
		distance3d = c.getFloat(c.getColumnIndex("distance3d"));
		maxAltitude = c.getDouble(c.getColumnIndex("alt_max"));
		minAltitude = c.getDouble(c.getColumnIndex("alt_min"));
		ascent = c.getDouble(c.getColumnIndex("alt_asc"));
		descent = c.getDouble(c.getColumnIndex("alt_desc"));
		color = c.getInt(c.getColumnIndex("color"));
		width = c.getInt(c.getColumnIndex("width"));
		visible = c.getInt(c.getColumnIndex("visible")) == 1;
		checked = c.getInt(c.getColumnIndex("checked")) == 1;

		closed = c.getInt(c.getColumnIndex("closed")) == 1;

		favorite = c.getInt(c.getColumnIndex("favorite")) == 1;
		colorStyle = Shared.TrackColor.fromCode(c.getInt(c.getColumnIndex("color_style")));
		projectId = c.getLong(c.getColumnIndex("project_id"));
		trackType = TrackType.TrackTypeEnum.fromCode(c.getInt(c.getColumnIndex("track_type"))).getCode();
		appId = c.getLong(c.getColumnIndex("app_id"));
	}

	/**
	 * Field initializers run before readFromParcel, so fields the parcel does not carry (points,
	 * projectId, favorite, colorStyle, trackType, pointsCount, appId) keep their defaults, such as
	 * an empty point list and a Solid color style.
	 */
	private Track(Parcel in) {
		readFromParcel(in);
	}

	public static void decrementTempIdCounter() {
		--tempIdCounter;
	}

	/**
	 * Creates a freshly named Track and fills it with every row of the temp database's trackpoints
	 * table in _id order, whatever their track_id. The track's id is still 0 here, and that id is
	 * what the points are loaded with. Calls are serialized on the Track class, and both cursor
	 * and database are closed before returning.
	 */
	public static synchronized Track loadLast() {
		Track track = new Track();
		DatabaseWrapper db = Databases.getTempWritable();
		String sql = "select * from trackpoints order by _id";
		Cursor cursor = db.query(sql, null);
		track.getPoints().load(cursor, track.getTrackId());
		cursor.close();
		db.close();
		return track;
	}

	/**
	 * Must read in exactly the order writeToParcel writes: id, name, types, route, time, duration,
	 * adventure, speeds, altitudes, distances, the three flags, color, width.
	 */
	private void readFromParcel(Parcel in) {
		trackId = in.readLong();
		name = in.readString();
		activityType = in.readInt();
		adventureType = in.readInt();
		trackTypeDif = in.readInt();
		route = in.readLong();
		time = in.readLong();
		duration = in.readLong();
		adventure = in.readLong();
		speed = in.readFloat();
		minSpeed = in.readFloat();
		maxSpeed = in.readFloat();
		minAltitude = in.readDouble();
		maxAltitude = in.readDouble();
		ascent = in.readDouble();
		descent = in.readDouble();
		distance = in.readFloat();
		distance3d = in.readFloat();
		closed = in.readInt() == 1;
		checked = in.readInt() == 1;
		visible = in.readInt() == 1;
		color = in.readInt();
		width = in.readInt();
	}

	/**
	 * Each bound starts at MAX_VALUE as an unset marker, takes the first point's coordinate on the
	 * first pass and then only widens. With no points, all four stay MAX_VALUE.
	 */
	private void computeBoundingBox() {
		double minLatitude = Double.MAX_VALUE;
		double minLongitude = Double.MAX_VALUE;
		double maxLatitude = Double.MAX_VALUE;
		double maxLongitude = Double.MAX_VALUE;

		Iterator<TrackPoint> iter = points.iterator();
		TrackPoint point;
		while (iter.hasNext()) {
			point = iter.next();

			if (minLatitude == Double.MAX_VALUE || minLatitude > point.getLatitude()) {
				minLatitude = point.getLatitude();
			}
			if (maxLatitude == Double.MAX_VALUE || maxLatitude < point.getLatitude()) {
				maxLatitude = point.getLatitude();
			}
			if (minLongitude == Double.MAX_VALUE || minLongitude > point.getLongitude()) {
				minLongitude = point.getLongitude();
			}
			if (maxLongitude == Double.MAX_VALUE || maxLongitude < point.getLongitude()) {
				maxLongitude = point.getLongitude();
			}
		}

		boundingBox = new GeoBounds(new org.oscim.core.BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude));
	}

	/**
	 * Maps both sentinels used by computeStatistics back to 0. Only the altitude extremes go
	 * through it, so the accuracy, gradient and vertical-speed extremes keep their sentinels when
	 * never set.
	 */
	private double zeroIfInvalid(double value) {
		if (value == Double.MAX_VALUE) {
			return 0;
		} else if (value == Double.MIN_VALUE) {
			return 0;
		}

		return value;
	}

	public float getMinSpeed() {
		return minSpeed;
	}

	public long getTime() {
		return time;
	}

	public int getTrackType() {
		return trackType;
	}

	public int getTrackTypeDif() {
		return trackTypeDif;
	}

	public int getWidth() {
		return width;
	}

	public void toggleChecked() {
		checked = !checked;
	}

	public void toggleVisible() {
		visible = !visible;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Rejects at once when the location lies outside the bounding box grown by treshold meters,
	 * then scans every point for one strictly closer than treshold, returning true on the first
	 * match.
	 */
	public boolean isPointNear(TrackPoint currentLocation, int treshold) {
		if (!getBounds().expandMeters(treshold).containsPoint(currentLocation)) {
			return false;
		}

		Iterator<TrackPoint> iter = points.iterator();
		TrackPoint point;
		while (iter.hasNext()) {
			point = iter.next();
			if (point.distanceTo(currentLocation) < treshold) {
				return true;
			}
		}
		return false;
	}

	public boolean isVisible() {
		return visible;
	}

	public void loadById(long trackId) {
		DatabaseWrapper wrapper = Databases.getMainWritable();
		loadFromDb(wrapper, trackId);
		wrapper.close();
	}

	public void loadPoints(DatabaseWrapper wrapper) {
		loadPointsOrdered(wrapper, false);
	}

	/**
	 * trackId is replaced before loading so the query selects this id's points.
	 */
	public void loadFromDb(DatabaseWrapper wrapper, long trackId) {
		this.trackId = trackId;
		loadPoints(wrapper);
	}

	/**
	 * Selects this trackId's points ordered by _id, ascending unless desc appends " desc", and
	 * hands the cursor to TrackPointList.load. The cursor is closed here, but the wrapper is left
	 * open for the caller.
	 */
	public void loadPointsOrdered(DatabaseWrapper wrapper, boolean desc) {
		String sql = "select * from trackpoints where track_id = " + trackId + " order by _id";

		if (desc) {
			sql += " desc";
		}

		Cursor cursor = wrapper.query(sql, null);
		points.load(cursor, trackId);
		cursor.close();
	}

	/**
	 * Inserts when trackId is 0, otherwise updates the row with that id, and returns the id either
	 * way. A new track with no project gets Project.currentId(), and appId is filled once from the
	 * application unique id. Every saved row gets route 0 and closed 1, whatever the fields hold.
	 */
	public long save(DatabaseWrapper wrapper) {
		ContentValues values = new ContentValues();
		if (trackId == 0 && projectId == 0) {
			projectId = Project.currentId();
		}

		if (appId == 0) {
			appId = Shared.AppConfig.getApplicationUniqueId();
		}

		values.put("name", name);
		values.put("time", time);
		values.put("duration", getDuration());
		values.put("adventure", adventure);
		values.put("act_type", activityType);
		values.put("adv_type", adventureType);
		values.put("track_type_dif", trackTypeDif);
		values.put("points_count", pointsCount);
		values.put("route", 0);

		values.put("speed", speed);
		values.put("speed_max", maxSpeed);
		values.put("speed_min", minSpeed);
		values.put("distance", distance);
		values.put("distance3d", distance3d);
		values.put("alt_max", maxAltitude);
		values.put("alt_min", minAltitude);
		values.put("alt_asc", ascent);
		values.put("alt_desc", descent);
		values.put("color", color);
		values.put("width", width);
		values.put("visible", visible ? 1 : 0);
		values.put("checked", checked ? 1 : 0);
		values.put("closed", 1);
		values.put("favorite", favorite ? 1 : 0);
		values.put("color_style", colorStyle.getCode());
		values.put("project_id", projectId);
		values.put("track_type", trackType);
		values.put("app_id", appId);

		if (trackId == 0) {
			trackId = wrapper.insert("tracks", null, values);
		} else {
			wrapper.update("tracks", values, "_id=" + trackId, null);
		}

		return trackId;
	}

	/**
	 * The row is saved first so its id can tag each point. With points true, every point is
	 * written in list order, and l, if not null, gets onProgress(size, n) for n = 1..size, e.g.
	 * (3,1), (3,2), (3,3).
	 */
	public long saveWithPoints(DatabaseWrapper db, boolean points, ProgressListener l) {
		long id = save(db);

		if (points) {
			int current = 0;
			TrackPoint point;
			int count = this.points.size();
			Iterator<TrackPoint> iterator = this.points.iterator();
			while (iterator.hasNext()) {
				point = iterator.next();
				point.saveToDatabase(db, id);
				if (l != null) {
					l.onProgress(count, ++current);
				}
			}
		}

		return id;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public void setAdventure(long adventure) {
		this.adventure = adventure;
	}

	public void setAdventureType(int adventureType) {
		this.adventureType = adventureType;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Runs on every call, so a track whose points changed (a resumed track) gets new totals. With
	 * no points, minAltitude stays MAX_VALUE and maxAltitude stays MIN_VALUE.
	 */
	public void computeStatistics(float speedLimit) {
		// Minimum fields start at MAX_VALUE and maximum fields at the MIN_VALUE constants, both
		// used as not-yet-set markers; minSpeed uses 0 for the same purpose.
		distance = 0f;
		distance3d = 0f;
		speed = 0f;
		maxSpeed = 0f;
		minSpeed = 0f;
		maxAltitude = Double.MIN_VALUE;
		minAltitude = Double.MAX_VALUE;
		ascent = 0;
		descent = 0;
		maxAccuracy = Float.MIN_VALUE;
		minAccuracy = Float.MAX_VALUE;
		minGradient = Double.MAX_VALUE;
		maxGradient = Double.MIN_VALUE;
		minVerticalSpeed = Double.MAX_VALUE;
		maxVerticalSpeed = Double.MIN_VALUE;

		if (points.size() == 0) {
			return;
		}

		float distanceTrip;
		TrackPoint lastPoint = null;

		for (TrackPoint point : points) {
			if (lastPoint != null) {
				distanceTrip = lastPoint.distanceTo(point);

				// A NaN segment adds nothing to distance or distance3d, but its altitude change
				// still goes to ascent or descent below, and NaN fails the > 5 test, so it yields
				// no gradient.
				if (!Float.isNaN(distanceTrip)) {
					point.setHeading(distanceTrip);
					distance += distanceTrip;

					double altitudeTrip = point.getAltitude() - lastPoint.getAltitude();
					if (distanceTrip != 0) {
						// compute distance 3d
						float distance3dTrip = (float) Math.sqrt(Math.pow(distanceTrip, 2) + Math.pow(Math.abs(altitudeTrip), 2));
						// cap the 3d segment so an inaccurate altitude can't inflate the total distance
						if (distance3dTrip > 2 * distanceTrip) {
							// Example: a 10 m segment with a 25 m climb gives sqrt(100 + 625) ≈
							// 26.9, which is above 20, so only 10 is added.
							distance3dTrip = distanceTrip;
						}
						distance3d += distance3dTrip;
					}
				}

				double altitudeTrip = point.getAltitude() - lastPoint.getAltitude();
				if (altitudeTrip > 0) {
					// Ascent and descent both grow as positive sums; a zero change takes the
					// descent branch but adds nothing.
					ascent += altitudeTrip;
				} else {
					descent -= altitudeTrip;
				}

				// gradient
				if (distanceTrip > 5) {
					// only for segments longer than 5 m
					double currentGradient = 100 * altitudeTrip / distanceTrip;
					// Gradient in percent: a 10 m rise over a 50 m segment gives 100 * 10 / 50 =
					// 20.
					if (minGradient > currentGradient) {
						minGradient = currentGradient;
					}
					// The marker test lets the first gradient replace MIN_VALUE even when it is
					// negative, since a negative value never exceeds the positive MIN_VALUE.
					if (maxGradient == Double.MIN_VALUE || maxGradient < currentGradient) {
						maxGradient = currentGradient;
					}
				}

				long timeTrip = point.getTime() - lastPoint.getTime();
				// vertical speed
				if (timeTrip > 0) {
					// Point times are in milliseconds, so the factor 1000 gives altitude change
					// per second: a rise of 3 over 1500 ms gives 3 * 1000 / 1500 = 2. Gaps that
					// are not positive are skipped.
					double currentVerticalSpeed = altitudeTrip * 1000 / timeTrip;
					if (minVerticalSpeed > currentVerticalSpeed) {
						minVerticalSpeed = currentVerticalSpeed;
					}
					if (maxVerticalSpeed == Double.MIN_VALUE || maxVerticalSpeed < currentVerticalSpeed) {
						maxVerticalSpeed = currentVerticalSpeed;
					}
				}
			}

			// altitude
			if (maxAltitude == Double.MIN_VALUE || maxAltitude < point.getAltitude()) {
				// Altitude and accuracy extremes cover every point, including the first, which has
				// no segment before it.
				maxAltitude = point.getAltitude();
			}
			if (minAltitude > point.getAltitude()) {
				minAltitude = point.getAltitude();
			}

			if (maxAccuracy < point.getAccuracy()) {
				maxAccuracy = point.getAccuracy();
			}

			if (minAccuracy > point.getAccuracy()) {
				minAccuracy = point.getAccuracy();
			}


			// speed
			if (point.hasSpeed() && point.getPdop() < 10 && point.getSpeed() > 0.1f) {
				// speed limit on max speed (the limit is in km/h, the point's speed in m/s)
				if (maxSpeed < point.getSpeed() && point.getSpeed() * 3.6f <= speedLimit) {
					// Example: with a limit of 100, a reading of 30 m/s is 108 km/h, so it is left
					// out of maxSpeed, though it can still set minSpeed.
					maxSpeed = point.getSpeed();
				}

				// Only points with a speed reading, pdop below 10 and speed above 0.1 get here,
				// and since minSpeed 0 means unset, the first such point sets it.
				if (minSpeed == 0 || minSpeed > point.getSpeed()) {
					minSpeed = point.getSpeed();
				}
			}

			lastPoint = point;
		}

		// correct maximal and minimal values
		maxAltitude = zeroIfInvalid(maxAltitude);
		minAltitude = zeroIfInvalid(minAltitude);
		if (points.size() > 1) {
			// Duration is first-to-last point time in whole seconds (integer division of
			// milliseconds), and speed is distance over it: 1200 over 300 s gives 4. With a single
			// point, duration keeps its earlier value and speed stays 0.
			duration = (points.get(points.size() - 1).getTime() - points.get(0).getTime()) / 1000;
			speed = duration > 0 ? distance / duration : 0;
		}
	}

	public void setColorStyle(Shared.TrackColor colorStyle) {
		this.colorStyle = colorStyle;
	}

	public void setFavorite(boolean value) {
		favorite = value;
	}

	public float getMaxAccuracy() {
		return maxAccuracy;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getMinAccuracy() {
		return minAccuracy;
	}

	public void setPoints(TrackPointList points) {
		// null becomes an empty list so points is never null; the cached bounding box and
		// pointsCount are left unchanged.
		if (points == null) {
			points = new TrackPointList();
		}

		this.points = points;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setProjectId(long projectId) {
		this.projectId = projectId;
	}

	public int getAdventureType() {
		return adventureType;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public double getAscent() {
		return ascent;
	}

	public void setMinSpeed(float minSpeed) {
		this.minSpeed = minSpeed;
	}

	public double getDescent() {
		return descent;
	}

	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public void setTrackTypeDif(int trackTypeDif) {
		this.trackTypeDif = trackTypeDif;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public void setVisible(boolean value) {
		visible = value;
	}

	public GeoBounds getBounds() {
		// Built only on the first call; later point changes through setPoints or simplifyPoints do
		// not rebuild it.
		if (boundingBox == null) {
			computeBoundingBox();
		}

		return boundingBox;
	}

	public void setWidth(int width) {
		// Widths below 5 are raised to 5, e.g. 3 becomes 5.
		if (width < 5) {
			width = 5;
		}

		this.width = width;
	}

	public int getColor() {
		return color;
	}

	public void refreshPoints() {
		simplifyPoints(false);
	}

	public Shared.TrackColor getColorStyle() {
		return colorStyle;
	}

	public void simplifyPoints(boolean force) {
		// Without force, simplification is skipped when the app supports signs and the sign type
		// is Simple; otherwise points become RouteSimplifier's result and pointsCount its size.
		if (!force && Shared.AppConfig.isSupportsSigns() && Shared.AppConfig.getSignType() == Sign.Type.Simple) {
			return;
		}

		points = RouteSimplifier.simplifyWithPreference(points);
		pointsCount = points.size();
	}

	public float getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}

	public long getTrackId() {
		return trackId;
	}

	public String getName() {
		return name;
	}

	public double getMaxVerticalSpeed() {
		return maxVerticalSpeed;
	}

	public double getMinVerticalSpeed() {
		return minVerticalSpeed;
	}

	public int getPointsCount() {
		// A stored count of 0 is taken as unknown, so the live list size is reported instead.
		if (pointsCount == 0) {
			return points.size();
		} else {
			return pointsCount;
		}
	}

	public TrackPointList getPoints() {
		return points;
	}

	public long getProjectId() {
		return projectId;
	}

	public double getMaxGradient() {
		return maxGradient;
	}

	/**
	 * Field order here must match readFromParcel, and only these fields travel in the parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(trackId);
		dest.writeString(name);
		dest.writeInt(activityType);
		dest.writeInt(adventureType);
		dest.writeInt(trackTypeDif);
		dest.writeLong(route);
		dest.writeLong(time);
		dest.writeLong(duration);
		dest.writeLong(adventure);
		dest.writeFloat(speed);
		dest.writeFloat(minSpeed);
		dest.writeFloat(maxSpeed);
		dest.writeDouble(minAltitude);
		dest.writeDouble(maxAltitude);
		dest.writeDouble(ascent);
		dest.writeDouble(descent);
		dest.writeFloat(distance);
		dest.writeFloat(distance3d);
		dest.writeInt(closed ? 1 : 0);
		dest.writeInt(checked ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeInt(color);
		dest.writeInt(width);
	}

	public double getMinGradient() {
		return minGradient;
	}

	public float getSpeed() {
		return speed;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * Receives the total point count and how many points saveWithPoints has written so far.
	 */
	public interface ProgressListener {
		void onProgress(int max, int current);
	}
}
