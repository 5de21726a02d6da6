package sollerix.lib.poi;

/**
 * One POI type of the theme (pois/theme.json): its id, its section type (POI, CITY, TOPO), its
 * icon path such as "food/cafe" and the string resources of its name.
 */
public class PoiCategory {

	private final int id;
	private final String type;
	private final String path;
	private final int nameRes;
	private final int pluralRes;

	public PoiCategory(int id, String type, String path, int nameRes, int pluralRes) {
		this.id = id;
		this.type = type;
		this.path = path;
		this.nameRes = nameRes;
		this.pluralRes = pluralRes;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/** The resource-style name in upper case: "food/cafe" gives FOOD_CAFE */
	public String getName() {
		return path.replace('/', '_').toUpperCase();
	}

	/** The icon's asset path below pois/ */
	public String getIconName() {
		return path;
	}

	/** The string resource of the singular name (0 when the theme names none) */
	public int getNameRes() {
		return nameRes;
	}

	/** The string resource of the plural name, the singular one when there is no plural */
	public int getPluralNameRes() {
		return pluralRes;
	}
}
