/*
 * Opens the popup menu for the more icon on one adventure row. The first item removes or adds
 * depending on whether the adventure is done, followed by a download item. The labels and context
 * come from the adapter, and the chosen item is handled by a MenuItemClickListener that reads this
 * object's adapter and adventure fields.
 */
package sollerix.lib.adventures.list;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

class AdventureMenuListener implements View.OnClickListener {

    final AdventureListAdapter2 adapter;
    final Adventure adventure;

    AdventureMenuListener(AdventureListAdapter2 adapter, Adventure adventure) {
        this.adapter = adapter;
        this.adventure = adventure;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        if (adventure.isDone())
            popupMenu.getMenu().add(Menu.NONE, R.id.action_favorites_remove, Menu.NONE, adapter.removeLabel);
        else
            popupMenu.getMenu().add(Menu.NONE, R.id.action_favorites_add, Menu.NONE, adapter.addLabel);
        popupMenu.getMenu().add(Menu.NONE, R.id.action_map_download, Menu.NONE, adapter.downloadLabel);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this));
    }

}
