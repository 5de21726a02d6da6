package sollerix.lib.maps.providers;

import sollerix.lib.AppBase;
import sollerix.lib.net.DataServer;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.settings.Preferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.oscim.core.Tile;
import org.oscim.utils.IOUtils;

public class HttpTileSource implements org.oscim.tiling.source.HttpEngine {

	private InputStream stream;
	private Preferences prefs;
	private MapInfo mapInfo;

	private byte[] data;

	public HttpTileSource(MapInfo mapInfo) {
		this.mapInfo = mapInfo;
		prefs = Preferences.getInstance();

	}

	private static int activeCount = 0;

	private void releaseData() {
		if (data == null)
			return;

		data = null;

		// Counter is static and shared. Every 101st release that held data resets it and calls
		// AppBase.init().
		if (++activeCount > 100) {
			activeCount = 0;
			AppBase.init();
		}
	}

	private byte[] readAll(InputStream is) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int bufferSize = buffer.length;

		try {
			// skip the source's leading header bytes
			for (int i = 0; i < mapInfo.getHeaderSize(); i++) {
				is.read();
			}
			for (int length; (length = is.read(buffer, 0, bufferSize)) != -1;) {
				byteArrayOutputStream.write(buffer, 0, length);
			}
			byteArrayOutputStream.flush();

			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Write the fetched tile data to the specified OutputStream.
	 */
	@Override
	public synchronized void setCache(OutputStream fos) {
		if (data == null || fos == null)
			return;

		// Write errors are ignored, but the data is still released.
		try {
			fos.write(data, 0, data.length);
			fos.flush();

		} catch (IOException e) {
		}
		releaseData();
	}

	/**
	 * End of processing data should be signaled to close and release remaining resources.
	 * 
	 * 
	 * @param success
	 *            indicates if process was successful
	 */
	@Override
	public boolean requestCompleted(boolean success) {
		IOUtils.closeQuietly(stream);
		stream = null;
		releaseData();
		return success;
	}

	/**
	 * This method is called to get the stream of fetched data.
	 * 
	 * @return input stream containing the response data
	 */
	@Override
	public InputStream read() {
		return stream;
	}

	/**
	 * Closes the current stream on a background thread.
	 */
	@Override
	public void close() {
		// The field is cleared first so read() and requestCompleted() no longer hand out the stream
		// being closed.
		final InputStream is = stream;
		if (is == null)
			return;

		stream = null;

		(new Thread(new Runnable() {
			@Override
			public void run() {
				IOUtils.closeQuietly(is);
			}
		})).start();
	}

	/**
	 * Prepare the source for accessing data related to the given tile.
	 * 
	 * @param tile
	 *            identifying on the map
	 * 
	 * @throws IOException
	 *             on error during when opening a data source
	 */
	@Override
	public void sendRequest(Tile tile) throws IOException {
		fetch(tile, true);
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Returns without fetching when network use is off or the tile is not allowed. The network
	 * check comes before the null-tile check.
	 */
	public void fetch(Tile tile, boolean keepStream) throws IOException {
		if (!prefs.canUseNetwork())
			return;

		if (tile == null)
			throw new IllegalArgumentException("Tile cannot be null.");
		if (!TileAccess.isAllowed(tile))
			return;

		URL url = new URL(DataServer.resolve(mapInfo.getTileUrl(tile)));
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		mapInfo.prepareConnection(urlConnection);
		// This setting is static, so it affects all HttpURLConnections created afterwards.
		HttpURLConnection.setFollowRedirects(false);
		urlConnection.setUseCaches(false);
		// Timeouts are 15 s to connect and 30 s to read.
		urlConnection.setConnectTimeout(15000);
		urlConnection.setReadTimeout(30000);
		try {
			InputStream is = urlConnection.getInputStream();
			data = readAll(is);
			IOUtils.closeQuietly(is);
			if (keepStream) {
				if (data == null)
					throw new IOException("Failed to read tile data");
				stream = new ByteArrayInputStream(data);
			}
		} catch (FileNotFoundException e) {
			// HttpURLConnection throws FileNotFoundException for error statuses, and here it is
			// rethrown with the code and message.
			throw new IOException("ERROR " + urlConnection.getResponseCode() + ": "
					+ urlConnection.getResponseMessage());
		} finally {
			urlConnection.disconnect();
		}

	}
}
