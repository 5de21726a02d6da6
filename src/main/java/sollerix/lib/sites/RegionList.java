/*
 * Loads every region from the sites database, then every site, and attaches each site to the
 * region whose id equals its region id. The entry index is rebuilt from the finished list.
 */
package sollerix.lib.sites;

import sollerix.lib.AppBase;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;

import android.database.Cursor;

import java.util.ArrayList;

public class RegionList extends ArrayList<Region2> {


	private SiteEntryList index = new SiteEntryList();

	public SiteEntryList getIndex() {
		return index;
	}

	public void refreshIndex() {
		index.loadFromRegions(this);
	}

	public static RegionList loadAll() {
		// loadAll opens and closes the database itself, while the constructor that takes a wrapper
		// leaves closing to its caller.
		DatabaseWrapper bd = Databases.getSitesWritable();
		RegionList list = new RegionList(bd);
		if (bd != null)
			bd.close();
		return list;
	}

	public RegionList() {
	}

	public RegionList(DatabaseWrapper bd) {

		if (bd == null)
			return;

		Cursor c = bd.query("select * from regions", null);

		while (c.moveToNext())
			super.add(new Region2(c));

		c.close();

		c = bd.query("select * from sites", null);

		while (c.moveToNext()) {
			Site site = AppBase.getInstance().createSite();
			site.loadFromCursor(c);

			// Linear search for each site. A site whose region id matches no loaded region is not
			// kept in any list.
			for (Region2 region : this) {
				if (region.getId() != site.getRegionId().longValue())
					continue;
				region.getSites().add(site);
				break;
			}
		}
		c.close();
		refreshIndex();
	}

	public Region2 findById(long id) {
		for (Region2 region : this) {
			if (region.getId() != id)
				continue;
			return region;
		}
		return null;
	}
}
