package sollerix.lib.help;

import sollerix.lib.R;
import sollerix.lib.utils.LocaleSupport;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/*
 * Activity for displaying the "What's New" page.
 *
 * Layout: activity_whatsnew.xml
 */
public class ActivityWhatsNew extends Activity {

	/*
	 * Loads the localized HTML content, populates the list of changes,
	 * substitutes the app name and version number, and renders the page
	 * in the WebView. If the current locale has no translation, "en"
	 * is used as the fallback for both the HTML and the change list.
	 */
	private void loadWhatsNew() {
		super.getActionBar().hide();
		// The layout is set before anything can throw, so onCreate can still find the close button
		// if a later step in this method fails.
		super.setContentView(R.layout.activity_whatsnew);

		AssetManager am = getAssets();

		/* get localized app name from string resources for display in the content */
		Resources res = getResources();
		// app_name is looked up by name in the running package, so each app built on this library
		// shows its own name.
		String appName = res.getText(
			res.getIdentifier("app_name", "string", getPackageName())
		).toString();

		/* get the current version name from the package info for display */
		String versionName = "";
		// If the package lookup fails, versionName stays empty and {version} is replaced by
		// nothing.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// leave empty
		}

		final Locale locale = LocaleSupport.getDefaultLocale();
		final String lang = locale.getLanguage();

		/* load help page as the base template */
		String helpHtml = HelpHtml.loadThemedHelp(am);

		/* load the localized "what's new" html, fall back to "en" if needed */
		String langHtml = readLocalizedHtml(am, "whats_new", lang);
		// An empty result covers both a missing language file and an empty one; either way the
		// English page is used.
		String htmContent = langHtml.equals("") ? readLocalizedHtml(am, "whats_new", "en") : langHtml;

		/* substitute app name and version number into the html template */
		htmContent = htmContent.replace("{name}", appName).replace("{version}", versionName);

		/* load the list of changes, fall back to "en" if the locale file has no items */
		WhatsNewContent content = readChangeList(am, "whats_new", lang);

		if (content != null) {
			if (!content.hasItems()) {
				/* locale file without items, use the "en" change list instead */
				content = readChangeList(am, "whats_new", "en");
			}

			// If even the English list has no items, the {li} placeholder is left in the page
			// unchanged.
			if (content.hasItems()) {
				/* build the <li> list from the content items and insert it into the html */
				String liHtml = "";
				// Items are inserted as raw HTML, so markup written in the txt file is rendered.
				for (String item : content.items)
					liHtml += "<li>" + item + "</li>";
				htmContent = htmContent.replace("{li}", liHtml);

				/* if error messages were found, append them as a styled error section */
				if (content.errors.size() > 1) {
					// The first error line becomes the heading and every later line a line of the
					// paragraph, so a single error line shows nothing. Example: "Note", "a", "b"
					// gives the heading Note and the text a<br/>b<br/>.
					String errorHtml = "<br/><hr/><h2 class=\"wheader_error\">" + content.errors.get(0) + "</h2><p class=\"wtext_error\">";
					for (int idx = 1; idx < content.errors.size(); idx++)
						errorHtml += content.errors.get(idx) + "<br/>";
					errorHtml += "</p>";
					htmContent += errorHtml;
				}
			}
		}

		/* combine the help page template with the content html */
		String html = HelpHtml.wrapBody(helpHtml, htmContent);

		/* load the completed html into the WebView */
		WebView browser = (WebView) findViewById(R.id.webViewHelp);
		browser.setWebChromeClient(new WebChromeClient());
		browser.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	/*
	 * Reads a localized html file from assets using the naming pattern
	 * "{prefix}_{lang}.htm" (e.g. "whats_new_zh.htm").
	 */
	private String readLocalizedHtml(AssetManager am, String prefix, String lang) {
		return readAssetText(am, prefix + "_" + lang + ".htm");
	}

	/*
	 * Reads the localized change-list txt file and parses it into items and errors.
	 * The file uses section markers:
	 *   "?list" - following lines are added as list items (rendered as <li> elements)
	 *   "error" - following lines are added as error messages (rendered below the list)
	 *
	 * If the asset is not found, returns an empty WhatsNewContent (hasItems() = false)
	 * so the caller can fall back to the "en" version.
	 *
	 * @param am asset manager
	 * @param prefix filename prefix (e.g. "whats_new")
	 * @param lang ISO language code
	 * @return parsed what's new content (never null)
	 */
	private WhatsNewContent readChangeList(AssetManager am, String prefix, String lang) {
		WhatsNewContent result = new WhatsNewContent();
		InputStream istr = null;

		try {
			istr = am.open(prefix + "_" + lang + ".txt");
			if (istr == null) return result;

			BufferedReader br = new BufferedReader(new InputStreamReader(istr));
			// Lines before the first marker are ignored. Markers must match the whole line exactly
			// and may appear again, switching the mode each time.
			int mode = 0; // 0 = not parsing, 1 = list, 2 = error

			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Blank lines never end a section; they are only skipped.
					if (line.equals("")) continue;
					if (line.equals("?list")) { mode = 1; continue; }
					if (line.equals("error")) { mode = 2; continue; }
					if (mode == 1) result.items.add(line);
					if (mode == 2) result.errors.add(line);
				}
				br.close();
			} catch (IOException e) {
				// ignore
			}
		} catch (IOException e) {
			// file not found - locale fallback needed by caller
		}

		if (istr != null)
			try { istr.close(); } catch (IOException e) { }

		return result;
	}

	/*
	 * Reads the entire contents of an asset file and returns it as a single string.
	 * Returns an empty string if the asset is not found or cannot be read.
	 *
	 * @param am asset manager
	 * @param assetName filename of the asset to read
	 * @return asset contents, or "" if not found
	 */
	private String readAssetText(AssetManager am, String assetName) {
		String result = "";
		InputStream istr = null;

		try {
			istr = am.open(assetName);
			if (istr == null) return "";

			BufferedReader br = new BufferedReader(new InputStreamReader(istr));

			try {
				String line;
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so each line is followed by a newline. The
					// platform default charset is used.
					result += line + "\n";
				}
				br.close();
			} catch (IOException e) {
				// ignore
			}
		} catch (IOException e) {
			// file not found
		}

		if (istr != null)
			try { istr.close(); } catch (IOException e) { }

		return result;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Any exception while loading is swallowed, so a missing or malformed asset gives an empty
		// page instead of a crash.
		try {
			loadWhatsNew();
		} catch (Exception e) {
			// ignore whatever happens, just display an empty activity
		}

		/* close button finishes the activity */
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/*
	 * Container for parsed "what's new" content.
	 * Holds the list of changes and any error messages found in the localized file.
	 */
	private static class WhatsNewContent {
		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> errors = new ArrayList<String>();

		public boolean hasItems() { return items.size() > 0; }
	}

}
