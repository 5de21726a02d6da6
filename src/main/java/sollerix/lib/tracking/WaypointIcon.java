package sollerix.lib.tracking;

/**
 * One waypoint symbol: its id, drawable and name (R.array.way_point_*).
 */
public class WaypointIcon {

	private int id;
	private int drawableId;
	private String name;

	public WaypointIcon(int id, int drawableId, String name) {
		this.id = id;
		this.drawableId = drawableId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public String getName() {
		return name;
	}
}
