package sollerix.lib.location;

import sollerix.lib.tracking.TrackPoint;

/**
 * The last known position of a user of the app, shown as a marker by ItemMarkerLayer. The name
 * identifies the user (ItemMarkerLayer.replaceItem matches on it); the title labels the marker.
 */
public class UserLocation {

	private final String name;
	private final String title;
	private final String iconPath;
	private final TrackPoint trackPoint;

	public UserLocation(String name, String title, String iconPath, TrackPoint trackPoint) {
		this.name = name;
		this.title = title;
		this.iconPath = iconPath;
		this.trackPoint = trackPoint;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The name shown to the user: the title, or the name when there is no title.
	 */
	public String getDisplayName() {
		return title != null ? title : name;
	}

	/**
	 * Asset path of the marker icon, without ".svg" (read through SvgBitmap); the user marker when
	 * none was given (the map screen gives none for a shared location).
	 */
	public String getIconPath() {
		return iconPath != null ? iconPath : "user/user_location";
	}

	public TrackPoint getTrackPoint() {
		return trackPoint;
	}
}
