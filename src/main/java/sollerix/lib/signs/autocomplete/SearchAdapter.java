/*
 * Cursor adapter that shows autocomplete rows from SearchData's in-memory cursor as two text
 * lines: the name in the searched language, then the name in the other language when there is one.
 * Column positions 0 and 1 are nat_normal and en_normal, the order in which SearchData builds its
 * cursor.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.R;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

public class SearchAdapter extends CursorAdapter {
    private LayoutInflater inflater;
    /**
     * These hold the views of the row bound last; each bind overwrites them.
     */
    private TextView primaryText;
    private SearchData.SearchType searchType;
    private TextView secondaryText;

    public SearchAdapter(Context context, Cursor c, SearchData.SearchType searchType) {
        // false turns off automatic requery, so the cursor is used as a fixed snapshot.
        super(context, c, false);
        this.searchType = searchType;
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
    }

    @Override
    public String convertToString(Cursor cursor) {
        // Gives the text that a chosen suggestion writes into the field: nat_normal for Native,
        // en_normal otherwise. A missing column throws IllegalArgumentException.
        int idx = cursor.getColumnIndexOrThrow(searchType == SearchData.SearchType.Native ?
                "nat_normal" : "en_normal");

        return cursor.getString(idx);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Recycled rows come without newView, so the text views are taken from the bound view
        primaryText = (TextView) view.findViewById(R.id.txtA);
        secondaryText = (TextView) view.findViewById(R.id.txtB);

        primaryText.setText(cursor.getString(
                this.searchType == SearchData.SearchType.Native ? 0 : 1
        ));

        // A Native search puts column 0 first and column 1 second; an English search swaps them.
        String otherName = cursor.getString(
                this.searchType == SearchData.SearchType.Native ? 1 : 0
        );

        // An empty other-language name hides the second line, so no blank line is shown.
        if (otherName.length() == 0) {
            secondaryText.setVisibility(View.GONE);
        } else {
            secondaryText.setVisibility(View.VISIBLE);
            secondaryText.setText(otherName);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // false leaves attaching to the list, which adds the returned row itself.
        View view = inflater.inflate(R.layout.list_item_sign_autocomplete, parent, false);

        primaryText = (TextView) view.findViewById(R.id.txtA);
        secondaryText = (TextView) view.findViewById(R.id.txtB);

        return view;
    }
}
