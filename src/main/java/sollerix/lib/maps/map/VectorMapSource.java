package sollerix.lib.maps.map;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.activities.ActivityMap;
import sollerix.lib.maps.map.base.AdmTileSource;
import sollerix.lib.maps.map.base.MapGroup;
import sollerix.lib.maps.map.base.MapHeaderInfo;
import sollerix.lib.maps.map.base.MapInfo;
import sollerix.lib.maps.map.base.MapSourceSet;
import sollerix.lib.net.DataServer;
import sollerix.lib.net.WebClient;
import sollerix.lib.net.WebResponse;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.DialogTitles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import java.io.File;

import org.json.JSONObject;

/**
 * Lists locally stored vector map files (.map and .adm)
 */
public class VectorMapSource extends MapGroup {

	static String mapDirectory;
	private String label;
	private static String mapName;
	private static boolean enabled;

	private VectorMapSource() {}

	public VectorMapSource(Context context) {
		label = context.getString(R.string.label_vector);
	}

	private void addMapFile(MapSourceSet list, File file) {
		if (!file.exists() || file.isDirectory()) return;

		boolean isContinental = false;
		if (file.getName().endsWith(".map")) isContinental = false;
		else if (file.getName().endsWith(".adm")) isContinental = true;
		else return;

		addMapSource(list, file, isContinental);
	}

	private void addMapSource(MapSourceSet list, File file, boolean isContinental) {
		if (isContinental) {
			AdmTileSource fileSource = new AdmTileSource();
			fileSource.setMapFile(file.getAbsolutePath());
			if (fileSource.open().isSuccess()) {
				LocalVectorMapSource vectorSource = new LocalVectorMapSource(AppBase.getContext(), file.getName(), file.getAbsolutePath(), fileSource.getZoomLevelMin(), fileSource.getZoomLevelMax(), isContinental);
				MapHeaderInfo headerInfo = fileSource.getReader().getHeader();
				vectorSource.setVersionLabel("Cartoware v" + headerInfo.versionMajor + "." + headerInfo.versionMinor);
				list.add(vectorSource);
				selectDefaultFile(file);
			}
			fileSource.close();
		} else {
			org.oscim.tiling.source.mapfile.MapFileTileSource fileSource = new org.oscim.tiling.source.mapfile.MapFileTileSource();
			fileSource.setMapFile(file.getAbsolutePath());
			if (fileSource.open().isSuccess()) {
				list.add( new LocalVectorMapSource(AppBase.getContext(), file.getName(), file.getAbsolutePath(), fileSource.getZoomLevelMin(), fileSource.getZoomLevelMax(), isContinental) );
				selectDefaultFile(file);
			}
			fileSource.close();
		}
	}

	/**
	 * Asks the map server for a newer version of the configured vector map.
	 * If a newer version is found, asks user for confirmation
	 * and starts the download (see #startDownload)
	 */
	public static void checkForUpdates(final ActivityMap map) {

		if (mapName == null) return;

		String[] parts = mapName.split("-");
		if (parts.length < 2) return;
		String mapType = parts[0];
		String regionName = parts[1];

		WebClient client = new WebClient();
		client.setListener(new WebClient.ResponseListener() {
			@Override
			public void onResponse(WebResponse response) {
				onMapsResponse(map, response);
			}
		});

		client.get(DataServer.resolve(String.format("http://203.0.113.10/wms/mobileApps/maps.php?type=%s&region=%s", mapType, regionName)));
	}

	/* If no tile source is chosen yet and the file matches the configured map name,
	 * sets this file as the tile source */
	private void selectDefaultFile(File file) {
		if (mapName == null) return;

		String fileName = file.getName();
		int pointIndex = fileName.lastIndexOf(".");
		String fileId = pointIndex > 0 ? fileName.substring(0, pointIndex) : fileName;

		if (fileId.equals(mapName)) {
			Preferences prefs = Preferences.getInstance();
			if (prefs.getTileSourceOrDefault("").length() == 0) {
				prefs.setTileSource( file.getName() );
				setStoredVersion(1);
			}
		}
	}

