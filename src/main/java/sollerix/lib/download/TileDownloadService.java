/*
 * Runs as an Android foreground service that fetches raster map data for an area, either tile by
 * tile over HTTP into a disk cache or as one archive that is then extracted, and keeps a
 * notification with progress and a stop action. onStartCommand checks settings and the map source,
 * sets the boundary, registers the stop receiver and calls startDownload. For tiles, a background
 * thread builds TileLevels and posts them to the main thread, where onLevelsReady may ask the user
 * before worker threads start. Each worker takes the next tile from the shared levels, fetches and
 * stores it, and onTileDone starts a new thread for the next tile. While the static downloading
 * flag is true, a main-thread runnable refreshes the notification every second; finish and cleanup
 * clear that flag.
 */
package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.DebugFlags;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.activities.ActivityStart;
import sollerix.lib.maps.map.MapSourceRegistry;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.providers.HttpTileSource;
import sollerix.lib.maps.providers.TileDiskCache;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.AppDialog;
import sollerix.lib.utils.BitmapUtils;
import sollerix.lib.utils.DateTime;
import sollerix.lib.utils.LocaleSupport;
import sollerix.lib.utils.NotificationHelper;

import org.oscim.core.Tile;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.text.NumberFormat;

/**
 在前台下载所选区域的地图瓦片（或压缩地图），并在通知栏显示进度
 */
public abstract class TileDownloadService extends Service {
///////////////////////////////////////////////////////////////////////////
// Private Data
///////////////////////////////////////////////////////////////////////////
	private static boolean downloading;//下载是否正在进行

	/**
	 * Used only when additional download is on and the command is not First; the dialog then
	 * estimates the size at 25 KB per tile.
	 */
	private final int maxTiles = 1500; // 超过此瓦片数量时先询问用户
	/**
	 * Serves two purposes: it is the number of worker threads startDownloadThreads starts, and it
	 * is the count of empty or offline turns, counted through nextAttempt, at which the run ends.
	 */
	private final int maxAttempts = 2;//在连续重试2次之后放弃这个过程
	private HttpTileSource tileReader;//HTTP瓦片源读取的实例
	private TileDiskCache tileStore;//本地瓦片源操作的实例
	private TileLevels levels;//瓦片层次结构实例
	private Progress progress;//进度实例
	private NumberFormat numberFormat;
	private Preferences preferences;//参数配置实例
	private Handler handler;
	/**
	 * Shared by the worker threads and changed only through the synchronized nextAttempt, except
	 * for the reset in advanceOrFinish.
	 */
	private int attempts = 0;//已经尝试操作次数
	private int zoom;//起始缩放级别
	private GeoBounds boundary;//当前的地图边界
	private MapInfo mapInfo;//地图瓦片信息
	private Shared.MapFormat mapFormat;//地图存储方式
	private NotificationCompat.Builder notificationBuilder;//通知构建者
	private int notificationId;//通知id
	/**
	 * Cleared only when onLevelsReady gets no usable levels, so that path ends without the closing
	 * dialog.
	 */
	private boolean notifyOnFinish = true;//控制服务关闭时的提示信息
	/**
	 * Built as "stopDownload" plus the notification id; the same string is the receiver's filter
	 * and the action of the broadcast sent by the notification's stop button.
	 */
	private String stopAction;//接收stop信息的意图类型

