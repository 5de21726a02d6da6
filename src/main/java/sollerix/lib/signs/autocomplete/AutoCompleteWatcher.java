/*
 * Rebuilds the suggestion list of an AutoCompleteView on every text change and reports picks and
 * edits to a SearchListener. Each change makes a fresh SearchData and sets the adapter it builds
 * for the current text and search type on the view. afterTextChanged then tells the listener that
 * the query changed. The constructor installs the item click handler, which reads the name out of
 * the clicked row view and passes it on.
 */
package sollerix.lib.signs.autocomplete;

import sollerix.lib.R;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

public class AutoCompleteWatcher implements TextWatcher {
    public interface SearchListener {
        void onItemSelected(String name);

        void onQueryChanged();
    }

    private Context context;
    private SearchListener listener;
    private SearchData searchData;
    /**
     * Chooses which language column SearchData matches and SearchAdapter shows first; it is fixed
     * for the watcher's life.
     */
    private SearchData.SearchType searchType;
    private AutoCompleteView view;

    public AutoCompleteWatcher(
            SearchData.SearchType searchType,
            Context context,
            AutoCompleteView view,
            AutoCompleteWatcher.SearchListener listener
    ) {
        this.searchType = searchType;
        this.context = context;
        this.view = view;
        this.listener = listener;

        // Replaces any item click listener already set on the view.
        this.view.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // In SearchAdapter rows, txtB holds the other-language name and txtA the
                        // searched one, so the secondary name wins when it is present.
                        TextView textView = (TextView) view.findViewById(R.id.txtB);
                        String name;
                        if (textView != null) {
                            name = textView.getText().toString();
                        } else {
                            name = "";
                        }

                        // An empty or missing txtB falls back to txtA; if both views are missing,
                        // the listener receives "".
                        if (name.length() == 0) {
                            textView = (TextView) view.findViewById(R.id.txtA);
                            if (textView != null) {
                                name = textView.getText().toString();
                            }
                        }

                        notifySelected(name);
                    }
                }
        );
    }

    /**
     * With a null listener, picks and query changes are dropped silently.
     */
    private void notifySelected(String name) {
        if (listener == null) {
            return;
        }

        listener.onItemSelected(name);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (listener == null) {
            return;
        }

        listener.onQueryChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence text, int i, int i1, int i2) {
        // TextWatcher calls this before afterTextChanged for the same edit, so the new adapter is
        // in place when onQueryChanged fires.
        searchData = new SearchData();
        view.setAdapter(searchData.buildAdapter(context, text.toString(), searchType));
    }
}
