/*
 * Backs a list view with a list of NavItem objects, answering count, item, id and row view by
 * position from that list. Each item builds or reuses its own row through its getView, using the
 * context kept from construction. The drawerOpen argument is accepted but not stored.
 */
package sollerix.lib.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

//=================================================================================//
//==  CLASS: NavItemAdapter                                                      ==//
//=================================================================================//
/**
 * Generic adapter for use with list items that have custom views.
 * @see NavItem
 */
//=================================================================================//
public class NavItemAdapter
        extends BaseAdapter {

    //-----------------  FIELDS  -----------------//
    private Context context;
    /**
     * The list is held by reference, so later changes to it show once the adapter is told the data
     * changed.
     */
    private ArrayList<NavItem> items;
    //-------------------------------------------//

    //--------------  CONSTRUCTOR  ---------------//
    public NavItemAdapter(
            Context context,
            ArrayList<NavItem> items, boolean drawerOpen) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each item, so separators and spinner rows, which both return
        // R.id.action_sep, share one id.
        return items.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        // Passing convertView on lets each item decide whether to keep a recycled row or replace
        // it.
        return items.get(position).getView(context, position, convertView, parent);
    }
    //-------------------------------------------//

//=================================================================================//
}
//=================================================================================//
