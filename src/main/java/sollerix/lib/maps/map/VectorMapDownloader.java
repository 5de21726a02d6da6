/*
 * Android service that downloads one map file over HTTP on a background thread, writing to a temp
 * file and renaming it into place. onStartCommand validates the intent extras, shows a foreground
 * notification and starts a once-per-second progress loop on a main-thread Handler. It then runs
 * MapDownloadTask.download followed by finishDownload. finishDownload stops the loop, leaves the
 * foreground and stops the service; on success it also stores the new map version and reloads the
 * active map. The byte counters are written by the download thread and read by the progress loop.
 */
package sollerix.lib.maps.map;

import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.BitmapUtils;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.NotificationHelper;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VectorMapDownloader extends Service {

	// ---------- Constants ----------
	private final String baseUrl = "http://downloads.example/files/";

	// ---------- Fields ----------
	private String localFile;
	private String remoteFile;
	private int mapVersion;
	/**
	 * This stays 0 until a 200 response arrives, which keeps the bar indeterminate. It becomes -1
	 * when the server sends no usable length.
	 */
	private int totalBytes;
	private int downloadedBytes;
	/**
	 * Set in onStartCommand to the app tag id plus 4100.
	 */
	private int notificationId;

	// ---------- Notifications ----------
	private NotificationCompat.Builder notificationBuilder;

	// ---------- Events ----------
	private Handler handler;
	/**
	 * Marked volatile because the download thread sets it through finishDownload while the handler
	 * thread reads it in refreshProgress.
	 */
	private volatile boolean progressStopped;
	/**
	 * Each run reschedules itself through refreshProgress until progressStopped is set.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			refreshProgress();
		}
	};

	// ---------------- Methods ----------------

	private PendingIntent createContentIntent() {
		
		Intent intent = new Intent(this, ActivityMap.class);
		// Tapping the notification opens the map activity. FLAG_IMMUTABLE is given because newer
		// Android versions require a mutability flag.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Caches the last message resource so the text and big-text style are rebuilt only when the
	 * message changes. The starting value 0 ensures the first call sets them.
	 */
	private int lastMessageRes = 0;

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void updateNotification(int totalBytes, int downloadedBytes, int messageId) {
		
		// Create builder if not created
		if(notificationBuilder == null)
		{
			// The builder is created lazily on the first call. The title is the configured
			// application text when the app has regions, otherwise the app name.
			notificationBuilder = NotificationHelper.createBuilder(this)
			.setLargeIcon(BitmapUtils.loadAppIcon(this))
			.setSmallIcon(R.drawable.ic_notify_download)
			.setContentTitle(Shared.AppConfig.isHasRegions() ? Shared.AppConfig.getApplicationText() : super.getString(R.string.app_name))
			.setContentText(super.getString(messageId))
			.setContentIntent(createContentIntent())
			.setWhen(new DateTime().getMillis())
			.setAutoCancel(false);
		}

		if (lastMessageRes != messageId) {
			// Compatibility description
			String message = super.getString(messageId);
			notificationBuilder.setContentText(message);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			lastMessageRes = messageId;
		}

		// While the size is unknown (0), the bar is indeterminate and startForeground is called,
		// which promotes the service. Once the size is known, updates are posted under the same
		// id, so the same notification is replaced.
		if (totalBytes == 0) {
			notificationBuilder.setProgress(0, 0, true);
			super.startForeground(notificationId, notificationBuilder.build());
		} else {
			notificationBuilder.setProgress(totalBytes, downloadedBytes, false);
			NotificationHelper.postNotification(this, notificationId, notificationBuilder);
		}
	}

	// ---------------- Events ----------------

	private void refreshProgress() {
		
		// After finishDownload sets the flag, a pending run exits without rescheduling.
		if (progressStopped) return;
		showProgress();
		handler.postDelayed(progressRunnable, 1000);
	}

	/**
	 * The flag is set first so a run already executing will not repost. Pending callbacks are then
	 * removed, and a second removal is queued behind any run that raced past the flag. Exceptions
	 * are ignored.
	 */
	private void cancelProgressUpdates() {
		progressStopped = true;
		try {
			handler.removeCallbacks(progressRunnable);
			handler.post(new Runnable() {
				@Override
				public void run() {
					handler.removeCallbacks(progressRunnable);
				}
			});
		} catch (Exception ex) {
			
		}
	}


	// ---------------- Progress ----------------

	private void finishDownload(boolean succeeded) {
		
		// The updates must stop before leaving the foreground. If totalBytes is still 0, a later
		// refresh would call startForeground again.
		cancelProgressUpdates();
		super.stopForeground(true);
		super.stopSelf();
		
		// Set current version
		if (succeeded) {
			// The version is stored only on success, so a failed download leaves the previously
			// recorded version.
			VectorMapSource.setStoredVersion(mapVersion);
			ActivityMap.reloadActiveMap();
		}
	}

	public void showProgress() {
		
		updateNotification(totalBytes, downloadedBytes, R.string.service_download_map);
	}

	// ---------------- Paths ----------------

	private static String resolveMapFile(String directory, String mapName) {
		
		// Returns the uncanonicalized path only if its canonical form lies inside the canonical
		// directory. A name such as "../x" gives null, as does an IOException. The trailing
		// separator stops a sibling such as ".../maps2" from matching ".../maps". A null name
		// becomes "null.map".
		String path = directory + File.separator + mapName + ".map";
		try {
			String basePath = new File(directory + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			String filePath = new File(path).getCanonicalPath();
			return filePath.startsWith(basePath) ? path : null;
		} catch (IOException ex) {
			return null;
		}
	}

	// ---------------- Overrides ----------------

	@Override
	public IBinder onBind(Intent intent) {
		
		// Binding is not supported.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A missing version extra reads as 0 and is rejected below.
		mapVersion = intent.getIntExtra("args_version", 0);
		remoteFile = intent.getStringExtra("args_remote_file");
		localFile = resolveMapFile(String.valueOf(VectorMapSource.getMapDirectory()), intent.getStringExtra("args_map_name"));
		
		// Any missing extra, or a name that resolves outside the map directory, stops the service
		// right away.
		if (mapVersion != 0 && remoteFile != null && remoteFile.length() != 0 && localFile != null) {
			
			notificationId = Shared.AppConfig.getApplicationTagId() + 4100;
			updateNotification(0, 0, R.string.service_download_map);
			
			final MapDownloadTask task = new MapDownloadTask(this, remoteFile, localFile);
			// started before the download, so a quick finish still cancels the progress updates
			handler = new Handler();
			refreshProgress();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean succeeded = task.download();
					finishDownload(succeeded);
				}
			}).start();
			
			
			// If we get killed, after returning from here, don't restart
			return START_NOT_STICKY;
		} else {
			
			super.stopSelf();
			
			return START_STICKY_COMPATIBILITY;
		}
	}

	// ---------- Subclasses ----------
	private class MapDownloadTask {
		
		MapDownloadTask(VectorMapDownloader service, String remoteUrl, String localFile) {
			
			this.service = service;
			this.remoteUrl = remoteUrl;
			this.localFile = localFile;
		}

		private String remoteUrl;
		private String localFile;
		private VectorMapDownloader service;

		/**
		 * Returns true only after HTTP 200, a full copy and a successful rename. Any other status,
		 * any exception or a failed rename returns false. The finally block closes both streams
		 * and disconnects in every case.
		 */
		public boolean download() {
			
			// ---- Start downloading
			
			Preferences p = Preferences.getInstance();
			int connectionTimeoutSeconds = p.getConnectionTimeOut();
			int readTimeoutSeconds = p.getScriptTimeOut();
			
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				
				URL url = new URL(DataServer.resolve(baseUrl + remoteUrl));
				connection = WebClient.openConnection(
						url, 
						connectionTimeoutSeconds, 
						readTimeoutSeconds,
						WebClient.ActionType.None);

				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					// getContentLength returns an int and gives -1 when the length is absent or
					// too large.
					service.totalBytes = connection.getContentLength();
					
					// Writing to a temp name leaves any existing map file untouched until the copy
					// completes.
					File output = new File(localFile + ".tmp");
					if (output.exists()) output.delete();
					
					inputStream = connection.getInputStream(); 
					outputStream = new FileOutputStream(output);
					
					byte buffer[] = new byte[2048];
					int bytesRead = 0;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						// The progress loop reads this counter from another thread.
						service.downloadedBytes += bytesRead;
						outputStream.write(buffer, 0, bytesRead);
					}
					// The stream is closed before the rename so all bytes are on disk, and nulling
					// it stops the finally block from closing it twice.
					outputStream.close();
					outputStream = null;
					// If the rename fails, the temp file stays where it is and the method reports
					// failure.
					if (!output.renameTo(new File(localFile)))
						return false;
				}
				else
					return false;
				
			} catch (Exception ex) {
				
				return false;
			} finally {
				try {
					if (outputStream != null) outputStream.close();
					if (inputStream != null) inputStream.close();
				} catch (IOException ignored) {
				}
				
				if (connection != null)
					connection.disconnect();
			}
			
			// ---------------------------

			return true;
		}

	}
}
