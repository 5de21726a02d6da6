package sollerix.lib.maps.providers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.oscim.core.j;

/**
 * Reads tiles from an SQLite file with a tiles table that has image, z, x and y columns.
 */
public class MbTilesSource implements org.oscim.tiling.a_2 {

	private SQLiteDatabase database;

	private ArrayList<ByteArrayOutputStream> streamPool;

	private final String tableName = "tiles";
	private final String[] columnArgs = new String[3];
	private final String imageColumn = "image";

	/**
	 * If the file is missing or cannot be opened, database and streamPool stay null.
	 */
	public MbTilesSource(File file) {
		if (!file.exists()) {
			return;
		}

		try {
			database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
		}

		if (database == null)
			return;

		streamPool = new ArrayList<ByteArrayOutputStream>();

	}

	/**
	 * Reuses the last pooled stream if one exists, otherwise creates a new one with a 1024-byte
	 * initial buffer.
	 */
	@Override
	public b_2 a(j tile) {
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
	public a_3 b(j tile) {
		// columnArgs is shared by every call, so filling it and running the query must stay under
		// one lock.
		synchronized (this) {
			// Fields f, d and e fill the z, x and y placeholders in that order.
			columnArgs[0] = String.valueOf(tile.f);
			columnArgs[1] = String.valueOf(tile.d);
			columnArgs[2] = String.valueOf(tile.e);
			final Cursor cursor = database.rawQuery("SELECT image FROM tiles WHERE z=? AND x=? AND y=?", columnArgs);
			if (cursor.moveToFirst()) {
				// The blob is copied into memory before the cursor closes, so the returned stream
				// outlives it. Returns null when no row matches.
				final InputStream mbtiles = new ByteArrayInputStream(cursor.getBlob(0));
				cursor.close();
				return new TileReader(tile, mbtiles);
			} else {
				cursor.close();
				return null;
			}
		}
	}

	public void storeTile(j tile, ByteArrayOutputStream stream, boolean success) {

	}

	public void setTimeout(long timeout) {
	}

	class TileReader implements a_3 {
		final j tile;
		final InputStream stream;

		public TileReader(j tile, InputStream stream) {
			this.tile = tile;
			this.stream = stream;
		}

		@Override
		public InputStream a() {
			return stream;
		}

	}

	class TileSink implements b_2 {

		final j tile;
		final ByteArrayOutputStream stream;

		TileSink(j tile, ByteArrayOutputStream stream) {
			this.tile = tile;
			this.stream = stream;
		}

		@Override
		public OutputStream a() {
			return stream;
		}

		@Override
		public void b(boolean success) {
			storeTile(tile, stream, success);
		}

	}

	@Override
	protected void finalize() throws Throwable {
		if (database != null && database.isOpen()) {
			database.close();
		}
		super.finalize();
	}

}
