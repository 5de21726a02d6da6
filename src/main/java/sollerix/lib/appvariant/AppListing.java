/*
 * Describes one entry in a region list: key, title, icon, scale, two flags and a state, plus a
 * short display name derived from the title.
 */
package sollerix.lib.appvariant;

import android.graphics.drawable.Drawable;

public class AppListing {

	private String key;
	private String name;
	private String title;
	private int scale;
	private Drawable icon;

	private boolean installable;
	private boolean buyable;

	private int state=0;

	public int getState() {
		return this.state;
	}

	public Drawable getIcon() {
		return this.icon;
	}

	public int getScale() {
		return this.scale;
	}

	public String getTitle() {
		return this.title;
	}

	//-------------------------------------

	public AppListing(String key, String title, int scale, boolean installable, boolean buyable, Drawable icon) {
		//---------------------------------
		this.key=key;
		this.title=title;
		setScale(scale);

		this.installable=installable;
		this.buyable=buyable;

		this.icon=icon;

		// The display name drops a parenthesized tail and then a trailing " topoguide" in any
		// case, so "North Topoguide (2)" becomes "North Topoguide" and then "North". A "(" at
		// index 0 is kept, and the stored title keeps the original text.
		final int p=title.indexOf("(");
		if (p>0) {
			title = title.substring(0, p).trim();
		}
		this.name = title.toLowerCase().endsWith(" topoguide") ? title.substring(0, title.length() - 10) : title;
	}

	//-----------------------------------

	public void setScale(int scale) {
		// Values whose decimal form ends in "00" are kept, and others are multiplied by 100: 250
		// becomes 25000, 25000 stays 25000, and 0 stays 0.
		this.scale=Integer.toString(scale).endsWith("00")?scale :scale*100;
	}

	public String getName() {
		return this.name;
	}

	//----------------------------------

	public String getKey() {
		return this.key;
	}

	//----------
}
