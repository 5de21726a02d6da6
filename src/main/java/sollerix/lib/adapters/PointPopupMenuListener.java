package sollerix.lib.adapters;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Popup menu listener
 */
class PointPopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    final PointPopupListener popupListener;

    /**
     * Creates popup menu listener with link to button listener
     * @param popupListener button listener which opened the menu
     */
    PointPopupMenuListener(PointPopupListener popupListener) {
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
        // Both favorite ids toggle the flag; the popup offered only the one matching the current
        // state, so the result matches the chosen label.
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
