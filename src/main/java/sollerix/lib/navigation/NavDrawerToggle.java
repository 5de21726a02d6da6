/*
 * Adapts the androidx ActionBarDrawerToggle to the NavDrawer contract. Menu, configuration and
 * sync calls are forwarded to the toggle, and drawer open, close and slide events become
 * NavDrawerCallback calls. While titles are enabled, opening saves the framework ActionBar's
 * current title and subtitle and shows the app name with a drawer-open subtitle; closing puts the
 * saved pair back. setTitle and setSubtitle write to the same saved fields, so a value set while
 * the drawer is open is the one restored on close. Every ActionBar and callback use is guarded by
 * a null check.
 */
package sollerix.lib.navigation;

import sollerix.lib.R;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

//=================================================================================//
//==  CLASS: NavDrawerToggle                                                     ==//
//=================================================================================//
/**
 * Implementation of NavDrawer that extends ActionBarDrawerToggle.
 */
//=================================================================================//
public class NavDrawerToggle
        extends ActionBarDrawerToggle
        implements NavDrawer {

    //-----------------  FIELDS  -----------------//
    private boolean titleEnabled;
    /**
     * The activity's framework action bar, which is null when the activity has none.
     */
    private ActionBar actionBar;
    /**
     * The title to restore on close; both setTitle and onDrawerOpened overwrite it.
     */
    private CharSequence title;
    private CharSequence subtitle;
    /**
     * Optional listener, null until setCallback is called; every notification skips it while it is
     * null.
     */
    private NavDrawerCallback callback;

    //--------------  CONSTRUCTOR  ---------------//
    public NavDrawerToggle(Activity activity, DrawerLayout layout) {
        // The same string resource is passed for both the open and the close content descriptions.
        super(activity, layout, R.string.label_null, R.string.label_null);
        // May be null; every use below checks for it. The starting title and subtitle are kept so
        // onDrawerClosed() can restore them.
        actionBar = activity.getActionBar();
        if (actionBar != null) {
            title = actionBar.getTitle();
            subtitle = actionBar.getSubtitle();
        }
        // Titles start enabled; only disableTitles turns them off, and nothing here turns them
        // back on.
        titleEnabled = true;
    }
    //-------------------------------------------//

    //================  PRIVATE METHODS  ================//

    //-----------------------------------------------//
    private void notifyCallback(int viewid, boolean visible) {
        if (callback == null)
            return;
        callback.onVisibilityChanged(viewid, visible);
    }
    //-----------------------------------------------//

    //================  PUBLIC METHODS  ================//

    //-----------------------------------------------//
    @Override
    public void setSubtitle(String newTitle) {
        // Stored even without an action bar, so onDrawerClosed() restores this subtitle after the drawer
        // closes.
        subtitle = newTitle;
        if (actionBar == null)
            return;
        actionBar.setSubtitle(newTitle);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void onDrawerSlide(View view, float slideOffset) {
        // The super call keeps the toggle indicator in step with the slide. The callback then gets
        // onSlide with visible true for any offset above zero, such as 0.01 at the first movement,
        // and false at exactly 0.
        super.onDrawerSlide(view, slideOffset);
        if (callback != null)
            callback.onSlide(view.getId(), slideOffset > 0);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void onConfigChanged(Configuration newConfig) {
        // Delegates so the toggle can update itself after a configuration change.
        super.onConfigurationChanged(newConfig);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void refreshIndicator() {
        // syncState sets the indicator to match the drawer's current open or closed state.
        syncState();
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void setTitle(String newTitle) {
        // Stored so onDrawerClosed() brings back this title after the drawer closes, including when it is set
        // while the drawer is open.
        title = newTitle;
        if (actionBar == null)
            return;
        actionBar.setTitle(newTitle);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void disableTitles() {
        // After this, onDrawerOpened() and onDrawerClosed() leave the action bar alone, but they still notify the callback.
        titleEnabled = false;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void onDrawerOpened(View view) {
        // Visibility is reported before any title change is made.
        notifyCallback(view.getId(), true);
        if (!titleEnabled)
            return;
        if (actionBar != null)  {
            // Saves the current title and subtitle before replacing them, so onDrawerClosed() can restore them.
            title = actionBar.getTitle();
            subtitle = actionBar.getSubtitle();
            // The title and subtitle are set from resource ids, so they show the app name and
            // drawer-open label from resources.
            actionBar.setTitle(R.string.app_name);
            actionBar.setSubtitle(R.string.drawer_open);
        }
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void setCallback(NavDrawerCallback callback) {
        this.callback = callback;
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // The toggle returns true only when it consumed the item; otherwise the caller handles the
        // item itself.
        return super.onOptionsItemSelected(item);
    }
    //-----------------------------------------------//

    //-----------------------------------------------//
    @Override
    public void onDrawerClosed(View view) {
        // Restores the pair saved at open, or set later through setTitle or setSubtitle; this is
        // skipped after disableTitles.
        if (titleEnabled && actionBar != null)  {
            actionBar.setTitle(title);
            actionBar.setSubtitle(subtitle);
        }

        // On close the callback gets onVisibilityChanged with false and then onSlide with false,
        // so a listener that tracks sliding ends in the hidden state.
        notifyCallback(view.getId(), false);
        if (callback == null)
            return;
        callback.onSlide(view.getId(), false);
    }
    //-----------------------------------------------//

//=================================================================================//
}
//=================================================================================//
