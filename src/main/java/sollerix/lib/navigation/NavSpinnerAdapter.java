/*
 * Adapts a NavItemList for a Spinner. Count, item and id come straight from the list, while row
 * views are built by the list's own getView with one inflater created at construction.
 * Out-of-range positions give null from getItem and 0 from getItemId instead of throwing.
 * BaseAdapter's default drop-down view also goes through getView.
 */
package sollerix.lib.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

//=================================================================================//
//==  CLASS: NavSpinnerAdapter                                                   ==//
//=================================================================================//
/**
 * Adapter for use with spinner and navigation item spinner list.
 * Simplifies binding spinner items.
 * @see NavItemList
 * @see SpinnerItem
 */
//=================================================================================//
public class NavSpinnerAdapter
        extends BaseAdapter
        implements SpinnerAdapter {

    private NavItemList items;
    /**
     * Created once, so every getView call reuses it.
     */
    private LayoutInflater inflater;

    public NavSpinnerAdapter(Context context, NavItemList items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Any exception from the lookup, such as an index past the end, makes this return
            // null.
            return items.get(position);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The range is checked first: with three entries, position 3 or -1 gives id 0.
        if (position >= 0 && position < items.size())
            return items.get(position).getItemId();
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        return items.getView(inflater, position, convertView, parent);
    }
//=================================================================================//
}
//=================================================================================//
