package sollerix.lib.net;

import sollerix.lib.settings.Preferences;

/**
 * The data-server setting (preference "data_server", e.g. http://127.0.0.1:8080) points every URL
 * the app fetches - tiles, maps, data, adventures, routing, login - at that server: a URL passed
 * through resolve() keeps its path and query but goes to that server. When the setting is unset,
 * the fixed addresses the code names (203.0.113.x) go to this machine; other URLs stay as they are.
 */
public class DataServer {

	public static final String PREFERENCE = "data_server";
	private static final String LOCAL = "http://127.0.0.1:8080";

	public static String resolve(String url) {
		if (url == null) return null;
		String server = Preferences.getInstance().getString(PREFERENCE, "");
		int hostStart = url.indexOf("://");
		if (hostStart < 0) return url;
		int pathStart = url.indexOf('/', hostStart + 3);
		String host = pathStart < 0 ? url.substring(hostStart + 3) : url.substring(hostStart + 3, pathStart);
		if (server == null || server.length() == 0) {
			if (!host.startsWith("203.0.113.")) return url;
			server = LOCAL;
		}
		if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}
}
