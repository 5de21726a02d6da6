package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.activities.ActivityLinkPoi;
import sollerix.lib.adventures.list.AdventureListAdapter;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.AdventureListItem;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.maps.data.adventures.SortedAdventureList;
import sollerix.lib.settings.Preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/*
 * Fragment used to show a help page in a view pager.
 * Can also be used with an inserted text to override the html-assets page
 * or to show adventures.
 */
public class HelpFragment extends Fragment {

	private Listener listener;

	private Context context;
	private String title;
	private String pageKey;
	private String overrideText;

	private FrameLayout waitFrame;
	private ListView listView;
	private View darkFrame;

	private TnWebView webView;

	private AdventureListAdapter adventureAdapter;

	/*
	 * Returns the title of the page.
	 */
	public String getTitle() {
		return title;
	}

	/*
	 * Returns the key of the help page, with which it was initialized.
	 */
	public String getPageKey() {
		return pageKey;
	}

	/*
	 * Interface for click handling inside the fragment.
	 */
	public static interface Listener {
		/*
		 * called when a user clicks on an adventure
		 */
		public void onAdventureClicked(Adventure adventure);

		/*
		 * called when the user clicks on a new page key in the html
		 */
		public void onPageClicked(String key);

		/*
		 * called when a file is clicked in the html and it should be opened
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
		 * called when a poi should be shown
		 */
		public void onPoiClicked(Poi poi);
	}

	/*
	 * Sets all required fields of the fragment.
	 */
	public void setup(Context context, String title, String pageKey, String overrideText) {
		this.context = context;
		this.title = title;
		this.pageKey = pageKey;
		this.overrideText = overrideText;
	}

	/*
	 * Sets the listener for the fragment to notify about click actions.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/*
	 * Called when the fragment's UI is created next.
	 * Creates either an adventure list or an html view with info of the page key.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		/* check if an adventure list has to be created */
		boolean isAdventures = pageKey.equals("paths");

