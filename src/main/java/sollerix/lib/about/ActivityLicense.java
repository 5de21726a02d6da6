/*
 * Shows one license's full text as HTML in a web view. onCreate takes the license key from the
 * intent, sets the subtitle from the matching full-name string and starts LicenseLoadTask. That
 * task loads the page off the UI thread and hands the HTML to showLicenseText. The wait frame
 * stays visible until loading ends, and links in the page are passed to other apps rather than
 * opened in the view.
 */
package sollerix.lib.about;

import sollerix.lib.BaseActivity;
import sollerix.lib.R;
import sollerix.lib.controls.TnWebView;
import sollerix.lib.help.HelpHtml;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class ActivityLicense extends BaseActivity
{

	private TnWebView webView;
	private FrameLayout waitFrame;
	private View darkFrame;

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setWaitVisible(boolean visible)
	{

		if (visible)
			waitFrame.setVisibility(View.VISIBLE);
		else
			waitFrame.setVisibility(View.GONE);
		// The dark frame is hidden whether the wait frame is shown or not.
		darkFrame.setVisibility(View.GONE);

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void showLicenseText(String text)
	{

		//Display and remove the wait screen
		webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
		// Called from onPostExecute once the HTML is in the view.
		setWaitVisible(false);

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean handleBackPress()
	{

		return false;

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		//Update the Action Bar
		ActionBar AB = getActionBar();
		AB.setTitle(R.string.app_name);
		AB.setIcon(null);
		AB.setHomeButtonEnabled(true);
		AB.setDisplayHomeAsUpEnabled(true);

		//Check input
		Intent intent = super.getIntent();
		// Without an intent or a non-empty key, the activity stops here: the action bar is set,
		// but no web view client or load is set up.
		if (intent == null)
			return;
		String key = intent.getStringExtra("key");
		if (key == null || key.length() == 0)
			return;

		//Show the license name as subtitle
		Resources res = super.getResources();
		String pkg = super.getPackageName();
		// The key is lowercased for the resource name, so "Foo" looks up licenses_foo_full, while
		// the page path in LicenseLoadTask uses the key unchanged.
		int id = res.getIdentifier("licenses_" + key.toLowerCase() + "_full", "string", pkg);
		AB.setSubtitle(id);

		//Prepare the license display
		waitFrame = (FrameLayout) super.findViewById(R.id.frameWait);
		darkFrame = super.findViewById(R.id.frameDark);
		webView = (TnWebView) super.findViewById(R.id.webViewHelp);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient()
		{

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				try
				{
					// Each link opens through an ACTION_VIEW intent, and any failure, such as no
					// app for the URL, is ignored. Returning true keeps the web view on the
					// license page.
					Intent newintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(newintent);
				} catch (Exception e)
				{
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{

				//Remove the wait screen
				webView.setVisibility(View.VISIBLE);
				// This callback and showLicenseText both hide the wait frame, but only this one
				// makes the web view visible.
				waitFrame.setVisibility(View.GONE);

			}

		});
		// The key becomes the page name under "licenses/" in doInBackground.
		new LicenseLoadTask(this).execute(key);

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The home button goes through BaseActivity.closeActivity, whose result is returned.
		if (item.getItemId() == android.R.id.home)
			return super.closeActivity();
		return super.onOptionsItemSelected(item);

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

	private class LicenseLoadTask extends AsyncTask<String, Void, String>
	{

		/**
		 * Held so that onPostExecute, on the UI thread, can reach showLicenseText.
		 */
		private ActivityLicense activity;

		/////////////////////////////////////////////////////////////////////////////////////////

		LicenseLoadTask(ActivityLicense activity)
		{

			this.activity = activity;

		}

		/////////////////////////////////////////////////////////////////////////////////////////

		@Override
		protected String doInBackground(String... key)
		{

			// Only the first parameter is used, and the page load runs on the background thread.
			return HelpHtml.loadPage(activity, "licenses/" + key[0]);

		}

		/////////////////////////////////////////////////////////////////////////////////////////

		@Override
		protected void onPostExecute(String text)
		{

			//Show the license text
			activity.showLicenseText(text);

		}

	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////

}
