/*
 * Shows a help page in a web view and turns taps on links inside it into app navigation. On
 * creation the layout is shown with a wait frame, and LoadHelpTask reads the help text off the UI
 * thread. showHelpHtml then loads that text and swaps the wait frame for the web view. A custom
 * WebViewClient checks each link's scheme prefix and sends it to one of the open* methods, which
 * start an activity or do nothing. Any other URL goes to the system as a view intent.
 */
package sollerix.lib.activities;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.cache.CachedFile;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.help.ActivityAppInfo;
import sollerix.lib.help.ActivityHelp;
import sollerix.lib.help.HelpSection;
import sollerix.lib.help.HelpSectionList;
import sollerix.lib.maps.data.adventures.AdventureSite;
import sollerix.lib.maps.data.adventures.Poi;
import sollerix.lib.net.WebClient;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ActivityStartInfo extends BaseActivity {
	private TnWebView helpView;

	/**
	 * Receives the activity as its execute() argument. readHelpText runs on the background thread,
	 * and onPostExecute hands the result to showHelpHtml on the UI thread.
	 */
	private class LoadHelpTask extends AsyncTask<ActivityStartInfo, Void, String> {
		private ActivityStartInfo activity;

		@Override
		protected String doInBackground(ActivityStartInfo... activities) {
			activity = activities[0];
			return activity.readHelpText();
		}

		@Override
		protected void onPostExecute(String htmlText) {
			activity.showHelpHtml(htmlText);
		}
	}

	/*
	 * LOCAL METHODS
	 */

	private String readHelpText() {
		// Stays the empty string when no info file exists or every section is one of the two
		// skipped ids, so the page then loads blank.
		String htmlText = "";
		
		// The info file is looked up for the active tag in the shared app config. A null result
		// means there is nothing to read.
		File file = ActivityAppInfo.findInfoFile(this, false, Shared.AppConfig.getActiveTag());
		if (file == null) {
			return htmlText;
		}

		String encodedText = ActivityAppInfo.readEncodedText(file);
		HelpSectionList helpSections = new HelpSectionList(encodedText);

		// Only the file's first section is used; the user's files and info pages come before it.
		for (HelpSection section : helpSections) {
			// Returns the first section whose id is neither "user_files" nor "user_data".
			if (!section.getId().equals("user_files") && !section.getId().equals("user_data"))
				return section.getHtml();
		}

		return htmlText;
	}

	private void showHelpHtml(String htmlText) {
		// The base URL is null, so every link in the page reaches shouldOverrideUrlLoading as
		// written and the schemes below can be matched.
		helpView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
		helpView.setVisibility(View.VISIBLE);
		// Hiding the wait frame only here keeps it visible until the background read has finished.
		findViewById(R.id.frameWait).setVisibility(View.GONE);
	}

	private void openAdventureByPath(String adventurePath) {
		DatabaseWrapper db = Databases.getMainWritable();
		// The leading "%" makes LIKE match any web_path that ends with the given path. Only the
		// first matching row is read.
		Cursor cursor = db.query("select * from adventures where web_path like ?", new String[] { "%" + adventurePath });
		long adventureId = 0;
		if (cursor.moveToFirst()) {
			adventureId = cursor.getLong(cursor.getColumnIndex("tn_id"));
		}
		cursor.close();
		db.close();

		// A tn_id of 0 stands for "no match", so nothing opens and this screen stays.
		if (adventureId == 0) {
			return;
		}

		Intent intent = new Intent(this, ActivityAdventureDetails.class);
		intent.putExtra("adventure_id", adventureId);
		super.startActivity(intent);

		// After an adventure opens, this screen is closed. The path list, photo and page links
		// leave it on the back stack.
		super.finish();
	}

	private void openPathList() {
		super.startActivity(new Intent(this, ActivityAdventures.class));
	}

	private void openPhotoViewer(String url) {
		CachedFile photo = new CachedFile(url);
		// Only a photo that already has a local cached copy opens. Otherwise the link does
		// nothing.
		if (!new File(photo.getLocalPath()).exists()) {
			return;
		}
		
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", photo.getLocalPath());
		// The URL's fragment becomes the viewer title.
		intent.putExtra("image_title", photo.getFragment());
		intent.putExtra("image_description", "");

		super.startActivity(intent);
	}
	
	private void openGifViewer(String url) {
		String photoTitle;
		
		int pos = url.indexOf("?");
		if (pos > 0) {
			photoTitle = url.substring(pos + 1);
			photoTitle = WebClient.decode(photoTitle);
			url = url.substring(0, pos);
		} else {
			photoTitle = "";
		}
		
		Intent intent = new Intent(this, ActivityImageViewer.class);
		intent.putExtra("image_filename", url);
		intent.putExtra("image_title", photoTitle);
		intent.putExtra("image_description", "");

		super.startActivity(intent);
	}

	private void openPage(String name) {
		Intent intent = new Intent(this, ActivityHelp.class);
		intent.putExtra("formKey", name);
		super.startActivity(intent);
	}

	private void openPoi(String args) {
		// The scheme-less arguments are parsed into a Poi. Its re-serialised argument string is
		// what the map receives.
		Poi poi = new Poi(args);

		Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("ADVENTURES_POI_STRING", poi.getStringArgs());
		super.startActivity(intent);

		super.finish();
	}

	private void openPoiText(String url) {
		// One trailing slash is removed so that AdventureSite.parse sees the bare argument.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		
		AdventureSite poi = AdventureSite.parse(url);
		// Links that fail to parse, or sites without a description, are ignored.
		if ((poi != null) && poi.hasDescription()) {
			Intent intent = new Intent(this, ActivityLinkPoi.class);
			
			intent.putExtra("poi_id", poi.getPoiId());
			intent.putExtra("args_lat", poi.getLatitude());
			intent.putExtra("args_lng", poi.getLongitude());
			
			super.startActivity(intent);
		}
	}

	/*
	 * OVERRIDDEN COMPONENT METHODS
	 */

	@Override
	protected boolean handleBackPress() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_help);
		super.setTitle(R.string.app_name);
		super.setHomeButtonVisible(true);

		helpView = (TnWebView) findViewById(R.id.webViewHelp);
		helpView.setWebChromeClient(new WebChromeClient());
		helpView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("goto://paths/")) {
					openPathList();
					return true;
				} else if (url.startsWith("poi://")) {
					openPoi(url.substring(6));
					return true;
				} else if (url.startsWith("adv://")) {
					openAdventureByPath(url.substring(6));
					return true;
				} else if (url.startsWith("poitext://")) {
					openPoiText(url.substring(10));
					return true;
				} else if (url.startsWith("photo://")) {
					openPhotoViewer(url.substring(8));
					return true;
				} else if (url.startsWith("gif://")) {
					openGifViewer(url);
					return true;
				} else if (url.startsWith("page://")) {
					openPage(url.substring(7));
					return true;
				} else {
					// Any other URL is offered to the system as ACTION_VIEW. If no app can handle
					// it, the exception is swallowed.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						// Ignore
					}

					// Returning true on every path means the web view itself never navigates away
					// from the loaded help page.
					return true;
				}
			}
		});

		// The activity is passed in so the task can call back into it once loading finishes.
		new LoadHelpTask().execute(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The action bar's home button closes this screen through the base class.
			return super.closeActivity();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
