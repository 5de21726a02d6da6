/*
 * Reads a SolleRix route reply into a Route and builds its request URL. Text is gathered only
 * inside the XYZM, multiplier and four extent elements; each number is stored when its element
 * ends, and at the end of XYZM the bounds are set from the extents read so far and the coordinate
 * list is decoded. The list is a run of tokens separated by whitespace or commas, with fields
 * split by '#': the first token holds absolute longitude, latitude and altitude, each later one
 * adds deltas to the previous point.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleSupport;

import java.text.NumberFormat;
import java.util.Locale;

public class SolleRixParser extends RouteParser
{
	boolean inTag = false;
	private StringBuilder text = new StringBuilder();
	private Route route = null;
	private final String tagXyzm = "XYZM";
	private final String tagMultiplier = "multiplier";
	private final String tagExtentLeft = "extentleft";
	private final String tagExtentRight = "extentright";
	private final String tagExtentTop = "extenttop";
	private final String tagExtentBottom = "extentbottom";
	/**
	 * Scale for longitude and latitude deltas unless a multiplier element replaces it; altitude
	 * deltas are never scaled.
	 */
	private double multiplier = 0.00001;
	private double left;
	private double right;
	private double top;
	private double bottom;

	SolleRixParser(Route route)
	{
		this.route = route;
		route.setSource(Route.RouteSource.SolleRix);
	}
	
	private String formatCoord(NumberFormat format, double coord)
	{		
		// Five fraction digits are followed by the fixed suffix, so 13.4 becomes "13.40000000001".
		return format.format(coord) + "000001";
    }
	
	// Returns the index of the last separator (whitespace or comma) after the token starting at index
	private static int findSeparator(String ml, int index)
	{
		// Traced with "1#2 3#4": from index 0 the space at 3 is recorded and the next token stops
		// the scan, giving 3; from index 4 the string ends without a separator, giving 6; from
		// index 7 nothing is scanned and -1 ends the caller's loop.
		int i = 0;
		int res = -1;
		int le = ml.length();		
		for (i = index; i < le; i++)
			if (ml.charAt(i) > 32 && ml.charAt(i) != ',')
			{
				if (res != -1)
					break;
			}
			else
				res = i;
		if (i != index && i == le)
			res = le - 1;
		return res;
	}
	
	private void parseCoordinates(String ml)
	{
		String[] splt;
		String pt;
		
    	if (ml == null)
    		return;
    	
    	double lng = 0;
    	double lat = 0;
    	double alt = 0;
		int index = 0;
		int i = 0;
		ml = ml.trim();
		while (true)
		{
			i = findSeparator(ml, index);
			if (i == -1)
				break;

			// The token is split on '#'; one with fewer than two fields adds no point.
			pt = ml.substring(index, i + 1).trim();	
			splt = pt.split("#");
			if (splt != null && splt.length >= 2)
			{
				try
				{
					// The first point is absolute, the following ones are scaled deltas
					if (index == 0)
					{
						// With the default multiplier, "13.4#52.5 100#-50" gives 13.4, 52.5 and
						// then 13.401, 52.4995.
						lng = Double.parseDouble(splt[0]);
						lat = Double.parseDouble(splt[1]);
						alt = splt.length < 3 ? 0 : Double.parseDouble(splt[2]);
					}
					else
					{
						lng += Double.parseDouble(splt[0]) * multiplier;
						lat += Double.parseDouble(splt[1]) * multiplier;
						alt += splt.length < 3 ? 0 : Double.parseDouble(splt[2]);
					}

					TrackPoint tp =  new TrackPoint(lat, lng);
					tp.setTime(tp.getTime());
					tp.setAltitude(alt);
					tp.setSpeed(0);
					tp.setAccuracy(0);

					route.addPoint(tp);
				}
				catch (NumberFormatException e)
				{
				}
			}
			index = i + 1;
		}
	}
	
	@Override
	protected void onAttribute(String tag, String names, String value)
	{
		
	}
	
	@Override
	public void finish()
	{
		
	}

	@Override
	public void onEndTag(String tag)
	{
		if (tag.equalsIgnoreCase(tagXyzm))
		{
			// Bounds use whatever extents were read before this point, so extent elements must
			// precede XYZM; bottom and left form the first corner, top and right the second.
			route.setBounds(new GeoBounds(bottom, left, top, right));
			parseCoordinates(text.toString());		
		}
		if (tag.equalsIgnoreCase(tagMultiplier))
    	    multiplier = Double.parseDouble(text.toString());		
		if (tag.equalsIgnoreCase(tagExtentLeft))
			left = Double.parseDouble(text.toString());		
		if (tag.equalsIgnoreCase(tagExtentRight))
			right = Double.parseDouble(text.toString());
		if (tag.equalsIgnoreCase(tagExtentTop))
			top = Double.parseDouble(text.toString());
		if (tag.equalsIgnoreCase(tagExtentBottom))
			bottom = Double.parseDouble(text.toString());
		// Clearing on every end tag keeps one element's text out of the next.
		text.setLength(0);
		inTag = false;
	}

	@Override
	public String buildUrl(Route route)
	{
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(5);
		format.setMinimumFractionDigits(5);
		
		// The profile comes from the route type's key; height is sent as the fixed text 0000 and
		// notols as 0.
		return String.format(LocaleSupport.getDefaultLocale(),
				"http://203.0.113.10/navtest/nav.php?profile=%s&height=%s&notols=%s&lon1=%s&lat1=%s&lon2=%s&lat2=%s&filetype=TML",
				route.getType().getKey(),
				"0000",
				"0",
				formatCoord(format, route.getStart().getLongitude()),
				formatCoord(format, route.getStart().getLatitude()),
				formatCoord(format, route.getEnd().getLongitude()),
				formatCoord(format, route.getEnd().getLatitude()));		
	}

	@Override
	public void onStartTag(String tag)
	{
		if (tag.equalsIgnoreCase(tagXyzm))
			inTag = true;
		if (tag.equalsIgnoreCase(tagMultiplier))
			inTag = true;
		if (tag.equalsIgnoreCase(tagExtentLeft))
			inTag = true;
		if (tag.equalsIgnoreCase(tagExtentRight))
			inTag = true;
		if (tag.equalsIgnoreCase(tagExtentTop))
			inTag = true;
		if (tag.equalsIgnoreCase(tagExtentBottom))
			inTag = true;
	}

	@Override
	public void onText(String text)
	{
		if (inTag)
			this.text.append(text);
	}	
}
