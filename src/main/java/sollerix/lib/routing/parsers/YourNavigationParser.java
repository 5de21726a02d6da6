/*
 * Reads a YOURS route reply into a Route and builds the request URL. Text is gathered inside
 * coordinates, description, distance and traveltime elements; the coordinate block holds one
 * "longitude,latitude" pair per line, and each kept point widens a running min/max box that finish
 * stores as the route bounds. Distance is scaled by 1000 and travel time stored as read.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.download.GeoBounds;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;
import sollerix.lib.utils.LocaleSupport;

import java.text.NumberFormat;
import java.util.Locale;

public class YourNavigationParser extends RouteParser
{
	boolean inText = false;
	private StringBuilder text = new StringBuilder();
	private Route route = null;
	/**
	 * Extremes start inverted so the first point sets both ends; with no points they keep these
	 * values and finish still stores them.
	 */
	private double minLat = Double.MAX_VALUE;
	private double maxLat = -Double.MAX_VALUE;
	private double minLon = Double.MAX_VALUE;
	private double maxLon = -Double.MAX_VALUE;

	YourNavigationParser(Route route)
	{
		this.route = route;
		route.setSource(Route.RouteSource.Yours);
	}

	private void addPoint(String pt)
	{
		String[] corrds = pt.split(",");			
		// Lines with fewer than two fields, or a coordinate that parses to 0 or not at all, are
		// skipped and leave the box unchanged.
		if (corrds.length < 2)
			return;			
		double lat = parseDoubleSafe(corrds[1]);
		if (lat == 0)
			return;
		double lng = parseDoubleSafe(corrds[0]);
		if (lng == 0)
			return;
		if (lat > maxLat)
			maxLat = lat;
		if (lat < minLat)
			minLat = lat;
		if (lng > maxLon)
			maxLon = lng;
		if (lng < minLon)
			minLon = lng;
		route.addPoint(new TrackPoint(lat, lng));
	}

	private void parseCoordinates(String ml)
	{
		if (ml == null)
			return;
		// "13.4,52.5\n13.41,52.51" yields two points and a box from 52.5, 13.4 to 52.51, 13.41.
		String[] splt = ml.split("\n");
		for (int i = 0; i < splt.length; i++)
			addPoint(splt[i].trim());
	}

	@Override
	protected void onAttribute(String tag, String names, String value)
	{
	}

	@Override
	public void finish()
	{
		route.setBounds(new GeoBounds(minLat, minLon, maxLat, maxLon));
	}

	@Override
	public void onEndTag(String tag)
	{
		if (tag.equalsIgnoreCase("coordinates"))
			parseCoordinates(text.toString());
		if (tag.equalsIgnoreCase("description"));
		if (tag.equalsIgnoreCase("distance"))
			route.setLength(Double.parseDouble(text.toString()) * 1000);
		if (tag.equalsIgnoreCase("traveltime"))
			route.setDuration(Integer.parseInt(text.toString()));
		// Clearing on every end tag keeps one element's text out of the next.
		text.setLength(0);
		inText = false;
	}

	@Override
	public String buildUrl(Route route)
	{
		NumberFormat format = NumberFormat.getInstance(Locale.US);
		format.setMaximumFractionDigits(6);
		format.setMinimumFractionDigits(6);

		// Latitude precedes longitude here; hiking selects foot and other types motorcar, only
		// Fastest sets fast to 1, and the language comes from the default locale.
		return String.format(
				"http://www.yournavigation.org/api/dev/route.php?flat=%s&flon=%s&tlat=%s&tlon=%s"
				+ "&v=%s&fast=%s&layer=mapnik"
				+ "&instructions=1&lang=%s",
						format.format(route.getStart().getLatitude()),
						format.format(route.getStart().getLongitude()),
						format.format(route.getEnd().getLatitude()),
						format.format(route.getEnd().getLongitude()),						
						route.getType() == Route.RouteType.Hiking ? "foot" : "motorcar",
								route.getType() == Route.RouteType.Fastest ? "1" : "0",
										LocaleSupport.getDefaultLocale().getLanguage());		
	}

	@Override
	public void onStartTag(String tag)
	{
		if (tag.equalsIgnoreCase("coordinates"))
			inText = true;
		if (tag.equalsIgnoreCase("description"))
			inText = true;
		if (tag.equalsIgnoreCase("distance"))
			inText = true;
		if (tag.equalsIgnoreCase("traveltime"))
			inText = true;
	}

	@Override
	public void onText(String text)
	{
		if (inText)
			this.text.append(text);
	}
}
