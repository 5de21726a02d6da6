package sollerix.lib.navigation;

import android.content.res.Configuration;
import android.view.MenuItem;

//=================================================================================//
//==  CLASS: NavDrawer                                                           ==//
//=================================================================================//
/**
 * Generic drawer interface to allow using alternative toggle drawers.
 */
//=================================================================================//
public interface NavDrawer {

    //------------------  CALLBACK  ------------------//
    public interface NavDrawerCallback {
        /**
         * viewid is the id of the drawer view whose visibility changed.
         */
        void onVisibilityChanged(int viewid, boolean visible);
        /**
         * visible is true while any part of the drawer is showing; it is false once the drawer
         * closes.
         */
        void onSlide(int viewid, boolean visible);
    }
    //================  PUBLIC METHODS  =================//

    //-----------------------------------------------//
    boolean onMenuItemSelected(MenuItem item);
    /**
     * Pass configuration changes through so the toggle can update its state; NavDrawerToggle
     * forwards them to its base class.
     */
    void onConfigChanged(Configuration config);

    /**
     * Initialize/update internal toggle button.
     */
    void refreshIndicator();

    /**
     * Sets the title used for managing ActionBar properties.
     */
    void setTitle(String title);

    /**
     * Sets the subtitle used for managing ActionBar properties.
     */
    void setSubtitle(String title);

    /**
     * Tells this drawer not to manage ActionBar title and subtitle properties.
     */
    void disableTitles();

    /**
     * Sets the callback injected into the drawer event propagation.
     */
    void setCallback(NavDrawerCallback callback);
    //-----------------------------------------------//

//=================================================================================//
};
//=================================================================================//
