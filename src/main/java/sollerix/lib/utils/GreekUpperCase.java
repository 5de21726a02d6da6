package sollerix.lib.utils;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Upper case as Greek writes it: accents (tonos, dialytika) are dropped, so "Λυκαβηττός" and
 * "ΛΥΚΑΒΗΤΤΟΣ" compare equal.
 */
public class GreekUpperCase {

    private static final Locale GREEK = new Locale("el");

    public static String toUpperGreek(String text) {
        if (text == null) {
            return null;
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{Mn}", "");
        return plain.toUpperCase(GREEK);
    }

    /**
     * Greek rules for a Greek locale, the locale's own upper case otherwise.
     */
    public static String toUpperLocalized(Locale locale, String text) {
        if (text == null) {
            return null;
        }
        if ("el".equals(locale.getLanguage())) {
            return toUpperGreek(text);
        }
        return text.toUpperCase(locale);
    }
}
