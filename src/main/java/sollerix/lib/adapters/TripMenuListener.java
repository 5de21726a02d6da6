/*
 * Opens a popup menu with Edit and Delete entries, anchored to the tapped menu icon of a trip row,
 * and passes the chosen entry to a TripMenuItemListener. The adapter, trip and position are
 * captured when the row is bound, so the menu acts on that trip.
 */
package sollerix.lib.adapters;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Trip;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

class TripMenuListener implements View.OnClickListener {

    final TripAdapter adapter;
    final Trip trip;
    final int position;

    TripMenuListener(TripAdapter adapter, Trip trip, int position) {
        this.adapter = adapter;
        this.trip = trip;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        popupMenu.getMenu().add(Menu.NONE, R.id.action_edit, Menu.NONE, R.string.action_edit);
        popupMenu.getMenu().add(Menu.NONE, R.id.action_delete, Menu.NONE, R.string.action_delete);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new TripMenuItemListener(this));
    }
}
