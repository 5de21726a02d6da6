/*
 * Writes track and waypoint lists to a GPX 1.1 file, and reads a GPX stream back into the app's
 * track, waypoint and route objects. Export streams XML through an XmlSerializer and names each
 * item through makeUnique. makeUnique's usedNames list lives on the instance, so every exportTo
 * call on the same instance shares it. Import parses the stream into a DOM, lets GpxParser build a
 * GpxRoot tree of Gpx* objects, then copies tracks, waypoints and routes out of that tree.
 */
package sollerix.lib.exchange.gpx;

import sollerix.lib.Shared;
import sollerix.lib.exchange.Exporter;
import sollerix.lib.routing.Route;
import sollerix.lib.routing.RouteLoader;
import sollerix.lib.tracking.Track;
import sollerix.lib.tracking.TrackList;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.tracking.Waypoint;
import sollerix.lib.tracking.WaypointList;
import sollerix.lib.utils.FileUtils;
import sollerix.lib.utils.TrackUtils;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class GpxFormat extends Exporter {

	// *************************************************************
	// Members
	// *************************************************************

	private ArrayList<String> usedNames = new ArrayList<String>();

	// *************************************************************
	// Methods
	// *************************************************************

	// private

	private String makeUnique(String name)
	{
		// Compares case-insensitively against every name handed out so far. On a clash it tries
		// name_1, name_2 and so on, rescanning the whole list after each try. Example: with Home
		// and home_1 taken, HOME clashes with Home and becomes HOME_1, then clashes with home_1
		// and becomes HOME_2, which is returned. The result is recorded, so later calls see it
		// too.
		String newName = name;
		int occurrence = 0;
		boolean found = false;
		do
		{
			found = false;
			for (String s : usedNames)
			{
				if (s.equalsIgnoreCase(newName))
				{
					found = true;
					occurrence++;
					newName = name + "_" + occurrence;
					break;
				}
			}

		}
		while (found);

		usedNames.add(newName);

		return newName;
	}

	// public

	@Override
	public String exportTo(File to, TrackList trackList, WaypointList waypointList, String fileName) {

		File xmlDir = Exporter.ensureDir(this);
		// An existing file of the same name is deleted first, so each export starts from an empty
		// file.
		File xmlFile = new File(xmlDir, Shared.ExchangeFile.GPX.toSafeFileName(fileName));
		if (xmlFile.exists())
		{
			xmlFile.delete();
		}
		
		// The English locale keeps a dot as the decimal separator whatever the device locale;
		// coordinates always carry six decimals, e.g. 48.5 becomes 48.500000.
		Locale locale = Locale.ENGLISH;
		NumberFormat latLonFormat = NumberFormat.getInstance(locale);
		latLonFormat.setMinimumFractionDigits(6);
		latLonFormat.setMaximumFractionDigits(6);
		NumberFormat altitudeFormat = NumberFormat.getInstance(locale);
		// Grouping is off, so 1234.5 is written 1234.50 and not 1,234.50, which is not a valid
		// decimal.
		altitudeFormat.setGroupingUsed(false);
		altitudeFormat.setMinimumFractionDigits(2);
		altitudeFormat.setMaximumFractionDigits(2);

		FileOutputStream fileos = null;
		try
		{
			// Times are formatted in UTC with a literal Z suffix; format treats the numeric
			// getTime values as epoch milliseconds.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
	
			fileos = new FileOutputStream(xmlFile);
	
			XmlSerializer serializer = Xml.newSerializer();
	
			serializer.setOutput(fileos, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
	
			serializer.startTag(null, "gpx");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", Shared.AppConfig.getApplicationId());
			serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
	
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	
			// Waypoints are written before tracks because the GPX 1.1 schema orders wpt elements
			// ahead of trk.
			if (waypointList != null)
			{
				for (Waypoint mark : waypointList)
				{
					// Waypoint and track names share one pool, so a track named like a waypoint
					// gets a suffix.
					String markName = makeUnique(mark.getName());
					serializer.startTag(null, "wpt");
	
					serializer.attribute(null, "lat", latLonFormat.format(mark.getLat()));
					serializer.attribute(null, "lon", latLonFormat.format(mark.getLon()));
					// A zero altitude or zero time counts as unset and is left out; waypoint
					// elevation is written as a whole number.
					if (mark.getAlt() != 0)
					{
						serializer.startTag(null, "ele");
						serializer.text(Integer.toString(mark.getAlt()));
						serializer.endTag(null, "ele");
					}
					if (mark.getTime() != 0)
					{
						serializer.startTag(null, "time");
						serializer.text(df.format(mark.getTime()));
						serializer.endTag(null, "time");
					}
					serializer.startTag(null, "name");
					serializer.text(markName);
					serializer.endTag(null, "name");
					if (mark.getComment().length() > 0)
					{
						serializer.startTag(null, "cmt");
						serializer.text(mark.getComment());
						serializer.endTag(null, "cmt");
					}
					serializer.startTag(null, "sym");
					serializer.text("Waypoint");
					serializer.endTag(null, "sym");
					serializer.startTag(null, "type");
					serializer.text("user");
					serializer.endTag(null, "type");
	
					serializer.endTag(null, "wpt");
				}
	
			}
	
			if (trackList != null)
			{
	
				for (Track track : trackList)
				{
					String trackName = makeUnique(track.getName());
					serializer.startTag(null, "trk");
					serializer.startTag(null, "name");
					serializer.text(trackName);
					serializer.endTag(null, "name");
	
					// All points of a track go into a single trkseg.
					serializer.startTag(null, "trkseg");
					for (TrackPoint location : track.getPoints())
					{
						serializer.startTag(null, "trkpt");
						serializer.attribute(null, "lat", latLonFormat.format(location.getLatitude()));
						serializer.attribute(null, "lon", latLonFormat.format(location.getLongitude()));
						// Elevation is written only when present and nonzero, and time only when
						// positive.
						if (location.hasAltitude() && location.getAltitude() != 0)
						{
							serializer.startTag(null, "ele");
							serializer.text(altitudeFormat.format(location.getAltitude()));
							serializer.endTag(null, "ele");
						}
						if (location.getTime() > 0)
						{
							serializer.startTag(null, "time");
							serializer.text(df.format(location.getTime()));
							serializer.endTag(null, "time");
						}
						serializer.endTag(null, "trkpt");
					}
					serializer.endTag(null, "trkseg");
	
					serializer.endTag(null, "trk");
	
				}
			}
			serializer.endTag(null, "gpx");
			serializer.flush();
			serializer.endDocument();
			fileos.close();
	
			FileUtils.scanMediaFile(xmlFile);
			return xmlFile.getAbsolutePath();
		}
		catch (Exception e)
		{
			// Any failure is printed, the stream is closed and the partly written file deleted, so
			// a failed export leaves no file behind and returns null instead of a path.
			e.printStackTrace();
			if (fileos != null)
			{
				try
				{
					fileos.close();
				}
				catch (Exception ignored)
				{
				}
				xmlFile.delete();
			}
			return null;
		}

	}

	@Override
	public String getExtension() {
		return "GPX";
	}

    @Override
    public void parse(InputStream is, TrackList tracks, WaypointList marks, RouteLoader routes) {
    
    	try
    	{
        	// A null document ends the import with nothing added.
        	Document document = super.parseXml(is);
        	if (document == null)
        	{
        		return;
        	}
    
        	// The caller's lists are appended to, not cleared.
        	GpxParser parser = new GpxParser(document);
        	parser.parseDocument();
    
        	GpxRoot root = (GpxRoot) parser.getGpx();
     
    
        	// > tracks
    
        	List<GpxTrack> trackList = root.getTracks();
    
        	// getTracks does not create the list, so it can be null.
        	if (trackList != null)
        	{
        		for (GpxTrack trk : trackList)
        		{
    
    				Track track = new Track();
    				track.setName(trk.getName());
    	            // The GPX type string picks the colour, with DEFAULT_COLOR passed as the
    	            // fallback.
    	            track.setColor(TrackUtils.parseColor(trk.getType(), Track.DEFAULT_COLOR));
        			// Every segment's points are flattened into one list, so segment breaks are
        			// lost; getPoints hands out fresh copies, so the Track owns them.
        			for (GpxTrackSegment trkseg : trk.getOrCreateSegments())
            		{
        				for (TrackPoint tp : trkseg.getPoints())
        				{
            				track.getPoints().add(tp);
        				}
            		}
        			track.computeStatistics(0.0f);
        			tracks.add(track);
        		}
        	}
    
         	// > waypoints
    
         	List<GpxWaypoint> waypointList = root.getWaypoints();
        	if (waypointList != null)
        	{
        		for (GpxWaypoint wpt : waypointList)
    			{
    
        			// Only position, name and comment are carried over; the waypoint's elevation
        			// and time are not.
        			Waypoint mark = new Waypoint(wpt.getLatitude(), wpt.getLongitude());
        			mark.setName(wpt.getName());
        			String comment = wpt.getComment();
        			// The comment falls back to the description and then to an empty string, so
        			// setComment never receives null.
        			if(TextUtils.isEmpty(comment))
        			{
        				comment = wpt.getDescription();
        				if(TextUtils.isEmpty(comment))
        				{
        					comment = "";
        				}
        			}
        			mark.setComment(comment);
        			marks.add(mark);
    			}
        	}
    
    		// > routes
    
    		List<GpxRoute> routeList = root.getOrCreateRoutes();
        	if (routeList != null)
        	{
        		for (GpxRoute rte : routeList)
        		{
        			Route route = new Route();
    
        			route.setName(rte.getName());
    
        			for (TrackPoint location : rte.getPoints())
        			{
        				route.getPoints().add(location);
        			}
        			routes.add(route);
        		}
        	}
    	
    	}
    	catch(Exception e)
    	{
    		// Errors are printed and swallowed; items added before the failure stay in the
    		// caller's lists.
    		e.printStackTrace();
    	}
    }

}
