/*
 * Base for the route reply parsers: create picks a subclass from the route's source, and parse
 * walks XML with a pull parser, passing start tags, each attribute of a start tag, text and end
 * tags to the subclass callbacks in document order. Subclasses also build the request URL. parse
 * never calls finish, where some subclasses set the bounds, so callers run it after parse.
 */
package sollerix.lib.routing.parsers;

import sollerix.lib.routing.Route;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class RouteParser
{
	public static RouteParser create(Route route)
	{
		// Any source other than the two named ones falls back to the YourNavigation parser.
		if (route.getSource() == Route.RouteSource.SolleRix)
			return new SolleRixParser(route);
		else if (route.getSource() == Route.RouteSource.OpenRouteService)
			return new OpenRouteServiceParser(route);
		else			
			return new YourNavigationParser(route);
	}
	
	protected double parseDoubleSafe(String str)
	{
		try
		{
			return Double.parseDouble(str);
		}
		catch (Exception e)
		{
			// Null or unparsable text returns 0, which the subclasses treat as a missing
			// coordinate.
			return 0;
		}
	}

	protected abstract void onStartTag(String tag);
	protected abstract void onEndTag(String tag);
	protected abstract void onText(String text);
	protected abstract void onAttribute(String tag, String names, String value);
	public abstract void finish();

	@SuppressLint("DefaultLocale")
	public void parse(String content)
	{
		InputStream inputStream = null;
		
		// Null or empty content returns at once without any callback.
		if (content == null || content.length() == 0)
			return;

		try
		{

			inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// The null encoding lets the pull parser detect the encoding from the document itself.
			parser.setInput(inputStream, null);
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					String tagName = parser.getName();
					// The start tag callback runs before that tag's attributes are reported.
					onStartTag(tagName);
					for (int i = 0; i < parser.getAttributeCount(); i++)
					{
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						onAttribute(tagName, attrName, attrValue);
					}
				}
				if (eventType == XmlPullParser.TEXT)
					onText(parser.getText());
				if (eventType == XmlPullParser.END_TAG)
					onEndTag(parser.getName());
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			// Any error stops reading; callbacks already made stay applied, so the route may be
			// partly filled.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStream != null)
					inputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}	
	
	public abstract String buildUrl(Route route);
	
}