		/* inflate a layout depending on the type of the fragment */
		View view;
		// pageKey is dereferenced before this branch, so setup must run before the view is
		// created. The key "paths" selects the adventure list instead of HTML.
		if (isAdventures) {
			/* inflate adventure list */
			view = inflater.inflate(R.layout.fragment_data, container, false);
			// waitFrame must be assigned before AdventureLoadTask is created, because its
			// constructor calls setLoading, which uses waitFrame.
			waitFrame = (FrameLayout) view.findViewById(R.id.frameWait);
			listView = (ListView) view.findViewById(R.id.list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectAdventure(position);
				}
			});

			/* initialize the list */
			new AdventureLoadTask(this).execute();
		} else {
			/* inflate HTML web-view */
			view = inflater.inflate(R.layout.activity_help, container, false);
			waitFrame = (FrameLayout) view.findViewById(R.id.frameWait);
			darkFrame = view.findViewById(R.id.frameDark);
			webView = (TnWebView) view.findViewById(R.id.webViewHelp);
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					/* when page in the web view is loaded, make it visible on top of wait frame */
					webView.setVisibility(View.VISIBLE);
					waitFrame.setVisibility(View.GONE);
				}

				// Every link is consumed here by returning true, so the WebView itself never
				// navigates away from the help page.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("goto://paths/")) {
						notifyPaths();
					} else if (url.startsWith("poi://")) {
						notifyPoi(url.substring(6));
					} else if (url.startsWith("poitext://")) {
						openPoiLink(url.substring(10));
					} else if (url.startsWith("photo://")) {
						notifyPhoto(url.substring(8));
					} else if (url.startsWith("gif://")) {
						notifyGif(url);
					} else if (url.startsWith("panorama://")) {
						notifyPanorama(url.substring(11));
					} else if (url.startsWith("page://")) {
						notifyPage(url.substring(7));
					} else if (url.startsWith("adv://")) {
						openAdventureLink(url.substring(6));
					} else if (url.startsWith("file://")) {
						notifyFile(url.substring(7));
					} else {
						/* try to open url as an intent */
						try {
							// Any other scheme is handed to the system. If no app handles it, the
							// exception is ignored and the click does nothing.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} catch (Exception e) {
							//
						}
					}

					return true;
				}
			});

			/* scale up text according to the font size preference */
			int size = Preferences.getInstance().getWebFontSize();
			// A value of 1 scales the default font by 1.25, any larger value by 1.5, and 0 or less
			// keeps it. E.g. 16 becomes 20 or 24; the cast truncates, so 13 becomes 16.
			if (size > 0) {
				WebSettings ws = webView.getSettings();
				int fsize = ws.getDefaultFontSize();
				double mult = (size == 1) ? 1.25 : 1.5;
				ws.setDefaultFontSize((int) ((double) fsize * mult));
			}

			/* load the html in a background thread */
			new HtmlLoadTask().execute(this);
		}

		return view;
	}

	/*
	 * Called to initialize the fragment and its state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    super.setRetainInstance(true);
	}

	/*
	 * AsyncTask to load an adventures list in a background thread.
	 */
	private class AdventureLoadTask extends AsyncTask<Void, Void, SortedAdventureList> {

		private HelpFragment helpFragment;

		/**
		 * The constructor runs on the creating thread and shows the wait frame before the
		 * background work starts.
		 */
		public AdventureLoadTask(HelpFragment helpFragment) {
			this.helpFragment = helpFragment;

			helpFragment.setLoading(true);
		}

		/*
		 * Loads the list (background thread).
		 */
		@Override
		protected SortedAdventureList doInBackground(Void... params) {
			/* create the list and return it */
			return new SortedAdventureList(Adventure.SortType.Region);
		}

		/*
		 * Shows the list on the UI thread.
		 */
		@Override
		protected void onPostExecute(SortedAdventureList list) {
			// Loading is cleared even for a null list, since showAdventures ignores null.
			helpFragment.showAdventures(list);

			helpFragment.setLoading(false);
		}

	}

	/*
	 * AsyncTask to load HTML asynchronously in a background thread.
	 */
	private class HtmlLoadTask extends AsyncTask<HelpFragment, Void, String> {

		private HelpFragment helpFragment;

		@Override
		protected String doInBackground(HelpFragment... params) {
			// The fragment is kept from the execute argument so onPostExecute, on the UI thread,
			// can hand the result back to it.
			helpFragment = params[0];

			/* load the html from assets, extending it with info */
			return helpFragment.loadHtml();
		}

		@Override
		protected void onPostExecute(String html) {
			/* show the html in the UI thread after the background thread was completed */
			helpFragment.showHtml(html);
		}
	}

	/*
	 * Assigns an adventures list to the list view.
	 */
	private void showAdventures(SortedAdventureList advList) {
		if (advList == null) return;

		adventureAdapter = new AdventureListAdapter(context, advList);
        listView.setAdapter(adventureAdapter);
      }

	/*
	 * Loads the html text to be shown for a page of the fragment.
	 */
	private String loadHtml() {
		/* check if the text has to be assigned from a provided string */
		String html;
		// A non-empty override text is used as-is, so pages built from sections never read the
		// assets again. Otherwise pageKey names the asset page.
		if (overrideText == null || overrideText.length() == 0)
			html = HelpHtml.loadPage(context, pageKey);
		else
			html = overrideText;

		return html;
	}

	/*
	 * Processes a click on an adventure link.
	 * If the adventure exists in the database, notifies the listener
	 * about the clicked adventure.
	 */
	private void openAdventureLink(String path) {
		if (listener == null) return;

		/* look up the adventure id in the database */
		long id = 0;

		DatabaseWrapper db = Databases.getMainWritable();
		// Matches any web_path ending in the given path. The first row wins, and either no row or
		// a tn_id of 0 counts as not found.
		Cursor c = db.query("select * from adventures where web_path like ?", new String[] { "%" + path });
		if (c.moveToFirst()) id = c.getLong(c.getColumnIndex("tn_id"));
		c.close();
		db.close();

		/* exit if id is invalid */
		if (id == 0) return;

		/* notify listener about the adventure */
        Adventure adv = new Adventure(id);
        listener.onAdventureClicked(adv);
   	}

	/*
	 * Processes an action when an adventure was selected.
	 * Routes the action to the listener.
	 */
	private void notifyAdventure(Adventure item) {
		if (listener == null) return;

		/* send event to listener */
		listener.onAdventureClicked(item);
	}

	/*
	 * Routes the event, if user clicked a help page link from the html of the current page.
	 */
	private void notifyPage(String pageKey) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPageClicked(pageKey);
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

		/* send event to listener (including the gif:// prefix) */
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
	 * Processes a click in the html of the current page.
	 * Routes the showing paths event to the listener.
	 */
	private void notifyPaths() {
		if (listener == null) return;

		/* send event to listener */
		listener.onPathsClicked();
   	}

	/*
	 * Processes a click in the html of the current page.
	 * Routes the photo event to the listener.
	 */
	private void notifyPhoto(String path) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPhotoClicked(new CachedFile(path));
	}

	/*
	 * Processes a click in the html of the current page.
	 * Routes the POI event to the listener.
	 */
	private void notifyPoi(String id) {
		if (listener == null) return;

		/* send event to listener */
		listener.onPoiClicked(new Poi(id));
	}

	/*
	 * Processes a click in the html of the current page.
	 * Parses the link of a POI and, if it has a description, opens the activity for the POI link.
	 */
	private void openPoiLink(String url) {
		/* remove last "/" of the url */
		if (url.endsWith("/")) url = url.substring(0, url.length() - 1);

		/* parse the url to get poi info */
		final AdventureSite site = AdventureSite.parse(url);
		// A single trailing slash was removed before parsing. Only sites with a description open
		// the link activity.
		if (site == null || !site.hasDescription()) return;

		/* open activity for the poi link */
		final Activity callingActivity = super.getActivity();
		// Nothing happens once the fragment is no longer attached to an activity.
		if (callingActivity == null) return;

		Intent intent = new Intent(callingActivity, ActivityLinkPoi.class);
		intent.putExtra("poi_id", site.getPoiId());
		intent.putExtra("args_lat", site.getLatitude());
		intent.putExtra("args_lng", site.getLongitude());
		callingActivity.startActivity(intent);
	}

	/*
	 * Toggles the visibility of the wait frame, with which the fragment covers the list view.
	 */
	private void setLoading(boolean loading) {
		// waitFrame must already be assigned. listView and darkFrame each exist in only one of the
		// two layouts, hence the null checks.
		if (loading) {
			/* show wait frame and hide data view */
			if (listView != null)
				listView.setVisibility(View.INVISIBLE);
			waitFrame.setVisibility(View.VISIBLE);
			if (darkFrame != null)
				darkFrame.setVisibility(View.VISIBLE);
		} else {
			/* make data view visible to hide wait frame again */
			waitFrame.setVisibility(View.GONE);
			if (listView != null)
				listView.setVisibility(View.VISIBLE);
			if (darkFrame != null)
				darkFrame.setVisibility(View.GONE);
		}
	}

	/*
	 * Triggered when user has selected an adventure.
	 */
	private void selectAdventure(int position) {
        // position indexes the adapter set in showAdventures. The list has no items to click
        // before that adapter is attached.
        final AdventureListItem item = (AdventureListItem) adventureAdapter.getItem(position);
        notifyAdventure(item.getAdventure());
	}

	/*
	 * Assigns the loaded HTML to the web-view of the fragment.
	 */
	private void showHtml(String html) {
		// The content is passed as utf-8 with no base URL.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		setLoading(false);
	}

}
