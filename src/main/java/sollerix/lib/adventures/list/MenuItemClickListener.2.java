package sollerix.lib.adventures.list;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Routes a popup choice back to the adapter for the POI the menu was opened for.
 */
class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final PoiMenuListener menuListener;

    MenuItemClickListener(PoiMenuListener listener) {
        menuListener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_favorites_add) {
            menuListener.adapter.addPoiFavorite(menuListener.poi);
        } else if (item.getItemId() == R.id.action_favorites_remove) {
            menuListener.adapter.removePoiFavorite(menuListener.poi);
        } else if (item.getItemId() == R.id.action_location_center) {
            menuListener.adapter.centerOnPoi(menuListener.poi);
        }
        // Returns true for every item, unknown ids included, so the click counts as handled.
        return true;
    }
}
