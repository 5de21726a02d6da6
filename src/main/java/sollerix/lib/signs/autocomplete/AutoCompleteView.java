package sollerix.lib.signs.autocomplete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AutoCompleteView extends AutoCompleteTextView {
    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configure(context);
    }

    public AutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.configure(context);
    }

    private void configure(Context context) {
        // The platform raises threshold 0 to 1, so the dropdown opens after the first character.
        // An empty query has no suggestions anyway (see SearchData.buildAdapter).
        super.setThreshold(0);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The adapter's rows are already narrowed by the query in SearchData, so the filter always
        // gets an empty string instead of the typed text.
        super.performFiltering("", keyCode);
    }
}
