/*
 * A titled list of AppListing entries, with a case-insensitive key lookup and a sort that moves
 * the running app's entry to the front and orders the rest by title.
 */
package sollerix.lib.appvariant;

import sollerix.lib.Shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AppListingGroup
		extends ArrayList<AppListing> {

	private String title;

	//---------------------------------

	public AppListingGroup(String title) {
		this.title=title;
	}

	//---------------------------------

	public AppListing findByKey(String key) {
		for(AppListing r : this) {
			// Returns the first entry whose key matches ignoring case, or null when none does.
			if (r.getKey().equalsIgnoreCase(key)) return r;
		}

		return null;
	}

	//--------------------------------------

	public String getTitle() {
		return this.title;
	}

	//---------------------------------------

	public void sortCurrentFirst() {
		Collections.sort(this, new CurrentFirstComparator());
	}

	//---------------------------------------

	private static class CurrentFirstComparator
			implements Comparator<AppListing> {

		@Override
		public int compare(AppListing app1, AppListing app2) {
			//-----------------------
			if (app1.getKey().equals(Shared.AppConfig.getApplicationTag())) return -1;
			if (app2.getKey().equals(Shared.AppConfig.getApplicationTag())) return 1;
			//--------------------
			final String t1=app1.getTitle();
			final String t2=app2.getTitle();

			// Other entries compare by title with String.compareTo, which is case-sensitive, so
			// "Zeta" sorts before "alpha".
			return t1.compareTo(t2);
			//----------------
		}

		//----------------------------
	}
	//----------------------------

}
