package sollerix.lib.maps.map.base;

/**
 * A group of map sources (one provider). The sources are loaded once, on first use.
 */
public abstract class MapGroup {

	private MapSourceSet sources;

	public abstract String getName();

	public String getDescription() {
		return "";
	}

	public String getShortName() {
		return getName();
	}

	/**
	 * Builds the group's sources; each source is added only if the app configuration allows it.
	 */
	protected abstract MapSourceSet loadSources();

	public boolean isAvailable() {
		return true;
	}

	public MapSourceSet getMapSources() {
		if (sources == null) {
			sources = loadSources();
		}
		return sources;
	}

	public MapSourceSet getMaps() {
		return getMapSources();
	}
}
