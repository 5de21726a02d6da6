package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.model.MapInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.j;

/**
 * Tiles are read from and written to the given store, always keyed by the map model passed in
 * here.
 */
public class StoredTileSource implements org.oscim.tiling.a_2 {

	private final TileDiskCache store;
	private final MapInfo model;

	public StoredTileSource(TileDiskCache store, MapInfo model) {
		this.store = store;
		this.model = model;
	}

	private void writeTile(j tile, ByteArrayOutputStream bais, boolean success) {
		store.putTile(model, tile, bais);

	}

	class TileWriter implements org.oscim.tiling.a_2.b_2 {
		final j tile;
		final ByteArrayOutputStream bos;

		TileWriter(j tile, ByteArrayOutputStream os) {
			this.tile = tile;
			bos = os;
		}

		@Override
		public OutputStream a() {
			return bos;
		}

		@Override
		public void b(boolean success) {
			writeTile(tile, bos, success);
		}
	}

	@Override
	public org.oscim.tiling.a_2.b_2 a(j tile) {
		// Each writer gets its own buffer, so concurrent tile writes never share one.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
		return new TileWriter(tile, bos);
	}

	class TileReader implements org.oscim.tiling.a_2.a_3 {
		final j tile;
		final InputStream is;

		public TileReader(j tile, InputStream is) {
			this.tile = tile;
			this.is = is;
		}

		@Override
		public InputStream a() {
			return is;
		}
	}

	@Override
	public org.oscim.tiling.a_2.a_3 b(j tile) {
		ByteArrayInputStream is = store.getTile(model, tile);
		if (is == null) {
			return null;
		}
		return new TileReader(tile, is);
	}

	public void onTileReleased(long tile) {
	}
}
