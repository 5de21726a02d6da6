package sollerix.lib.adapters;

import sollerix.lib.R;

import android.view.MenuItem;
import android.widget.PopupMenu;

class TrackMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    final TrackMenuListener menuListener;

    TrackMenuItemListener(TrackMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Both favorite items toggle the flag, since the menu only ever offers the one matching
        // the current state. Every item is reported as handled.
        if (id == R.id.action_favorites_add || id == R.id.action_favorites_remove) {
            menuListener.adapter.toggleFavorite(menuListener.track);
        } else if (id == R.id.action_location_center) {
            menuListener.adapter.locateTrack(menuListener.track, menuListener.position);
        }
        return true;
    }
}
