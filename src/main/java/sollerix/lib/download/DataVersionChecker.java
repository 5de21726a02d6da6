package sollerix.lib.download;

import sollerix.lib.AppBase;
import sollerix.lib.database.Databases;
import sollerix.lib.database.SettingsStore;
import sollerix.lib.maps.data.adventures.tasks.AdventureService;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class DataVersionChecker {
	
	//  fields ------------------------------------------------------------------------
	
	private String appTag;
	
	private boolean loaded;
	
	private VersionSet localInfo = new VersionSet();
	private RemoteVersions remoteInfo = new RemoteVersions();
	
	private UpdateFlags flags;
	
	/** flag: if <b>TRUE</b> map, book and data are always reported as outdated */
	private boolean forced;
	
	private VersionListener listener;
	
	/** singleton instance */
	private static DataVersionChecker instance;
	
	
	//  inner interfaces --------------------------------------------------------------
	
	/**
	 * Callback notified when the versions are checked.
	 */
	public interface VersionListener {
		public void onVersionChecked(DataVersionChecker checker);
	}
	
	
	//  inner classes -----------------------------------------------------------------
	
	/**
	 * Datasets used by the application.
	 */
	public class VersionSet {
		/** map data version */
		protected int mapVersion = 1;
		/** html book version */
		protected int bookVersion = 1;
		/** adventures/data version */
		protected int dataVersion = 1;
		/** html help version */
		protected int helpVersion = 1;
		
		public boolean isUnset() {
			if (mapVersion > 0) return false;
			if (bookVersion > 0) return false;
			return (dataVersion > 0) ? false : true;
		}
	}
	
	public class RemoteVersions extends VersionSet {
		/** the size of data server-side */
		private int size;
		/** URL pattern for help links*/
		private String urlPattern;
		
		private boolean isValid() {
			return bookVersion != 0 && dataVersion != 0;
		}
		
		public String getUrlPattern() {
			return urlPattern;
		}
		
		public int getSize() {
			return size;
		}
	}
	
	/**
	 * Boolean flags with results of the check.
	 */
	public class UpdateFlags {
		
		/** a new version of the map tiles is available */
		private boolean map;
		
		/** a new version of the html-book is available */
		private boolean book;
		
		/** a new version of the adventure/data is available */
		private boolean data;
		
		/** a new version of the html help is available */
		private boolean help;
		
		/** returns <b>TRUE</b> if something needs to be updated */
		public boolean hasAny() {
			if (hasMapBookOrData()) return true;
			if (isHelp()) return true;
			return false;
		}
		
		/** returns <b>TRUE</b> if map, book or data needs to be updated */
		public boolean hasMapBookOrData() {
			if (isMap()) return true;
			if (isBook()) return true;
			if (isData()) return true;
			return false;
		}
		
		public boolean isMap() {
			return map;
		}

		public boolean isBook() {
			return book;
		}

		public boolean isData() {
			return data;
		}
		
		public boolean isHelp() {
			return help;
		}

		// setter

		public void setMap(boolean map) {
			this.map = map;
		}

		public void setBook(boolean book) {
			this.book = book;
		}

		public void setData(boolean data) {
			this.data = data;
		}
		
		public void setHelp(boolean help) {
			this.help = help;
		}
	}
	
	
	//  constructors ------------------------------------------------------------------
	
	/**
	 * Constructor.
	 */
	private DataVersionChecker(VersionListener listener) {
		this(listener, AppBase.getInstance().getVariantName());
	}
	
	/**
	 * Constructor.
	 */
	public DataVersionChecker(VersionListener listener, String tag) {
		this.listener = listener;
		this.appTag = tag;
		check();
	}
	
	
	//  helpers & worker methods ------------------------------------------------------
	
	private int dayOfYear() {
		Calendar today = Calendar.getInstance(TimeZone.getDefault());
		return today.get(Calendar.DAY_OF_YEAR);
	}
	
	private int optVersion(JSONObject json, String key, int def) {
		if (json == null) return def;
		int val = 0;
		try { val = json.getInt(key); } catch (Exception e) {};
		return (val != 0) ? val : def;
	}
	
	private File versionFile() {
		return StoragePaths.getCacheFile(appTag + "_version");
	}
	
	
	//  public methods ----------------------------------------------------------------
	
	public static DataVersionChecker getInstance() {
		return getInstance(null);
	}
	
	/**
	 * Main getter method.
	 * @param listener callback that might be called when result is ready
	 * @return instance
	 */
	public static DataVersionChecker getInstance(VersionListener listener) {
		if (instance == null || listener != null) {
			instance = new DataVersionChecker(listener);
		} else if (instance.loaded) {
			instance.listener = null;
			instance.notifyListener();
		} else {
			instance.check();
		}
		return instance;
	}
	
	/** notifies the callback if its available */
	private void notifyListener() {
		if (listener != null) listener.onVersionChecked(this);
	}
	
	/**
	 * Loads the persisted versions from the database. Or settings.
	 */
	private void loadStoredVersions() {
		Preferences settings = Preferences.getInstance();
		SettingsStore appSettings = Databases.getSettings();
		
		localInfo.mapVersion = appSettings.getInt(appTag + "_prefs_version_map");
		if (localInfo.mapVersion == 0) {
			localInfo.mapVersion = settings.getInt("prefs_version_map", 0);
			appSettings.setInt(appTag + "_prefs_version_map", localInfo.mapVersion);
		}
		
		localInfo.bookVersion = appSettings.getInt(appTag + "_prefs_version_book");
		if (localInfo.bookVersion == 0) {
			localInfo.bookVersion = settings.getInt("prefs_version_book", 0);
			appSettings.setInt(appTag + "_prefs_version_book", localInfo.bookVersion);
		}
		
		localInfo.dataVersion = appSettings.getInt(appTag + "_prefs_version_data");
		if (localInfo.dataVersion == 0) {
			localInfo.dataVersion = settings.getInt("prefs_version_data", 0);
			appSettings.setInt(appTag + "_prefs_version_data", localInfo.dataVersion);
		}
		
		localInfo.helpVersion = Databases.getSettings().getInt("prefs_version_help");
	}
	
	/**
	 * Converts to JSON and reads the version numbers from the server response.
	 * @param json server response as JSON
	 */
	private void parseVersions(String json) {
		if (json == null || json.length() == 0) return;
		
		try {
			JSONObject jobj = new JSONObject(json);
			
			JSONObject map = jobj.getJSONObject("map");
			remoteInfo.mapVersion = optVersion(map, "v", 0);
			remoteInfo.size = optVersion(map, "size", 0);
			
			JSONObject html = jobj.getJSONObject("html");
			remoteInfo.bookVersion = optVersion(html, "v", 0);
			
			JSONObject data = jobj.getJSONObject("data");
			remoteInfo.dataVersion = optVersion(data, "v", 0);
			
			JSONObject help = jobj.getJSONObject("help");
			if (help != null) {
				JSONObject android = help.getJSONObject("android");
				remoteInfo.helpVersion = optVersion(android, "v", 0);
				remoteInfo.urlPattern = android.getString("path") + "_%s." + android.getString("type");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Takes the local versions as the remote ones: nothing newer is known.
	 */
	private void useLocalVersions() {
		remoteInfo.bookVersion = localInfo.bookVersion;
		remoteInfo.dataVersion = localInfo.dataVersion;
		remoteInfo.mapVersion = localInfo.mapVersion;
		remoteInfo.helpVersion = localInfo.helpVersion;
	}
	
	/**
	 * Handles the response from server.
	 * @return TRUE if success
	 */
	private boolean handleResponse(WebResponse response) {
		if (response.getStatusCode() == WebResponse.StatusCodeType.OK) {
			String json = response.getBody();
			parseVersions(json);
			if (remoteInfo.isValid()) {
				FileUtils.writeText(versionFile(), json);
				
				loaded = true;
				notifyListener();
				return true;
			}
		}
		// a failed check knows of nothing newer
		useLocalVersions();
		notifyListener();
		return false;
	}
	
	/**
	 * Stores the remote book version as the local one.
	 */
	public static void saveBook() {
		if (instance == null) return;
		instance.localInfo.bookVersion = instance.remoteInfo.bookVersion;
		Databases.getSettings().setInt(AppBase.getInstance().getVariantName() + "_prefs_version_book", 
				instance.remoteInfo.bookVersion);
	}
	
	/**
	 * Stores the remote data version as the local one.
	 */
	public static void saveData() {
		if (instance == null) return;
		instance.localInfo.dataVersion = instance.remoteInfo.dataVersion;
		Databases.getSettings().setInt(AppBase.getInstance().getVariantName() + "_prefs_version_data", 
				instance.remoteInfo.dataVersion);
	}
	
	/**
	 * Stores the remote help version as the local one.
	 */
	public static void saveHelp() {
		if (instance == null) return;
		instance.localInfo.helpVersion = instance.remoteInfo.helpVersion;
		Databases.getSettings().setInt("prefs_version_help", instance.remoteInfo.helpVersion);
	}
	
	/**
	 * Stores the remote map version as the local one.
	 */
	public static void saveMap() {
		if (instance == null) return;
		instance.localInfo.mapVersion = instance.remoteInfo.mapVersion;
		Databases.getSettings().setInt(AppBase.getInstance().getVariantName() + "_prefs_version_map", 
				instance.remoteInfo.mapVersion);
	}
	
	// setter & getter
	
	public void setTag(String tag) {
		appTag = tag;
	}
	
	/**
	 * Sets a flag indicating that different between local and remote versions should be ignored!
	 */
	public void setForced(boolean flag) {
		forced = flag;
	}
	
	public VersionSet getLocalVersions() {
		return localInfo;
	}
	
	public String getTag() {
		return appTag;
	}
	
	public UpdateFlags getFlags() {
		if (flags == null) flags = new UpdateFlags();
		return flags;
	}

	public RemoteVersions getRemoteVersions() {
		return remoteInfo;
	}
	
	/**
	 * Returns <b>TRUE</b> if the remote version of the book in the cloud is greater then the local version.
	 * Always returns <b>TRUE</b> in the forced mode.
	 */
	public boolean isBookOutdated() {
		if (forced) return true;
		return (remoteInfo.bookVersion <= localInfo.bookVersion) ? false : true;
	}
	
	/**
	 * Returns <b>TRUE</b> if the version of adventures in the cloud is greater then the local version.
	 * Always returns <b>TRUE</b> in the forced mode.
	 */
	public boolean isDataOutdated() {
		if (forced) return true;
		if (remoteInfo.dataVersion <= localInfo.dataVersion) return false;
		if (AdventureService.isRunning()) return false;
		return true;
	}
	
	/**
	 * Returns <b>TRUE</b> if the version of the help files in the cloud is greater then the local version.
	 */
	public boolean isHelpOutdated() {
		return (remoteInfo.helpVersion > localInfo.helpVersion);
	}
	
	/**
	 * Returns <b>TRUE</b> if the version of the map in the cloud is greater then the local version
	 * and there is no download service running at the moment.
	 */
	public boolean isMapOutdated() {
		if (forced) return true;
		if (remoteInfo.mapVersion <= localInfo.mapVersion) return false;
		if (TileDownloadService.isRunning()) return false;
		return true;
	}
	
	/**
	 * Returns <b>TRUE</b> if the map, the book, the data or the help is outdated.
	 */
	public boolean isOutdated() {
		if (isMapOutdated()) return true;
		if (isBookOutdated()) return true;
		if (isDataOutdated()) return true;
		if (isHelpOutdated()) return true;
		return false;
	}
	
	/**
	 * Checks if there are new versions. Uses the cached result if already checked today.
	 */
	public void check() {
		check(false);
	}
	
	/**
	 * Checks if there are new versions. Uses the cached result if already checked today.
	 * @param isDebug if <b>TRUE</b> the server is always asked
	 */
	public void check(boolean isDebug) {
		loadStoredVersions();
		Preferences settings = Preferences.getInstance();
		int day = dayOfYear();
		final String key = appTag + "_prefs_version_day";
		int savedDay = settings.getInt(key, -1);
		
		// use the cached result of today
		if (!isDebug && savedDay == day) {
			useLocalVersions();
			parseVersions(FileUtils.readText(versionFile()));
			loaded = true;
			notifyListener();
			return;
		}
		
		// get new version
		WebClient client = new WebClient();
		client.setListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				try {
					if (handleResponse(response)) settings.putInt(key, day);
				} catch (Exception e) {
					// ignored
				}
			}
		});
		client.get(DataServer.resolve("http://data-versions.example/wms/mobileApps/dataVersion.php?tag=" + appTag));
	}

	
}
