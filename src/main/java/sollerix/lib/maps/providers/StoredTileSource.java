/*
 * Adapts a TileDiskCache to the map library's tile cache interface for one map, passing the
 * MapInfo given at construction with every store call. Writes collect a tile in an in-memory
 * buffer and, on complete, hand it to putTile only when the write succeeded. Reads ask the store's
 * getTile and turn a null result into a cache miss.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.maps.map.base.MapInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

public class StoredTileSource implements ITileCache {

	private final TileDiskCache store;
	private final MapInfo model;

	public StoredTileSource(TileDiskCache store, MapInfo model) {
		this.store = store;
		this.model = model;
	}

	/**
	 * A failed write is dropped without touching the store.
	 */
	private void writeTile(Tile tile, ByteArrayOutputStream bais, boolean success) {
		if (success)
			store.putTile(model, tile, bais);

	}

	class TileWriter implements ITileCache.TileWriter {
		final Tile tile;
		final ByteArrayOutputStream bos;

		TileWriter(Tile tile, ByteArrayOutputStream os) {
			this.tile = tile;
			bos = os;
		}

		@Override
		public Tile getTile() {
			return tile;
		}

		@Override
		public OutputStream getOutputStream() {
			return bos;
		}

		@Override
		public void complete(boolean success) {
			writeTile(tile, bos, success);
		}
	}

	@Override
	public ITileCache.TileWriter writeTile(Tile tile) {
		// Each write gets its own 8 KB buffer, which grows as needed; buffers are not pooled.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
		return new TileWriter(tile, bos);
	}

	class TileReader implements ITileCache.TileReader {
		final Tile tile;
		final InputStream is;

		public TileReader(Tile tile, InputStream is) {
			this.tile = tile;
			this.is = is;
		}

		@Override
		public Tile getTile() {
			return tile;
		}

		@Override
		public InputStream getInputStream() {
			return is;
		}
	}

	@Override
	public ITileCache.TileReader getTile(Tile tile) {
		ByteArrayInputStream is = store.getTile(model, tile);
		// A null stream from the store means the tile isn't there, so null is returned as a miss.
		if (is == null) {
			return null;
		}
		return new TileReader(tile, is);
	}

	/**
	 * Size limits are ignored here.
	 */
	@Override
	public void setCacheSize(long size) {
	}
}
