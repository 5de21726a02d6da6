/*
 * Keeps the past queries of one search type in memory as a sorted lowercase list. The list is
 * loaded from the search table at construction, and recordQuery extends it, inserting each new
 * query as a row. createAdapter filters the list by prefix into a two-column MatrixCursor for
 * SearchCursorAdapter. clearAll empties the table for every type but leaves any list already
 * loaded in memory.
 */
package sollerix.lib.search;

import sollerix.lib.database.DatabaseWrapper;
import sollerix.lib.database.Databases;
import sollerix.lib.utils.LocaleSupport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class SearchHistory {

    private ArrayList<String> history;
    private Locale locale;
    private String searchType;
    /**
     * Holds the normalized query from the latest recordQuery call, even when it was empty or
     * already known; it stays empty until the first call.
     */
    private String lastQuery = "";

    public SearchHistory(String searchType) {
        this.searchType = searchType;
        locale = LocaleSupport.getDefaultLocale();
        history = loadHistory();
        // Sorting by natural String order makes createAdapter list matches alphabetically.
        Collections.sort(history, new StringComparator());
    }

    public static void clearAll() {
        DatabaseWrapper database = Databases.getMainReadable();
        database.execSql("delete from search");
        database.close();
    }

    public String recordQuery(String query) {
        if (query == null) {
            query = "";
        }
        // Lowercasing with the stored locale merges queries that differ only in case and matches
        // the lowercased prefix used in createAdapter.
        String normalizedQuery = query.toLowerCase(locale);
        lastQuery = normalizedQuery;
        // A query already in the history returns early, so it is neither added again nor written
        // again.
        for (String search : history) {
            if (search.equals(normalizedQuery)) {
                return normalizedQuery;
            }
        }
        // An empty or null query is never stored, though it still becomes lastQuery.
        if (normalizedQuery.length() > 0) {
            history.add(normalizedQuery);
            Collections.sort(history, new StringComparator());
            DatabaseWrapper database = Databases.getMainReadable();
            ContentValues cv = new ContentValues();
            cv.put("search_type", searchType);
            cv.put("search_value", normalizedQuery);
            database.insert("search", null, cv);
            database.close();
        }
        return normalizedQuery;
    }

    public SearchCursorAdapter createAdapter(Context context, String query) {

        // Row ids are positions in the sorted history; for example, history [hike, lake, lakeside]
        // and query "la" give the rows (1, lake) and (2, lakeside).
        String[] header = new String[]{BaseColumns._ID, "query"};
        if (query == null) {
            query = "";
        }
        query = query.toLowerCase(locale);
        MatrixCursor cursor = new MatrixCursor(header);

        for (int i = 0; i < history.size(); i++) {
            String search = history.get(i);
            // An empty query matches every entry.
            if (search.startsWith(query)) {
                cursor.addRow(new Object[]{i, search});
            }
        }

        return new SearchCursorAdapter(context, cursor);
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public ArrayList<String> loadHistory() {
        ArrayList<String> history = new ArrayList<String>();

        DatabaseWrapper database = Databases.getMainWritable();
        // The rows can come back in any order, because the constructor sorts the result.
        Cursor cursor = database.query("select search_value from search where search_type = '" + searchType + "'", null);
        while (cursor.moveToNext()) {
            history.add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return history;
    }

    private class StringComparator implements Comparator<String> {

        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareTo(rhs);
        }

    }
}
