/*
 * Runs the osm raster source against a JDK HttpServer on a free local port. The server answers
 * every path with the same PNG and records each request path. query() asks the map's data source
 * for one tile and collects the outcome in a Sink, and the recorded paths then show whether the
 * network was used. setUp must point the data_server preference at the server and set the map path
 * before sources are read. The area-limit test restores unrestricted access in a finally block,
 * because TileAccess is configured through static calls.
 */
package sollerix.lib.maps.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

/** A raster tile is fetched from a tile server on this machine once, then read from the tile store. */
@RunWith(RobolectricTestRunner.class)
public class HttpTileSourceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private final List<String> requests = new ArrayList<>();

	/**
	 * Keeps only the last tile image and the completion result; map elements are ignored, since a
	 * raster source delivers images.
	 */
	private static class Sink implements ITileDataSink {
		Bitmap image;
		QueryResult result;

		public void process(MapElement element) { }
		public void setTileImage(Bitmap bitmap) { image = bitmap; }
		public void completed(QueryResult result) { this.result = result; }
	}

	@Before
	public void setUp() throws Exception {
		final byte[] png;
		// Reading the resource once lets the handler answer every request with the same bytes.
		try (InputStream in = getClass().getResourceAsStream("/maps/tile.png")) {
			png = in.readAllBytes();
		}
		// Port 0 lets the system choose a free port, which is read back below for the preference.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// Sending the exact body length before the body lets the client read it as a complete
			// response.
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();

		Preferences.init(RuntimeEnvironment.getApplication());
		Shared.loadConfig();
		Preferences.getInstance().putString("data_server", "http://127.0.0.1:" + server.getAddress().getPort());
		Preferences.setCurrentMapPath(folder.getRoot().getAbsolutePath() + "/");
		Preferences.setCurrentTileSource("osm");
		// Initializes the vtm Android graphics backend, which the bitmaps handed to the sink rely
		// on.
		AndroidGraphics.init();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * The data source is disposed after one query, so a second call goes through a new
	 * getDataSource() call; only what the tile store kept carries over.
	 */
	private static Sink query(MapInfo map, int x, int y, int zoom) {
		Sink sink = new Sink();
		ITileDataSource source = map.getDataSource();
		source.query(new MapTile(x, y, zoom), sink);
		source.dispose();
		return sink;
	}

	@Test
	public void tileIsFetchedOnceThenReadFromTheStore() {
		MapInfo osm = MapSourceRegistry.getInstance().getSource("osm");
		// Wrapping the source in a StoredTileSource backed by TileDiskCache puts the tile store
		// between the map and the server.
		osm.setTileSource(new StoredTileSource(new TileDiskCache(), osm));

		Sink first = query(osm, 9412, 6315, 14);
		Sink second = query(osm, 9412, 6315, 14);

		// Exactly one request, in zoom/x/y order, shows the second query was answered from the
		// store.
		assertEquals(List.of("/14/9412/6315.png"), requests);
		assertEquals(QueryResult.SUCCESS, first.result);
		assertEquals(QueryResult.SUCCESS, second.result);
		assertNotNull(second.image);
		// The stored tile comes back as a decoded bitmap 256 pixels wide.
		assertEquals(256, second.image.getWidth());
	}

	@Test
	public void withTheAreaLimitOnATileOutsideItIsNotFetched() {
		MapInfo osm = MapSourceRegistry.getInstance().getSource("osm");
		osm.setTileSource(new StoredTileSource(new TileDiskCache(), osm));
		// configure() ties the limit to this source before updateAccess sets the allowed area.
		TileProviders.configure(osm);
		TileAccess.updateAccess(new GeoBounds(37.95, 23.70, 38.02, 23.80));
		try {
			// Thessaloniki, at zoom 16
			query(osm, MercatorProjection.longitudeToTileX(22.94, (byte) 16), MercatorProjection.latitudeToTileY(40.64, (byte) 16), 16);
			// No recorded request means the refused tile never reached the server.
			assertEquals(List.of(), requests);
		} finally {
			TileAccess.setUnrestricted(true);
		}
	}
}
