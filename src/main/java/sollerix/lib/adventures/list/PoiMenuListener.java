/*
 * Builds a popup on the pressed symbol with a show-on-map entry when the POI has info and an add
 * or remove entry matching its current favorite state. It uses the adapter's context and labels.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Poi;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

// Shows a popup menu on pressing a POI list item's menu symbol.
class PoiMenuListener implements View.OnClickListener {

    final FavoritesAdapter adapter;
    final Poi poi;

    PoiMenuListener(FavoritesAdapter adapter, Poi poi) {
        this.adapter = adapter;
        this.poi = poi;
    }

    @Override
    public void onClick(View view) {
        PopupMenu menu = new PopupMenu(adapter.context, view);
        if (poi.hasInfo()) {
            menu.getMenu().add(Menu.NONE, R.id.action_location_center, Menu.NONE, adapter.showOnMapLabel);
        }
        Menu items = menu.getMenu();
        if (poi.isFavorite()) {
            items.add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter.removeFavoriteLabel);
        } else {
            items.add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter.addFavoriteLabel);
        }
        menu.show();
        // Item clicks go to a MenuItemClickListener given this listener, which carries the adapter
        // and POI.
        menu.setOnMenuItemClickListener(new MenuItemClickListener(this));
    }

}
