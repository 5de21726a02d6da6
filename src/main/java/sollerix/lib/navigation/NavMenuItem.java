/*
 * A drawer menu row that holds an id, icon, title and optional description and draws them into an
 * inflated row layout. Each setter stores its value in a field and, once getView has bound the
 * row's child views, also pushes the value straight to them. Before that, getView copies the
 * stored values when it inflates. Resource-id setters resolve text through the held context, which
 * the first two constructors take from AppBase and getView replaces with its own. An empty
 * description hides its view, and Integer.MAX_VALUE marks a colour as unset.
 */
package sollerix.lib.navigation;

import sollerix.lib.AppBase;
import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

//=================================================================================//
//==  CLASS: NavMenuItem                                                         ==//
//=================================================================================//
//=================================================================================//
public class NavMenuItem
        extends NavItem {

    //-----------------  FIELDS  -----------------//
    private Context context;
    /**
     * Views of the last row this item inflated; they stay null until getView inflates one.
     */
    private ImageView icon;
    private TextView titleView;
    private TextView descriptionView;

    private int id;
    private int layoutRes;
    private int iconRes = 0;
    private int defaultLayoutRes;
    /**
     * Integer.MAX_VALUE means no colour was chosen, so the layout's own text colour stays.
     */
    private int titleColor = Integer.MAX_VALUE;
    private int descriptionColor = Integer.MAX_VALUE;

    private String title = "";
    private String description = "";
    //-------------------------------------------//

    //--------------  CONSTRUCTORS  ---------------//
    public NavMenuItem(int id, int iconRes, int titleRes) {
        // A description resource of 0 means no description, so the description view is hidden.
        this(id, iconRes, titleRes, 0);
    }
    //-------------------------------------------//
    public NavMenuItem(int id, int iconRes, int titleRes, int descRes) {
        this.layoutRes = R.layout.list_item_nav_menu;
        // defaultLayoutRes keeps the standard layout id even after a custom layout replaces
        // layoutRes.
        this.defaultLayoutRes = layoutRes;
        this.context = AppBase.getContext();
        this.id = id;
        this.setIconRes(iconRes);
        this.setTitleRes(titleRes);
        this.setDescriptionRes(descRes);
    }
    //-------------------------------------------//
    public NavMenuItem(int id, String title, int layout) {
        this.layoutRes = R.layout.list_item_nav_menu;
        this.defaultLayoutRes = layoutRes;
        // A null title becomes an empty string; unlike setTitle, this path does not trim it.
        title = (title == null) ? "" : title;
        this.id = id;
        this.title = title;
        // The given layout replaces the default, so getView inflates it. It needs a txtTitle view,
        // because getView always sets its text.
        this.layoutRes = layout;
    }
    //-------------------------------------------//

    //================  PRIVATE METHODS  ================//
    private void updateDescriptionView() {
        if (descriptionView == null)
            return;
        // The check runs on text already trimmed by setDescription.
        if (description.length() == 0) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }
    //-----------------------------------------------//

    @Override
    //-----------------------------------------------//
    public long getItemId() {
        return id;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//

    /**
     * Basic layout: list_item_nav_menu
     */
    @Override
    public View getView(Context context, int position,
            View view, ViewGroup parent) {
        this.context = context;
        // A passed view is reused only when its id equals layoutRes. On reuse nothing is rebound:
        // the view fields still point at the views from the earlier inflation.
        if ( (view) == null ||
                (view.getId() != layoutRes) ) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
            view.setBackgroundResource(R.drawable.listview_selector);

            // Set icon
            icon = (ImageView) view.findViewById(R.id.imgMenu);
            // An icon id of 0 leaves the layout's own image in place.
            if (iconRes != 0)
                icon.setImageResource(iconRes);

            // Set title
            titleView = (TextView) view.findViewById(R.id.txtTitle);
            titleView.setText(title);

            // Set description
            descriptionView = (TextView)
                    view.findViewById(R.id.txtDescription);

            // Set title color
            if (titleColor != Integer.MAX_VALUE)
                titleView.setTextColor(titleColor);

            // Set description color
            if (descriptionColor != Integer.MAX_VALUE)
                descriptionView.setTextColor(descriptionColor);

            // Runs after the views are found, so the description is shown or hidden according to
            // the stored text.
            this.updateDescriptionView();
        }

        return view;
    }
    //-----------------------------------------------//

    //================  PUBLIC METHODS  ================//

    //-----------------------------------------------//
    public void setDescriptionRes(int resid) {
        // Id 0 means no description, as the three-argument constructor passes.
        if (resid == 0)
            description = "";
        else
            setDescription(context.getString(resid));
    }
    //-----------------------------------------------//
    //-----------------------------------------------//
    public void setDescription(String title) {
        title = (title == null) ? "" : title;
        // Trimming means input such as "  " is stored as empty, which hides the view.
        description = title.trim();
        this.updateDescriptionView();
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    public void setIconRes(int resid) {
        iconRes = resid;
        // Before getView has bound a row, the id is only stored; getView applies it when it
        // inflates.
        if (icon == null)
            return;
        icon.setImageResource(resid);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    public void setTitleRes(int resid) {
        // The string is resolved through the held context and then trimmed by setTitle.
        setTitle(context.getString(resid));
    }
    //-----------------------------------------------//
    //-----------------------------------------------//
    public void setTitle(String title) {
        title = (title == null) ? "" : title;
        title = title.trim();
        this.title = title;
        if (titleView == null)
            return;
        titleView.setText(title);
    }
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
