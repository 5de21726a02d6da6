/*
 * Serves map tiles from an MBTiles SQLite file through the ITileCache interface. getTile() looks
 * up the image blob by zoom, x and y and wraps it in a TileReader. writeTile() hands out a
 * TileSink around a byte stream taken from a pool, and the sink's complete() passes it to
 * storeTile().
 */
package sollerix.lib.maps.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

public class MbTilesSource implements ITileCache {

	private SQLiteDatabase database;

	private ArrayList<ByteArrayOutputStream> streamPool;

	private final String tableName = "tiles";
	/**
	 * Reused for every query, which is why getTile() holds the object lock while it fills and uses
	 * the array.
	 */
	private final String[] columnArgs = new String[3];
	private final String imageColumn = "image";

	/**
	 * If the file is missing or cannot be opened, database stays null.
	 */
	public MbTilesSource(File file) {
		// The pool is created before the file check, so writeTile() works even when no database
		// opened.
		streamPool = new ArrayList<ByteArrayOutputStream>();

		if (!file.exists()) {
			return;
		}

		try {
			database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
		}

		if (database == null)
			return;

	}

	/**
	 * Reuses the last pooled stream when there is one, otherwise makes a new stream with a
	 * 1024-byte starting size. The pool is locked separately from getTile().
	 */
	@Override
	public ITileCache.TileWriter writeTile(Tile tile) {
		ByteArrayOutputStream stream;

		synchronized (streamPool) {
			if (streamPool.size() == 0)
				stream = new ByteArrayOutputStream(1024);
			else
				stream = streamPool.remove(streamPool.size() - 1);
		}

		return new TileSink(tile, stream);
	}

	@Override
	public ITileCache.TileReader getTile(Tile tile) {
		synchronized (this) {
			if (database == null)
				return null;
			// zoomLevel, tileX and tileY fill the z, x and y placeholders in that order.
			columnArgs[0] = String.valueOf(tile.zoomLevel);
			columnArgs[1] = String.valueOf(tile.tileX);
			columnArgs[2] = String.valueOf(tile.tileY);
			// Only the first matching row is read. The blob is copied into an in-memory stream, so
			// the cursor can be closed before the reader is returned.
			final Cursor cursor = database.rawQuery("SELECT image FROM tiles WHERE z=? AND x=? AND y=?", columnArgs);
			if (cursor.moveToFirst()) {
				final InputStream mbtiles = new ByteArrayInputStream(cursor.getBlob(0));
				cursor.close();
				return new TileReader(tile, mbtiles);
			} else {
				cursor.close();
				return null;
			}
		}
	}

	public void storeTile(Tile tile, ByteArrayOutputStream stream, boolean success) {

	}

	@Override
	public void setCacheSize(long size) {
	}

	class TileReader implements ITileCache.TileReader {
		final Tile tile;
		final InputStream stream;

		public TileReader(Tile tile, InputStream stream) {
			this.tile = tile;
			this.stream = stream;
		}

		@Override
		public Tile getTile() {
			return tile;
		}

		@Override
		public InputStream getInputStream() {
			return stream;
		}

	}

	class TileSink implements ITileCache.TileWriter {

		final Tile tile;
		final ByteArrayOutputStream stream;

		TileSink(Tile tile, ByteArrayOutputStream stream) {
			this.tile = tile;
			this.stream = stream;
		}

		@Override
		public Tile getTile() {
			return tile;
		}

		@Override
		public OutputStream getOutputStream() {
			return stream;
		}

		@Override
		public void complete(boolean success) {
			storeTile(tile, stream, success);
		}

	}

	/**
	 * Closes the database when the object is finalized, because no close method is exposed.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (database != null && database.isOpen()) {
			database.close();
		}
		super.finalize();
	}

}
