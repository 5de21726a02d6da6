/*
 * Binds rows of a search-history cursor to list items: newView inflates the search list item
 * layout, and bindView writes the cursor's second column into its text view. The cursor is handed
 * to the base adapter with auto-requery off.
 */
package sollerix.lib.search;

import sollerix.lib.R;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SearchCursorAdapter extends CursorAdapter {

    private TextView titleView;
    private LayoutInflater inflater;

    SearchCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // the bound view may be a recycled one, so look up its own text view
        titleView = (TextView) view.findViewById(R.id.text);
        // Column 1 is the query text; column 0 is the _ID column that CursorAdapter requires.
        titleView.setText(cursor.getString(1));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching, since the list view adds the row itself.
        View view = inflater.inflate(R.layout.list_item_search, parent, false);
        titleView = (TextView) view.findViewById(R.id.text);
        return view;
    }
}
