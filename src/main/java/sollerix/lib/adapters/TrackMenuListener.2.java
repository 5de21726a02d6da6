package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.tracking.Track;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Popup for one track row: go to the adventure, plus either add or remove favorite, depending on
 * the track's current flag. Labels come preloaded from the adapter.
 */
class TrackMenuListener implements View.OnClickListener {

    final TrackAdapter2 adapter;
    final Track track;
    final int position;

    TrackMenuListener(TrackAdapter2 adapter, Track track, int position) {
        this.adapter = adapter;
        this.track = track;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        popupMenu.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, adapter.gotoAdventureLabel);
        if (track.isFavorite()) {
            popupMenu.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter.removeFavoriteLabel);
        } else {
            popupMenu.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter.addFavoriteLabel);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new TrackMenuItemListener(this));
    }
}
