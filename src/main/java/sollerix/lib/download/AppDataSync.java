package sollerix.lib.download;

import sollerix.lib.Shared;
import sollerix.lib.appvariant.AppList;
import sollerix.lib.db.lib.JsonDataObject;

import android.os.Handler;

import java.io.File;

import org.json.JSONObject;

/**
 * Handles updates of application data.
 */
public class AppDataSync implements AdventuresDownloadTask.AdventuresCallback {
	
	//  callback interfaces -----------------------------------------------------------
	
	public interface AppsMergeListener {
		void onAppsChanged(AppList original, AppList updated);
	}
	
	public interface DataVersionCallback {
		void onVersionReady(DataVersionChecker versions);
	}
	
	
	//  fields ------------------------------------------------------------------------
	
	private int index = -1;
	
	private AppsMergeListener listener;
	private DataVersionCallback callback;
	
	private String[] tags;
	private String path;
	
	
	//  constructors ------------------------------------------------------------------
	
	/**
	 * Creates a new synchronization object.
	 * @param path path passed to the download task
	 * @param listener callback receiving the final merged result
	 */
	public AppDataSync(String path, AppsMergeListener listener) {
		this.path = path;
		this.listener = listener;
	}
	
	/**
	 * Creates a new synchronization object.
	 * @param tags list of application tags
	 * @param callback version callback for each request
	 */
	public AppDataSync(String[] tags, DataVersionCallback callback) {
		this.tags = tags;
		this.callback = callback;
	}
	
	
	//  helper methods ----------------------------------------------------------------
	
	private void advance() {
		index++;
		if (index >= tags.length) return;
		final String tag = tags[index];
		startCheck(tag);
	}
	
	private void startCheck(final String tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new DataVersionChecker(new DataVersionChecker.VersionListener() {
					@Override
					public void onVersionChecked(DataVersionChecker checker) {
						onChecked(checker);
					}
				}, tag);
			}
		}).run();
	}
	
	private void onChecked(DataVersionChecker checker) {
		// notify callback
		if (callback != null) callback.onVersionReady(checker);
		
		// advance to the loading the next
		advance();
	}
	
	
	// implementation of AdventuresCallback -----------------------------------------
	
	@Override
	public void onError(String msg) {
		
	}
	
	@Override
	public void onProgress(int progress) {
		
	}
	
	@Override
	public void onSuccess(String filename) {
		if (listener == null) return;
		
		File file = new File(filename);
		if (!file.exists()) return;
		JSONObject json = JsonDataObject.getJson(file, "apps");
		if (json == null) return;
		
		AppList oldApps = AppList.loadSavedApps(true);
		AppList newApps = AppList.createFromJson(json, true);
		file.delete();
		if (oldApps.size() == newApps.size()) return;
		
		listener.onAppsChanged(oldApps, newApps);
	}
	
	
	//  public methods ----------------------------------------------------------------
	
	public void start() {
		if (path == null || path.length() == 0) return;
		if (listener == null) return;
		new AdventuresDownloadTask(this).execute(path);
	}
	
	public void startDelayed() {
		if (!Shared.AppConfig.isSupportsRegion()) return;
		if (tags == null || tags.length == 0) return;
		if (callback == null) return;
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				advance(); 
			}
		}, 1000);
	}
	
	
}
