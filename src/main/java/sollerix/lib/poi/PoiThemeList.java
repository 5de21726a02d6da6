/*
 * Loads point-of-interest categories once from the asset pois/theme.json into a static list and
 * answers lookups by name or id. init must run before findByName or findById, which both iterate
 * that instance. The JSON's pois, places and topo objects map numeric ids to dotted names; each
 * entry becomes a PoiCategory tagged POI, CITY or TOPO, with name and plural string resource ids
 * looked up in the app's package. A read or parse failure leaves the list empty; a bad entry is
 * skipped.
 */
package sollerix.lib.poi;

import sollerix.lib.db.lib.JsonKeys;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class PoiThemeList extends ArrayList<PoiCategory> {
	private static PoiThemeList instance;
	
	public static void init(Context ctx) {
		instance = new PoiThemeList(ctx);
	}

	private PoiThemeList(Context ctx) {
		super();
		
		InputStream is = org.oscim.backend.AssetAdapter.readFileAsStream("pois/theme.json");

		// A missing asset leaves the list empty.
		if (is == null)
			return;

		String str;
		try {
			char szBuffer[] = new char[1024*4];
			InputStreamReader reader = new InputStreamReader(is, "UTF8");
			StringWriter writer = new StringWriter();

			int chunk;
			// Reads 4096 characters at a time until end of stream.
			while ((chunk = reader.read(szBuffer)) != -1)
				writer.write(szBuffer, 0, chunk);
			
			str = writer.toString();
			if (str == null || str.length() == 0)
				return;
		}
		catch (Exception e) {
			return;
		}
		finally {
			try { is.close(); } catch (Exception e) { }
		}

		JSONObject jo = null;
		// Invalid JSON is logged and leaves the list empty.
		try { jo = new JSONObject(str); } catch (Exception e) { e.printStackTrace(); }
		if (jo == null)
			return;

		Resources res = ctx.getResources();
		String pkg = ctx.getPackageName();

		// Sections load in this order and a repeated id is skipped, so an id in pois wins over the
		// same id in places or topo.
		addEntries(getSection(jo, "pois"), "POI", res, pkg);
		addEntries(getSection(jo, "places"), "CITY", res, pkg);
		addEntries(getSection(jo, "topo"), "TOPO", res, pkg);
	}

	private JSONObject getSection(JSONObject jo, String sc) {
		try {
			return jo.getJSONObject(sc);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	private void addEntries(JSONObject jo, String type, Resources res, String pkg) {
		if (jo == null)
			return;

		JsonKeys iter = new JsonKeys(jo.keys());
		for (String key : iter) {
			// skip keys
			if (key.startsWith("x"))
				continue;
			
			String val = null;
			try {
				val = jo.getString(key);
			}
			catch (Exception e) {
			}
			
			if (val == null || val.length() == 0)
				continue;
			
			// Keys that aren't integers keep -1 and are skipped, as are negative ids.
			int kid = -1;
			try {
				kid = Integer.parseInt(key);
			}
			catch(Exception e) {
			}
			
			if (kid < 0 || containsId(kid))
				continue;

			int nameId = 0;
			int pluralId = 0;
			
			try {
				// For a value such as a.b, the resource names tried are a_b and a_b_plural and the
				// stored name becomes a/b; a missing resource gives id 0.
				String resName = val.replace(".", "_");
				nameId = res.getIdentifier(resName, "string", pkg);
				pluralId = res.getIdentifier(resName + "_plural", "string", pkg);
				if (pluralId == 0) { // fall back to the singular string
					pluralId = nameId;
				}
			}
			catch (Exception e) {
			}

			PoiCategory c = new PoiCategory(kid, type, val.replace(".", "/"), nameId, pluralId);
			super.add(c);
		}
	}
	
	/**
	 * Linear scan, so loading n entries costs up to about n squared comparisons.
	 */
	private boolean containsId(int id)
	{
		Iterator<PoiCategory> it = this.iterator();
		while (it.hasNext())
			if (it.next().getId() == id)
				return true;
		
		return false;
	}
	
	public static PoiCategory findByName(String name) {
		if (name == null)
			return null;

		// Only the query is upper-cased before the exact match against getName().
		name = name.toUpperCase();
		for (PoiCategory c : instance)
			if (c.getName().equals(name))
				return c;

		return null;
	}
	
	public static PoiCategory findById(int id) {
		// Id 0 returns null without a search.
		if (id == 0)
			return null;

		for (PoiCategory c : instance)
			if (c.getId() == id)
				return c;

		return null;
	}
	
}
