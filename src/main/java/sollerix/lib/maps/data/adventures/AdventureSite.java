/*
 * Holds one site's two HTML descriptions, its position and its link to a row of the htmlpois
 * table. A site is built empty, loaded from that table by poi id or by exact coordinates, or
 * composed from a Site, in which case buildHtml writes each language's page from the site fields,
 * inlined photos and link lists. init splits a "<~>" tile-list suffix off stored descriptions.
 * getLocalizedDescription picks a language with fallback, and getSummary pulls the first photo and
 * a justified text span out of that HTML for a short preview. saveToDb inserts or updates the row
 * depending on rowId.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.sites.Site;
import sollerix.lib.storage.StoragePaths;
import sollerix.lib.utils.LocaleSupport;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AdventureSite
{
	/**
	 * Short preview of a site: an optional image and its text with simple bold and break tags
	 * removed.
	 */
	public class Summary
	{
		// Fields
		private Bitmap image;
		private String text;

		// Constructor
		Summary(Bitmap image, String text)
		{
			this.image = image;
			// A null text leaves the text field null.
			cleanHtml(text);
		}

		// *********************************************************************
		// Private
		// *********************************************************************

		private void cleanHtml(String text)
		{
			if (text == null)
				return;

			// Removes opening, closing and both self-closing forms of b and br; any other tags
			// stay in the text.
			String tags[] = new String[]{"b", "br"};
			for (String tag : tags)
				text = text.replace("<"+tag+">", "").replace("</"+tag+">", "").replace("<"+tag+"/>", "").replace("<"+tag+" />", "");
			// Collapses runs of spaces, so "a   b" becomes "a b".
			while (text.contains("  "))
				text = text.replace("  ", " ");
			this.text = text;
		}

		// *********************************************************************
		// Public
		// *********************************************************************

		// Access Methods
		public Bitmap getImage()
		{
			return image;
		}

		public String getText()
		{
			return text;
		}

		public boolean hasContent()
		{
			if (image != null)
				return true;
			return (text != null) && (text.length() > 0);
		}
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Filled at most once by loadTiles, from the first description that carries a tile list.
	 */
	private ArrayList<String> tileNames = new ArrayList<String>();
	/**
	 * descriptionGr is stored in the name_local column and descriptionEn in name_en.
	 */
	private String descriptionEn, descriptionGr;
	private double latitude, longitude;
	/**
	 * 0 means no table row; saveToDb inserts in that case and keeps the new id.
	 */
	private long rowId;

	/**
	 * Set only by the Site constructor, and read by buildInfo when the pages are composed.
	 */
	private String
	phone, website, category, openingTimes, terrain, price,
	access;



	private String poiId = "";

	private String name = "";

	private String address = "";

	//Construct empty
	public AdventureSite()
	{
		// Zero coordinates, empty texts and poi id, and rowId 0.
		init(0, 0, "", "", 0, "");
	}

	//Construct from db
	public AdventureSite(double latitude, double longitude, String poiId)
	{
		// Opens the main database only for this load and closes it afterwards.
		DatabaseWrapper db = Databases.getMainWritable();
		loadFromDb(db, latitude, longitude, poiId);
		db.close();
	}

	public AdventureSite(Site site)
	{
		// Taking the Site id as rowId makes isLinked true and makes saveToDb update that row
		// rather than insert.
		rowId = site.getId();
		name = site.getName();
		latitude = site.getLatitude();
		longitude = site.getLongitude();
		address = site.getAddress();
		phone = site.getTel();
		website = site.getTown();
		category = site.getFirm();
		openingTimes = site.getPoiKind();
		access = site.getAccess();
		terrain = site.getTerrain();
		price = site.getInfo();

		String[] links = site.getPhotos();

		// buildHtml reads the info fields through buildInfo, so they must be assigned first. Both
		// languages get the same info block and the same photos.
		this.descriptionEn = buildHtml(site.getRegionEnList(), site.getTitleEn(), site.getDescEn(), site.getUrlEnList(), links);
		this.descriptionGr = buildHtml(site.getRegionGrList(), site.getTitleGr(), site.getDescGr(), site.getUrlGrList(), links);

	}

	// *********************************************************************
	// Private
	// *********************************************************************
	// appendField
	// *********************************************************************
	private String appendField(String text, String prop, boolean bold, int labelId)
	{
		// Values shorter than two characters are left out, as hasText decides.
		if (!hasText(prop))
			return text;

		// Each field after the first goes on a new line.
		if (text.length() > 0)
			text += "<br/>";

		// A labelId of 0 means the value is written without a label.
		if (labelId != 0)
		{
			 AppBase app = AppBase.getInstance();
			 String label = app.getString(labelId);
			text += "<b>" + label + "</b> ";
		}

		text += (bold ? ("<b>" + prop + "</b>") : prop);
		return text;
	}

	// *********************************************************************
	// buildInfo
	// *********************************************************************
	private String buildInfo()
	{
		// Fields come out in this fixed order. Example: category "Beach" and terrain "Sand" give
		// "<b>Beach</b><br/><b>label</b> Sand", with the label text taken from resources.
		String text = "";
		text = appendField(text, category, true,     0);
		text = appendField(text, terrain,  false,    R.string.label_terrain);
		text = appendField(text, openingTimes,  false,    R.string.label_open);
		text = appendField(text, access, false, R.string.label_access);
		text = appendField(text, price,  false, 0);
		text = appendField(text, address,  false, 0);
		text = appendField(text, phone,  false,   0);
		text = appendField(text, website,  false,   0);

		return text;
	}

	// *********************************************************************
	// buildHtml
	// *********************************************************************
	private String buildHtml(String[] regions, String title, String text, String[] links, String[] photoNames)
	{
		// The page has these sections in order: title, info or regions, photos, text, links.
		StringBuilder html = new StringBuilder();

		if ((title != null) && (title.length() > 0))
			html.append("<p><h2>" + title + "</h2></p>");

		String info = buildInfo();
		// The region line is used only when the site has no info fields.
		if(info.length() > 0)
		{
			html.append("<p>" + info + "</p>");
		}
		else
		if ((regions != null) && (regions.length > 0))
		{
			String regionDesc = "";
			// Regions are joined from last to first, so {"A","B","C"} gives "C, B, A".
			for (int i = regions.length - 1; i > -1; i--)
			{
				if (regionDesc.length() > 0)
					regionDesc += ", ";
				String region = regions[i];
				regionDesc += region;
			}
			regionDesc = ("<p><b>" + regionDesc + "</b></p>");
			html.append(regionDesc);
		}

		if ((photoNames != null) && (photoNames.length > 0))
		{
			html.append("<p>");

			int photoCount = 0;
			for (String photoName : photoNames)
			{
				// Photo names without a stored file are skipped.
				File photoFile = StoragePaths.getPhotoFile(photoName);
				if (!photoFile.exists())
					continue;

				byte[] data = CachedFile.readStrippingHeader(photoFile);
				// A photo file that exists but reads as empty makes the whole method return null
				// instead of a page.
				if ((data == null) || (data.length == 0))
					return null;

				// Images that do not decode are skipped. The rest are re-encoded as PNG so the
				// bytes match the image/png data URI.
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bmp == null)
					continue;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				data = baos.toByteArray();

				if (photoCount > 0)
					html.append("<br/><br/>");
				photoCount++;

				html.append("<a href=\"photo://" + photoName  + "\">");
				html.append("<img src=\"data:image/png;base64,");
				html.append(Base64.encodeToString(data, Base64.NO_WRAP));
				html.append("\" style=\"max-width:95%\"/></a>");
			}

			html.append("</p>");
		}

		if ((text != null) && (text.length() > 0))
			html.append("<p>" + text + "</p>");

		if ((links != null) && (links.length > 0))
		{
			String linkText = "";
			// Links are written one per line, each showing its own address.
			for (int i = 0; i < links.length; i++)
			{
				if (i > 0)
					linkText += "<br/>";
				String link = links[i];
				linkText += "<a href=\"" + link + "\">" + link + "</a>";
			}
			html.append("<p>" + linkText + "</p>");
		}


		return html.toString();
	}

	// *********************************************************************
	// Static
	// *********************************************************************

	// *********************************************************************
	// toDouble
	// *********************************************************************
	private static double toDouble(String doubleStr)
	{
		// Null or unparseable input gives 0.
		try
		{
			return Double.parseDouble(doubleStr);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	// *********************************************************************
	// Parse
	// *********************************************************************
	public static AdventureSite parse(String s)
	{
		// "lon/lat" text gives coordinates and an empty poi id; text without a slash is taken as a
		// poi id. Example: "23.7/37.9" gives longitude 23.7 and latitude 37.9.
		if (s == null)
			return null;

		String tid = "";
		double latitude = 0, longitude = 0;

		String[] parts = s.split("/");
		// True for input such as "/", because split drops trailing empty strings.
		if (parts.length < 1)
			return null;

		if (parts.length == 1)
			tid = s.trim();
		else
		{
			longitude = toDouble(parts[0]);
			latitude = toDouble(parts[1]);
		}
		return new AdventureSite(latitude, longitude, tid);
	}

	// *********************************************************************
	// Private
	// *********************************************************************

	// *********************************************************************
	// Init
	// *********************************************************************
	private void init(double latitude, double longitude, String descriptionGr, String descriptionEn, long rowId, String poiId)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.rowId = rowId;

		// Text after "<~>" is a comma-separated tile list. For example, "Text<~>a,b" keeps "Text"
		// and passes "a,b" to loadTiles. A marker at position 0 is left in the text, because idx
		// must be positive.
		if (descriptionGr == null)
			descriptionGr = "";
		int idx = descriptionGr.indexOf("<~>");
		if (idx > 0)
		{
			loadTiles(descriptionGr.substring(idx + 3));
			descriptionGr = descriptionGr.substring(0, idx);
		}
		this.descriptionGr = descriptionGr;

		if (descriptionEn == null)
			descriptionEn = "";
		idx = descriptionEn.indexOf("<~>");
		if (idx > 0)
		{
			// loadTiles ignores this list if the first description already added tiles.
			loadTiles(descriptionEn.substring(idx + 3));
			descriptionEn = descriptionEn.substring(0, idx);
		}
		this.descriptionEn = descriptionEn;

		this.poiId = (poiId != null ? poiId : "");
	}

	// *********************************************************************
	// loadFromDb
	// *********************************************************************
	private void loadFromDb(DatabaseWrapper db, double latitude, double longitude, String poiId)
	{
		Cursor c;

		// The poi id is kept even when no row matches.
		this.poiId = poiId;
		// Lookup by poi id, with single quotes doubled inside the literal.
		if ((poiId != null) && (poiId.length() != 0))
			c = db.query("select * from htmlpois where " + "poi_id = '" + poiId.replace("'", "''") + "'", null);
		else
		if ((latitude == 0) || (longitude == 0))
			return;
		else
			c = db.query("select * from htmlpois where " + "lat = " + Double.toString(latitude) + " and " + "lon" + " = " + Double.toString(longitude), null);

		// Only the first matching row is read; with no row the site keeps the requested
		// coordinates, empty texts and rowId 0.
		if (c.moveToFirst())
			readFromCursor(c);
		else
			init(latitude, longitude, "", "", 0, poiId);

		c.close();
	}

	// *********************************************************************
	// hasText
	// *********************************************************************
	private boolean hasText(String str)
	{
		if (str == null)
			return false;
		// A single character counts as no text.
		if (str.length() < 2)
			return false;
		return true;
	}

	// *********************************************************************
	// Parse Tile String
	// *********************************************************************
	private void loadTiles(String tiles)
	{
		// The tile list is loaded at most once per site; a second non-empty list is ignored.
		if (tileNames.size() > 0)
			return;

		String[] entries = tiles.split(",");
		for (String entry : entries)
		{
			// Keep only entries whose "_t" file exists
			File file = StoragePaths.getPhotoFile(entry + "_t");
			if (!file.exists())
				continue;
			tileNames.add(entry);
		}
	}

	// *********************************************************************
	// getSummary
	// *********************************************************************
	public Summary getSummary()
	{
		// Without a description, the summary is empty.
		String htm = getLocalizedDescription();
		if ((htm == null) || (htm.length() <= 0))
			return new Summary(null, null);

		Bitmap bmp = null;
		String txt = null;

		int start = htm.indexOf("<a href=\"photo://");
		if (start > 0)
		{
			start += 17;
			String rem = htm.substring(start);
			int end = rem.indexOf("\"");
			if (end > 0)
			{
				String photoName = rem.substring(0, end);
				// The name is resolved through CachedFile; GIF paths get no image.
				CachedFile cf = new CachedFile(photoName);
				String path = cf.getLocalPath();
				if (!path.toLowerCase().endsWith(".gif"))
				{
					File file = new File(path);
					if (file.exists())
					{
						byte[] data = CachedFile.readStrippingHeader(file);
						if ((data != null) && (data.length > 0))
						{
							try
							{
								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
								// If decoding returns null, the width call throws and the catch
								// leaves bmp null. The width-to-height check uses integer
								// division, so 900x300 (3) is dropped and 899x300 (2) is kept.
								bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
								// Very wide images are not used
								if (bmp.getWidth() / bmp.getHeight() >= 3)
									bmp = null;
							}
							catch (Exception ex1)
							{
								bmp = null;
							}
						}
					}
				}
			}
		}

		// 36 is the length of the searched prefix; the summary text runs from there to the next
		// "</span>". A match at position 0 is ignored.
		start = htm.indexOf("<p style=\"text-align:justify\"><span>");
		if (start > 0)
		{
			start += 36;
			String rem = htm.substring(start);
			int end = rem.indexOf("</span>");
			if (end > 0)
				txt = rem.substring(0, end);
		}
		return new Summary(bmp, txt);
	}


	// *********************************************************************
	// Public
	// *********************************************************************

	// *********************************************************************
	// getLocalizedDescription
	// *********************************************************************
	@SuppressLint("DefaultLocale")
	public String getLocalizedDescription()
	{
		String descr;
		// An English locale prefers descriptionEn and any other locale prefers descriptionGr; each
		// falls back to the other when its own is null or empty.
		Locale locale = LocaleSupport.getDefaultLocale();
		String lang = locale.getLanguage().toLowerCase();
		if (lang.equals("en"))
		{
			descr = this.descriptionEn;
			if ((descr == null) || (descr.length() == 0))
				descr = this.descriptionGr;
		}
		else
		{
			descr = this.descriptionGr;
			if ((descr == null) || (descr.length() == 0))
				descr = this.descriptionEn;
		}
		return descr;
	}

	// *********************************************************************
	// Access Methods
	// *********************************************************************
	public double getLatitude()
	{
		return latitude;
	}
	public double getLongitude()
	{
		return longitude;
	}
	public ArrayList<String> getTileNames()
	{
		return tileNames;
	}
	public String getPoiId()
	{
		return poiId;
	}
	/**
	 * True when the site was found in the htmlpois table, so it has a page of its own.
	 */
	public boolean isLinked()
	{
		return rowId != 0;
	}

	// *********************************************************************
	// Read From DB Cursor
	// *********************************************************************
	public void readFromCursor(Cursor c)
	{
		// Goes through init, so a stored tile-list suffix is split off here as well.
		init(
				c.getDouble(c.getColumnIndex("lat")),
				c.getDouble(c.getColumnIndex("lon")),
				c.getString(c.getColumnIndex("name_local")),
				c.getString(c.getColumnIndex("name_en")),
				c.getLong(c.getColumnIndex("_id")),
				c.getString(c.getColumnIndex("poi_id")));
	}

	// *********************************************************************
	// hasDescription
	// *********************************************************************
	public boolean hasDescription()
	{
		String descr = getLocalizedDescription();
		if ((descr == null) || (descr.length() == 0))
			return false;
		return true;
	}

	// *********************************************************************
	// Save to DB
	// *********************************************************************
	public void saveToDb(DatabaseWrapper db)
	{
		ContentValues cv = new ContentValues();
		cv.put("lat", latitude);
		cv.put("lon", longitude);
		cv.put("name_local", descriptionGr);
		cv.put("name_en", descriptionEn);
		cv.put("poi_id", poiId);
		// Rows are tagged with the app variant, and PoiList.saveAll deletes by that tag.
		cv.put("app_id", AppBase.getInstance().getVariantName());
		// Inserts when there is no row yet and keeps the returned id, so later saves update that
		// row.
		if (rowId == 0)
			rowId = db.insert("htmlpois", null, cv);
		else
			db.update("htmlpois", cv, "_id=" + rowId, null);
	}

	// *********************************************************************
	// Set Methods
	// *********************************************************************
	public void setDescriptionEn(String descriptionEn)
	{
		// Null is stored as an empty string.
		this.descriptionEn = (descriptionEn != null)? descriptionEn : "";
	}
	public void setDescriptionGr(String descriptionGr)
	{
		this.descriptionGr = (descriptionGr != null)? descriptionGr : "";
	}
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	public void setPoiId(String poiId)
	{
		this.poiId = poiId;
	}
}
