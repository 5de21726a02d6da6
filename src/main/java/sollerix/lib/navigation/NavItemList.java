package sollerix.lib.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

//=================================================================================//
//==  CLASS: NavItemList                                                         ==//
//=================================================================================//
//=================================================================================//
public abstract class NavItemList
        extends ArrayList<ActivityEntry> {

    //-----------------------------------------------//
    public abstract View getView
            (LayoutInflater inflater, int position,
            View convertView, ViewGroup parent);
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
