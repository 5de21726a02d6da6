/*
 * Section header row for the navigation list, showing a trimmed title in the list_item_nav_sep
 * layout. The title is kept in a field and written into the row on every getView call, whether the
 * row is fresh or reused. Unlike NavMenuItem, a recycled header therefore always shows the current
 * title.
 */
package sollerix.lib.navigation;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

//=================================================================================//
//==  CLASS: NavSeparator                                                        ==//
//=================================================================================//
//=================================================================================//
public class NavSeparator
        extends NavItem {

    //-----------------  FIELDS  -----------------//
    private TextView hdView;
    /**
     * Compared with the passed view's id to decide whether that view can be reused.
     */
    private final int layoutRes = R.layout.list_item_nav_sep;

    private String title = "";
    private Context context;
    //-------------------------------------------//

    //--------------  CONSTRUCTORS  ---------------//
    public NavSeparator(int resid) {
        this.context = AppBase.getContext();
        // The context must be set first, because setTitleRes resolves the string through it.
        this.setTitleRes(resid);
    }
    //-------------------------------------------//

    //================  PUBLIC METHODS  ================//

    //-----------------------------------------------//
    @Override
    /**
     * A separator list item can have any name.
     */
    public long getItemId() {
        // Every separator reports the same id, so ids cannot tell separators apart.
        return R.id.action_sep;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//

    /**
     * Basic layout: list_item_nav_sep
     */
    @Override
    public View getView(Context context, int position,
            View view, ViewGroup parent) {
        // The context from the list replaces the AppBase one for later setTitleRes calls.
        this.context = context;
        if ( (view) == null ||
                (view.getId() != layoutRes) ) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
        }

        // Looked up on every call, so the field follows the row that is currently shown.
        hdView = (TextView) view.findViewById(R.id.txtTitle);
        this.setTitle(title);

        return view;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    public void setTitleRes(int titleRes) {
        this.setTitle(context.getString(titleRes));
    }
    //-----------------------------------------------//
    //-----------------------------------------------//
    public void setTitle(String title) {
        title = (title == null) ? "" : title;
        title = title.trim();
        this.title = title;
        if (hdView == null)
            return;
        hdView.setText(title);
    }
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
