/*
 * Builds AdventureSite entries from two HTML info files, merging the English and local-language
 * text of the same site by poi id or coordinates, and replaces this app variant's rows in htmlpois
 * with them. loadAll runs LoadTask in the background. The task reads the non-Greek file, then the
 * Greek one, through parseEntries, which cuts out each start/end-marked block and hands it to
 * addEntry. saveAll then deletes the variant's rows and saves each site.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.help.ActivityAppInfo;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class PoiList extends ArrayList<AdventureSite>
{
	public PoiList()
	{

	}

	private double toDouble(String doubleStr)
	{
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
	// addEntry
	// *********************************************************************
	public void addEntry(String id, String descr, boolean isGreek)
	{
		if (id == null)
			return;

		String[] parts = id.split("/");
		if (parts.length < 1)
			return;

		double latitude = 0, longitude = 0;
		String poiId;
		AdventureSite poi;

		// A single part is a poi id. A site already matched by id has its coordinates reset to 0.
		if (parts.length == 1)
		{
			poiId = id;
			longitude = 0;
			latitude = 0;
			poi = findById(poiId);
			if (poi != null)
			{
				poi.setLatitude(latitude);
				poi.setLongitude(longitude);
			}
		}
		else
		{
			// Coordinate form "lon/lat". The match needs exactly equal doubles, and a matched site
			// loses its poi id.
			poiId = "";
			longitude = toDouble(parts[0]);
			latitude = toDouble(parts[1]);
			poi = findByCoords(latitude, longitude);
			if (poi != null)
				poi.setPoiId("");
		}

		// A match is reused, so the second file fills the other language of the same site instead
		// of adding a duplicate.
		if (poi == null)
		{
			poi = new AdventureSite();
			poi.setLatitude(latitude);
			poi.setLongitude(longitude);
			poi.setPoiId(poiId);
			super.add(poi);
		}
		if (isGreek)
			poi.setDescriptionGr(descr);
		else
			poi.setDescriptionEn(descr);
	}

	// *********************************************************************
	// findByCoords
	// *********************************************************************
	public AdventureSite findByCoords(double latitude, double longitude)
	{
		// Uses exact double equality, so coordinates must be written identically in both files.
		for (AdventureSite poi : this)
			if ((poi.getLatitude() == latitude) && (poi.getLongitude() == longitude))
				return poi;
		return null;
	}

	// *********************************************************************
	// findById
	// *********************************************************************
	public AdventureSite findById(String id)
	{
		for (AdventureSite poi : this)
			if (poi.getPoiId().equals(id))
				return poi;
		return null;
	}

	// *********************************************************************
	// parseEntries
	// *********************************************************************
	public void parseEntries(String s, boolean isGreek)
	{
		// A block runs from "<div id=\"start_ID\"" up to the matching "<br id=\"end_ID". 15 is the
		// length of startMark, so the id starts right after it.
		String startMark = "<div id=\"start_";
		String endMark = "<br id=\"end_";

		while (true)
		{
			// Get start mark position
			int sPos = s.indexOf(startMark);
			if (sPos < 0)
				break;

			int ePos = s.indexOf("\"", sPos + 15);
			if (ePos < 0)
				break;

			String id = s.substring(sPos + 15, ePos);
			// The end mark must carry the same id. If none is found, parsing stops and any later
			// blocks are dropped.
			int sPosEnd = s.indexOf(endMark + id, sPos + 15);
			if (sPosEnd < 0)
				break;

			String entry = s.substring(sPos, sPosEnd);
			// The rest of the input is scanned from the end mark onward.
			s = s.substring(sPosEnd);

			if (id.length() == 0)
			{
				String linkMark = "<a href=\"poi://";
				int linkPos = entry.indexOf(linkMark);
				if (linkPos > 0)
				{
					linkPos += linkMark.length();
					id = entry.substring(linkPos, entry.indexOf("\"", linkPos));
				}
			}

			addEntry(id, entry, isGreek);
		}
	}

	// *********************************************************************
	// saveAll
	// *********************************************************************
	public void saveAll()
	{
		DatabaseWrapper db = Databases.getMainReadable();
		// Removes only this variant's rows before re-saving. The list's sites all start with rowId
		// 0, so each save inserts a new row.
		String query = "delete from htmlpois where app_id = '" + AppBase.getInstance().getVariantName() + "'";
		db.execSql(query);
		for (AdventureSite poi : this)
			poi.saveToDb(db);
		db.close();
	}

	// *********************************************************************
	// LoadAll
	// *********************************************************************
	public static void loadAll()
	{
		new LoadTask().execute();
	}

	// *********************************************************************
	// LoadTask Class
	// *********************************************************************
	private static class LoadTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... arg0)
		{
			PoiList list = new PoiList();
			// The boolean passed to infoFileFor matches the isGreek flag passed to parseEntries
			// for that file.
			File file = ActivityAppInfo.infoFileFor(AppBase.getContext(), false);
			String s;
			if ((file != null) && file.exists())
			{
				s = ActivityAppInfo.readEncodedText(file);
				list.parseEntries(s, false);
			}
			file = ActivityAppInfo.infoFileFor(AppBase.getContext(), true);
			if ((file != null) && file.exists())
			{
				s = ActivityAppInfo.readEncodedText(file);
				list.parseEntries(s, true);
			}
			// Runs even when neither file exists, which leaves the variant with no rows.
			list.saveAll();
			return null;
		}

	}
}
