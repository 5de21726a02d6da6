package sollerix.lib.help;

import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Poi;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/*
 * Adapter used for the view pager of the help activity.
 * Holds a HelpFragment for each page.
 * For the sections pager, the pages are built from a list of HelpSection objects (created from the main HTML file).
 * For an extra pager, the pages can be created by setting titles and names.
 */
@SuppressWarnings("deprecation")
public class HelpPagerAdapter extends FragmentStatePagerAdapter {

	private PagerListener listener;

	private Context context;
	private String[] titles;
	private HelpFragment[] pages;

	/*
	 * Returns the titles of the pages in the adapter.
	 */
	public String[] getTitles() {
		return titles;
	}

	/*
	 * Interface of a class listening to user interactions with the pager.
	 */
	public static interface PagerListener {
		/*
		 * called with the id of an adventure clicked in a page
		 */
		public void onAdventureSelected(long advId);

		/*
		 * user selected another page
		 */
		public void onPageSelected(int id);

		/*
		 * called when a file should be opened
		 */
		public void onFileClicked(String path);

		/*
		 * called when a GIF should be shown in the fragment
		 */
		public void onGifClicked(String path);

		/*
		 * called when a Panoranma image should be shown in the fragment
		 */
		public void onPanoramaClicked(String path);

		/*
		 * called when a gallery item is clicked and should be shown
		 */
		public void onPhotoClicked(CachedFile file);

		/*
		 * called when a list of paths should be shown
		 */
		public void onPathsClicked();

		/*
		 * called with a poi to be opened
		 */
		public void onPoiClicked(Poi poi);
	}

	/*
	 * Constructor setting the fragment manager and context.
	 */
	public HelpPagerAdapter(FragmentManager fm, Context context) {
		super(fm);

		this.context = context;
	}

	/*
	 * Sets the listener to be notified when items are selected in the pager.
	 */
	public void setListener(PagerListener listener) {
		this.listener = listener;
	}

	/*
	 * Counts the pages and returns the number.
	 */
	@Override
	public int getCount() {
		// setSections or setPages must run before the pager asks for the count, since pages is
		// null until then.
		return pages.length;
	}

	/*
	 * Returns the title of each page to be shown as tab.
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		return pages[position].getTitle();
	}

	/*
	 * Returns a page at the given position in the pager.
	 */
	@Override
	public Fragment getItem(int position) {
		return pages[position];
	}

	/*
	 * creates the pages from a list of help sections
	 */
	public void setSections(HelpSectionList sections) {
		// pages and titles are filled index for index, so the tab order matches the section order.
		pages = new HelpFragment[sections.size()];
		titles = new String[sections.size()];

		// The themed base is read once and shared by every page. Each page gets the complete
		// document as override text, so its fragment does not read the assets again.
		String themedHelp = HelpHtml.loadThemedHelp(context.getAssets());
		// In demo builds two fixed list-item colors in the base are swapped before any page uses
		// it.
		if (Shared.AppConfig.isDemo()) // use other colors for the list items
			themedHelp = themedHelp.replace("#E7E1DB", "#494745").replace("#DFCEBF", "#64605B");

		for (int i=0; i<sections.size(); i++) {
			/* create a new page from the given section */
			HelpSection section = sections.get(i);
			String html = HelpHtml.wrapBody(themedHelp, section.getHtml());
			pages[i] = createPage(context, section.getTitle(), section.getId(), html);
			titles[i] = section.getTitle();
		}
	}

	/*
	 * Sets a set of pages from a list of titles and names.
	 * Titles and names are matched by index.
	 */
	public void setPages(String[] titles, String[] names, String dir) {
		// names must have at least as many entries as titles. Each page key is dir + name, and its
		// content comes from the assets because the override text is empty.
		pages = new HelpFragment[titles.length];
		this.titles = titles;

		for (int i=0; i<titles.length; i++) {
			/* create a new page for the given title and name */
			String name = dir + names[i];
			pages[i] = createPage(context, titles[i], name, "");
		}
	}

	/*
	 * Creates a help page with the given title and name of the content.
	 * The text is either loaded from an override text, or if that text is empty, from a html file in the assets.
	 */
	private HelpFragment createPage(Context context, String title, String pageKey, String overrideText) {
		/* prepare page for help method */
		HelpFragment fragment = new HelpFragment();
		// The listener below translates fragment events into pager events: an adventure is reduced
		// to its id, and a page key becomes a page index.
		fragment.setup(context, title, pageKey, overrideText);

		/* forward the events of the page to the pager listener */
		fragment.setListener(new HelpFragment.Listener() {
			@Override
			public void onAdventureClicked(Adventure adventure) {
				notifyAdventure(adventure.getId());
			}

			@Override
			public void onPageClicked(String key) {
				selectPageByKey(key);
			}

			@Override
			public void onFileClicked(String path) {
				notifyFile(path);
			}

			@Override
			public void onGifClicked(String path) {
				notifyGif(path);
			}

			@Override
			public void onPanoramaClicked(String path) {
				notifyPanorama(path);
			}

			@Override
			public void onPhotoClicked(CachedFile file) {
				notifyPhoto(file);
			}

			@Override
			public void onPathsClicked() {
				notifyPaths();
			}

			@Override
			public void onPoiClicked(Poi poi) {
				notifyPoi(poi);
			}
		});

		return fragment;
	}

	/*
	 * Looks up a page based on the key given in the help html and selects the item in the pager.
	 */
	private void selectPageByKey(String key) {
		/* loop through all pages and select adapter of the page found */
		for (int i=0; i<pages.length; i++) {
			// The first page whose key matches is selected. An unknown key is ignored.
			if (pages[i].getPageKey().equals(key)) {
				selectPage(i);
				return;
			}
		}
	}

	/*
	 * Routes the id of a clicked adventure to the listener.
	 */
	private void notifyAdventure(long advId) {
		if (listener == null) return;

		/* send event to listener */
		listener.onAdventureSelected(advId);
	}

	/*
	 * Selects a page in the same pager.
	 */
	private void selectPage(int id) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPageSelected(id);
	}

	/*
	 * Routes the event, if user clicked a POI.
	 */
	private void notifyPoi(Poi poi) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPoiClicked(poi);
	}

	/*
	 * Processes a click in the html of the current page.
	 * Routes the event to the listener to open the file.
	 */
	private void notifyFile(String path) {
		if (listener == null) return;

		/* send event to listener */
		listener.onFileClicked(path);
	}

	/*
	 * Processes a click in the html of the current page.
	 * Forwards the gif to the listener.
	 */
	private void notifyGif(String path) {
		if (listener == null) return;

		/* send event to listener */
		listener.onGifClicked(path);
	}

	/*
	 * Processes a click in the html of the current page.
	 * Forwards the Panorama to the listener.
	 */
	private void notifyPanorama(String path) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPanoramaClicked(path);
	}

	/*
	 * Processes a click on a photo in the html of the current page.
	 * Routes the photo event to the listener.
	 */
	private void notifyPhoto(CachedFile file) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPhotoClicked(file);
	}

	/*
	 * Processes a click in the html of the current page.
	 * Routes the showing paths event to the listener.
	 */
	private void notifyPaths() {
		if (listener == null) return;

		/* send event to listener */
		listener.onPathsClicked();
	}

}
