/*
 * Supplies the JVM default locale to Localization; the application, configuration and theme hooks
 * have empty bodies and change no state.
 */
package sollerix.lib.utils;

import android.app.Application;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.util.Locale;

public class LocaleSupport {
	
	public static  void initApplication(Application app) {

	}
	public static Locale getDefaultLocale() {
		return Locale.getDefault();
	}
	
	public static void updateConfiguration(Application app, Configuration newConfig) {
	}

    public static void applyLocale(ContextThemeWrapper ctx) {
    }
}
