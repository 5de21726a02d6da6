package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.tracking.Waypoint;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Button handler for tiny menu buttons
 */
class PointPopupListener implements View.OnClickListener {
    final PointAdapter adapter;
    final Waypoint point;
    final int position;

    /**
     * Creates listener
     * @param adapter main adapter
     * @param point captured waypoint
     * @param position waypoint position in list
     */
    PointPopupListener(PointAdapter adapter, Waypoint point, int position) {
        this.adapter = adapter;
        this.point = point;
        this.position = position;
    }
    /**
     * Handles click on button, show popup menu
     */
    @Override
    public void onClick(View view) {
        // The menu is built fresh on each click, so its favorite item matches the point's state at
        // that moment.
        PopupMenu popup = new PopupMenu(adapter.context, view);
        // Info is always offered; exactly one of the remove and add favorite items follows.
        popup.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, adapter.infoLabel);
        if(point.isFavorite()) {
            popup.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter.removeFavoriteLabel);
        }
        else {
            popup.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter.addFavoriteLabel);
        }
        popup.show();
        // The item listener is attached after show; items can only be chosen later, so it is in
        // place in time.
        popup.setOnMenuItemClickListener(new PointPopupMenuListener(this));
    }
}