	/**
	 接收终止广播
	 */
	protected BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The stopped flag is written to preferences before finish runs, so it remains after
			// this service is gone.
			Preferences.getInstance().setDownloadStopped(true);
			finish();
		}
	};
	/**
	 周期更新下载进度
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms for as long as updateProgress returns true, which ends
			// once downloading is cleared; cleanup also removes any pending post.
			if (updateProgress()) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 在线程完成后，在主线程调用实际处理
	 */
	private void postLevels(final TileLevels levels) {
		// Bound to the main looper, so onLevelsReady runs on the main thread even though the
		// caller is the thread that built the levels; the dialog and the levels field are then
		// handled there.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				onLevelsReady(levels);
			}
		});
	}

	private void onLevelsReady(TileLevels levels) {
		// A stop that arrives while the levels are being built has already cleared downloading, so
		// the late result is dropped.
		if (!downloading) {
			return;
		}
		if (levels != null) {
			this.levels = levels;
			// Tiles are fetched only when additional download is on or no first-download zoom is
			// stored (zoom <= 0); in every other case, and when levels is null, control falls
			// through to a quiet finish.
			if (Shared.AppConfig.isMapAdditionalDownload() || zoom <= 0) {
				// DownloadQuota is switched on after a completed tile run (downloadNextTile) and
				// after a successful extraction, so an enabled quota stops the service before any
				// fetch.
				if (DownloadQuota.isEnabled()) {
					stopSelf();
					return;
				}
				int tileCount = levels.getTotalSize();//获取瓦片数量
				// First runs and sets of up to 1500 tiles start without asking.
				if (Shared.AppConfig.isMapAdditionalDownload()
					&& levels.getStartCommand() != TileLevels.StartCommand.First
					&& tileCount > maxTiles) {
					//当 可以地图附加下载 且 StartCommand 不是 First 且 瓦片数量超过一定值时：

					AppDialog appDialog = new AppDialog();
					// Without a valid dialog the user cannot confirm, so the run ends instead of
					// starting a large download.
					if (!appDialog.isValid()) {
						finish();
						return;
					}
					final int userTiles = tileCount;
					String postFix = " KB";
					// Example: 2000 tiles give 50000 KB, which is divided by 1024 to about 48.83
					// MB; a further division to GB happens only above 1024 MB.
					float size = 25 * userTiles;
					if (size > 1024) {
						size = size / 1024;
						postFix = " MB";
					}
					if (size > 1024) {
						size = size / 1024;
						postFix = " GB";
					}
					// Two decimals are used only for the size; the format is then reset to whole
					// numbers because the same NumberFormat formats tile counts here and in
					// updateNotification.
					numberFormat.setMaximumFractionDigits(2);
					numberFormat.setMinimumFractionDigits(2);
					String sizeStr = numberFormat.format(size) + postFix;
					numberFormat.setMaximumFractionDigits(0);
					numberFormat.setMinimumFractionDigits(0);
					appDialog.setMessage(super.getString(R.string.msg_many_tiles,
							numberFormat.format(tileCount), sizeStr));


					appDialog.setPositiveAndNegativeRes(R.string.label_yes, R.string.label_no);

					appDialog.setCallback(new AppDialog.DialogActions() {
						@Override
						public void onPositive() {
							// Yes clears the stored marker and starts the workers on the levels
							// already saved in this.levels.
							preferences.setDontDownloadMap(0);
							startDownloadThreads();
						}

						@Override
						public void onNegative() {
							Preferences cfg = Preferences.getInstance();
							cfg.setDownloadStopped(true);
							// No marks the run stopped and stores the app's version code through
							// setDontDownloadMap before ending.
							cfg.setDontDownloadMap(Shared.AppConfig.getVersionCode());
							finish();
						}

						@Override
						public void onNeutral() {
							// Neutral clears the marker like Yes but still stops the run.
							preferences.setDontDownloadMap(0);
							Preferences.getInstance().setDownloadStopped(true);
							finish();
						}
					});

					appDialog.show();
					return;
				}

				startDownloadThreads();
				return;
			}
		}
		notifyOnFinish = false;
		finish();
	}

	/**
	 * Called from finish, from both archive callbacks and from onDestroy, so it can run more than
	 * once; unregistering a receiver that is no longer registered throws, which is why those calls
	 * are wrapped.
	 */
	private void cleanup() {
		DataVersionChecker.saveMap();
		ActivityStart.refreshAppMenu();
		// Clearing this makes the workers, onTileDone and updateProgress stop at their next check.
		downloading = false;
		MapDownloader.cancel();
		handler.removeCallbacks(updateTask);
		try {
			super.stopForeground(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			super.unregisterReceiver(stopReceiver);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Puts up the indeterminate foreground notification, then stops the service 500 ms later; the
	 * 0 it returns is used as the onStartCommand result, which equals START_STICKY_COMPATIBILITY.
	 */
	private int finishLater() {
		updateNotification(0, 0, R.string.service_download_map_tiles_init, true);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				TileDownloadService.this.stopSelf();
			}
		}, 500);
		return 0;
	}

	/**
	 * For a First run the last built level is stored through setMapFirstDownload, the same value
	 * onStartCommand reads back into zoom. Returns true so downloadNextTile can return its result
	 * directly.
	 */
	private boolean finish() {
		if (levels != null && levels.getStartCommand() == TileLevels.StartCommand.First) {
			Preferences.getInstance().setMapFirstDownload(levels.getLastLevel());
		}

		if (notifyOnFinish) {
			AppDialog appDialog = new AppDialog();
			appDialog.setMessage(super.getString(R.string.msg_download_tiles_general));
			appDialog.setPositiveRes(R.string.label_ok);
			appDialog.show();
		}
		cleanup();
		super.stopSelf();
		return true;
	}

	/**
	 * With additional download on and the levels short of endZoom, a new build starts one level
	 * above the last one as a Default command, keeping the notification in the foreground; levels
	 * stays null until onLevelsReady stores the next batch.
	 */
	private boolean advanceOrFinish(boolean recursive) {
		if (Shared.AppConfig.isMapAdditionalDownload() && !levels.isComplete()) {
			// Reset so the next batch starts with a fresh count of empty turns.
			attempts = 0;
			startDownload(boundary, levels.getLastLevel() + 1,
					TileLevels.StartCommand.Default, true);
			levels = null;
			return true;
		}
		finish();
		return true;
	}

	private synchronized int nextAttempt() {
		return ++attempts;
	}

	/**
	 * Each worker thread runs this once, and a fetched tile leads through downloadTile and
	 * onTileDone to a new thread, so each chain lasts until it gets no tile. Example with two
	 * chains and no tiles left: the first raises attempts to 1 and returns false, ending that
	 * chain; the second reaches 2 and ends the whole run.
	 */
	private boolean downloadNextTile() {
		if (!downloading) {
			return false;
		}
		TileId tile = null;
		if (levels == null || !preferences.canUseNetwork()) {
			if (nextAttempt() >= maxAttempts) {
				return finish();
			}
		} else {
			tile = levels.nextTile();
			if (tile == null) {
				if (nextAttempt() >= maxAttempts) {
					// The quota is switched on unless this was a First run that stopped short of
					// endZoom.
					if (levels.getStartCommand() != TileLevels.StartCommand.First
							|| levels.isComplete()) {
						DownloadQuota.setEnabled(true, 0);
					}
					return advanceOrFinish(true);
				}
			} else {
				downloadTile(tile);
				return true;
			}
		}
		return false;
	}

	/**
	实际发生下载操作的部分
	 */
	private void downloadTile(TileId tile) {
		// A null tile is passed on unchanged so the chain still continues.
		if (tile == null) {
			onTileDone(tile);
			return;
		}

		Tile id = new Tile(tile.getX(), tile.getY(), (byte) tile.getZoom());

		byte[] data = null;
		// Up to 5 fetches; an IOException or a response shorter than 512 bytes counts as a failed
		// try.
		int tries = 5;
		while (tries-- > 0) {
			try {
				tileReader.fetch(id, false);
				data = tileReader.getData();
				tileReader.requestCompleted(true);

				if (data != null && data.length >= 512) {
					break;
				}
			} catch (IOException ignored) {

			}
		}
		if (data != null && data.length >= 512) {
			//数据>=512字节时保存到磁盘并继续
			tileStore.writeTile(data, mapInfo.getMapId(), tile.getZoom(), tile.getX(), tile.getY());
			onTileDone(tile);
		} else {
			onTileDone(null);
		}
	}

	/**
	 * Last archive progress reported by the MapDownloader callbacks, with the string resource used
	 * to show it; updateProgress reads it on the main thread.
	 */
	private class Progress {
		int messageRes;
		long done;
		long total;

		Progress(int i) {
			messageRes = i;
		}
	}

	/**
	下载压缩地图并显示进度，成功后解压
	 */
	private void downloadArchive() {
		// Starts the notification refresh at once, before the archive download reports anything.
		handler.postDelayed(updateTask, 0);
		new MapDownloader(mapInfo).download(new MapDownloader.MapDownloadListener() {
			@Override
			public void onStart() {
				TileDownloadService.downloading = true;
			}

			@Override
			public void onProgress(long done, long all) {
				if (progress == null) {
					progress = new Progress(R.string.service_download_map_percent);
				}
				progress.done = done;
				progress.total = all;
			}

			@Override
			public void onFinished(boolean success, int flags) {
				// Cleared so extraction creates a new Progress with the extraction message.
				progress = null;
				if (success) {
					extractArchive();
				} else {
					downloading = false;
					cleanup();
					stopSelf();
				}
			}
		});
	}

	/**
	解压下载的地图并显示进度
	*/
	private void extractArchive() {

		new MapDownloader(mapInfo).load(new MapDownloader.MapDownloadListener() {
			@Override
			public void onStart() {
				TileDownloadService.downloading = true;
			}

			@Override
			public void onProgress(long done, long total) {
				if (progress == null) {
					progress = new Progress(R.string.service_extract_map_percent);
				}
				progress.done = done;
				progress.total = total;
			}

			@Override
			public void onFinished(boolean success, int size) {
				if (success) {
					// The size reported by the extraction is passed to the quota only on success.
					DownloadQuota.setEnabled(true, size);
				}
				progress = null;
				downloading = false;
				cleanup();
				stopSelf();
			}
		});
	}

	/**
	 * Returns Default whenever first download is off and a zoom is stored. Otherwise a restart
	 * with a null intent counts as First, and the start_command extra goes through fromCode, where
	 * a missing extra (0) or an unknown code also gives First.
	 */
	private TileLevels.StartCommand parseStartCommand(Intent intent) {
		if (!Shared.AppConfig.isMapFirstDownload() && zoom > 0) {
			return TileLevels.StartCommand.Default;
		}
		if (intent == null) {
			return TileLevels.StartCommand.First;
		}
		int command = intent.getIntExtra("start_command", 0);
		return TileLevels.StartCommand.fromCode(command);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private PendingIntent mapPendingIntent() {
		return PendingIntent.getActivity(this, 0, new Intent(this, ActivityMap.class), 0);
	}

	private PendingIntent stopPendingIntent() {
		return PendingIntent.getBroadcast(this, 0, new Intent(stopAction), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@SuppressLint({"InlinedApi", "NewApi"})
	private void updateNotification(int max, int progress, int messageRes, boolean asService) {
		String text;

		if (max == 0 && !asService) {
			stopForeground(true);
			notificationBuilder = null;
		}

		if (notificationBuilder == null) {
			notificationBuilder = NotificationHelper.createBuilder(this)
					.setLargeIcon(BitmapUtils.loadAppIcon(this))
					.setSmallIcon(R.drawable.ic_notify_download)
					.setContentTitle(super.getString(R.string.service_download_map_tiles_header, mapInfo == null ? "" : mapInfo.getName()))
					.setContentIntent(mapPendingIntent())
					.addAction(R.drawable.ic_notify_action_stop, super.getString(R.string.action_map_stop_download), stopPendingIntent())
					.setWhen(new DateTime().getMillis())
					.setAutoCancel(false);
		}

		if (max == 0) {
			text = super.getString(messageRes);
			notificationBuilder.setContentText(text);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
			notificationBuilder.setProgress(0, 0, true);
			super.startForeground(notificationId, notificationBuilder.build());
		} else {
			String p1, p2;
			if (mapFormat == Shared.MapFormat.ZipTiles) {
				text = super.getString(messageRes, Integer.valueOf(progress), Integer.valueOf(max));
			} else {
				p1 = this.numberFormat.format(levels.getLoadedCount());
				p2 = this.numberFormat.format(levels.getTotalSize());
				text = super.getString(messageRes, p1, p2);
			}
			notificationBuilder.setContentText(text);
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
			notificationBuilder.setProgress(max, progress, false);
			NotificationHelper.postNotification(this, notificationId, notificationBuilder);
		}
	}

	/**
	 检查服务是否正在下载
	 */
	public static boolean isRunning() {
		// Reads the static flag, which is shared by every instance of the service.
		return downloading;
	}

/**
 创建用于更新进度的 Handler 实例
 */
public TileDownloadService() {
	// Handler() binds to the looper of the thread that creates the service, and updateTask runs
	// there.
	handler = new Handler();
}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The offset from the application tag id also makes stopAction distinct for each app.
		notificationId = Shared.AppConfig.getApplicationTagId() + 4099;
		// Unless the intent forces it or region download is on, a version checker without the map
		// flag ends the service.
		if (intent != null && !intent.getBooleanExtra("args_force", false)
				&& !Shared.AppConfig.isMapRegionDownload()) {
			DataVersionChecker checker = DataVersionChecker.getInstance();
			if (checker != null && !checker.getFlags().isMap()) {
				return finishLater();
			}
		}

		LocaleSupport.initApplication(super.getApplication());
		if (Shared.AppConfig.isMapOverrideRegionDownload()) {
			return finishLater();
		}


		Thread.setDefaultUncaughtExceptionHandler(AppBase.getInstance().getLogger());

		if (DebugFlags.isTileComplete()) {
			stopSelf();
			return 0;
		}

		this.zoom = Preferences.getInstance().getMapFirstDownload();
		this.preferences = Preferences.getInstance();

		MapInfo mapInfo = MapSourceRegistry.getInstance().getSource(Preferences.getCurrentTileSource());
		this.mapInfo = mapInfo;

		// Only raster sources are downloaded here; every other type ends through finishLater.
		if (mapInfo.getMapType() != Shared.MapType.Raster) {
			return finishLater();
		}

		this.mapFormat = Shared.AppConfig.getMapFormat();
		if (this.mapFormat != Shared.MapFormat.ZipTiles) {
			DownloadQuota.load();
			if (DownloadQuota.isEnabled()) {
				return finishLater();
			}
		}

		if (!preferences.canUseNetwork()) {
			stopSelf();
			return 0;
		}

		this.stopAction = "stopDownload" + this.notificationId;
		GeoBounds bounds;
		// 地区下载时，边界由意图传入
		if (Shared.AppConfig.isMapRegionDownload()) {
			// In region mode the boundary comes only from args_boundary. Without it (or without an
			// intent, on a sticky restart) the boundary stays null and no levels are built.
			String extra = (intent != null) ? intent.getStringExtra("args_boundary") : null;
			if (extra != null && extra.length() > 0) {
				bounds = GeoBounds.parse(extra);
				this.boundary = bounds;
			}
		} else {
			bounds = Preferences.getInstance().getAdventureBoundary();
			this.boundary = bounds;
			if (bounds == null || !bounds.isValid()) {
				// An archive does not need a boundary, so ZipTiles continues even when the
				// boundary is missing or invalid; tile downloads stop here.
				if (this.mapFormat != Shared.MapFormat.ZipTiles) {
					stopSelf();
					return 0;
				}
			}else{
			this.boundary = this.boundary.buffered();
			}
		}

		// Locale grouping with whole numbers; onLevelsReady relies on these being the default
		// settings.
		this.numberFormat = NumberFormat.getInstance(LocaleSupport.getDefaultLocale());
		this.numberFormat.setMinimumFractionDigits(0);
		this.numberFormat.setMaximumFractionDigits(0);


		if (this.mapFormat != Shared.MapFormat.ZipTiles) {
			/*
			 在这里准备地图瓦片下载需要的工作
			 */
			this.tileReader = new HttpTileSource(mapInfo); //配置 从服务器端下载的数据源 实例
			this.tileStore = new TileDiskCache(); //配置 本地存储的数据源 实例
		}


		// Registered before the download starts, so the stop button works from the first
		// notification on.
		super.registerReceiver(this.stopReceiver, new IntentFilter(this.stopAction));

		downloading = true;
		// asService false makes updateNotification drop any earlier foreground notification and
		// build a new one.
		startDownload(this.boundary, this.zoom, parseStartCommand(intent), false);
		return 0;
	}

	/**
	 启动下载线程
	 */
	private void startDownloadThreads() {
		// Starts the progress refresh and maxAttempts (2) workers that all pull from the same
		// levels.
		handler.postDelayed(updateTask, 0);
		for (int i = 0; i < maxAttempts; i++) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					downloadNextTile();
				}
			}).start();
		}
	}

	/**
	开始下载进程显示进度
	对于压缩地图，会调用其他方法
	 */
	private void startDownload(final GeoBounds bounds, final int zoom,
							   final TileLevels.StartCommand command, boolean asService) {
		updateNotification(0, 0,
				R.string.service_download_map_tiles_init, asService);

		if (this.mapFormat == Shared.MapFormat.ZipTiles) {
			downloadArchive();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// A null boundary (region mode without args_boundary) posts null, and
					// onLevelsReady then ends quietly.
					if (bounds == null) {
						postLevels(null);
						return;
					}
					TileLevels levels = new TileLevels(bounds, zoom, command);
					postLevels(levels);
				}
			}).start();
		}
	}

	@Override
	public void onDestroy() {
		cleanup();
		super.onDestroy();
	}

	/**
	 显示下载过程的进度
	 */
	private boolean updateProgress() {
		// Returning false stops updateTask from posting itself again.
		if (!downloading) {
			return false;
		}
		if (mapFormat == Shared.MapFormat.ZipTiles) {
			Progress current = progress;
			if (current != null && current.done != 0) {
				double percent = current.total * 100L / current.done;
				updateNotification(100, (int) (percent - percent % 1.0),
						current.messageRes, true);
				return true;
			}
			// Shown until the first progress callback arrives.
			updateNotification(0, 0, R.string.service_download_map_tiles_init, true);
		} else {
			try {
				TileLevels current = this.levels;
				if (current == null) {
					this.updateNotification(0, 0, R.string.service_download_map_tiles_init, true);
				} else {
					// Until onLevelsReady stores the levels, the indeterminate message is shown
					// instead.
					this.updateNotification(100, current.getPercent(), R.string.service_download_map_tiles, true);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 记录已下载的瓦片，并在新线程中继续下一个
	 */
	private boolean onTileDone(TileId tile) {
		// Each finished tile continues on a new thread rather than in a loop; only successful
		// tiles are recorded in DownloadQuota.
		if (!downloading) {
			return false;
		}
		if (tile != null) {
			DownloadQuota.save(tile.getZoom(), tile.getX(), tile.getY());
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				TileDownloadService.this.downloadNextTile();
			}
		}).start();
		return true;
	}
}
