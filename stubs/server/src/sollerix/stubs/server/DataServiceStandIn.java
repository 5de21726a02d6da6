/*
 * STAND-IN for the maker's data service, which can't be had here: the hosts the app names
 * (https://mapservice.example/, the *.example hosts and the fixed address 203.0.113.10). It is a
 * small HTTP server on 127.0.0.1 that answers the requests the app sends, computed from a folder
 * of data files. The app reaches it through sollerix.lib.net.DataServer.resolve(url): point the
 * preference "data_server" at getUrl().
 *
 *   DataServiceStandIn server = DataServiceStandIn.start(folder);   // a free port
 *   ... server.getUrl() ... server.getRequests() ... getAuthorization(i) ... getBody(i) ... server.stop();
 *   java ... sollerix.stubs.server.DataServiceStandIn FOLDER [PORT]  // from the command line
 *
 * Answers (by the last part of the path; anything else is a file of the folder at the URL's path,
 * e.g. /apps/<variant>/<name>.dat, /apps/user_manual/..., /<variant>/<variant>.xml, photos, /files/):
 *   dataVersion.php?tag=T            versions.properties (T.map, T.map.size, T.html, T.data, T.help,
 *                                     help.path, help.type) -> {"map":{"v","size"},"html":{"v"},...}
 *   get_adventures_by_tag_android.php?tag=T   adventures/T.json; an unknown &uuid= is refused (403)
 *   get_adventures_in_bbox.php?bbox=minLon,minLat,maxLon,maxLat   the "advs" of all adventures/*.json
 *                                     whose "bbox" (or x/y) lies in the box
 *   read_adventure.php?name=N        adventure/N (the adventure's details file)
 *   getPoisOfPath.php (POST data={"type":"buffer","radius":R,"coordinates":[[lon,lat,alt],..],
 *                                     "exclude":{"points":{"type":[..],"osm_type":[..]}}})
 *                                     the "places" and "pois" of pois.json within R degrees of the path
 *   maps.php?type=T&region=R         the newest files/T-R_<version>.map -> {"version":N,"file":name}
 *   wmsolv3xyz2.php?z&x&y&t          tiles/t/z/x/y.png, else a 256x256 PNG drawn for that tile
 *   /map_zip/T_M.map                 the map archive: the drawn tiles over adventures/T.json's extent
 *   .../z/x/y.png (tile templates)   the file at that path, else a drawn tile as above
 *   nav_length.php?lon1&lat1&lon2&lat2   "length-seconds" (m, s) per route type 0..5, comma-separated
 *   nav.php?...&filetype=TML, route.php?flat&flon&tlat&tlon (KML, km), route?start=lon,lat&end=lon,lat
 *                                     (OpenLS XML): a route along the straight line between the points
 *   /login (POST {"u","p","a"})      accounts.json -> {"username","exp","token"} or {"auth":false,...}
 *   /api/V/U/ios/register/H          a known user U and a hex device hash H -> {"ck":uuid}
 *   user.php (POST {"id":mail,"command":C,"data":{...}})  register, login, addDevice,
 *                                     removeDevice, userPosition -> {"response":"ok"|"error",...}
 * accounts.json: {"mail":{"password":..,"firstName":..,"lastName":..,"username":..}}.
 */
