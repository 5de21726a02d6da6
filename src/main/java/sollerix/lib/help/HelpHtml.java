package sollerix.lib.help;

import sollerix.lib.AppBase;
import sollerix.lib.tracking.TrailSign;
import sollerix.lib.tracking.TrailSignLoader;
import sollerix.lib.utils.ColorUtils;
import sollerix.lib.utils.LocaleSupport;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/*
 * Provides access to the help HTML file in the assets.
 */
public class HelpHtml {

	/*
	 * Wraps a themed help base by appending part text and closing the HTML after body.
	 */
	public static String wrapBody(String base, String part) {
		// base must leave the body open; this appends the part and then closes both body and html.
		return base + part + "</body></html>";
	}

	/*
	 * Reads a HTML page from the assets, assigning the given name as file name.
	 * The page is read in the provided context and localized if possible.
	 */
	@SuppressWarnings("deprecation")
	public static String loadPage(Context ctx, String name) {
		AssetManager am = ctx.getAssets();
		final Locale locale = LocaleSupport.getDefaultLocale();
		final String lang = locale.getLanguage();

		String baseHelp = loadThemedHelp(am);
		String html = readLocalizedAsset(am, name, lang);
		// A missing or empty localized page falls back to English.
		if (html == null || html.equals("")) html = readLocalizedAsset(am, name, "en");
		if (html == null) html = "";

		/* replace trail sign placeholders with images */
		for (TrailSign sign : TrailSignLoader.getSigns()) {
			/* replace all occurrences of the sign */
			String ph = sign.getPlaceholder();
			String signText = sign.getImgTag();

			// Each search restarts at the beginning, so an image tag must not contain its own
			// placeholder.
			int start = html.indexOf(ph);
			while (start > -1) {
				html = html.substring(0, start) + signText + html.substring(start + ph.length());
				start = html.indexOf(ph);
			}
		}

		return wrapBody(baseHelp, html);
	}

	/*
	 * Reads a localized HTML file from the assets. Constructs the file name
	 * from a prefix (page name) and language code: "prefix_lang.htm".
	 * Returns an empty string if the file is not found.
	 */
	@SuppressWarnings("deprecation")
	public static String readLocalizedAsset(AssetManager am, String prefix, String lang) {
		return readAssetText(am, prefix + "_" + lang + ".htm");
	}

	/*
	 * Wraps the given page into the main help page, in which the main color of the app is inserted.
	 * Returns only the themed help page if no page is given.
	 */
	public static String loadThemedPage(Context ctx, String page) {
		String base = loadThemedHelp(ctx.getAssets());
		String text;

		// With a null page the base is returned unclosed, without the end tags that wrapBody adds.
		if (page != null)
			text = wrapBody(replaceAll(base, ColorUtils.toHexString(ColorUtils.getLightColor()), "theme_color"), page);
		else
			text = base;

		return text;
	}

	/*
	 * Wraps the given page into the themed main help page, using the app context.
	 */
	public static String loadAppPage(String page) {
		return loadThemedPage(AppBase.getContext(), page);
	}

	/*
	 * Loads the HTML main help page, and inserts the main color of the app in its style sheets.
	 */
	public static String loadThemedHelp(AssetManager am) {
		String help = readAssetText(am, "help.htm");
		// replaceAll takes the replacement before the search text. Here every "theme_color"
		// becomes the light app color in hex.
		return replaceAll(help, ColorUtils.toHexString(ColorUtils.getLightColor()), "theme_color");
	}

	/*
	 * Reads a HTML page from the assets.
	 * Returns an empty string if the file cannot be opened.
	 */
	@SuppressWarnings("deprecation")
	public static String readAssetText(AssetManager am, String fileName) {
		/* open the asset file */
		String str = "";
		InputStream istr = null;
		try {
			// Errors are printed and swallowed, and whatever was read before the failure is
			// returned.
			istr = am.open(fileName);
			if (istr == null) return "";

			/* read the content of the file */
			BufferedReader rd = new BufferedReader(new InputStreamReader(istr));
			// readLine drops line terminators, so a newline is appended after each line. The platform
			// default charset is used.
			try {
				String s;
				while ((s = rd.readLine()) != null) str += s + "\n";
				rd.close();
			} catch (IOException re) {
				re.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		/* close the stream */
		if (istr != null)
			try { istr.close(); } catch (IOException e) { }

		return str;
	}

	/*
	 * Replaces every occurrence of <find> in <text> by <replace>.
	 */
	public static String replaceAll(String text, String replace, String find) {
		// The argument order is (text, replace, find). Each pass searches from the start again, so
		// replace must not contain find.
		int index = text.indexOf(find);
		while (index >= 0) {
			text = text.substring(0, index) + replace + text.substring(index + find.length());
			index = text.indexOf(find);
		}

		return text;
	}

}
