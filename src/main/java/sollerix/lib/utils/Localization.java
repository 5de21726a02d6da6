/*
 * Formats DateTime values as locale-aware dates: the static block copies the device default locale
 * once, and every format call resolves the locale through getLocale, preferring userLocale when it
 * is set. Any formatting error gives "".
 */
package sollerix.lib.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Localization {

	private static Locale defaultLocale;
	private static Locale userLocale;

	static {
		initDefaultLocale();
	}

	public static String formatDate(DateTime value, LocaleFormat format) {
		try {
			DateFormat df = getDateFormat(format);
			return df.format(value.getDate());

		} catch (Exception ex) {
			return "";
		}
	}

	public static Locale getLocale() {

		return userLocale == null ? defaultLocale : userLocale;

	}

	public static DateFormat getDateFormat(LocaleFormat format) {
		return SimpleDateFormat.getDateInstance(toDateStyle(format), getLocale());
	}

	private static int toDateStyle(LocaleFormat fmt) {
		int type;
		switch (fmt) {
		case Medium:
			type = DateFormat.MEDIUM;
			break;

		case Long:
			type = DateFormat.LONG;
			break;

		case Full:
			type = DateFormat.FULL;
			break;

		case Short:
		// Short and any other unmatched value map to DateFormat.SHORT.
		default:
			type = DateFormat.SHORT;

		}
		return type;
	}

	/**
	 * Initializes the phone's default locale
	 */
	public static void initDefaultLocale() {
		// Only the first call copies the locale, so later changes to the device default are not
		// picked up.
		if (defaultLocale != null) {
			return;
		}

		defaultLocale = (Locale) LocaleSupport.getDefaultLocale().clone();

	}

	public enum LocaleFormat {
		Short, Medium, Long, Full
	}
}
