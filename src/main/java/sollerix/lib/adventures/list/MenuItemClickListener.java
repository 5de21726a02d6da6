package sollerix.lib.adventures.list;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final AdventureMenuListener menuListener;

    MenuItemClickListener(AdventureMenuListener avl) {
        menuListener = avl;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int menuId = menuItem.getItemId();
        // Both ids toggle the done flag, since the menu offers only the one that matches the
        // current state.
        if (menuId == R.id.action_favorites_add
                || menuId == R.id.action_favorites_remove) {
            menuListener.adapter.toggleDone(menuListener.adventure);
        } else if (menuId == R.id.action_map_download) {
            menuListener.adapter.fireItemAction(menuListener.adventure.getId());
        }
        // Every item is reported as handled, including unmatched ids.
        return true;
    }
}
