/*
 * A region with a name in Gr and En form that owns a list of sites. It is built either from a
 * regions-table cursor or through setters. save writes the region row first and then each of its
 * sites.
 */
package sollerix.lib.sites;

import sollerix.lib.PreferredStringSource;
import sollerix.lib.database.DatabaseWrapper;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

public class Region2 extends PreferredStringSource {

	private long id;
	private String nameGr;
	private String nameEn;

	public void setId(long id) {
		this.id = id;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public void setNameGr(String nameGr) {
		this.nameGr = nameGr;
	}

	private SiteList sites = new SiteList();
	private Drawable drawable;

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public Region2() {

	}

	public Region2(Cursor c) {
		id = c.getLong(c.getColumnIndex("dbid"));
		nameGr = c.getString(c.getColumnIndex("name_gr"));
		nameEn = c.getString(c.getColumnIndex("name_en"));

	}

	public long getId() {
		return id;
	}

	public String getName() {
		// Which of the two names is returned is decided by PreferredStringSource.getString.
		return super.getString(nameGr,nameEn);
	}


	public SiteList getSites() {
		return sites;
	}

	public void save(DatabaseWrapper bd) {
		if (bd == null)
			return;

		ContentValues values = new ContentValues();
		values.put("dbid", id);
		values.put("name_gr", nameGr);
		values.put("name_en", nameEn);

		values.put("region_gr",0);

		// The insert is tried up to five times, with a 100 ms sleep after each exception. If all
		// five fail, the region row is not written, but the loop below still saves the sites.
		for (int i = 0; i < 5; ++i) {
			try {
				bd.insert("regions", null, values);
				break;
			} catch(Exception ex) {
				try {
					Thread.sleep(100);
				} catch (Exception ignore) {
				}
			}
		}

		for (Site site : sites)
			site.save(bd);
	}

}
