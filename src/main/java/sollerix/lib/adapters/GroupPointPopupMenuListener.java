package sollerix.lib.adapters;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Popup menu listener
 */
class GroupPointPopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    final GroupPointPopupListener popupListener;

    /**
     * Creates popup menu listener with link to button listener
     * @param popupListener button listener which opened the menu
     */
    GroupPointPopupMenuListener(GroupPointPopupListener popupListener) {
        this.popupListener = popupListener;
    }

    /**
     * Handles menu item click
     * @param item selected item
     * @return always true (click processed)
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Both favorite ids toggle the flag; only the item matching the current state was offered,
        // so the result matches its label.
        if(id == R.id.action_favorites_add || id == R.id.action_favorites_remove) {
            popupListener.adapter.toggleFavorite(popupListener.point);
        }
        else if(id == R.id.action_location_center){
            popupListener.adapter.onInfoClick(popupListener.point, popupListener.position);
        }
        // Reports the click as handled even for ids it does not recognise.
        return true;
    }
}
