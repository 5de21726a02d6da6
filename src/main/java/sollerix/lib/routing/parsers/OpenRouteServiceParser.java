/*
 * Reads an OpenRouteService XML reply into a Route and builds the request URL for it. The
 * callbacks share a text buffer, a collecting flag and parseState: a bounding box sets state 1,
 * where the first two gml:pos elements become the start and end corners, and route geometry sets
 * state 2, where each gml:pos becomes a route point. Total distance comes from an attribute, total
 * time from element text, and finish turns the two corners into the route's bounds.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.text.NumberFormat;
import java.util.Locale;

public class OpenRouteServiceParser extends RouteParser
{
	boolean collecting = false;
	private StringBuilder text = new StringBuilder();
	private Route route = null;
	private TrackPoint start;
	private TrackPoint end;
	/**
	 * 0 ignores positions, 1 fills the bounding box corners, 2 adds route points.
	 */
	private int parseState;

	OpenRouteServiceParser(Route route)
	{
		this.route = route;
		route.setSource(Route.RouteSource.OpenRouteService);
	}

	private void addPoint(String pt)
	{
		TrackPoint point = parsePoint(pt);
		if (point == null)
			return;
		route.addPoint(point);
	}
	
	private int parseIntSafe(String str)
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			// Unparsable numbers count as zero, so a malformed part of a duration adds nothing.
			return 0;
		}
	}
	
	/**
	 * The number before the space is the longitude and the one after the latitude. A coordinate of
	 * exactly 0, or one that does not parse, makes the whole point null and it is dropped.
	 */
	private TrackPoint parsePoint(String str)
	{
		if (str == null)
			return null;
		// Newlines are removed first, so a pair split across lines still parses; text with no
		// space is rejected.
		str = str.replace("\n", "").trim();
		int i = str.indexOf(" ");
		if (i < 0)
			return null;
		double lat = super.parseDoubleSafe(str.substring(i + 1));
		if (lat == 0)
			return null;
		double lng = super.parseDoubleSafe(str.substring(0, i));
		if (lng == 0)
			return null;
		return new TrackPoint(lat, lng);
	}	
	
	// Parses an ISO 8601 duration such as "PT1H30M" into minutes
	private int parseDuration(String str)
	{
		// Traced with "PT1H30M": after PT the rest is "1H30M", the hours give 60 and leave "30M",
		// the minutes add 30, total 90. Seconds are never read, so "PT45S" gives 0.
		if (str == null)
			return 0;
		if (!str.startsWith("PT"))
			return 0;
		str = str.substring(2);
		int minutes = 0;
		int h = str.indexOf("H");
		// The index must be above 0, so an H with no digits before it is skipped.
		if (h > 0)
		{
			minutes += parseIntSafe(str.substring(0, h)) * 60;
			str = str.substring(h + 1);
		}
		int m = str.indexOf("M");
		if (m > 0)
		{
			minutes += parseIntSafe(str.substring(0, m));
			str = str.substring(m + 1);
		}
		return minutes;
	}
	

	@Override
	protected void onAttribute(String tag, String names, String value)
	{
		if (tag.equalsIgnoreCase("xls:TotalDistance"))
		{
			if (names.equalsIgnoreCase("value"))
			{
				try
				{
					// A value that does not parse leaves the length unchanged.
					route.setLength(Double.parseDouble(value));
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	@Override
	public void finish()
	{
		// Bounds are set only when both corners were read, the start as the first corner and the
		// end as the second.
		if (start != null && end != null)
			route.setBounds(new GeoBounds(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude()));
	}

	@Override
	public void onEndTag(String tag)
	{
		if (tag.equalsIgnoreCase("xls:RouteGeometry"))
			parseState = 0;
		else
		if (tag.equalsIgnoreCase("xls:TotalTime"))
			route.setDuration(parseDuration(text.toString()));
		else
		if (tag.equalsIgnoreCase("gml:pos"))
		{
			switch (parseState)
			{
			case 1:
				if (start == null)
					start = parsePoint(text.toString());
				else
				{
					end = parsePoint(text.toString());
					// After the second corner the state returns to 0, so further positions are
					// ignored until route geometry starts.
					parseState = 0;
				}
				break;
			case 2:
				addPoint(text.toString());
				break;
				
			}
		}
		
		// Every closing tag clears the buffer and stops collecting, so one element's text never
		// carries into the next.
		text.setLength(0);
		collecting = false;
	}

	@Override
	public String buildUrl(Route route)
	{
		String weight;
		String urlTemplate;
		// US format keeps a dot as decimal separator, with exactly six fraction digits whatever
		// the device locale.
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(6);
		format.setMinimumFractionDigits(6);
	
		// Hiking asks for a pedestrian route; any other type asks for a car route weighted Fastest
		// or, otherwise, Shortest.
		if (route.getType() == Route.RouteType.Hiking)
		{
			urlTemplate = "http://openls.geog.uni-heidelberg.de/route?start=%s,%s&end=%s,%s&via=&lang=%s&distunit=M&routepref=Pedestrian&weighting=%s&avoidAreas=&useTMC=false&noMotorways=true&noTollways=false&noUnpavedroads=false&noSteps=false&noFerries=false&instructions=true";
			weight = "Recommended";
		}
		else
		{
			urlTemplate = "http://openls.geog.uni-heidelberg.de/route?start=%s,%s&end=%s,%s&via=&lang=%s&distunit=M&routepref=Car&weighting=%s&avoidAreas=&useTMC=false&noMotorways=false&noTollways=false&noUnpavedroads=true&noSteps=true&noFerries=false&instructions=true";
			weight = route.getType() == Route.RouteType.Fastest ? "Fastest" : "Shortest";
		}
		
		// Each point is given longitude first; the language is always English.
		return String.format(urlTemplate,
				format.format(route.getStart().getLongitude()),
				format.format(route.getStart().getLatitude()),
				format.format(route.getEnd().getLongitude()),
				format.format(route.getEnd().getLatitude()),
				"en",
				weight);
	}

	@Override
	public void onStartTag(String tag)
	{
		// Route geometry only switches the state; time, bounding box and position elements turn on
		// text collection, and a position's text is then used according to the current state.
		if (tag.equalsIgnoreCase("xls:RouteGeometry"))
		{
			parseState = 2;
		}
		else
		if (tag.equalsIgnoreCase("xls:TotalTime"))
		{
			collecting = true;
		}
		else
			if (tag.equalsIgnoreCase("xls:BoundingBox"))
			{
				collecting  = true;
				parseState = 1;
			}
			else
				if (tag.equalsIgnoreCase("gml:pos"))
				{
					collecting = true;
				}

	}

	@Override
	public void onText(String text)
	{
		if (collecting)
			this.text.append(text);
	}
}
