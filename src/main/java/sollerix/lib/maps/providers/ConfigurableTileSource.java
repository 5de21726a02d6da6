package sollerix.lib.maps.providers;

/**
 * Adds nothing of its own; all three arguments pass unchanged to the superclass.
 */
public class ConfigurableTileSource extends org.oscim.tiling.g.e {
	public ConfigurableTileSource(org.oscim.tiling.g.f options, org.oscim.tiling.g.b_2 tobitmap, org.oscim.tiling.g.a_2 togeojson) {
		super(options, tobitmap, togeojson);
	}
	

}
