/*
 * Handles the choice made in a trip's popup menu: Edit opens the rename dialog and Delete opens
 * the delete confirmation, both using the trip and position held by the TripMenuListener that
 * created this handler.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

class TripMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final TripMenuListener menuListener;

    TripMenuItemListener(TripMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            menuListener.adapter.showRenameDialog(menuListener.trip);
        } else if (id == R.id.action_delete) {
            menuListener.adapter.showDeleteDialog(menuListener.trip, menuListener.position);
        }
        // Returning true marks any menu click as handled, including ids matched by neither branch.
        return true;
    }
}
