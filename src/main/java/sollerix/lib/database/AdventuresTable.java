/*
 * Declares the adventures table for the main database. The constructor registers schema-upgrade
 * steps, each pairing a version number with one SQL statement. New columns arrive as an alter
 * followed by an update that fills the existing rows. getCreateSql returns the full column list,
 * and the static helpers pick the localized name column and pass a database reset on to the app
 * configuration.
 */
package sollerix.lib.database;

import sollerix.lib.Shared;
import sollerix.lib.db.lib.TableSchema;
import sollerix.lib.utils.LocaleSupport;

import java.util.Locale;

public class AdventuresTable extends TableSchema {

    /**
     * No step registered here creates the table itself; getCreateSql already lists every column
     * the steps below add, from subregion_gr through notes.
     */
    public AdventuresTable() {
        super("adventures");

        // The alter must come before its update in the same version, since the update names the
        // new column. SQLite leaves an added column NULL in every existing row until the update
        // runs.
        super.addStep(3, "alter table adventures add column subregion_gr TEXT");
        super.addStep(3, "update adventures set subregion_gr = \"\"");

        super.addStep(3, "alter table adventures add column subregion_en TEXT");
        super.addStep(3, "update adventures set subregion_en = \"\"");

        // Steps at versions 3, 8 and 9 update with no where clause and so rewrite every row. That
        // gives the same result as the later IS NULL form only because each column was just added
        // and is NULL everywhere.
        super.addStep(8, "alter table adventures add column favorite NUMBER");
        super.addStep(8, "update adventures set favorite = 0");

        super.addStep(9, "alter table adventures add column children NUMBER");
        super.addStep(9, "update adventures set children = 0");

        super.addStep(9, "alter table adventures add column coast NUMBER");
        super.addStep(9, "update adventures set coast = 0");

        super.addStep(9, "alter table adventures add column swim NUMBER");
        super.addStep(9, "update adventures set swim = 0");

        // Existing rows get app_type 1, not 0 like the other numeric columns added here.
        super.addStep(14, "alter table adventures add column app_type NUMBER");
        super.addStep(14, "update adventures set app_type = 1 where app_type IS NULL");

        super.addStep(17, "alter table adventures add column app_id NUMBER");
        super.addStep(17, "update adventures set app_id = 0 where app_id IS NULL");

        super.addStep(28, "alter table adventures add column sort_id NUMBER");
        super.addStep(28, "update adventures set sort_id = 0 where sort_id IS NULL");

        super.addStep(32, "alter table adventures add column app_purchase NUMBER");
        super.addStep(32, "update adventures set app_purchase = 0 where app_purchase IS NULL");

        // Version 34 adds two columns: is_done starts at 0 and notes at an empty string for rows
        // made earlier.
        super.addStep(34, "alter table adventures add column is_done NUMBER");
        super.addStep(34, "update adventures set is_done = 0 where is_done IS NULL");

        super.addStep(34, "alter table adventures add column notes TEXT");
        super.addStep(34, "update adventures set notes = '' where notes IS NULL");
    }

    @Override
    public String getCreateSql() {
        return super.getBaseCreateSql() +
                "tn_id NUMBER, type TEXT, date NUMBER, " +
                "name_gr TEXT, descr_gr TEXT, " +
                "name_en TEXT, descr_en TEXT, " +
                "web_path TEXT, author TEXT, " +
                "assistance NUMBER, difficulty NUMBER, scenic_value NUMBER, " +
                "length NUMBER, ascent_time NUMBER, descent_time NUMBER, " +
                "marker TEXT, ascent NUMBER, descent NUMBER, " +
                "maxelev NUMBER, minelev NUMBER, " +
                "link_logo TEXT, link_ref TEXT, " +
                "connections NUMBER, elev_zones TEXT, cat_length TEXT, " +
                "bbox TEXT, center_lat NUMBER, center_lon NUMBER, " +
                "visible NUMBER, last_update NUMBER, " +
                "photo_update NUMBER, " +
                "subregion_gr TEXT, subregion_en TEXT, " +
                "favorite NUMBER, " +
                "children NUMBER, " +
                "coast NUMBER, " +
                "swim NUMBER, " +
                "app_type NUMBER, " +
                "app_id NUMBER, " +
                "sort_id NUMBER, " +
                "app_purchase NUMBER, " +
                "is_done NUMBER, " +
                "notes TEXT" +
                " );";
    }

    /**
     * Makes the same choice as getNameColumn for the locale returned by
     * LocaleSupport.getDefaultLocale.
     */
    public static String getLocalizedNameColumn() {
        return getNameColumn(LocaleSupport.getDefaultLocale());
    }

    /**
     * Only the language code decides. Locale("el", "GR") gives "el" and so name_gr; any other
     * language, such as French or English, falls back to name_en. A null locale throws
     * NullPointerException at getLanguage.
     */
    public static String getNameColumn(Locale locale) {
        String column = "name_en";
        String lang = locale.getLanguage();
        if (lang.equals("el"))
            column = "name_gr";
        return column;
    }

    /**
     * Hands the whole reset to Shared.AppConfig.resetDatabase; nothing in this class is touched.
     */
    public static void resetDatabase() {
        Shared.AppConfig.resetDatabase();
    }
}
