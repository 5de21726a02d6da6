/*
 * Caches map tiles as blobs in a SQLite table keyed by zoom, x and y. writeTile hands out a byte
 * buffer taken from a pool; when complete is called, saveTile returns the buffer to the pool and,
 * only on success, inserts its bytes with a statement compiled once in the constructor. getTile
 * runs a keyed query and wraps the blob in an in-memory stream. Separate locks guard the buffer
 * pool, the insert statement and, through the synchronized getTile, the reused query arguments and
 * hit counter.
 */
package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.db.lib.TileDatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

public class SqliteTileCache implements ITileCache {

	private final SQLiteDatabase database;
	private final SQLiteStatement stm;
	private final ArrayList<ByteArrayOutputStream> mCacheOutputStreams;
	private final TileDatabaseHelper db;
	/**
	 * Reused by every query, which is why getTile is synchronized.
	 */
	private final String[] args = new String[3];
	
	/**
	 * Cache hits since the last AppBase.init() call; only touched inside synchronized getTile.
	 */
	private int readCount;

	public SqliteTileCache(Context ctx, String path, String name) {
		db = new TileDatabaseHelper(ctx, path, name);
		database = db.getDatabase();

		// Compiled once and rebound for each insert; saveTile locks it so concurrent completions
		// don't interleave bindings.
		stm = database.compileStatement("INSERT INTO tiles (tilez, tilex, tiley, data) VALUES(?,?,?,?)");

		mCacheOutputStreams = new ArrayList<ByteArrayOutputStream>();
	}
	
	@Override
	public ITileCache.TileWriter writeTile(Tile tile) {
		ByteArrayOutputStream bos;
		synchronized (mCacheOutputStreams) {
			// An empty pool gets a fresh 1 KB buffer that grows as the tile is written; otherwise
			// the last pooled buffer is reused, already reset by saveTile.
			if (mCacheOutputStreams.size() == 0) {
				bos = new ByteArrayOutputStream(1024);
			} else {
				bos = mCacheOutputStreams.remove(mCacheOutputStreams.size() - 1);
			}
		}
		return new CacheWriter(tile, bos);
	}

	class CacheWriter implements ITileCache.TileWriter {
		final Tile tile;
		final ByteArrayOutputStream bos;

		CacheWriter(Tile tile, ByteArrayOutputStream fos) {
			this.tile = tile;
			this.bos = fos;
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
			saveTile(tile, bos, success);
		}
	}

	class TileDatabaseHelper extends TileDatabase {

		public TileDatabaseHelper(Context cx, String path, String name) {
			super(path, name, 1);
		}
	}

	@Override
	public synchronized ITileCache.TileReader getTile(Tile tile) {
		args[0] = String.valueOf(tile.zoomLevel);
		args[1] = String.valueOf(tile.tileX);
		args[2] = String.valueOf(tile.tileY);
		Cursor cursor = database.rawQuery("SELECT data FROM tiles WHERE tilez=? AND tilex=? AND tiley=?", args);
		// No row is a cache miss, reported as null.
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		// getBlob returns the bytes as an array, so the stream stays usable after the cursor is
		// closed.
		ByteArrayInputStream bais = new ByteArrayInputStream(cursor.getBlob(0));
		cursor.close();
		// call AppBase.init() once every 250 cache hits
		if (++readCount >= 250) {
			AppBase.init();
			readCount=0;
		}

		return new CacheReader(tile, bais);
	}

	class CacheReader implements ITileCache.TileReader {
		final Tile tile;
		final InputStream is;

		public CacheReader(Tile tile, InputStream fis) {
			this.tile = tile;
			this.is = fis;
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

	public void saveTile(Tile tile, ByteArrayOutputStream bos, boolean success) {
		// The bytes are copied out before the buffer is reset and pooled, since another writer can
		// take it as soon as the lock is released.
		byte[] data = success ? bos.toByteArray() : null;

		// Clean up
		synchronized (mCacheOutputStreams) {
			bos.reset();
			mCacheOutputStreams.add(bos);
		}

		// A failed write stores nothing, but its buffer was still returned to the pool above.
		if (!success)
			return;

		synchronized (stm) {
			stm.bindLong(1, tile.zoomLevel);
			stm.bindLong(2, tile.tileX);
			stm.bindLong(3, tile.tileY);
			stm.bindBlob(4, data);
			stm.execute();
			// Clearing bindings leaves the shared statement empty for the next insert.
			stm.clearBindings();
		}
	}

	/**
	 * The size is ignored; nothing here limits or prunes the table.
	 */
	@Override
	public void setCacheSize(long size) {
	}

	@Override
	protected void finalize() throws Throwable {
		if (database.isOpen())
				database.close();
		super.finalize();
	}

	
}