package sollerix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataServiceStandIn {

	private final File root;
	private final HttpServer server;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final List<String> authorizations = new ArrayList<>();
	private final List<String> bodies = new ArrayList<>();
	private final Set<String> issuedKeys = Collections.synchronizedSet(new HashSet<>());
	private final Map<String, Set<String>> devices = Collections.synchronizedMap(new HashMap<>());
	private JSONObject accounts;

	private DataServiceStandIn(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server for the folder on 127.0.0.1 at a free port. */
	public static DataServiceStandIn start(File root) throws IOException {
		return new DataServiceStandIn(root, 0);
	}

	public static void main(String[] args) throws IOException {
		DataServiceStandIn s = new DataServiceStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("data service stand-in at " + s.getUrl() + " serving " + s.root.getAbsolutePath());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The requests answered so far, as "METHOD path?query". */
	public List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** The "Authorization" header of the request at that index of getRequests(), or null. */
	public String getAuthorization(int index) {
		synchronized (requests) {
			return authorizations.get(index);
		}
	}

	/** The body the request at that index of getRequests() sent ("" for none). */
	public String getBody(int index) {
		synchronized (requests) {
			return bodies.get(index);
		}
	}

	public void stop() {
		server.stop(0);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> q = parseQuery(query);
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		synchronized (requests) {
			requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
			authorizations.add(ex.getRequestHeaders().getFirst("Authorization"));
			bodies.add(body);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			if (name.equals("dataVersion.php")) dataVersion(ex, q.get("tag"));
			else if (name.equals("get_adventures_by_tag_android.php")) adventuresByTag(ex, q);
			else if (name.equals("get_adventures_in_bbox.php")) adventuresInBox(ex, q.get("bbox"));
			else if (name.equals("read_adventure.php")) sendFile(ex, new File(root, "adventure"), q.get("name"));
			else if (name.equals("getPoisOfPath.php")) poisOfPath(ex, body);
			else if (name.equals("maps.php")) mapVersion(ex, q.get("type"), q.get("region"));
			else if (name.equals("wmsolv3xyz2.php")) tile(ex, q);
			else if (path.matches(".*/\\d+/\\d+/\\d+\\.(png|jpg)") && !new File(root, decode(path)).isFile()) tile(ex, zxy(path));
			else if (path.matches("/map_zip/[^/_]+_[^/]+\\.map") && !new File(root, decode(path)).isFile()) mapArchive(ex, name);
			else if (name.equals("nav_length.php")) routeLengths(ex, q);
			else if (name.equals("nav.php")) route(ex, "tml", q.get("lat1"), q.get("lon1"), q.get("lat2"), q.get("lon2"));
			else if (name.equals("route.php")) route(ex, "kml", q.get("flat"), q.get("flon"), q.get("tlat"), q.get("tlon"));
			else if (path.equals("/route")) route(ex, "xls", q.get("start").split(",")[1], q.get("start").split(",")[0], q.get("end").split(",")[1], q.get("end").split(",")[0]);
			else if (path.equals("/login")) login(ex, new JSONObject(body));
			else if (path.matches("/api/[^/]+/[^/]+/ios/register/[^/]*")) register(ex, path.split("/"));
			else if (name.equals("user.php")) account(ex, new JSONObject(body.startsWith("data=") ? decode(body.substring(5)) : body));
			else sendFile(ex, root, decode(path));
		} catch (Exception e) {
			send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ---------------------------------------------------------------- handlers

	private void dataVersion(HttpExchange ex, String tag) throws Exception {
		Properties v = versions();
		if (tag == null || v.getProperty(tag + ".data") == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		JSONObject reply = new JSONObject()
				.put("map", new JSONObject().put("v", num(v, tag + ".map")).put("size", num(v, tag + ".map.size")))
				.put("html", new JSONObject().put("v", num(v, tag + ".html")))
				.put("data", new JSONObject().put("v", num(v, tag + ".data")))
				.put("help", new JSONObject().put("android", new JSONObject().put("v", num(v, tag + ".help"))
						.put("path", v.getProperty("help.path", "apps/user_manual/user_manual")).put("type", v.getProperty("help.type", "dat"))));
		sendJson(ex, 200, reply);
	}

	private void adventuresByTag(HttpExchange ex, Map<String, String> q) throws Exception {
		String uuid = q.get("uuid");
		if (uuid != null && !issuedKeys.contains(uuid)) {
			sendJson(ex, 403, new JSONObject().put("error", "device not registered"));
			return;
		}
		sendFile(ex, new File(root, "adventures"), q.get("tag") + ".json");
	}

	private void adventuresInBox(HttpExchange ex, String bbox) throws Exception {
		String[] b = bbox.split(",");
		double minLon = Double.parseDouble(b[0]), minLat = Double.parseDouble(b[1]);
		double maxLon = Double.parseDouble(b[2]), maxLat = Double.parseDouble(b[3]);
		JSONObject found = new JSONObject();
		File[] files = new File(root, "adventures").listFiles((d, n) -> n.endsWith(".json"));
		for (File f : files == null ? new File[0] : files) {
			JSONObject advs = new JSONObject(readText(f)).optJSONObject("advs");
			if (advs == null) continue;
			for (Iterator<String> it = advs.keys(); it.hasNext(); ) {
				String key = it.next();
				JSONObject adv = advs.getJSONObject(key);
				double[] box = adventureBox(adv);
				if (box != null && box[0] <= maxLat && box[2] >= minLat && box[1] <= maxLon && box[3] >= minLon)
					found.put(key, adv);
			}
		}
		sendJson(ex, 200, new JSONObject().put("advs", found));
	}

	/** minLat, minLon, maxLat, maxLon of an adventure: its "bbox" "(lat lon,lat lon)", else its x/y. */
	private static double[] adventureBox(JSONObject adv) throws Exception {
		String text = adv.optString("bbox", "");
		int open = text.indexOf('('), close = text.indexOf(')', open + 1);
		if (open >= 0 && close > open) {
			String[] corners = text.substring(open + 1, close).split(",");
			String[] a = corners[0].trim().split("\\s+"), c = corners[1].trim().split("\\s+");
			double lat1 = Double.parseDouble(a[0]), lon1 = Double.parseDouble(a[1]);
			double lat2 = Double.parseDouble(c[0]), lon2 = Double.parseDouble(c[1]);
			return new double[] {Math.min(lat1, lat2), Math.min(lon1, lon2), Math.max(lat1, lat2), Math.max(lon1, lon2)};
		}
		if (!adv.has("x") || !adv.has("y")) return null;
		double x = adv.optDouble("x"), y = adv.optDouble("y");
		return new double[] {y, x, y, x};
	}

	private void poisOfPath(HttpExchange ex, String body) throws Exception {
		String form = body.startsWith("data=") ? body.substring(5) : body;
		JSONObject request = new JSONObject(form.startsWith("%7B") ? decode(form) : form);
		double radius = request.getDouble("radius");
		JSONArray path = request.getJSONArray("coordinates");
		JSONObject exclude = request.optJSONObject("exclude") == null ? null : request.getJSONObject("exclude").optJSONObject("points");
		Set<String> noTypes = new HashSet<>(), noOsmTypes = new HashSet<>();
		if (exclude != null) {
			JSONArray t = exclude.optJSONArray("type"), o = exclude.optJSONArray("osm_type");
			for (int i = 0; t != null && i < t.length(); i++) noTypes.add(t.get(i).toString());
			for (int i = 0; o != null && i < o.length(); i++) noOsmTypes.add(o.getString(i));
		}
		JSONObject base = new JSONObject(readText(new File(root, "pois.json")));
		JSONObject reply = new JSONObject();
		for (String group : new String[] {"places", "pois"}) {
			JSONArray in = base.optJSONArray(group), out = new JSONArray();
			for (int i = 0; in != null && i < in.length(); i++) {
				JSONObject p = in.getJSONObject(i);
				if (noTypes.contains(p.opt("code") == null ? "" : p.get("code").toString())) continue;
				if (noOsmTypes.contains(p.optString("osm_type"))) continue;
				if (distanceToPath(p.getDouble("x"), p.getDouble("y"), path) <= radius) out.put(p);
			}
			reply.put(group, out);
		}
		sendJson(ex, 200, reply);
	}

	/** The distance in degrees from (x, y) to the nearest segment of the path [[lon,lat,alt],...]. */
	private static double distanceToPath(double x, double y, JSONArray path) throws Exception {
		double best = Double.MAX_VALUE;
		for (int i = 0; i < path.length(); i++) {
			JSONArray a = path.getJSONArray(i), b = path.getJSONArray(Math.min(i + 1, path.length() - 1));
			double ax = a.getDouble(0), ay = a.getDouble(1), dx = b.getDouble(0) - ax, dy = b.getDouble(1) - ay;
			double len = dx * dx + dy * dy;
			double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
			best = Math.min(best, Math.hypot(x - (ax + t * dx), y - (ay + t * dy)));
		}
		return best;
	}

	private void mapVersion(HttpExchange ex, String type, String region) throws Exception {
		String prefix = type + "-" + region + "_";
		String file = null;
		int version = 0;
		File[] files = new File(root, "files").listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(".map"));
		for (File f : files == null ? new File[0] : files) {
			String v = f.getName().substring(prefix.length(), f.getName().length() - 4);
			if (v.matches("\\d+") && Integer.parseInt(v) > version) {
				version = Integer.parseInt(v);
				file = f.getName();
			}
		}
		if (file == null) sendJson(ex, 404, new JSONObject().put("version", 0));
		else sendJson(ex, 200, new JSONObject().put("version", version).put("file", file));
	}

	private void tile(HttpExchange ex, Map<String, String> q) throws Exception {
		int z = Integer.parseInt(q.get("z")), x = Integer.parseInt(q.get("x")), y = Integer.parseInt(q.get("y"));
		if (z < 0 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		File file = new File(root, "tiles/" + q.get("t") + "/" + z + "/" + x + "/" + y + ".png");
		send(ex, 200, "image/png", file.exists() ? Files.readAllBytes(file.toPath()) : drawTile(z, x, y));
	}

	/** A 256x256 PNG for the tile: a colour by its place, its border and its z/x/y. */
	private static byte[] drawTile(int z, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB(((x + y) % 12) / 12f, 0.3f, 0.95f)));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.drawString(z + "/" + x + "/" + y, 8, 20);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * /map_zip/T_M.map: the map archive of app tag T, the tiles over the extent of adventures/T.json
	 * at zooms 10 to 13: version (T.map), name, min and max zoom, then zoom, x, y, length and PNG of
	 * each tile, ended by a zoom of 0.
	 */
	private void mapArchive(HttpExchange ex, String name) throws Exception {
		String tag = name.substring(0, name.indexOf('_'));
		JSONObject extent = new JSONObject(readText(new File(root, "adventures/" + tag + ".json"))).getJSONObject("extent");
		Properties v = versions();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		byte[] title = name.getBytes(StandardCharsets.UTF_8);
		out.writeInt(num(v, tag + ".map"));
		out.writeInt(title.length);
		out.write(title);
		out.writeByte(10);
		out.writeByte(13);
		for (int z = 10; z <= 13; z++) {
			int n = 1 << z;
			int x1 = (int) ((extent.getDouble("minx") + 180) / 360 * n), x2 = (int) ((extent.getDouble("maxx") + 180) / 360 * n);
			int y1 = tileY(extent.getDouble("maxy"), n), y2 = tileY(extent.getDouble("miny"), n);
			for (int x = x1; x <= x2; x++)
				for (int y = y1; y <= y2; y++) {
					byte[] png = drawTile(z, x, y);
					out.writeInt(z);
					out.writeInt(x);
					out.writeInt(y);
					out.writeInt(png.length);
					out.write(png);
				}
		}
		out.writeInt(0);
		send(ex, 200, "application/octet-stream", bytes.toByteArray());
	}

	private static int tileY(double lat, int n) {
		double r = Math.toRadians(lat);
		return (int) ((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n);
	}

	/** Walking, or driving at 60, 50, 40, 30, 20 km/h by route type 0..4; type 5 is hiking at 4 km/h. */
	private static final double[] ROUTE_SPEEDS = {60, 50, 40, 30, 20, 4};
	private static final int ROUTE_POINTS = 11;

	private void routeLengths(HttpExchange ex, Map<String, String> q) throws Exception {
		double metres = metres(Double.parseDouble(q.get("lat1")), Double.parseDouble(q.get("lon1")),
				Double.parseDouble(q.get("lat2")), Double.parseDouble(q.get("lon2")));
		StringBuilder reply = new StringBuilder();
		for (double speed : ROUTE_SPEEDS)
			reply.append(reply.length() == 0 ? "" : ",").append(Math.round(metres)).append('-').append(Math.round(metres / (speed / 3.6)));
		send(ex, 200, "text/plain", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A route of ROUTE_POINTS points from (lat1, lon1) to (lat2, lon2), as TML, YOURS KML or OpenLS XML. */
	private void route(HttpExchange ex, String format, String lat1, String lon1, String lat2, String lon2) throws Exception {
		double aLat = Double.parseDouble(lat1), aLon = Double.parseDouble(lon1), bLat = Double.parseDouble(lat2), bLon = Double.parseDouble(lon2);
		double metres = metres(aLat, aLon, bLat, bLon), seconds = metres / (ROUTE_SPEEDS[5] / 3.6);
		StringBuilder points = new StringBuilder();
		long lastX = 0, lastY = 0;
		for (int i = 0; i < ROUTE_POINTS; i++) {
			double lat = aLat + (bLat - aLat) * i / (ROUTE_POINTS - 1), lon = aLon + (bLon - aLon) * i / (ROUTE_POINTS - 1);
			long x = Math.round(lon * 1e5), y = Math.round(lat * 1e5);
			if (format.equals("tml")) points.append(i == 0 ? String.format(Locale.US, "%.5f#%.5f#0", x / 1e5, y / 1e5) : " " + (x - lastX) + "#" + (y - lastY) + "#0");
			else if (format.equals("kml")) points.append(String.format(Locale.US, "%.6f,%.6f%n", lon, lat));
			else points.append(String.format(Locale.US, "<gml:pos>%.6f %.6f</gml:pos>", lon, lat));
			lastX = x;
			lastY = y;
		}
		String reply;
		if (format.equals("tml"))
			reply = String.format(Locale.US, "<TML><multiplier>0.00001</multiplier><extentleft>%.5f</extentleft><extentright>%.5f</extentright>"
					+ "<extenttop>%.5f</extenttop><extentbottom>%.5f</extentbottom><XYZM>%s</XYZM></TML>",
					Math.min(aLon, bLon), Math.max(aLon, bLon), Math.max(aLat, bLat), Math.min(aLat, bLat), points);
		else if (format.equals("kml"))
			reply = String.format(Locale.US, "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Document><distance>%.3f</distance>"
					+ "<traveltime>%d</traveltime><Folder><Placemark><LineString><coordinates>%n%s</coordinates></LineString></Placemark></Folder></Document></kml>",
					metres / 1000, Math.round(seconds), points);
		else
			reply = String.format(Locale.US, "<xls:XLS xmlns:xls=\"http://www.opengis.net/xls\" xmlns:gml=\"http://www.opengis.net/gml\"><xls:Response>"
					+ "<xls:DetermineRouteResponse><xls:RouteSummary><xls:TotalTime>PT%dM</xls:TotalTime><xls:TotalDistance uom=\"M\" value=\"%.1f\"/>"
					+ "<xls:BoundingBox><gml:pos>%.6f %.6f</gml:pos><gml:pos>%.6f %.6f</gml:pos></xls:BoundingBox></xls:RouteSummary>"
					+ "<xls:RouteGeometry><gml:LineString>%s</gml:LineString></xls:RouteGeometry></xls:DetermineRouteResponse></xls:Response></xls:XLS>",
					Math.round(seconds / 60), metres, Math.min(aLon, bLon), Math.min(aLat, bLat), Math.max(aLon, bLon), Math.max(aLat, bLat), points);
		send(ex, 200, "text/xml", reply.getBytes(StandardCharsets.UTF_8));
	}

	/** The great-circle distance in metres. */
	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private void login(HttpExchange ex, JSONObject request) throws Exception {
		String user = request.optString("u");
		String mail = findAccount(user);
		JSONObject account = mail == null ? null : accounts().getJSONObject(mail);
		if (account == null || !account.optString("password").equals(request.optString("p"))) {
			sendJson(ex, 200, new JSONObject().put("auth", false).put("message", "Wrong user name or password"));
			return;
		}
		String username = account.optString("username", mail);
		sendJson(ex, 200, new JSONObject().put("username", username)
				.put("exp", System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
				.put("token", UUID.nameUUIDFromBytes((username + ":" + account.optString("password")).getBytes(StandardCharsets.UTF_8)).toString()));
	}

	/** /api/<variant>/<user>/ios/register/<hash> */
	private void register(HttpExchange ex, String[] parts) throws Exception {
		String variant = parts[2], user = decode(parts[3]), hash = parts.length > 6 ? parts[6] : "";
		if (findAccount(user) == null || !hash.matches("[0-9a-fA-F]+")) {
			sendJson(ex, 403, new JSONObject().put("ck", ""));
			return;
		}
		String key = UUID.nameUUIDFromBytes((variant + "/" + user + "/" + hash).getBytes(StandardCharsets.UTF_8)).toString();
		issuedKeys.add(key);
		sendJson(ex, 200, new JSONObject().put("ck", key));
	}

	private void account(HttpExchange ex, JSONObject request) throws Exception {
		String mail = decode(request.optString("id"));
		String command = request.optString("command");
		JSONObject data = request.optJSONObject("data") == null ? new JSONObject() : request.getJSONObject("data");
		JSONObject accounts = accounts();
		JSONObject account = accounts.optJSONObject(mail);
		JSONObject reply = new JSONObject().put("response", "ok");
		if (command.equals("register")) {
			if (account != null) reply = error("An account with this e-mail exists");
			else if (!mail.contains("@")) reply = error("Invalid e-mail address");
			else if (decode(data.optString("password")).length() < 4) reply = error("The password is too short");
			else accounts.put(mail, new JSONObject().put("password", decode(data.optString("password")))
						.put("firstName", decode(data.optString("firstName"))).put("lastName", decode(data.optString("lastName"))));
		} else if (account == null) {
			reply = error("Unknown account");
		} else if (command.equals("login")) {
			if (!account.optString("password").equals(decode(data.optString("password")))) reply = error("Wrong password");
			else reply.put("data", new JSONObject().put("firstName", encode(account.optString("firstName"))).put("lastName", encode(account.optString("lastName"))));
		} else if (command.equals("addDevice")) {
			if (decode(data.optString("deviceId")).isEmpty()) reply = error("No device");
			else devices.computeIfAbsent(mail, k -> new HashSet<>()).add(decode(data.optString("deviceId")));
		} else if (command.equals("removeDevice")) {
			Set<String> own = devices.get(mail);
			if (own == null || !own.remove(decode(data.optString("deviceId")))) reply = error("Unknown device");
		} else if (command.equals("userPosition")) {
			double lat = data.optDouble("latitude", Double.NaN), lon = data.optDouble("longitude", Double.NaN);
			if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) reply = error("Invalid position");
			else if (decode(data.optString("deviceId")).isEmpty()) reply = error("No device");
			else account.put("position", new JSONArray().put(lat).put(lon).put(data.optLong("time")));
		} else {
			reply = error("Unknown command " + command);
		}
		sendJson(ex, 200, reply);
	}

	// ---------------------------------------------------------------- helpers

	/** z, x, y and the tile set (the path before them) of a ".../z/x/y.png" path. */
	private static Map<String, String> zxy(String path) {
		String[] p = path.substring(0, path.lastIndexOf('.')).split("/");
		Map<String, String> q = new HashMap<>();
		q.put("z", p[p.length - 3]);
		q.put("x", p[p.length - 2]);
		q.put("y", p[p.length - 1]);
		q.put("t", String.join("_", java.util.Arrays.copyOfRange(p, 1, p.length - 3)));
		return q;
	}

	private static JSONObject error(String message) throws Exception {
		return new JSONObject().put("response", "error").put("message", message);
	}

	private synchronized JSONObject accounts() throws Exception {
		if (accounts == null) {
			File file = new File(root, "accounts.json");
			accounts = file.exists() ? new JSONObject(readText(file)) : new JSONObject();
		}
		return accounts;
	}

	/** The e-mail of the account whose e-mail or user name is the given one, or null. */
	private String findAccount(String user) throws Exception {
		JSONObject all = accounts();
		for (Iterator<String> it = all.keys(); it.hasNext(); ) {
			String mail = it.next();
			if (mail.equalsIgnoreCase(user) || all.getJSONObject(mail).optString("username").equalsIgnoreCase(user)) return mail;
		}
		return null;
	}

	/** versions.properties of the folder, empty when it is missing. */
	private Properties versions() throws IOException {
		Properties v = new Properties();
		File file = new File(root, "versions.properties");
		if (file.exists()) try (InputStream in = new FileInputStream(file)) { v.load(in); }
		return v;
	}

	private static int num(Properties p, String key) {
		return Integer.parseInt(p.getProperty(key, "0").trim());
	}

	/** Sends the file dir/name, 404 when it is missing or lies outside the folder. */
	private void sendFile(HttpExchange ex, File dir, String name) throws Exception {
		File file = name == null ? null : new File(dir, name);
		if (file == null || !file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "text/xml"
				: name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void sendJson(HttpExchange ex, int status, JSONObject json) throws Exception {
		send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> map = new HashMap<>();
		if (query == null) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
		}
		return map;
	}

	private static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
