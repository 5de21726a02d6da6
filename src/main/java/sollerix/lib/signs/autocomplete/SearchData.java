/*
 * Stores name pairs in the autocomplete table and turns a typed prefix into an adapter of matching
 * pairs. saveEntry adds a pair unless an entry with the same upper-cased forms exists.
 * buildAdapter matches the upper-cased query against the upper-case column of the chosen language.
 * Both upper-case with the default locale from LocaleSupport, so stored and typed text compare
 * alike. Results are copied into a MatrixCursor, which lets the database cursor and connection
 * close before the adapter reads the rows.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.utils.LocaleSupport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Locale;

public class SearchData {
    public enum SearchType {
        Native,
        English
    }

    /**
     * Rows of the last search made by this instance.
     */
    private MatrixCursor cursor;

    private String lastQuery = "";
    private Locale locale = LocaleSupport.getDefaultLocale();

    /**
     * The placeholders are the match column, the escaped prefix and the sort column; %% yields a
     * literal %, which makes the LIKE a prefix match.
     */
    private String queryFormat = "select * from autocomplete where %s like '%s%%' order by %s";

    private SearchType searchType;

    /**
     * Example: saving ("abc", null) stores ("abc", ""); a later save of ("ABC", "") is skipped,
     * because both upper-case to the same pair.
     */
    public static void saveEntry(String nat, String en) {
        if (nat == null) {
            nat = "";
        }

        if (en == null) {
            en = "";
        }

        // There is nothing to store when both names are empty.
        if (nat.length() == 0 && en.length() == 0) {
            return;
        }

        Locale locale = LocaleSupport.getDefaultLocale();

        String natUpper = nat.toUpperCase(locale);
        String enUpper = en.toUpperCase(locale);

        boolean exists = false;

        DatabaseWrapper db = Databases.getPoiWritable();
        // Single quotes are doubled so that they stay inside the SQL literals
        Cursor c = db.query("select _id from autocomplete where nat_upper = '" + natUpper.replace("'", "''")
                + "' and en_upper = '" + enUpper.replace("'", "''") + "'", null);
        if (c.getCount() > 0) {
            exists = true;
        }

        c.close();
        db.close();

        if (exists == true) {
            return;
        }

        db = Databases.getPoiReadable();

        ContentValues values = new ContentValues();
        // The normal forms keep the typed case for display; the upper forms serve matching and the
        // duplicate check.
        values.put("nat_normal", nat);
        values.put("nat_upper", natUpper);
        values.put("en_normal", en);
        values.put("en_upper", enUpper);

        db.insert("autocomplete", null, values);
        db.close();
    }

    public SearchData() {
    }

    public SearchAdapter buildAdapter(Context context, String query, SearchType searchType) {
        if (query == null) {
            query = "";
        }
        // This uses the same locale as saveEntry, so the query compares equal to the stored upper
        // columns.
        query = query.toUpperCase(locale);

        if (cursor != null && this.searchType == searchType && lastQuery.equals(searchType)) {
            return new SearchAdapter(context, this.cursor, searchType);
        }

        String[] columns = {"nat_normal", "en_normal", "nat_upper", "en_upper", "_id"};

        // An empty query leaves this cursor without rows, so the adapter shows nothing.
        cursor = new MatrixCursor(columns);

        if (query.length() > 0) {
            DatabaseWrapper db = Databases.getPoiWritable();
            // Example: a Native search for "ab" gives select * from autocomplete where nat_upper
            // like 'AB%' order by nat_normal.
            String q = String.format(this.queryFormat,
                    (searchType == SearchType.Native) ? "nat_upper" : "en_upper",
                    query.replace("'", "''"),
                    (searchType == SearchType.Native) ? "nat_normal" : "en_normal"
            );

            Cursor results = db.query(q, null);
            while (results.moveToNext()) {
                // Each row follows the order of columns, so SearchAdapter finds the native and
                // English names at positions 0 and 1.
                cursor.addRow(new Object[]{
                        results.getString(results.getColumnIndex(columns[0])),
                        results.getString(results.getColumnIndex(columns[1])),
                        results.getString(results.getColumnIndex(columns[2])),
                        results.getString(results.getColumnIndex((columns[3]))),
                        results.getString(results.getColumnIndex(columns[4]))
                });
            }
            results.close();
            db.close();
        }

        return new SearchAdapter(context, cursor, searchType);
    }
}
