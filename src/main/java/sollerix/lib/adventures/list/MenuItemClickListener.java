/*
 * Exactly one of the two listener fields is set, depending on which constructor was used, and
 * onMenuItemClick branches on which one is non-null.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Routes a popup choice back to the adapter for the adventure (AdventureMenuListener) or the POI
 * (PoiMenuListener) the menu was opened for.
 */
class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final AdventureMenuListener menuListener;
    final PoiMenuListener poiMenuListener;

    MenuItemClickListener(AdventureMenuListener listener) {
        menuListener = listener;
        poiMenuListener = null;
    }

    MenuItemClickListener(PoiMenuListener listener) {
        menuListener = null;
        poiMenuListener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        // For a POI menu, each known id is forwarded to the adapter and unknown ids are ignored;
        // the click is reported as handled either way.
        if (poiMenuListener != null) {
            if (menuId == R.id.action_favorites_add) {
                poiMenuListener.adapter.addPoiFavorite(poiMenuListener.poi);
            } else if (menuId == R.id.action_favorites_remove) {
                poiMenuListener.adapter.removePoiFavorite(poiMenuListener.poi);
            } else if (menuId == R.id.action_location_center) {
                poiMenuListener.adapter.centerOnPoi(poiMenuListener.poi);
            }
            return true;
        }
        // Both add and remove call toggleDone. AdventureMenuListener shows only the one that fits
        // the current done state, so toggling gives the chosen result.
        if (menuId == R.id.action_favorites_add
                || menuId == R.id.action_favorites_remove) {
            menuListener.adapter.toggleDone(menuListener.adventure);
        } else if (menuId == R.id.action_map_download) {
            menuListener.adapter.fireItemAction(menuListener.adventure.getId());
        }
        return true;
    }
}
