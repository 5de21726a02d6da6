/*
 * Chooses a format handler, either the KML family or GPX, for exporting or for reading an incoming
 * file, and holds helpers shared by those handlers. Export goes through createExporter and then
 * exportTo into a per-format directory from ensureDir. Import goes through readFile, which opens
 * the URI, picks a handler by the path's extension and parses into fresh track, waypoint and route
 * lists wrapped in an ImportResult. Unknown formats yield null at each step rather than an
 * exception.
 */
package sollerix.lib.exchange;

import sollerix.lib.Shared;
import sollerix.lib.download.GeoBounds;
import sollerix.lib.exchange.gpx.GpxFormat;
import sollerix.lib.exchange.kml.KmlExchange;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public abstract class Exporter
{
	public static Exporter createExporter(Shared.ExchangeFile fmt)
	{
		// ZIP is also handled by the KML handler, with the format passed through to it.
		if (fmt == Shared.ExchangeFile.KML || fmt == Shared.ExchangeFile.KMZ
			|| fmt == Shared.ExchangeFile.ZIP)
			return new KmlExchange(fmt);
		else if (fmt == Shared.ExchangeFile.GPX)
			return new GpxFormat();
		else
			return null;
	}

	public static Exporter createExporterForUri(Uri uri)
	{
		String uriPath = uri.getPath();
		if (uriPath == null)
			return null;
		
		int lastDot = uriPath.lastIndexOf(".");
		if (lastDot < 0)
			return null;

		// The extension keeps its leading dot, so a path ending in Track.GPX gives ".gpx".
		String fileExtension = uriPath.substring(lastDot).toLowerCase(LocaleSupport.getDefaultLocale());
			
		Shared.ExchangeFile fmt = Shared.ExchangeFile.fromExtension(fileExtension);
		// Only KML and KMZ are resolved through fromExtension here; GPX is matched by comparing
		// the lowercased extension string directly.
		if (fmt == Shared.ExchangeFile.KML || fmt == Shared.ExchangeFile.KMZ)
		{
			return new KmlExchange(fmt);
		} else if (fileExtension.equals(Shared.ExchangeFile.GPX.getExtension()))
			return new GpxFormat();
		else
			return null;
	}
	
	public static String exportFile(Shared.ExchangeFile fmt, File dir, TrackList tracks, 
		WaypointList pois, String fileName)
	{
		Exporter exporter = createExporter(fmt);
		if (exporter == null)
			return null;
		
		return exporter.exportTo(dir, tracks, pois, fileName);
	}

	protected static String formatCoordinates(double lat, double lng, double alt)
	{
		Formatter formatter = new Formatter();
		// Longitude comes first, then latitude, then altitude to one decimal; the English locale
		// keeps the decimal separator a dot. Example: lat 48.5, lng 2.25, alt 35.04 gives
		// "2.250000,48.500000,35.0".
		formatter.format(Locale.ENGLISH, "%f,%f,%.1f", lng, lat, alt);
		String coordinates = formatter.toString();
		formatter.close();
		return coordinates;
	}

	static File getExportDir(Shared.ExchangeFile fmt)
	{
		return ensureDir(createExporter(fmt));
	}

	protected abstract String getExtension();
	
	public abstract String exportTo(File dir, TrackList tracks, WaypointList pois, String fileName);

	public static File ensureDir(Exporter exporter)
	{
		if (exporter == null)
			return null;
		
		// One subdirectory per format under the maps root, named by the exporter's extension.
		File dir = new File(StoragePaths.getMapsRootDir(), exporter.getExtension());
		if (!dir.exists())
		{
			dir.mkdirs();
			dir.mkdir();
		}

		return dir;
	}

	private static ImportResult parseStream(Exporter exporter, InputStream is)
	{
		if (exporter == null || is == null)
			return null;

		TrackList tracks = TrackList.emptyList();
		WaypointList pois = WaypointList.empty();

		RouteLoader route = new RouteLoader();

		// The handler fills the three passed-in collections; the result wraps them whether or not
		// anything was found, and hasData tells callers which case they got.
		exporter.parse(is, tracks, pois, route);

		return new ImportResult(tracks, pois, route);
	}
	
	static ImportResult readFile(Uri uri, Context ctx)
	{
		InputStream is = null;
		// If opening fails, the stream stays null and parseStream returns null, as it also does
		// for an unrecognized extension.
		try
		{
			is = ctx.getContentResolver().openInputStream(uri);
		} catch (Exception e) { e.printStackTrace(); }
		
		return parseStream(createExporterForUri(uri), is);
	}

	public abstract void parse(InputStream is, TrackList tracks, WaypointList pois, RouteLoader routeLoader);

	protected static int swapRgb(int rgb)
	{
		// Swaps the lowest and third bytes while keeping the top and second bytes, converting
		// between RGB and BGR order: 0xFF112233 becomes 0xFF332211.
		return (rgb & 0xFF00FF00) + ((rgb & 0xFF) << 16) + ((rgb & 0xFF0000) >> 16);
	}

	protected Document parseXml(InputStream inputStream)
	{
		Document doc = null;
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();
			// Parse failures are printed and yield a null Document.
			doc = b.parse(inputStream, "UTF-8");
		} catch (Exception e) { e.printStackTrace(); }
		return doc;
	}

	public static class ImportResult
	{
		private TrackList tracks;
		private WaypointList pois;
		private RouteLoader routes;

		public ImportResult(TrackList tracks, WaypointList pois, RouteLoader routes)
		{
			this.tracks = tracks;
			this.pois = pois;
			this.routes = routes;
		}

		public GeoBounds buildDownload()
		{
			GeoBounds bounds = null;
			
			// Bounds start as null and grow over every track, waypoint and route; if all three
			// lists are empty, the result stays null.
			for (Track track : tracks)
				bounds = GeoBounds.extendByTrack(bounds, track);
			for (Waypoint poi : pois)
				bounds = GeoBounds.extendByMarker(bounds, poi);
			for (Route route : routes)
				bounds = GeoBounds.extendByRoute(bounds, route);

			return bounds;
		}

		public WaypointList getPois()
		{
			return pois;
		}

		public TrackList getTracks()
		{
			return tracks;
		}

		public RouteLoader getRoutes()
		{
			return routes;
		}

		boolean hasData()
		{
			return tracks.size() > 0 || pois.size() > 0 || routes.size() > 0;
		}
	}
}
