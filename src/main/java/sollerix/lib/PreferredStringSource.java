/*
 * Chooses among Greek, English, French and German variants of a text according to the current UI
 * language preference. It cleans each input first, then falls back to English or Greek.
 */
package sollerix.lib;

import sollerix.lib.settings.Preferences;

public abstract class PreferredStringSource {
    /**
     * The literal text "null" is treated like a missing value and becomes "".
     */
    protected String cleanString(String value) {
        if (value == null) return "";
        if (value.equals("null")) return "";
        return value.trim();
    }

    public String getString(String greek, String english) {
        return getString(greek, english, "", "");
    }

    public String getString(String greek, String english, String french) {
        return getString(greek, english, french, "");
    }

    public String getString(String greek, String english, String french, String german) {
        String el = cleanString(greek);
        String en = cleanString(english);
        String fr = cleanString(french);
        String de = cleanString(german);

        // With a Greek UI, Greek is used and English fills in when Greek is empty. With a French
        // or German UI, that language is used, or English. With any other UI, English is used, or
        // Greek when English is empty. For example, ("text", "") on an English UI returns "text".
        String result = el;

        if (Preferences.isGreekUi()) {
            if (result.length() == 0) result = en;
        } else if (Preferences.isFrenchUi()) {
            result = (fr.length() != 0) ? fr : en;
        } else if (Preferences.isGermanUi()) {
            result = (de.length() != 0) ? de : en;
        } else if (en.length() != 0) {
            result = en;
        }

        if (result == null) result = "";
        if (result.equals("null")) result = "";

        return result;
    }
}
