/*
 * Checks TileAccess.isAllowed for tiles inside and outside an allowed area once the osm raster
 * source is configured. tearDown lifts the limit again because it is set through static calls.
 */
package sollerix.lib.maps.providers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.settings.Preferences;

/** With a raster map loaded, detailed tiles outside the downloaded area are refused. */
@RunWith(RobolectricTestRunner.class)
public class TileAccessTest {

	@Before
	public void setUp() {
		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
	}

	@After
	public void tearDown() {
		TileAccess.setUnrestricted(true);
	}

	/**
	 * The projection takes longitude for X and latitude for Y, while this helper takes latitude
	 * first.
	 */
	private static Tile tileAt(double latitude, double longitude, int zoom) {
		return new Tile(MercatorProjection.longitudeToTileX(longitude, (byte) zoom),
				MercatorProjection.latitudeToTileY(latitude, (byte) zoom), (byte) zoom);
	}

	@Test
	public void tileOutsideTheAreaIsRefused() {
		TileProviders.configure(MapSourceRegistry.getInstance().getSource("osm"));
		TileAccess.updateAccess(new GeoBounds(37.95, 23.70, 38.02, 23.80));

		assertTrue(TileAccess.isAllowed(tileAt(37.98, 23.74, 16)));
		assertFalse(TileAccess.isAllowed(tileAt(40.64, 22.94, 16)));
		// The same far position passes at zoom 14, so the limit applies only at deeper zooms such
		// as 16.
		assertTrue(TileAccess.isAllowed(tileAt(40.64, 22.94, 14)));
	}
}
