/*
 * Builds the row view for one ActivityEntry in a list of entries; NavSpinnerAdapter calls getView
 * with one shared inflater. A row layout is inflated only when no recycled view is passed in. Its
 * icon and title are then refilled from the entry at the given position on every call. The
 * selected field is only stored and read through its accessors; getView does not use it.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

//=================================================================================//
//==  CLASS: MenuItemList                                                        ==//
//=================================================================================//
//=================================================================================//
public class MenuItemList
        extends NavItemList {

    //-----------------  FIELDS  -----------------//
    public int selected = 0;
    //-------------------------------------------//

    //================  GETTERS & SETTERS  ================//

    //-----------------------------------------------//
    public int getSelected() {
        return selected;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    public void setSelected(int value) {
        this.selected = value;
    }
    //-----------------------------------------------//

    //================  PUBLIC METHODS  ================//
    //-----------------------------------------------//
    @Override
    public View getView(LayoutInflater inflater, int position,
            View convertView, ViewGroup parent) {
        ActivityEntry entry = null;
        try {
            // The class is itself an ArrayList of ActivityEntry, so the row's data is the list's
            // own element at this position.
            entry = super.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int listItem = R.layout.list_item_nav_tracking_item;

        if (convertView == null) {
            // The selector background is set only on a newly inflated row, because a recycled
            // convertView already carries it.
            convertView = inflater.inflate(listItem, null);
            convertView.setBackgroundResource(R.drawable.listview_selector);
        }

        // Icon and title are rebound on every call, whether the row is fresh or recycled, so a
        // reused row shows this position's entry.
        ImageView icon = (ImageView)convertView.findViewById(R.id.imgMenu);
        icon.setImageResource(entry.getIconRes());

        TextView txtTitle = (TextView)convertView.findViewById(R.id.txtTitle);
        txtTitle.setText(entry.getTitle());

        return convertView;
    }
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