	/**
	 * Starts VectorMapDownloader service to download map file (chosen by /maps.php server script)
	 * @param version Number, identifying version of remote map file
	 * @param remoteFile Remote file name
	 */
	private static void startDownload(ActivityMap map, int version, String remoteFile) {
		Intent serviceIntent = new Intent(map, VectorMapDownloader.class);
		serviceIntent.putExtra("args_version", version);
		serviceIntent.putExtra("args_remote_file", remoteFile);
		serviceIntent.putExtra("args_map_name", mapName);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			map.startForegroundService(serviceIntent);
		} else {
			map.startService(serviceIntent);
		}
	}

	/**
	 * Gets the .adc file belonging to a vector map file, if it exists
	 */
	public static File getAdcFile(String mapFile) {
		return fileWithExtension(mapFile, ".adc");
	}

	/**
	 * Gets configured vector map name
	 */
	public static String getMapName() {
		if (mapName != null) return mapName;
		return null;
	}

	public static int getStoredVersion() {
		if (mapName == null) return 0;
		Preferences prefs = Preferences.getInstance();
		return prefs.getInt(mapName + "_vector_map_version", 0);
	}

	private static File fileWithExtension(String mapFile, String ext) {
		if (mapFile == null) return null;
		if (!mapFile.endsWith(".map") && !mapFile.endsWith(".adm")) return null;
		File adc = new File(mapFile.substring(0, mapFile.length() - 4) + ext);
		return adc.exists() ? adc : null;
	}

	/**
	 * Gets absolute path to directory, where vector map files are stored
	 */
	public static String getMapDirectory() {
		return mapDirectory;
	}

	/**
	 * Gets the .ads file belonging to a .map vector map file, if it exists
	 */
	public static File getAdsFile(String mapFile) {
		if (mapFile == null) return null;
		if (!mapFile.endsWith(".map")) return null;
		File ads = new File(mapFile.substring(0, mapFile.length() - 4) + ".ads");
		return ads.exists() ? ads : null;
	}

	/**
	 * Gets the .adt file belonging to a vector map file, if it exists
	 */
	public static File getAdtFile(String mapFile) {
		return fileWithExtension(mapFile, ".adt");
	}

	/**
	 * Looks for "vector:region" filter entry, and if found stores it as current map name.
	 */
	public static void initialize() {
		String savedName = Preferences.getCurrentMapPath();
		if (savedName == null) return;
		mapDirectory = savedName;

		// Vector maps are enabled by application configuration or by a vector map filter entry
		if (Shared.AppConfig.isMapAllowed("vector")) enabled = true;

		String filter = null;
		for (String entry: Shared.AppConfig.getMapFilter()) {
			if (entry.startsWith("vector:")) {
				filter = entry.substring("vector:".length());
				break;
			}
		}

		if (filter == null) return;
		enabled = true;
		mapName = filter;

		// If user didn't choose other map source, set vector map source as chosen one
		if (Preferences.getInstance().getTileSourceOrDefault("").length() == 0) {
			VectorMapSource tmp = new VectorMapSource();
			tmp.loadSources();
		}
	}

	private static void onMapsResponse(ActivityMap map, WebResponse response) {

		if (response.getStatusCode() != WebResponse.StatusCodeType.OK) return;
		String body = response.getBody();
		if (body == null || body.length() == 0) return;

		int remoteVersion = 0;
		String remoteFile = null;
		int currentVersion = getStoredVersion();

		try {
			JSONObject answer = new JSONObject(body);
			remoteVersion = answer.getInt("version");
			remoteFile = answer.getString("file");
		} catch (Exception e) {
			// Malformed responses are ignored
		}

		if (remoteVersion <= currentVersion) {
			return;
		}

		if (remoteFile == null || remoteFile.length() == 0) return;

		// Asking user to confirm beginning of download
		int actionId = currentVersion == 0 ? R.string.msg_download_map_new : R.string.msg_download_map_update;
		View titleView = DialogTitles.createTitleView(map.getLayoutInflater(), R.drawable.ic_launcher, map.getString(R.string.app_name));

		final int version = remoteVersion;
		final String fileName = remoteFile;
		new AlertDialog.Builder(map)
				.setMessage("\n" + map.getString(actionId) + "\n")
					.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startDownload(map, version, fileName);
						}
					})
					.setNegativeButton(R.string.label_no, null)
				.setCustomTitle( titleView )
				.show();
	}

	/**
	 * Stores version of currently downloaded vector map file
	 * @param version Version number
	 */
	public static void setStoredVersion(int version) {
		if (mapName == null) return;
		Preferences prefs = Preferences.getInstance();
		prefs.putInt(mapName + "_vector_map_version", version);
	}

	public static boolean isEnabled() {
		return enabled;
	}

	@Override
	public String getName() {
		return label;
	}

	@Override
	protected MapSourceSet loadSources() {
		MapSourceSet list = new MapSourceSet();

		File mapDir = new File(mapDirectory);
		if (mapDir.exists() && !mapDir.isDirectory()) {
			return list;
		}

		if (!mapDir.exists()) {
			mapDir.mkdirs();
			mapDir.mkdir();
		}

		if (!mapDir.exists()) return list;

		File[] files = mapDir.listFiles();
		if (files == null) return list;
		for (File f: files) {
			addMapFile(list, f);
		}

		return list;
	}

	public String getCurrentMapName() {
		for (MapInfo source: loadSources()) {
			String fileName = source.getId();
			int pointIndex = fileName.lastIndexOf(".");
			String baseName = (pointIndex > 0) ? fileName.substring(0, pointIndex) : fileName;
			if (baseName.equals(VectorMapSource.getMapName())) {
				return source.getId();
			}
		}

		return null;
	}
}
